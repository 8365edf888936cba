/*
 * Paints a centred pale-yellow box with grey edges around lines of small plain text on the given
 * canvas. The font, widest line and total height are measured on the first paint and then reused.
 */
package com.lanberio.ui.controls;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
   private String[] lines = null;
   private Canvas canvas = null;
   private Font font    = null;
   
   int maxLineWidth = 0;
   int totalHeight  = 0;

   public MessageBox( String[] newLines, final Canvas parent )
   {
      this.lines  = newLines;
      this.canvas = parent;
   }
   
   public final void paint( final Graphics gc )
   {
      int cWidth  = 0;
      int cHeight = 0;
      
      // A null font marks the first paint. The lines cannot change after construction, so one
      // measurement serves every later paint.
      if( font == null )
      {
         this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
         maxLineWidth = measureWidth();
         totalHeight  = measureHeight();
      }
      final Font oldFont = gc.getFont();
      gc.setFont( this.font );
      
      cWidth  = canvas.getWidth();
      cHeight = canvas.getHeight();
      
      // Example: a 176x208 canvas with three 15 px lines, the widest 120 px, gives a 124x49 box.
      // Its corner is at (26, 79).
      final int height = Math.min( cHeight - 30, totalHeight + 4 );
      final int width  = Math.min( cWidth, maxLineWidth + 4 );
      
      final int linesX = ( cWidth - width ) / 2;
      final int linesY = ( cHeight - height ) / 2;

      gc.setColor( 0xFFFF9C );
      gc.fillRect( linesX, linesY, width, height );
      
      gc.setColor( 0xA0A0A0 );
      gc.drawRect( linesX, linesY, width, height );
      
      int yOff = linesY + 2;
      gc.setColor( 0x000000 );

      for( int i=0; i < lines.length; i++ )
      {
         // Lines are centred on the canvas midpoint, which is also the box's centre to within a
         // pixel of rounding.
         gc.drawString( lines[i], cWidth / 2, yOff, Graphics.TOP | Graphics.HCENTER );
         yOff += font.getHeight();
      }
      gc.setFont( oldFont );
   } // paint()
   
   private int measureWidth()
   {
      int lineWidth = 0;
      int maxWidth  = 0;
      
      for( int i=0; i < lines.length; i++ )
      {
         lineWidth = font.stringWidth( lines[i] );
         if( lineWidth > maxWidth )
         {
            maxWidth = lineWidth;
         }
      }
      return maxWidth;
   } // measureWidth()
   
   private int measureHeight()
   {
      return lines.length * font.getHeight();
   } // measureHeight()
}
