/*
 * Draws a button by filling its rectangle with light grey and drawing one of four images centred
 * horizontally, two pixels below the top. setPressed and setReleased use the cancel pair only
 * while the label is exactly "Cancel", so a new label shows at the next press or release; none of
 * the three methods repaints.
 */
package com.lanberio.ui.controls;

import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadButtonControl extends BaseControl {
  private Image normalImage;
  private Image pressedImage;
  private Image cancelImage;
  private Image cancelPressedImage;
  private Image currentImage;
  private String label = "?";
  /**
   * Static, so each constructor overwrites it with half of its own width, and every button then
   * uses the latest value.
   */
  private static int imageOffsetX = 0;
  private static int imageOffsetY = 2;

  public DownloadButtonControl(ControlContainer host, int x, int y, int w, int h) {
    super(host, x, y, w, h);
    try {
	  normalImage = Image.createImage("/get.png");
      pressedImage = Image.createImage("/get_pressed.png");
      cancelImage = Image.createImage("/cancel.png");
      cancelPressedImage = Image.createImage("/cancel_pressed.png");
    } catch (IOException e) {
      e.printStackTrace();
      Logger.error("DownloadButtonControl:DownloadButtonControl: can't create image");
    }  
    currentImage = normalImage;
    imageOffsetX = w / 2;
  }
  
  public final void paint(Graphics g) {
    g.setColor(0xc0c0c0);
    g.fillRect(posX, posY, width, height);
    // centred at half the button width
    g.drawImage(currentImage, posX + imageOffsetX, posY + imageOffsetY, Graphics.HCENTER | Graphics.TOP);
  }

  public final void setPressed() 
  {
    currentImage = (label.equals("Cancel")) ? cancelPressedImage : pressedImage;
  }

  public final void setReleased() 
  {
    currentImage = (label.equals("Cancel")) ? cancelImage : normalImage;
  }

  public final void setLabel(String newLabel) {
    label = newLabel;
  }
  
}
