/*
 * Scales and rotates MIDP images. scaleToFit() picks the largest size that keeps the source's
 * aspect ratio inside a slot and passes it to a per-pixel nearest-neighbour resize. rotate90()
 * draws the image turned a quarter turn into a canvas whose sides are swapped.
 */
package com.lanberio.photo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    public static Image scaleToFit(Image in, int slotWidth, int slotHeight) {
        int outWidth = slotWidth;
        int outHeight = slotHeight;
        double aspect = (double)in.getWidth() / (double)in.getHeight();
        // Example: a 200x100 source (aspect 2.0) in a 100x100 slot gives 100*2 = 200 > 100, so the
        // width stays 100 and the height becomes 100/2 = 50.
        if((double)slotHeight * aspect > (double)slotWidth) {
            outHeight = (int)((double)slotWidth / aspect);
        } else {
            outWidth = (int)((double)slotHeight * aspect);
        }

        Image result = resize(in, outWidth, outHeight);
        return result;
    }

    private static Image resize(Image in, int w, int h) {
        int xr = in.getWidth();
        int yr = in.getHeight();
        Image scaled = Image.createImage(w, h);
        Graphics g = scaled.getGraphics();

        for(int y = 0; y < h; ++y) {
            int x = 0;

            while (x < w) {
                // Each destination pixel is clipped to 1x1 and the whole source is drawn offset,
                // anchored top-left (20), so that source pixel (x*xr/w, y*yr/h) lands on it.
                g.setClip(x, y, 1, 1);
                int ox = x * xr / w;
                int oy = y * yr / h;
                g.drawImage(in, x - ox, y - oy, 20);
                ++x;
            }
        }

        Image result = Image.createImage(scaled);
        return result;
    }

    public static Image rotate90(Image in) {
        Image result = Image.createImage(in.getHeight(), in.getWidth());
        Graphics g = result.getGraphics();
        // Transform 5 is Sprite.TRANS_ROT90, a clockwise quarter turn, drawn top-left at (0,0)
        // into the swapped-size target.
        g.drawRegion(in, 0, 0, in.getWidth(), in.getHeight(), 5, 0, 0, 20);
        return result;
    }
}
