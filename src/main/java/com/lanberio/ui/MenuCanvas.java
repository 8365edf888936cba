package com.lanberio.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lanberio.PowerSaveScreen;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.controls.MessageBox;

/**
 * Full-screen canvas that draws its own header bar, footer bar, soft key labels and soft key menu.
 * Subclasses draw the area between the bars in paintBody and get keys the menu does not use
 * through onSoftKey, onKeyRelease and onKeyRepeat.
 */
public abstract class MenuCanvas extends Canvas implements CommandListener {

  /**
   * Static, so all instances share it. The first constructor to run creates it.
   */
  protected static Font font = null;
  private Image headerImage = null;
  protected Image altHeaderImage = null;
  private String headerPath = "/header.png";
  private String altHeaderPath = "/headerMy.png";
  private int headerHeight = 0;
  private int footerHeight = 0;
  protected int backgroundColor = 0xFFFFFF;
  protected int barColor = 0x000000;
  protected int textColor = 0xFFFFFF;
  protected int highlightColor = 0xFFAE01;
  private Command defaultCommand = null;
  private Vector commands = null;
  private boolean menuOpen = false;
  private boolean clearMode = false;
  private int menuWidth = 0;
  private int menuHeight = 0;
  private CommandListener commandListener = null;
  private int menuIndex = 0;
  private boolean showHeader = true;
  private Image bottomImage = null;
  private MessageBox popup;
  private Waiter popupSource;
  private Vector popupCommands = new Vector();
  private int popupIndex = 0;

  protected MenuCanvas() {

    // The canvas draws its own soft key labels in the footer, so it takes the whole screen.
    setFullScreenMode(true);

    if (font == null) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    try {
      headerImage = Image.createImage(headerPath);
      altHeaderImage = Image.createImage(altHeaderPath);
    } catch (IOException err) {
      err.printStackTrace();
    }

    // The bar is as tall as the taller image, or one text line plus 4 pixels if that is taller.
    // With a 14 pixel font and images of 20 and 18, the bar is 20.
    headerHeight = Math.max(font.getHeight() + 4, Math.max(headerImage.getHeight(), altHeaderImage.getHeight()));
    footerHeight = headerHeight;
    commands = new Vector();
  }
  protected synchronized void paint(Graphics g) {
    // getHeight() is overridden to return only the body height, so full-screen drawing uses
    // super.getHeight(). A platform that takes the area of a whole repaint from getHeight() stops
    // the clip at or below the body's bottom: the rows below the clip are asked for too.
    int clipBottom = g.getClipY() + g.getClipHeight();
    if (clipBottom >= getHeight() && clipBottom < super.getHeight()) {
      repaint(0, clipBottom, getWidth(), super.getHeight() - clipBottom);
    }
    g.clipRect(0, 0, getWidth(), super.getHeight());
    // Fill background
    g.setColor(backgroundColor);
    g.fillRect(0, 0, getWidth(), super.getHeight());
    if (showHeader) {
      // draw color bar header
      g.setColor(barColor);
      g.fillRect(0, 0, getWidth(), headerHeight);
      // The image is drawn only if it fits the bar, and it is centred vertically. A 16 pixel image
      // in a 20 pixel bar goes at y = 2.
      if (headerImage.getHeight() <= headerHeight) {
        int imageY = (headerHeight - headerImage.getHeight()) / 2;
        g.drawImage(headerImage, 0, imageY, Graphics.TOP | Graphics.LEFT);
        // When accountMode is 1, the second image is drawn over the first at the same left edge.
        if (AccountSettings.accountMode == 1) {
            g.drawImage(altHeaderImage, 0, (headerHeight - altHeaderImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
        }
      }

      // draw color bar footer
      g.fillRect(0, super.getHeight() - footerHeight, getWidth(), footerHeight);

      // draw header text
      g.setFont(font);
      g.setColor(textColor);
      if (getTitle() != null) {
        // The title starts 4 pixels to the right of the header image.
        g.drawString(getTitle(), headerImage.getWidth() + 4, 2, Graphics.TOP | Graphics.LEFT);

      }

      // draw menu label
      if (clearMode) {
        g.drawString("Clear", getWidth(), super.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
      } else if (commands.size() > 0) {
        g.drawString(getMenuLabel(), getWidth(), super.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
      }

      // draw left label
      if (clearMode) {
        g.drawString("OK", 1, super.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
      } else if (menuOpen && commands.size() > 0) {
        g.drawString("Back", 1, super.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
      } else if (defaultCommand != null) {
        g.drawString(getLeftLabel(), 1, super.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
      }
      // This shifts the origin so paintBody draws from y = 0 at the top of the body. It is undone
      // after paintBody.
      g.translate(0, headerHeight);
    } // showHeader

    // Cleared on every paint, so a bottom image shows only if setBottomImage is called again
    // during paintBody.
    bottomImage = null;

    // Errors from paintBody are caught so the origin is still restored and the menu and popups are
    // still drawn.
    try {
      paintBody(g);
    } catch (Throwable err) {
      err.printStackTrace();
    }

    if (showHeader) {
      g.translate(0, -headerHeight);
      if (bottomImage != null) {
        // draw bottom image centered above the bottom edge
        g.drawImage(bottomImage, getWidth() / 2, super.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    // draw menu on top of screen
    if (menuOpen || clearMode) {
      g.setFont(font);
      paintMenu(g);
    }
    if (popupCommands.size() > 0) {
      paintPopup(g);
    }
    if (popup != null) {
      popup.paint(g);
    } 
  }
  /**
   * Paints the area between header and footer.
   *
   * @param g
   */
  protected abstract void paintBody(Graphics g);
  /**
   * Return total width of canvas.
   *
   * @return width
   */
  public int getWidth() {
    return super.getWidth();
  }
  /**
   * Return height of screen minus header and footer.
   *
   * @return height minus header/footer
   */
  public int getHeight() {
    // This is the body height, which subclasses lay out against. The header and footer are
    // excluded only while they are shown.
    if (showHeader) {
      return super.getHeight() - headerHeight - footerHeight;
    } else {
      return super.getHeight();
    }
  }
  /**
   * Add menu item.
   *
   * @param c the command to add
   */
  public void addCommand(Command c) {
    // The command is not handed to the platform, so it appears only in the drawn menu.
    addMenuItem(c);
  }
  /**
   * Set default command.
   *
   * @param c the default command
   */
  public final void setDefaultCommand(Command c) {
    defaultCommand = c;
  }
  /**
   * Add menu item.
   *
   * @param c the command to add
   */
  public final void addMenuItem(Command c) {
    // A command that is already present is ignored.
    if (!commands.contains(c)) {
      commands.addElement(c);
      buildMenu();
    }
  }
  /**
   * Insert menu item at the top of the menu.
   *
   * @param c the command to insert
   */
  public final void insertMenuItem(Command c) {
    // An existing command is moved to the top rather than duplicated.
    if (commands.contains(c)) {
      commands.removeElement(c);
    }
    commands.insertElementAt(c, 0);
    buildMenu();
  }
  /**
   * Remove menu item.
   *
   * @param c command to remove
   */
  public void removeCommand(Command c) {
    commands.removeElement(c);
    buildMenu();
  }
  /**
   * Sets the title of the menu.
   *
   * @param title
   */
  public void setTitle(String title) {
    super.setTitle(title);

  }
  /**
   * Handle menu, select, and left keys.
   * Pass all other keys to derived classes.
   *
   * @param keyCode
   */
  protected final void keyPressed(int keyCode) {

    // This runs before any popup or menu handling, so in these modes it happens on every key
    // press, including keys a popup consumes.
    if (AccountSettings.appMode == 1 ||
        AccountSettings.appMode == 2 ||
        AccountSettings.appMode == 3 ||
        AccountSettings.appMode == 7 ||
        AccountSettings.appMode == 6)

    {
      PowerSaveScreen.onUserActivity();
    }

    // Order of handling: the popup list first, then the message box, then the soft keys, then the
    // open menu, and last the subclass.
    if (popupCommands.size() > 0) {
      navigatePopup(keyCode);
      return;
    } else if (popup != null) {
      int keyAction = this.getGameAction(keyCode);
      switch (keyAction) {
        case Canvas.FIRE:
          hidePopup(false);
          return;
      }
      return;
    }
    switch (keyCode) {
      case -7:  // right key
      {
        if (clearMode) {
          // In clear mode the right key reaches the subclass as -8.
          onSoftKey(-8);
        } else if (commands.size() == 1) {
          Command cmd = (Command) commands.elementAt(0);
          if (commandListener != null) {
            commandListener.commandAction(cmd, this);
          }
        } else {
          menuOpen = !menuOpen;
          // With no commands the menu never opens.
          if (commands.size() == 0) {
            menuOpen = false;
          }
          if (menuOpen) {
            // Opening the menu always selects the first item.
            menuIndex = 0;
          }
        }
        repaint();
      }
      return;
      case -6:  // left key
      {
        if (clearMode) {
          // In clear mode the left key reaches the subclass as -5.
          onSoftKey(-5);
        } else {
          if (!menuOpen) {
            // non-menu action of default command
            if (commandListener != null && defaultCommand != null) {
              commandListener.commandAction(defaultCommand, this);
            }
            // This returns without repainting.
            return;
          } else {
            // close menu
            menuOpen = false;
            repaint();
          }
        }
      }
      return;
    } // switch
    // if menu is open, navigate with arrow keys 
    // and select with fire, close on any other key 
    if (menuOpen) {
      int keyAction = this.getGameAction(keyCode);
      switch (keyAction) {
        case Canvas.UP:
          if (menuIndex > 0) {
            menuIndex--;
          }
          break;
        case Canvas.DOWN:
          // The selection stays within 0 to size - 1 and does not wrap.
          if (menuIndex < commands.size() - 1) {
            menuIndex++;
          }
          break;
        case Canvas.FIRE:
          if (commandListener != null) {
            commandListener.commandAction((Command) commands.elementAt(menuIndex), this);
          }
          // The menu closes after the selected command runs.
          menuOpen = false;
          break;
        default:
          // Any other key closes the menu and is not passed to the subclass.
          menuOpen = false;
      }
      repaint();
      return;
    }
    // let derived classes handle keys
    onSoftKey(keyCode);
  }
  /**
   * Forwards key releases to derived classes while the menu is closed.
   *
   * @param keyCode
   */
  protected final void keyReleased(int keyCode) {
    // Releases are dropped while the menu is open.
    if (!menuOpen) {
      onKeyRelease(keyCode);
    }
  }
  /**
   * Forwards key repeats to derived classes while the menu is closed.
   *
   * @param keyCode
   */
  protected final void keyRepeated(int keyCode) {
    if (!menuOpen) {
      onKeyRepeat(keyCode);
    }
  }
  /**
   * Called to let derived classes handle key presses not consumed by the menu.
   *
   * @param keyCode
   */
  protected void onSoftKey(int keyCode) {
  }
  protected void onKeyRelease(int keyCode) {
  }
  protected void onKeyRepeat(int keyCode) {
  }
  /**
   * Draws the soft key menu above the footer on the right side.
   *
   * @param g
   */
  private void paintMenu(Graphics g) {
    int commandSize = 0;
    if (clearMode) {
      // Clear mode shows a single "Clear" row.
      commandSize = 1;
    } else {
      commandSize = commands.size();
    }
    // The menu ends at the screen bottom, over the footer.
    int menuTop = super.getHeight() - menuHeight;
    int menuCenterX = getWidth() - menuWidth / 2;
    // paint popup
    g.setColor(barColor);
    g.fillRect(getWidth() - menuWidth, menuTop, menuWidth - 1, menuHeight - 1);

    // hightlight selected menu item 
    if (!clearMode) {
      g.setColor(highlightColor);
      // Each row is one font height plus 2 pixels. With a 14 pixel font, row 2 starts 32 pixels
      // below the menu top.
      g.fillRect(getWidth() - menuWidth, menuTop + menuIndex * (font.getHeight() + 2),
                 menuWidth - 1, font.getHeight() + 2);
    }
    g.setColor(textColor);
    if (!clearMode) {
      g.drawRect(getWidth() - menuWidth, menuTop, menuWidth - 1, menuHeight - 1);
    }
    for (int xyCtr = 0; xyCtr < commandSize; xyCtr++) {
      if (!clearMode) {
        g.drawLine(getWidth() - menuWidth, menuTop + (xyCtr + 1) * (font.getHeight() + 2), 
                   getWidth(), menuTop + (xyCtr + 1) * (font.getHeight() + 2));
      }
      // The label baseline sits 3 pixels above the row's bottom line.
      g.drawString(clearMode ? "Clear" : ((Command) commands.elementAt(xyCtr)).getLabel(),
                   menuCenterX, menuTop + (xyCtr + 1) * (font.getHeight() + 2) - 3,
                   Graphics.BASELINE | Graphics.HCENTER);
    }
  }
  /**
   * Recomputes the menu size from its labels.
   */
  private void buildMenu() {
    // This must run again whenever the commands or clear mode change. With no commands outside
    // clear mode, the previous size is kept.
    int commandSize = 0;
    if (clearMode) {
      commandSize = 1;
    } else if ((commandSize = commands.size()) == 0) {
      return;
    }
    // With 3 commands and a 14 pixel font, the menu is 48 pixels tall.
    menuHeight = (font.getHeight() + 2) * commandSize;
    String commandString = null;
    int stringWidth = 0;
    menuWidth = 0;
    for (int xCtr = 0; xCtr < commandSize; xCtr++) {
      commandString = clearMode ? "Clear" : ((Command) commands.elementAt(xCtr)).getLabel();
      if ((stringWidth = font.stringWidth(commandString)) > menuWidth) {
        menuWidth = stringWidth;
      }
    }
    // This adds 4 pixels around the widest label.
    menuWidth += 4;
  }
  public void setCommandListener(CommandListener c) {
    commandListener = c;
  }
  public final void setHeaderVisible(boolean visible) {
    showHeader = visible;
  }
  public final void setClearMode(boolean clear) {
    clearMode = clear;
    buildMenu();
  }
  public final void setHeaderImage(String path) {
    // The image is reloaded only when the path changes.
    if (!headerPath.equals(path)) {
      headerPath = path;
      headerImage = null;
      try {
        headerImage = Image.createImage(headerPath);
      } catch (IOException err) {
        err.printStackTrace();
      }
    }
  }
  /**
   * Does nothing here. Subclasses override it.
   */
  public void commandAction(Command c, Displayable d) {

  }
  /**
   * Sets an image that will be displayed just above the command bar. Set to null
   * to remove.
   *
   * @param image
   */
  public final void setBottomImage(Image image) {
    bottomImage = image;
  }
  /**
   * Returns the label of the single command, or "Menu" if there are several.
   *
   * @return right soft key label
   */
  protected final String getMenuLabel() {
    String label;
    if (commands.size() == 1) {
      label = ((Command) commands.elementAt(0)).getLabel();
    } else {
      label = "Menu";
    }
    return label;
  }
  /**
   * Returns the label of the default command, or null if none is set.
   *
   * @return left soft key label
   */
  protected final String getLeftLabel() {
    String label = null;
    if (defaultCommand != null) {
      label = defaultCommand.getLabel();
    }
    return label;
  }
  public final void showPopup(Waiter source) {
    popupSource = source;
    popup = new MessageBox(source.getMessages(), this);
    repaint();
    closePopupWhenDone();
  }
  public final void hidePopup(boolean force) {
    if (popup != null && popupSource != null) {
      // A hide that is not forced happens only while the source is waiting. The source is woken,
      // and showNotify runs again so subclasses can refresh.
      if (popupSource.isWaiting() || force) {
        popupSource.wake();
        popup = null;
        showNotify();
        repaint();
      }
    }
  }
  /**
   * Waits for the popup source in a background thread and then closes the popup.
   */
  private void closePopupWhenDone() {
    // await blocks on its own thread, not the UI thread, and the popup is force-closed when it
    // returns.
    Thread popupThread = new Thread(new Runnable() {

      public final void run() {
        popupSource.await();
        hidePopup(true);
      }
    });
    popupThread.start();
  }
  public final void showPopupList(String[] messages) {
    // This has no source, so hidePopup leaves it alone and only clearPopup removes it. It does
    // nothing if a popup is already shown.
    if (popup == null) {
      popup = new MessageBox(messages, this);
      repaint();
    }
  }
  public final void clearPopup() {
    if (popup != null) {
      popup = null;
      repaint();
    }
  }
  public void setReconnecting(boolean reconnecting) {
    if (popup == null &&
        reconnecting &&
        (AccountSettings.appMode == 1
         ||
         AccountSettings.appMode == 2
         ||
         AccountSettings.isPodcast()
         ||
         AccountSettings.appMode == 3
         ||
         AccountSettings.appMode == 7)) {
      showPopup(new DefaultWaiter());
    } else if (popup != null && !reconnecting && popupSource instanceof DefaultWaiter) {
      hidePopup(true);
    }
  }
  protected void hideNotify() {
    // Leaving the screen closes only popups from a DefaultWaiter.
    if (popupSource instanceof DefaultWaiter) {
      hidePopup(true);
    }
  }
  public final int getHeaderHeight() {
    return headerHeight;
  }
  /**
   * Handle user input for popup list box.
   *
   * @param keyCode
   */
  private void navigatePopup(int keyCode) {
    int keyAction = this.getGameAction(keyCode);
    // LEFT and RIGHT act like UP and DOWN. FIRE runs the command but leaves the list open. Other
    // keys are ignored without a repaint.
    switch (keyAction) {
      case Canvas.UP:
      case Canvas.LEFT: {
        if (popupIndex > 0) {
          popupIndex--;
        }
        break;
      }
      case Canvas.DOWN:
      case Canvas.RIGHT: {
        if (popupIndex < popupCommands.size() - 1) {
          popupIndex++;
        }
        break;
      }
      case Canvas.FIRE: {
        if (commandListener != null) {
          commandListener.commandAction((Command) popupCommands.elementAt(popupIndex), this);
        }
        break;
      }
      default:
        return;
    }
    repaint();
  }
  /**
   * Draw popup list box in center of screen.
   *
   * @param g
   */
  private void paintPopup(Graphics g) {
    int commandSize = popupCommands.size();
    // Each row is the font height plus 1 pixel, plus 1 pixel for the border. With 3 rows and a 14
    // pixel font, that is 46.
    int menuHeight = commandSize * font.getHeight() + commandSize + 1;
    int startY = (super.getHeight() - menuHeight) / 2;
    int startX = 0;
    String commandString = null;
    String[] menuText = new String[popupCommands.size()];

    // calc the menu width and get list of labels
    int stringWidth = 0;
    int menuWidth = 0;
    Enumeration e = popupCommands.elements();
    for (int ctr = 0; e.hasMoreElements(); ctr++) {
      Command cmd = (Command) e.nextElement();
      commandString = cmd.getLabel();
      menuText[ctr] = commandString;
      if ((stringWidth = font.stringWidth(commandString)) > menuWidth) {
        menuWidth = stringWidth;
      }
    }
    menuWidth += 4;
    startX = (getWidth() - menuWidth) / 2;


    // paint popup
    g.setColor(0x000000);
    g.fillRect(startX, startY, menuWidth, menuHeight);
    g.setColor(0xFF0000);
    g.drawRect(startX, startY, menuWidth, menuHeight);

    // draw labels
    for (int ctr = 0; ctr < menuText.length; ctr++) {
      // hightlight selected menu item 
      if (popupIndex == ctr) {
        g.setColor(highlightColor);
        // Row ctr starts at startY + 1 + ctr * (font height + 1).
        g.fillRect(startX + 1, startY + 1 + ctr + ctr * font.getHeight(),
                   menuWidth - 1, font.getHeight() + 1);
      }

      // draw menu labels
      g.setColor(textColor);
      // Labels are centred on the screen width, which is also the popup's centre because the popup
      // is centred.
      g.drawString(menuText[ctr], getWidth() / 2, startY + 1 + ctr + ctr * font.getHeight(),
                   Graphics.TOP | Graphics.HCENTER);

    }
  }
  public final boolean isMenuOpen()
  {
	  return menuOpen;
  }
}
