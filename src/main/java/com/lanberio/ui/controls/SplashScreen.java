/*
 * Shows a splash image with a status label and a progress bar, and makes itself the current
 * display on construction. With a positive timeout, each time it becomes visible a timer task is
 * scheduled to dismiss it, and any soft key or tap dismisses it early. Dismissal cancels the timer
 * and notifies the listener. Without a timeout, the timer, key and tap dismissal paths are all
 * skipped.
 */
package com.lanberio.ui.controls;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends ControlContainer
{
   private AccountSettings listener   = null;
   private Display display      = null;
   private Image   splashImage  = null;
   private Timer   hideTimer       = null;
   private int     timeoutSeconds  = 0;
   
   private LabelControl statusLabel  = null;
   private ProgressBar  progressBar  = null;
   
   public SplashScreen( AccountSettings listenerRef, Display displayRef, int backgroundColor, String splashResource, int timeoutSeconds, AccountSettings menuRef )
   {
      super( backgroundColor );
      super.setHeaderVisible( false );
      listener  = listenerRef;
      display = displayRef;
      // Stored before buildControls() and the timer check below, which read it.
      this.timeoutSeconds  = timeoutSeconds;
      
      try
      {
         splashImage = Image.createImage( splashResource );
      }
      catch( Exception ex )
      {
         Logger.error( "SplashScreen.SplashScreen(): failed to load splash image, ex=" + ex );
      }
      
      buildControls();
      
      if( timeoutSeconds > 0 )
      {
         hideTimer = new Timer();
      }
      
      // This comes last so the controls and hideTimer exist before the display shows the canvas
      // and showNotify reads the timer.
      display.setCurrent( this );
   }
   
   private void buildControls()
   {
      int canvasHeight = getHeight();
      int canvasWidth  = getWidth();
      Font progFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL );
      int progFontHeight = progFont.getHeight();
      Font statFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL );
      int statFontHeight = statFont.getHeight();
      int margin = 5;
      int progY  = 0;
      int statY  = 0;
      
      // The bar is 5 px tall and ends 5 px above the bottom, and the label sits 2 px above it. A
      // 320 px canvas with a 14 px font gives progY 310 and statY 294.
      progY = canvasHeight - margin - 5;
      statY = progY - 2 - progFontHeight;
      
      progressBar  = new ProgressBar( this, margin, progY, canvasWidth - ( 2 * margin ), 5, 5, 0x969696 );
      // Mode 0 draws no text under the bar.
      progressBar.setLabel( 0, null );
      super.addControl( progressBar );
      
      statusLabel  = new LabelControl( this, margin, statY, canvasWidth - ( 2 * margin ), progFontHeight, progFont );
      super.addControl( statusLabel );
   }
   
   public final void setStatus( String newStatus )
   {
      statusLabel.setText( newStatus );
   }
   
   public final void setProgress( int progVal )
   {
      progressBar.setValue( progVal );
   }

   protected final void paint( Graphics gc )
   {
      super.paint( gc );

      if( splashImage != null )
      {
         int paintX = 0;
         int paintY = 5;

         // center on canvas
         paintX = ( getWidth() - splashImage.getWidth() ) / 2;
         // An image wider than the canvas is pinned to the left edge and cut off on the right.
         if( paintX < 0 )
         {
            paintX = 0;
         }
         gc.drawImage( splashImage, paintX, paintY, Graphics.LEFT | Graphics.TOP );
      }
   }
   
   protected final void onSoftKey( int keyCode )
   {
      // The key is offered to the controls first, and then the screen is dismissed.
      super.onSoftKey( keyCode );

      if( hideTimer != null )
      {
         dismiss();
      }
   }

   protected final void pointerPressed( int x, int y )
   {
      super.pointerPressed( x, y );

      if( hideTimer != null )
      {
         dismiss();
      }
   }

   protected final void showNotify()
   {
      if( hideTimer != null )
      {
         // Timer.schedule takes milliseconds, so a 3 s timeout becomes 3000.
         hideTimer.schedule( new SplashTimerTask( this ), timeoutSeconds * 1000 );
      }
   }

   void dismiss()
   {
      if( hideTimer != null )
      {
         // Cancelling stops any pending timeout, so a key or tap and the timer do not both report
         // dismissal through the timer. Dropping the cancelled timer ends the timeouts, keys and
         // taps that a later show would bring.
         hideTimer.cancel();
         hideTimer = null;
      }
      listener.onSplashDismissed();
   }
   
   protected final void sizeChanged( int newWidth, int newHeight )
   {
      // the bar and label are built again for the new size
      super.removeControl( progressBar );
      super.removeControl( statusLabel );
      // The new bar and label start empty: the old progress value and status text are not copied
      // to them.
      buildControls();
   }

}
