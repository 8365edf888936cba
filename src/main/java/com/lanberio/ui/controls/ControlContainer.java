/*
 * Keeps an ordered list of child controls on a menu canvas and passes painting and soft-key input
 * to them in list order. The background colour given to the constructor goes into the inherited
 * backgroundColor field, which child controls read through getBackgroundColor to fill behind
 * themselves.
 */
package com.lanberio.ui.controls;

import com.lanberio.ui.MenuCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ControlContainer extends MenuCanvas
{
   /**
    * List order is paint order, so later controls draw over earlier ones. It is also the order in
    * which soft keys are offered.
    */
   protected Vector controls = new Vector();

   public ControlContainer( final int bgColor )
   {
      super();
      this.backgroundColor = bgColor;
   }

   public final int getBackgroundColor()
   {
      return this.backgroundColor;
   }

   public final void addControl( final BaseControl newControl )
   {
      this.controls.addElement( newControl );
   }

   public final void removeControl( final BaseControl control )
   {
      this.controls.removeElement( control );
   }

   protected void paintBody( Graphics gc )
   {
      BaseControl control;
      for( int i = 0; i < this.controls.size(); i++ )
      {
         control = (BaseControl)this.controls.elementAt( i );
         control.paint( gc );
      }
   }

   /**
    * The first control whose handleKey returns true consumes the key, and later controls never see
    * it.
    */
   protected void onSoftKey( final int keyCode )
   {
      for( int i = 0; i < this.controls.size(); i++ )
      {
         BaseControl control = (BaseControl)this.controls.elementAt( i );
         if( control.handleKey( keyCode ) )
         {
            return;
         }
      }
   }
   
   protected void onKeyRelease( final int keyCode )
   {
      for( int i = 0; i < this.controls.size(); i++ )
      {
         final BaseControl control = (BaseControl)this.controls.elementAt( i );
         if( control.isPointerActive() )
         {
            return;
         }
      }
   }
   
   protected void pointerPressed( final int x, final int y )
   {
      for( int i = 0; i < this.controls.size(); i++ )
      {
         this.controls.elementAt( i );

         if( BaseControl.isFocusable() )
         {
            return;
         }
      }
   }

   protected void sizeChanged( final int width, final int height )
   {
      this.repaint();
   }
   
   public final void clearControls()
   {
      // Nothing is repainted here, so the old controls stay on screen until the next paint.
      this.controls = new Vector();
   }

}
