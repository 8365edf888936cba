/*
 * Draws a horizontal bar filled in proportion to value out of maxValue, with a marker line at the
 * fill's end. An optional label goes under the bar: mode 1 shows value and max as times, and mode
 * 2 shows text set with setLabelText. Changing the value or the label text asks the control to
 * repaint.
 */
package com.lanberio.ui.controls;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseControl
{
   /**
    * -1 means no value yet. paint skips the bar for any value outside 0..maxValue but still draws
    * the label.
    */
   private int value          = -1;
   private int barHeight      = 0;     // height of bar in pixels
   private int barColor       = 0;
   private int backgroundColor;
   private int maxValue       = 100;
   /**
    * 0 draws no label, 1 draws value and max as times, and 2 draws labelText. The mode is set with
    * setLabel, together with the font used for it.
    */
   private int labelMode      = 0;
   private Font labelFont    = null;
   private String labelText    = null;

   public ProgressBar( final ControlContainer container, final int x, final int y, final int width, final int height, final int barHeight, final int barColor )
   {
      super( container, x, y, width, height );

      this.barHeight      = barHeight;
      this.barColor       = barColor;

      this.backgroundColor = container.getBackgroundColor();
   }

   public final void setLabel( final int mode, final Font font )
   {
      this.labelMode = mode;
      this.labelFont = font;
   }

   /**
    * The text that label mode 2 draws.
    */
   public final void setLabelText( final String text )
   {
      this.labelText = text;
      repaintControl();
   }

   public final void setMax( final int maxVal )
   {
      // No repaint is requested here, so a new maximum shows at the next repaint.
      this.maxValue = maxVal;
   }

   public final void setValue( final int newValue )
   {
      // An unchanged value does not trigger a repaint.
      if( newValue == this.value )
      {
         return;
      }
      this.value = newValue;
      repaintControl();
   }

   public final void paint( Graphics gc )
   {
      if( !this.enabled )
      {
         return;
      }

      // The whole control area is cleared on every paint before the bar and label are drawn.
      super.fillBackground( gc, this.backgroundColor );

      if( this.value >=0 && this.value <= this.maxValue )
      {
         // draw bar
         gc.setColor( 0x000000 );
         // The outline is only barHeight tall, and the label is drawn 2 px below it.
         gc.drawRect( this.posX, this.posY, this.width - 1, this.barHeight - 1 );

         // draw portion
         if( this.maxValue > 0 )
         {
            gc.setColor( this.barColor );
            // The multiplication comes before the division, so fractions are kept. Width 100,
            // value 30 and max 120 give 25 px, and subtracting 2 keeps the fill inside the border.
            gc.fillRect( this.posX + 1, this.posY + 1, ( this.width * this.value / this.maxValue ) - 2, this.barHeight - 2 );

            // draw pointer
            gc.setColor( 0x000000 );
            // With the numbers above, the marker sits at posX + 24, the last column of the scaled
            // fill.
            gc.drawLine( this.posX + ( this.width * this.value / this.maxValue ) - 1, this.posY, this.posX + ( this.width * this.value / this.maxValue ) - 1, this.posY + this.barHeight - 1 );
         }
      }

      // draw label under bar
      if( this.labelMode == 1 )
      {
         // current/max times
         gc.setStrokeStyle( Graphics.SOLID );
         gc.setColor( 0x000000 );
         gc.setFont( this.labelFont );
         // Mode 1 treats both value and maxValue as seconds. The maximum is drawn right-aligned at
         // the bar's right edge.
         gc.drawString( formatTime( this.value ), this.posX, this.posY + this.barHeight + 2, Graphics.LEFT | Graphics.TOP );

         // max time on the right
         gc.drawString( formatTime( this.maxValue ), this.posX + this.width, this.posY + this.barHeight + 2, Graphics.RIGHT | Graphics.TOP );
      } // if
      else if( this.labelMode == 2 )
      {
         // draw text label
         if( this.labelText != null )
         {
            gc.setStrokeStyle( Graphics.SOLID );
            gc.setColor( 0x000000 );
            gc.setFont( this.labelFont );
            gc.drawString( this.labelText, this.posX, this.posY + this.barHeight + 2, Graphics.LEFT | Graphics.TOP );
         } // if
      } // if
   } // paint()

   public static final String formatTime( final int secondsIn )
   {
      // Minutes are zero-padded only when there are hours, and seconds always are. 3725 gives
      // "1:02:05", 65 gives "1:05", and 0 gives "0:00".
      StringBuffer timeStr = new StringBuffer();
      
      int seconds = secondsIn % 60;
      int minutes = ( secondsIn / 60 ) % 60;
      int hours   = secondsIn / ( 60 * 60 );

      if( hours > 0 )
      {
         timeStr.append( hours );
         timeStr.append( ":" );
      }
      
      if( hours > 0 && minutes < 10 )
      {
         timeStr.append( "0" );
      }
      
      timeStr.append( minutes );
      timeStr.append( ":" );
      
      if( seconds < 10 )
      {
         timeStr.append( "0" );
      }
      
      timeStr.append( seconds );
      return timeStr.toString();
   }
   
}
