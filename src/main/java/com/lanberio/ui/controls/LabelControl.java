/*
 * Renders its text once into an off-screen image in setText, and paint copies the visible region
 * of that image into the control's box. When wrapping is on and the text is at least as wide as
 * the control, the text gets a trailing gap and scroll moves a pixel offset through it. paint then
 * draws the start of the text again after the end, so it appears to loop.
 */
package com.lanberio.ui.controls;

import com.lanberio.util.Logger;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelControl extends BaseControl
{
   private boolean scrolling         = false;
   private String text                = null;
   private String displayText         = null;
   private int textWidth      = 0;
   /**
    * Pixel offset into the rendered text, kept in the range 0 to textWidth - 1 by scroll.
    */
   private int scrollOffset   = 0;
   private Image textImage          = null;
   private Font labelFont      = null;
   /**
    * When false, text wider than the control is cut off at the right edge instead of scrolling.
    */
   private boolean wrapEnabled       = true;
   private int backgroundColor = 0;
   
   public LabelControl( final ControlContainer container, final int x, final int y, final int w, final int h, final Font font )
   {
      super( container, x, y, w, h );
      // the container's background colour fills behind the text
      backgroundColor = container.getBackgroundColor();
      this.labelFont  = font;
   }

   public final void reset()
   {
      this.scrolling    = false;
      this.text         = null;
      this.displayText  = null;
      this.textWidth    = 0;
      this.scrollOffset = 0;
      this.textImage    = null;
   }

   public final void setWrap( final boolean wrapEnabled )
   {
      this.wrapEnabled = wrapEnabled;
   }

   public final void setText( String newText )
   {
      // Passing the current text again keeps the scroll position and skips rendering it again.
      if( this.text != null && this.text.equals( newText ) )
      {
         return;
      }
      
      reset();
      
      this.text        = newText;
      this.displayText = newText;
      this.textWidth   = this.labelFont.stringWidth( this.displayText );
      // For example, 140 px of text in a 100 px control scrolls. The four spaces separate the end
      // of the text from its repeat, and textWidth is measured again to include them.
      if( this.textWidth >= this.width && wrapEnabled )
      {
         scrolling = true;
         this.displayText = this.displayText + "    ";
         this.textWidth = this.labelFont.stringWidth( this.displayText );
      }

      // render text to image
      try
      {
         // On failure textImage stays null from reset, so paint draws nothing. Because text is
         // already set, calling setText with the same string returns early and does not render
         // again.
         this.textImage = Image.createImage( this.textWidth * 2, this.height );                                                //visible + wrapped
         final Graphics gc = this.textImage.getGraphics();
         // Drawing is clipped to the first textWidth columns, so both the fill and the text land
         // only there, and paint reads only from that span.
         gc.setClip( 0, 0, this.textWidth, this.height );                                                                          //render regions
         gc.setStrokeStyle( Graphics.SOLID );
         gc.setColor( this.backgroundColor );
         gc.fillRect( 0, 0, this.textImage.getWidth(), this.textImage.getHeight() );
         gc.setColor( 0x000000 );
         gc.setFont( this.labelFont );
         gc.drawString( this.displayText, 0, 0, Graphics.LEFT | Graphics.TOP );                                                  //draw text
      }
      catch( final Throwable ex )
      {
         Logger.error( "LabelControl.setText(): failed to create/render off-screen image! text=" + this.displayText + ", ex=" + ex );
         return;
      }

      // repaint screen
      this.repaintControl();
   }

   public final String getText()
   {
      return this.text;
   }

   public final void paint( Graphics gc )
   {
      if( !enabled )
      {
         return;
      }
      
      // if we have a render image
      if( this.textImage == null )
      {
         return;
      }
      
      // set and cache clip
      int orgHeight = gc.getClipHeight();
      // clipRect below can only narrow the clip, so the caller's clip is saved here and restored
      // after drawing.
      int orgWidth  = gc.getClipWidth();
      int orgX      = gc.getClipX();
      int orgY      = gc.getClipY();
      
      // Intersecting with the caller's clip keeps the label inside both its own box and the area
      // being repainted.
      gc.clipRect( this.posX, this.posY, this.width, this.height );
      
      gc.drawRegion( this.textImage, this.scrollOffset, 0, this.textWidth - this.scrollOffset, this.height, 0, this.posX, this.posY, Graphics.LEFT | Graphics.TOP );

      // if we are scrolling and have room for beginning elements
      if( this.scrolling )
      {
         // Example: width 100, textWidth 160, offset 120 gives textLen 40 and blankLen 60. The
         // first 60 px of the image are then drawn at posX + 40, so the start of the text follows
         // the gap.
         final int blankLen   = ( this.width - ( this.textWidth - this.scrollOffset ) );
         final int textLen    = this.textWidth - this.scrollOffset;
         if( blankLen > 0 && textLen > 0 )
         {
            gc.drawRegion( this.textImage, 0, 0, blankLen, this.height, 0, this.posX + textLen, this.posY, Graphics.LEFT | Graphics.TOP );
         } 
      } // if
      
      // restore clip
      gc.setClip( orgX, orgY, orgWidth, orgHeight );
      
   } // paint()
   

   public final void scroll()
   {
      if( !scrolling )
      {
         return;
      }

      scrollOffset += 2;
      // With textWidth 160 the offset steps 0, 2, ..., 158 and then wraps from 160 back to 0.
      if( scrollOffset >= this.textWidth )
      {
         this.scrollOffset = 0;
      }

      // repaint screen
      this.repaintControl();
   } // scroll()

   public final int getScrollOffset()
   {
      return scrollOffset;
   }

   public final boolean isScrolling()
   {
      return scrolling;
   }
}
