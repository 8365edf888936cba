/*
 * Abstract base for on-screen controls: it holds the host container, a rectangle (posX, posY,
 * width, height) and an enabled flag, and leaves paint to subclasses. Repaints and key-name
 * lookups cast the host to Canvas, so the host must be a Canvas or those calls throw
 * ClassCastException.
 */
package com.lanberio.ui.controls;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All complex controls should base their design on this one.
 */
public abstract class BaseControl {
  protected ControlContainer host = null;
  protected int posX = 0;
  protected int posY = 0;
  protected int width = 0;
  protected int height = 0;
  protected boolean enabled = true;

  public abstract void paint(Graphics g);

  public BaseControl(ControlContainer host) {
    this.host = host;
  }

  public BaseControl(ControlContainer host, int x, int y, int w, int h) {
    this.host = host;
    posX = x;
    posY = y;
    width = w;
    height = h;
  }

  public final int getY()
  {
    return posY;
  }

  public final int getWidth()
  {
    return width;
  }
  
  public final int getHeight()
  {
    return height;
  }

  public static boolean isFocusable() {
    return false;
  }

  /**
   * Process a key event. The key event is not given any
   * default processing.
   */
  public boolean handleKey(int keyCode) {
    return false;
  }

  public boolean isPointerActive() {
    return false;
  }

  /**
   * Each change of the enabled flag asks the host canvas to repaint.
   */
  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    repaintControl();
  }

  public final void fillBackground(Graphics g, int color) {
    g.setStrokeStyle(Graphics.SOLID);
    g.setColor(color);
    g.fillRect(posX, posY, width, height);
  }

  public final void repaintControl() {
    ((Canvas)host).repaint();
  }

  public final boolean isSelectKey(int keyCode) {
    String keyName = null;
    // getKeyName may throw for a code it cannot name; the exception is swallowed and the name
    // stays null, so only the FIRE checks apply.
    try {
      keyName = ((Canvas)host).getKeyName(keyCode);
    } catch (Exception e) {
    }

    // A key counts as select if it is the key for FIRE, has FIRE as its game action, or is named
    // "select" in any letter case.
    if ((keyCode == ((Canvas)host).getKeyCode(Canvas.FIRE))
	|| ((Canvas)host).getGameAction(keyCode) == Canvas.FIRE
	|| ((keyName != null) && 
	    (keyName.toLowerCase().equals("select")))) {
      return true;
    } else {
      return false;
    }
      
  }
}
