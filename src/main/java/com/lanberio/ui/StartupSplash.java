package com.lanberio.ui;

import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen splash: a centred image, with the app name and author below it.
 */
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
            splashImage = javax.microedition.lcdui.Image.createImage(resourcePath);
        }
        catch(IOException ignored) { }
        // Font.getFont(0, 0, 8) is the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
    }

    protected final void paint(Graphics g)
    {
        try
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            g.setColor(0);
            g.setFont(font);
            g.drawImage(splashImage, ((Displayable)this).getWidth() / 2, ((Displayable)this).getHeight() / 2, 3);
            // Text starts one line below the image. For example, height 320, image 100 and font 16
            // give 160 + 50 + 16 = 226.
            int ypos = ((Displayable)this).getHeight() / 2 + splashImage.getHeight() / 2 + font.getHeight();
            // Anchor 17 is HCENTER | TOP.
            g.drawString(AccountSettings.appName, ((Displayable)this).getWidth() / 2, ypos, 17);
            ypos += font.getHeight();
            g.drawString("By " + AccountSettings.authorName, ((Displayable)this).getWidth() / 2, ypos, 17);
        }
        catch(Throwable t)
        {
            // Failures, such as a splash image that failed to load, are logged rather than thrown
            // out of paint.
            Logger.error("StartupSplash:paint:" + t.getClass().getName());
        }
    }

    protected final void showNotify()
    {
        ((Canvas)this).setFullScreenMode(true);
    }
}
