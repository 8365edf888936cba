/*
 * Shows a full-screen splash: the image named at construction, centred on white, with the app name
 * and author drawn below it in a small system font.
 */
package com.lanberio.ui;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartupSplash extends Canvas
{

    private javax.microedition.lcdui.Image splashImage;
    private Font font;

    public StartupSplash(String resourcePath)
    {
        super();
        splashImage = null;
        try
        {
            // If the resource cannot be read, the image stays null.
            splashImage = javax.microedition.lcdui.Image.createImage(resourcePath);
        }
        catch(IOException ignored) { }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    protected final void paint(Graphics g)
    {
        try
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.setFont(font);
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Text starts one font line below the image's bottom edge; for example, a 320-pixel
            // canvas, a 100-pixel image and a 14-pixel font put the name at 224 and the author
            // line at 238.
            int ypos = getHeight() / 2 + splashImage.getHeight() / 2 + font.getHeight();
            g.drawString(AccountSettings.appName, getWidth() / 2, ypos, Graphics.HCENTER | Graphics.TOP);
            ypos += font.getHeight();
            g.drawString("By " + AccountSettings.authorName, getWidth() / 2, ypos, Graphics.HCENTER | Graphics.TOP);
        }
        catch(Throwable t)
        {
            // Painting errors, such as drawing with no image loaded, are logged instead of
            // escaping paint.
            Logger.error("StartupSplash:paint:" + t.getClass().getName());
        }
    }

    protected final void showNotify()
    {
        setFullScreenMode(true);
    }
}
