package com.lanberio.ui.controls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyphs are cut from one image strip. Each character is looked up in glyphTable, then drawn by
 * clipping to its advance width and shifting the whole strip left by its x offset.
 */
public final class BitmapFont {
  /**
   * Column indexes into a glyphTable row: index 1 holds the x offset into the image and index 2
   * the advance.
   */
  private static int offsetColumn = 1;
  private static int advanceColumn = 2;
  /**
   * Rows are { code, x offset, advance }. Lookup is a linear scan where the first matching code
   * wins, so a duplicate code later in the table is never reached.
   */
  private static short[][] glyphTable =
  {
      /*
       * { character code, x offset into the image, advance width }
       */
      /* SPACE        */     {   32, 576,  7 },
      /*   !          */     { 0x21, 576,  7 },
      /*   "          */     { 0x22,   1,  3 },
      /*   #          */     { 0x23,   4,  6 },
      /*   $          */     { 0x24,  10,  5 },
      /*   %          */     { 0x25,  15, 10 },
      /*   &          */     { 0x26,  25,  8 },
      /*   '          */     { 0x27,  33,  3 },
      /* left paren   */     { 0x28,  36,  5 },
      /* right paren  */     { 0x29,  41,  4 },
      /*   *          */     { 0x2A,  46,  6 }, 
      /*   +          */     { 0x2B,  52,  7 }, 
      /*   ,          */     { 0x2C,  59,  3 }, 
      /*   -          */     { 0x2D,  63,  4 }, 
      /*   .          */     { 0x2E,  67,  3 }, 
      /*   /          */     { 0x2F,  70,  5 }, 
      /*   0          */     { 0x30,  75,  7 }, 
      /*   1          */     { 0x31,  82,  5 }, 
      /*   2          */     { 0x32,  87,  6 },
      /*   3          */     { 0x33,  93,  7 },
      /*   4          */     { 0x34,  99,  6 },
      /*   5          */     { 0x35, 107,  6 },
      /*   6          */     { 0x36, 112,  7 },
      /*   7          */     { 0x37, 120,  6 },
      /*   8          */     { 0x38, 126,  7 }, 
      /*   9          */     { 0x39, 133,  7 },
      /*   :          */     { 0x3A, 140,  3 },
      /*   ;          */     { 0x3B, 143,  3 },
      /*   <          */     { 0x3C, 146,  7 },
      /*   =          */     { 0x3D, 153,  7 },
      /*   >          */     { 0x3E, 160,  6 },
      /*   ?          */     { 0x3F, 167,  6 },
      /*   @          */     { 0x40, 173,  9 },
      /*   A          */     { 0x41, 182,  8 },
      /*   B          */     { 0x42, 190,  6 },
      /*   C          */     { 0x43, 196,  6 },
      /*   D          */     { 0x44, 203,  7 },
      /*   E          */     { 0x45, 210,  6 },
      /*   F          */     { 0x46, 216,  6 },
      /*   G          */     { 0x47, 222,  8 },
      /*   H          */     { 0x48, 230,  7 },
      /*   I          */     { 0x49, 237,  3 },
      /*   J          */     { 0x4A, 240,  5 },
      /*   K          */     { 0x4B, 245,  7 },
      /*   L          */     { 0x4C, 252,  5 },
      /*   M          */     { 0x4D, 257,  9 },
      /*   N          */     { 0x4E, 266,  7 },
      /*   O          */     { 0x4F, 273,  9 },
      /*   P          */     { 0x50, 282,  5 },
      /*   Q          */     { 0x51, 288,  9 },
      /*   R          */     { 0x52, 297,  6 },
      /*   S          */     { 0x53, 303,  7 },
      /*   T          */     { 0x54, 310,  7 },
      /*   U          */     { 0x55, 317,  7 },
      /*   V          */     { 0x56, 324,  8 },
      /*   W          */     { 0x57, 332, 10 },
      /*   X          */     { 0x58, 342,  7 },
      /*   Y          */     { 0x59, 349,  7 },
      /*   Z          */     { 0x5A, 356,  7 },
      /*   [          */     { 0x5B, 363,  4 },
      /*   \          */     { 0x5C, 367,  5 },
      /*   ]          */     { 0x5D, 372,  5 },
      /*   ^          */     { 0x5E, 376,  7 },
      /*   _          */     { 0x5F, 383,  7 },
      /*   `          */     { 0x60, 390,  3 },
      /*   a          */     { 0x61, 393,  6 },
      /*   b          */     { 0x62, 399,  6 },
      /*   c          */     { 0x63, 405,  6 },
      /*   d          */     { 0x64, 411,  7 },
      /*   e          */     { 0x65, 418,  7 },
      /*   f          */     { 0x66, 425,  6 },
      /*   g          */     { 0x67, 431,  7 },
      /*   h          */     { 0x68, 438,  6 },
      /*   i          */     { 0x69, 444,  3 },
      /*   j          */     { 0x6A, 447,  4 },
      /*   k          */     { 0x6B, 451,  6 },  
      /*   l          */     { 0x6C, 457,  3 },
      /*   m          */     { 0x6D, 460,  9 },
      /*   n          */     { 0x6E, 469,  6 },
      /*   o          */     { 0x6F, 475,  7 },
      /*   p          */     { 0x70, 482,  6 },
      /*   q          */     { 0x71, 488,  7 },
      /*   r          */     { 0x72, 495,  4 },
      /*   s          */     { 0x73, 499,  6 },
      /*   t          */     { 0x74, 505,  5 },
      /*   u          */     { 0x75, 510,  6 },
      /*   v          */     { 0x76, 516,  7 },
      /*   w          */     { 0x77, 523,  9 },
      /*   x          */     { 0x78, 532,  6 },
      /*   y          */     { 0x79, 538,  7 },
      /*   z          */     { 0x7a, 545,  6 },
      /*   {          */     { 0x7b, 551,  5 },
      /*   |          */     { 0x7c, 556,  3 },
      /*   }          */     { 0x7d, 559,  5 },
      /*   ~          */     { 0x7e, 564,  5 },
      /* DEL          */     { 0x7f, 569,  6 },
  };

  private int height;
  private Image image;
  private int charAdvance;
  private int glyphOffset = 0;

  /**
   * Any failure creating the image, including a missing resource, becomes an
   * IllegalArgumentException that carries the font name.
   */
  public static BitmapFont load(String imgName) {
    Image image = null;
    try {
      image = Image.createImage(imgName);
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Could not locate font: " + imgName + " : " + e);
    }
    return new BitmapFont(image); 
  }

  private BitmapFont(Image image) {
    this.image = image;
    // A failure while reading the image's size or pixels is rethrown as IllegalArgumentException,
    // so a bad strip fails here and not on first draw.
    try {
      height = this.image.getHeight();
      findBaseline();
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Specified font is invalid: " + e);
    }
  }

  /**
   * Sums per-character advances; "AB" gives 8 + 6 = 14. A character missing from the table adds
   * the advance of the last glyph that was found.
   */
  public final int measure(String string) {
    // The running total is a short, so it wraps once it passes 32767.
    short stringWidth = 0;
    char chars[] = string.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      stringWidth += advanceOf(chars[i]);
    }
    return stringWidth;
  }

  // Picks the row in the lower half of the image with the most pixels
  // that differ from the top-left (background) pixel.
  private int findBaseline() {
    // Only rows from height / 2 to the bottom are scanned; for height 12 that is rows 6 to 11. On
    // a tie the earlier row is kept. If no pixel differs from the background, height itself is
    // returned.
    int baseLine = height;
    int w = image.getWidth();
    int maxTallCount = 0;
    int[] data = new int[w];

    // Samples only pixel (0, 0) into data[0] as the background colour. After that, the buffer
    // holds one full image row per pass.
    image.getRGB(data, 0, 1, 0, 0, 1, 1);
    int transColor = data[0];
    for (int y = height / 2; y < height; y++) {
      int tallCount = 0;
      image.getRGB(data, 0, w, 0, y, w, 1);
      for (int x = 0; x < w; x++) {
        if (data[x] != transColor) {
          tallCount++;
        }
      }
      if (tallCount > maxTallCount) {
        maxTallCount = tallCount;
        baseLine = y;
      }
    }
    return baseLine;
  }

  /**
   * Side effect: selectGlyph also replaces the shared glyphOffset and charAdvance.
   */
  private int advanceOf(char c) {
    selectGlyph(c);
    return charAdvance;
  }

  public final int getHeight() {
    return height;
  }

  private void drawChars(Graphics g, char[] string, int offset, int length, int x, int y) {
    // drawChar narrows the caller's clip to each glyph cell, so the caller's clip is saved here and
    // restored before each glyph and after the loop.
    int tmpClipX = g.getClipX();
    int tmpClipY = g.getClipY();
    int tmpClipW = g.getClipWidth();
    int tmpClipH = g.getClipHeight();
    for (int i = 0; i < length; i++) {
      g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
      drawChar(g, string[offset + i], x, y, Graphics.TOP | Graphics.LEFT);
      // charAdvance was set by drawChar for this same character, so x moves by that glyph's width.
      x += charAdvance;
    }
    g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
  }

  /**
   * For 'A' drawn at x = 10, the clip covers 10..17 (within the caller's clip) and the strip is
   * drawn at 10 - 182 = -172. Only that glyph's columns show.
   */
  private void drawChar(Graphics g, char c, int x, int y, int anchor) {
    selectGlyph(c);
    g.clipRect(x, y, charAdvance, height);
    g.drawImage(image, x - glyphOffset, y, anchor);
  }

  /**
   * If no row matches, glyphOffset and charAdvance keep their previous values. Before any match
   * they are 0 and 0.
   */
  private void selectGlyph(int c) {
    for (int i = 0; i < glyphTable.length; i++) {
      if (c == glyphTable[i][0]) {
        glyphOffset = glyphTable[i][BitmapFont.offsetColumn];
        charAdvance = glyphTable[i][BitmapFont.advanceColumn];
        return;
      }
    }
  }

  public final void drawString(Graphics g, String string, int x, int y, int anchor) {
    // Text is always placed with its top-left corner at (x, y), anchored TOP | LEFT.
    drawChars(g, string.toCharArray(), 0, string.length(), x, y);
  }
}
