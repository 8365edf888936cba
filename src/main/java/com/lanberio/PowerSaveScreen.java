/*
 * Watches for user inactivity and, once the idle period passes, runs a power-save countdown that
 * pauses the sound engine. The screen registers itself with TimerManager at 1000 ms when
 * timeoutSeconds is positive. The static lastActivity, reset by onUserActivity, serves as the idle
 * clock for all callers. fire works in two phases keyed by timerActive: an idle check that may
 * start the countdown, then a countdown that after resumeDelay pauses playback and, in app modes
 * 1, 2, 3 and 6, shows the main menu.
 */
package com.lanberio;

import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MenuCanvas;
import com.lanberio.ui.MenuCommands;
import com.lanberio.util.TimerManager;
import com.lanberio.util.TimerTask2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Countdown screen shown after timeoutSeconds without activity. When resumeDelay expires it pauses
 * the player and may show the main menu.
 */
public final class PowerSaveScreen
    extends MenuCanvas
    implements  TimerTask2, CommandListener {
  
  private Command resumeCommand = new Command("Resume", Command.SCREEN, 2);
  private int timeoutMillis;
  private int resumeDelay = 30000 ;
  private AccountSettings account;
  private Displayable previousScreen;  // screen to resume on resume command
  private Font textFont;
  private Display display;
  private boolean timerActive;
  private static long lastActivity;
  private static long lastTickTime;
  /**
   * The text is fixed at 30 seconds to match resumeDelay's 30000 ms; it does not follow
   * resumeDelay if that changes.
   */
  private static String message[] = { "Network Power Save On",
      "", "Disconnecting from", "Data Network in", "30 seconds." } ;
  private boolean paused = false ;
  
  /**
   * Restarts the inactivity period by recording the current time as the
   * last user activity.
   */
  public static void onUserActivity() {
    lastActivity = System.currentTimeMillis();
  }
  
  public PowerSaveScreen( AccountSettings account ) {
    super();
    this.account = account;
    // timeoutSeconds is read once here; zero or less means the task is never registered, so fire
    // never runs for this screen.
    timeoutMillis = AccountSettings.timeoutSeconds * 1000;
    setDefaultCommand(MenuCommands.homeCommand);
    addCommand(resumeCommand);
    setTitle("Timeout");

    textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);

    setCommandListener(this);

    if (this.timeoutMillis > 0) {
      TimerManager.register(this, 1000);
    }

    this.lastActivity = System.currentTimeMillis();
  }

  //override
  protected final void paintBody(Graphics g)
  {
    int y = 20;
    g.setColor( 0 );
    g.setFont(this.textFont);
    int lineHeight = textFont.getHeight()+2;
    for( int i=0; i < message.length; i++ ){
      g.drawString( message[i], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP ) ;
      y += lineHeight ;
    }
  }

  /**
   * @return String - define the label for the timer task
   */
  public final String getTimerKey()
  {
    return "AutoExit";
  }

  /**
   * @param now long - last time of the fire call of this class.
   */
  public final void fire(long now) {
    if (!this.timerActive) {
      //not power save mode
      if (now - this.lastActivity > timeoutMillis) {
        display = Display.getDisplay(account);
        previousScreen = display.getCurrent();
        // The countdown starts only when the current screen is not the main screen, is a
        // MenuCanvas, powerSave is enabled and shouldExit is true. Otherwise the idle clock
        // restarts, so the check waits a full timeout again.
        if (previousScreen != Navigator.mainScreen &&
            previousScreen instanceof MenuCanvas &&
            account.config.powerSave && shouldExit() )
        {
          lastTickTime = now;
          timerActive = true;
          // In other modes no screen is shown: calling fire with lastTickTime + 60000 enters the
          // countdown branch with a 60000 ms gap, above the 30000 ms delay, so playback pauses on
          // this same tick.
          if ( AccountSettings.appMode == 1 ||
               AccountSettings.appMode == 2 ||
               AccountSettings.appMode == 3 ||
               AccountSettings.appMode == 6) {
            display.setCurrent( this );
          } else {
            // skip the countdown screen and expire the delay at once
            fire(lastTickTime + resumeDelay * 2 );
          }
        }
        else
        {
          onUserActivity();
        }
      }
    }
    else
    {
      if (now - lastTickTime > resumeDelay) {
        //check if already at home screen
        if (Navigator.display.getCurrent()==Navigator.mainScreen) {
          // If the user is already on the main screen, only the idle clock restarts and playback
          // keeps running.
          onUserActivity();
          return ;
        }

        // pause listening.
        if ( this.account.soundEngine.isActive() ) {          
          // paused records that this screen paused the engine; isPaused, pause and resume read and
          // change only this flag.
          this.paused = true ;
          this.account.soundEngine.pause() ;
        }

        //restore
        this.timerActive = false;
        onUserActivity();

        if ( AccountSettings.appMode == 1 ||
             AccountSettings.appMode == 2 ||
             AccountSettings.appMode == 3 ||
             AccountSettings.appMode == 6) {
          Navigator.showMainMenu();
        }
      }
    }
  }


  public final void commandAction( Command command, Displayable thisDisplayable ) {
    if ( command == MenuCommands.homeCommand ) {
      onUserActivity();
      Navigator.showMainMenu();      
      return;
    }

    if (command == resumeCommand) {
      this.display.setCurrent(previousScreen);
    }
  }
  
  //override
  protected final void showNotify() {
    super.showNotify();
  }
  
  //override
  protected final void hideNotify()
  {
    super.hideNotify() ;
    // Leaving the countdown screen, for example through Resume, cancels the countdown, so the next
    // fire runs the idle check again.
    this.timerActive = false;
  }

  public final boolean isPaused() {
    return this.paused;
  }

  public final void resume() {
    this.paused = false ;
  }
  
  public final void pause() {
    this.paused = true ;
  }

  /**
   * Returns false only in app mode 1 while logged in, which keeps power save from starting there;
   * any other mode, or mode 1 logged out, returns true.
   */
  private boolean shouldExit() {
    if ( AccountSettings.appMode != 1 ) {
      return true ;
    }

    if ( this.account.loginManager.isLoggedIn() == false ) {
      return true ; 
    }

    return false ;
  }

}
