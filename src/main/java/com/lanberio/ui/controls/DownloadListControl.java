/*
 * Draws a panel with a title, a file-count and free-space line, and a bar showing how much of the
 * available card space the queued downloads would use. All state is static, so every instance
 * shows the same values. refresh and setState change that state, and a new instance calls
 * refresh(false) to load it.
 */
package com.lanberio.ui.controls;

import com.lanberio.data.PlaylistLoader;
import com.lanberio.mediastore.ExternalCache;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DownloadListControl extends BaseControl
{
   /**
    * Shared by all instances. paint only reads these fields, and refresh and setState write them.
    */
   private static String title           = "Create Download List";
   private static String fileCountText   = " Files, ";
   private static String freeSpaceText   = " MB Free";
   private static int    fileCount       = 0;
   private static long   usedBytes       = 0;
   private static long   freeBytes       = 0;
   private static long   totalBytes      = 0;
   
   public DownloadListControl( final ControlContainer parent, final int x, final int y, final int width, final int height )
   {
      super( parent, x, y, width, height );
      // Building a control re-reads the queue and the cache space into the shared static state,
      // which updates every instance.
      initialize();
   }
   
   public final void paint( Graphics g )
   {
      g.setColor( 12698048 );
      g.fillRect( this.posX, this.posY, this.width, this.height );
      int barTop;
      int barWidth;
      int usedWidth;
      int x     = 0;
      int y     = 0;
      
      g.setColor( 0 );
      final Font  oldFont  = g.getFont();
      final Font  boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
      g.setFont( boldFont );
      x = this.posX + 3;
      y = this.posY + 2;
      g.drawString( title, x, y, Graphics.LEFT | Graphics.TOP );
      y += boldFont.getHeight();
      final Font stdFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
      g.setFont( stdFont );
      // After a refresh this reads, for example, "12 Files, 340 MB Free".
      g.drawString( fileCountText + freeSpaceText, x, y, Graphics.LEFT | Graphics.TOP );
      y += stdFont.getHeight();
      barTop = y + 3;
      // The bar is inset 6 px from each side of the control, and its 1 px border leaves barWidth -
      // 1 px inside.
      barWidth  = this.width - 12;
      usedWidth = 0;
      
      g.setColor( 0x000000 );
      g.drawRect( this.posX + 6, barTop, barWidth, 6 );
      
      g.setColor( 0x727272 );
      g.fillRect( this.posX + 6 + 1, barTop + 1, barWidth - 1, 5 );
      
      // Multiplying in long before dividing keeps small fractions from truncating to zero. For
      // example, 30 MB used of 120 MB with barWidth 101 gives 30 * 100 / 120 = 25 pixels. With
      // no space reported (no card) the bar stays empty.
      if( totalBytes > 0 )
      {
         usedWidth = (int) ( ( ( usedBytes * ( barWidth - 1 ) ) / totalBytes ) );
      }
      
      // If the queue estimate is larger than the available space, the fill would overrun the
      // frame, so it is clamped to the full inner width.
      if( usedWidth < 0 || usedWidth > barWidth - 1 )
      {
         usedWidth = barWidth - 1;
      }
      
      g.setColor( 0xFFE001 );
      g.fillRect( this.posX + 6 + 1, barTop + 1, usedWidth, 5 );
      g.setFont( oldFont );
   } // paint()

   public static final void refresh( final boolean viewIsActive )
   {
      fileCount = PlaylistLoader.songQueue.size();
      usedBytes = PlaylistLoader.songQueue.estimateSize( 80 );
      totalBytes = ExternalCache.getAvailableSize(); //in bytes
      // When the queue estimate is larger than the available space, this is negative and is shown
      // as such.
      freeBytes = totalBytes - usedBytes;
      
      title = "Create Download List";
      fileCountText = fileCount + " Files, ";
      // Uses decimal megabytes and truncates, so 2,500,000 free bytes reads "2 MB Free".
      freeSpaceText = ( freeBytes / 1000000L ) + " MB Free";
      
      // override if menu active and list empty
      if( fileCount == 0 && viewIsActive )
      {
         title         = "No media selected";
         fileCountText = "";
      }
   }
   
   public static final void initialize( )
   {
      refresh( false );
   }

   public static final void setState( final String newTitle, final String newFileCountText, final String newFreeSpaceText, final long newUsed, final long newTotal )
   {
      title         = newTitle;
      fileCountText = newFileCountText;
      // Unlike refresh, this puts a space before the free-space text. fileCount and freeBytes are
      // not touched, so the next refresh overwrites everything set here.
      freeSpaceText = " " + newFreeSpaceText;
      usedBytes     = newUsed;
      totalBytes    = newTotal;
   }
}
