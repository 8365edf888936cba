/*
 * Draws the category list of a PhotoBrowser. At the top is a strip, a quarter of the screen high,
 * with up to three thumbnails of the entry under the cursor. Below it are a header bar with the
 * entry's title and its position, then one page of rows. Arrow keys move the cursor within a page.
 * At a page edge the cursor moves onto an up or down arrow row (scrollState), and the next press
 * changes the page given by scrollOffset. Fire or right opens an entry: a category with children
 * stays in this list, otherwise a ThumbnailForm is shown. Back or left pops a level. Thumbnails
 * arrive asynchronously through receiveImage, and each arrival triggers a repaint.
 */
package com.lanberio.photo;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.ui.MenuCommands;
import com.lanberio.ui.controls.MessageBox;
import com.lanberio.util.MiscUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoListScreen extends PhotoForm 
		implements CommandListener, ImageReceiver {

	protected Font listFont;
	/**
	 * Horizontal inset used for the thumbnail strip, the row text and label fitting.
	 */
	private int margin = 2;
	private int top = 0;
	protected Image upInactiveIcon = null;
	protected Image upActiveIcon = null;
	protected Image downActiveIcon = null;
	protected Image downInactiveIcon = null;
	protected Image hourglassIcon = null;
	private Image arrowIcon = null;

    /**
     * Height of the header bar. It is the larger of the up-arrow height plus 2 and the font
     * height, or 0 if the icons failed to load.
     */
    private int rowHeight = 0;
	
    /**
     * Page number. The first visible row is scrollOffset times getVisibleRows().
     */
    private int scrollOffset = 0;

  	/**
  	 * Three slots, filled by receiveImage at the index the request reports.
  	 */
  	private Image[] thumbnails;

  
    private PhotoBrowser photoList = null;
    
	/**
	 * Absolute index into the entry list, not a row within the page.
	 */
	private int cursor = 0;
  	private static final int ROW_NORMAL = 0;
  	private static final int ROW_SCROLLUP = 1;
  	private static final int ROW_SCROLLDOWN = 2;
  	/**
  	 * Whether the highlight is on a list row or on the up or down page arrow.
  	 */
  	private int scrollState  = ROW_NORMAL;
    private static final String[] emptyMessages = {
		"No Photos Here Yet!",
		"Add Photos with",
		"\"Camera Uploads\" or",
		"Upload Photos at",
		"www.photos-online.example"
	};
    private MessageBox messageBox;
    
    
    /**
     * Both stay -1 until showNotify measures the canvas.
     */
    private int thumbStripHeight = -1;
    private int thumbWidth = -1;
    
    public PhotoListScreen(AccountSettings account) {
        super(account);
        setHeaderImage("/headerphotos.png");
        setTitle("Photos");
        listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        try {
            loadArrowImages();
            arrowIcon.getWidth();
            // If any icon fails to load, the IOException is ignored and rowHeight stays 0.
            rowHeight = Math.max(upInactiveIcon.getHeight()+2, listFont.getHeight());
        }
        catch (IOException e) { }
        
        photoList = new PhotoBrowser(app);

        thumbnails = new Image[3];
        // The root category's title, or "Photos" if there is no root.
        setTitle(photoList.getTitle());
    }

    protected void paintBody(Graphics gc) {

    	// With no entries, only the message box, if any, is drawn.
    	if(photoList == null || photoList.getEntries() == null || photoList.getEntries().isEmpty())
    	{
    		if(this.messageBox != null)
    		{
    			this.messageBox.paint(gc);
    		}
    		return;
    	}
    	Vector entries = photoList.getEntries();
    	
    	int y = top;
    	
    	gc.setColor(0xa9a9a9);
		gc.drawRect(0, y, getWidth(), thumbStripHeight);
    	
    	
		for(int i = 0; i < thumbnails.length; i++)
		{
			if(thumbnails[i] != null)
			{
		    	// Centres thumbnail i in its third of the strip. For example, with thumbWidth 236
		    	// and i = 1, x = 2 + 78 + 39 + 1 = 120.
		    	int x = margin + (i * thumbWidth / 3) + (thumbWidth / 6) + 1;
		    	
		    	int y2 = y+1+(thumbStripHeight / 2);
		    	
		    	gc.drawImage(thumbnails[i], x, y2, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
		y += thumbStripHeight;
    	
    	/* Draw the header */

    	gc.setColor(barColor);
		gc.fillRect(0, y, getWidth(), rowHeight);

		//Draw the icon and vertical Position indicator for the row
		if (scrollOffset != 0 ) {
			Image pre = upInactiveIcon;
			if(scrollState == ROW_SCROLLUP)
				pre = upActiveIcon;
			gc.drawImage(pre, getWidth()/2, y+1, Graphics.HCENTER | Graphics.TOP);
		}

		PhotoEntry cursorEntry = (PhotoEntry) entries.elementAt(cursor);
		
		String title = cursorEntry.title;
		// One-based position; for example, cursor 4 in 12 entries reads "5 of 12".
		String count = "" + (cursor + 1) + " of " + photoList.getEntries().size();
		
		title = MiscUtils.truncateToWidth(listFont, title, this.getWidth() / 2);
		gc.setColor(0x00FFFFFF);
		
		gc.drawString(title, getWidth() / 4,    y, Graphics.TOP | Graphics.HCENTER);
		gc.drawString(count, getWidth() * 3/ 4, y, Graphics.TOP | Graphics.HCENTER);
		
		y += rowHeight;
    	

		// The down arrow is set only when entries remain after the last visible row.
		if (getLastVisibleIndex() < photoList.getEntries().size() - 1 ) { 
			Image pre = downInactiveIcon;
			if(scrollState == ROW_SCROLLDOWN)
				pre = downActiveIcon;
			
			setBottomImage(pre);
		}
		
		for (int i = getFirstVisibleIndex(); i <= getLastVisibleIndex(); i++) {
			PhotoEntry entry = (PhotoEntry)entries.elementAt(i);
			if (entry == null) break;
			 if (isSelected(i)){
				 // The grey band marks the cursor row only in the normal state, so while a page
				 // arrow is highlighted no row appears selected.
				 if(scrollState == ROW_NORMAL)
				 {
					//Color behind text.
					gc.setColor(0xa9a9a9);
					gc.fillRect(0, y, getWidth(), listFont.getHeight());
				 }
			 }
			String item = formatLabel(entry);
			
			gc.setColor(0);
			gc.drawString(item, margin, y, Graphics.LEFT | Graphics.TOP);
			
			if (arrowIcon != null) {
				// Draw the folder arrow
				gc.drawImage(arrowIcon, getWidth(),
					y + listFont.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
			}

			y += listFont.getHeight();
		}

		if (messageBox != null) {
			messageBox.paint(gc);
		}
    }

    public void commandAction(Command c, Displayable d) {
        if (c.equals(MenuCommands.backCommand)) {
            // Returns the slot saved when this level was pushed; null means the root, so the
            // screen is left.
            PhotoSlot prevPhotoSlot = photoList.popCategory();
            if (prevPhotoSlot == null) {
            	
            	onLeave();
                Navigator.showMainMenu();
            }
            else {
            	 scrollState = ROW_NORMAL;
                 // Restores the position the user had in the parent list before descending.
                 cursor = prevPhotoSlot.cursor;
                 scrollOffset = prevPhotoSlot.scrollOffset;
                 
                 requestThumbnails();

            	setTitle(photoList.getTitle());
                repaint();
            }
        }
        else {
        	super.commandAction(c, d);
        }
    }

    protected void onLeave() {
        photoList.release();
    }
    
	protected void onSoftKey(int key) {
		
		int gameAction = getGameAction(key);
		
		if(photoList == null || photoList.getEntries() == null || photoList.getEntries().isEmpty())
		{
			return;
		}
		Vector entries = photoList.getEntries();
		
		boolean bRedraw = false;
		
		
		if (gameAction == Canvas.DOWN)
		{
			 // Down
			if(scrollState == ROW_NORMAL)
			{
			    // In the normal state the cursor moves down within the page. From the last visible
			    // row it moves onto the down arrow, but only if more entries follow.
			    if (cursor < getLastVisibleIndex()) {
			    	cursor++;
			    	
			    	requestThumbnails();
			    	bRedraw = true;
			    }
			 
			    //Row to select the next page
			    else if ( getLastVisibleIndex() < photoList.getEntries().size() - 1 ) {
			    	scrollState = ROW_SCROLLDOWN;
			    	bRedraw = true;
			    }
			}
			else if(scrollState == ROW_SCROLLDOWN)
			{
				// Confirms the down arrow: moves to the next page and selects its first row.
				scrollOffset++;
		    	scrollState = ROW_NORMAL;
		    	cursor = getFirstVisibleIndex();
		    	
				requestThumbnails();
				repaint();
				return;
			}
			else if(scrollState == ROW_SCROLLUP)
			{
				// Pressing down on the up arrow cancels it and selects the first row of the page.
				cursor = getFirstVisibleIndex();
		    	scrollState = ROW_NORMAL;
		    	
				requestThumbnails();
				repaint();	
				return;
			}
			
			if(bRedraw)
			{
			    repaint();
				return;
			}
		}
		
		else if (gameAction == Canvas.UP)
		{
			
		    // Up
			if(scrollState == ROW_NORMAL)
			{
				// Mirrors the down key: the cursor moves up within the page, and from the first
				// row it moves onto the up arrow unless this is the first page.
				if (cursor > getFirstVisibleIndex()) {
					cursor--;
					requestThumbnails();
					bRedraw = true;
				}
			
				else if (scrollOffset > 0 ) {
					scrollState = ROW_SCROLLUP;
					bRedraw = true;
				}
			}
			else if(scrollState == ROW_SCROLLDOWN)
			{
				// Pressing up on the down arrow cancels it and selects the last visible row.
				cursor = getLastVisibleIndex();
		    	scrollState = ROW_NORMAL;
		    	
				requestThumbnails();
				repaint();
				return;
			}
			else if(scrollState == ROW_SCROLLUP)
			{
				//user hit a scroll then they went up so move to last item
				scrollOffset--;
		    	cursor = getLastVisibleIndex();
		    	
		    	scrollState = ROW_NORMAL;
		    	
		    	requestThumbnails();
				repaint();
				return;
			}
			
			if(bRedraw)
			{
			    repaint();
				return;
			}
		}
		
		else if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)
		{
			 //Go insde of the album.
			switch(scrollState)	{
				case ROW_NORMAL:
			    	// start loading lower level of photos
					PhotoEntry entry = (PhotoEntry) entries.elementAt(cursor);
					// Saves the current cursor and page in the browser before descending, so that
					// back can restore them.
					photoList.pushCategory(entry.id, cursor, scrollOffset);
					// A category with children replaces this list from its top; otherwise its
					// photos open in a ThumbnailForm.
					if (photoList.hasContext()) {
		            	cursor = 0;
		            	scrollOffset = 0;
		            	requestThumbnails();
		            	setTitle(photoList.getTitle());
		            	repaint();
		            	return;
		            }
					else { 
		                ThumbnailForm thumbForm = new ThumbnailForm(app, photoList, this);

		                Navigator.display.setCurrent(thumbForm);
		                return;
		            }
				case ROW_SCROLLUP:
					// Fire on the up arrow goes back a page but keeps the arrow highlighted until
					// the first page is reached.
					scrollOffset--;
		        	cursor = getFirstVisibleIndex();
		        	if(scrollOffset == 0){
		        		scrollState = ROW_NORMAL;
		        	}
		        	requestThumbnails();
		        	
		        	repaint();
		        	return;
				case ROW_SCROLLDOWN:
					// Fire on the down arrow goes forward a page and keeps the arrow highlighted
					// until the last page is shown.
					scrollOffset++;
					if(getLastVisibleIndex() == photoList.getEntries().size() - 1){
						scrollState = ROW_NORMAL;
					}
					cursor = getLastVisibleIndex();
		        	
		        	
					requestThumbnails();
					repaint();
					return;
				default:
					return;
			}			
		}
		else if (gameAction == Canvas.LEFT)
		{

			commandAction(MenuCommands.backCommand, this);
		}
		
		//Use the page up and down arrows on the keyboard to page up and down
		else if (key == '#') { // page down
    		
		    // '#' pages forward only when entries remain after the last visible row, and selects
		    // the new page's last row.
		    if ( getLastVisibleIndex() < photoList.getEntries().size() - 1 ) {
		    	scrollOffset++;
		    	if(getLastVisibleIndex() == photoList.getEntries().size() - 1){
		    		scrollState = ROW_NORMAL;
		    	}
		    	cursor = getLastVisibleIndex();
		    	
				requestThumbnails();
				bRedraw = true;
		    }
		}
		else if (key == '*') { // page up
			// '*' pages back and selects the first row of the previous page.
			if (scrollOffset > 0 ) {
				scrollOffset--;
				cursor = getFirstVisibleIndex();
				if(scrollOffset == 0){
					scrollState = ROW_NORMAL;
				}
				bRedraw = true;
				requestThumbnails();
				repaint();
				return;
			}
		    
		}
		else {

			super.onSoftKey(key);
		}
		
		
		if(bRedraw)
		{
			repaint();
		}
	}
	
	/**
	 * Shows the hourglass and requests the thumbnails of the entry under the cursor.
	 */
	private void requestThumbnails() {
		
		if(photoList == null || photoList.getEntries() == null || photoList.getEntries().isEmpty())
		{
			return;
		}
		
		// Clears the strip and shows the hourglass in the first slot until images arrive.
		thumbnails = new Image[3];

		thumbnails[0] = this.hourglassIcon;
		
		// Asks for three images of the category under the cursor, each a third of the strip wide
		// minus 1 and the strip height minus 2. For example, thumbWidth 236 and a strip of 80 give
		// 77 by 78.
		photoList.requestThumbnails(3, thumbWidth / 3 - 1, thumbStripHeight - 2, this, ((PhotoEntry) photoList.getEntries().elementAt(cursor)).id, (short)1);
	}

	public void receiveImage(int index, byte[] data, int photoId, String caption, int[] contextNext, int[] contextPrev) {
		
		// Only the index and data are used; the other arguments are ignored here.
		thumbnails[index] = Image.createImage(data, 0, data.length);
		
		repaint();
	}
	
    protected void showNotify() {
        super.showNotify();

        // The remote stores are cleared only while the restore flag is unset, and the flag is then
        // set so this happens once.
        if (!DbRestorePopup.isRestoring()) {
        	
            DataStoreManager.getRemoteStore(false).clear();
            DataStoreManager.getRemoteStore(true).clear(); 
            DbRestorePopup.setRestoring(true);
        }
		// Geometry must be set before requestThumbnails, which sizes its images from these two
		// values.
		thumbWidth = getWidth() - margin * 2;
		
		//Height is a quarter of the visable area.
		thumbStripHeight = getHeight() / 4;
		
		if(photoList == null || photoList.getEntries() == null ||
				photoList.getEntries().isEmpty())
		{
			showMessage(emptyMessages);
		}
		
		requestThumbnails();
    }
    
	private boolean isSelected(int i) {
	
		if ( cursor == i) {
			return true;
			
		}
		return false;
	}
	

	private void loadArrowImages() throws IOException {
		arrowIcon = Image.createImage("/list_arrow.PNG");
		
		upInactiveIcon = Image.createImage("/upInactive.png");
		upActiveIcon = Image.createImage("/upActive.png");
		downInactiveIcon = Image.createImage("/downInactive.png");
		downActiveIcon = Image.createImage("/downActive.png");
		hourglassIcon = Image.createImage("/hourglass.png");
	}
	
	/**
	 * For example, on a 320-high canvas with a strip of 80, a header of 14 and a font of 14, there
	 * are 16 rows, so page 2 starts at index 32.
	 */
	private int getFirstVisibleIndex() {
		
		if (scrollOffset == 0 ) return 0;
	
		int visibleRows = getVisibleRows();
		return scrollOffset * visibleRows;
	}
	
	private int getLastVisibleIndex() {
		if(photoList == null || photoList.getEntries() == null)
		{
			return 0;
		}
		
		int visiblePx = getHeight() - rowHeight - thumbStripHeight;
		photoList.getEntries().size();
		
		// The index is capped at the list size and then reduced by one. With 20 entries, 16 rows
		// and page 1, 32 is capped to 20 and 19 is returned; an empty list gives -1.
		int last = getFirstVisibleIndex() + visiblePx / listFont.getHeight();
		
		
		if (last > photoList.getEntries().size()) {
			last = photoList.getEntries().size();
		}
		return last - 1;
	}
	
	private int getVisibleRows() {

		int visiblePx = getHeight() - rowHeight - thumbStripHeight;
		// Integer division drops a partly visible last row.
		int visibleRows = visiblePx / listFont.getHeight();
		return visibleRows;
	}
	
	/**
	 * Truncates the line, adds ellipsis, and adds the count.
	 */
	private String formatLabel(PhotoEntry entry) {
		
		String count = null;
		String line = entry.title;
		
        // A positive extraCount, as on "<./>" and continuation entries, is shown instead of count;
        // a label with neither has no count.
        if (entry.extraCount > 0) {
        	count = "(" + entry.extraCount + ")";
		}
        else if (entry.count > 0) {
            count = "(" + entry.count + ")";
		}
        
		// The space available is the width minus both margins and the folder arrow.
		int pagWidth = getWidth() - margin * 2 - arrowIcon.getWidth();
		
		if (count != null) {
		
			// How much space do we have to play with?
			String fitOne = " " + count;
			// A positive value is the number of pixels by which title, space and count together
			// overflow.
			int extra = listFont.stringWidth(line) + listFont.stringWidth(fitOne) - pagWidth;
			if (extra > 0 ) {
				
				// Try it with the string appended with ellipsis
				fitOne = "..." + count;
				
				int remain = pagWidth - listFont.stringWidth(fitOne);
				// The title is cut two characters at a time from its end until it fits in front of
				// "..." and the count.
				while (listFont.stringWidth(line) > remain) {
					line = line.substring(0, line.length() - 2);
				}
				fitOne = line + fitOne;
				
			} else {

				fitOne = line + fitOne;
			}
			return fitOne;
			
		} 
		else {
			
			return line;
		}
	}
	private void showMessage(String[] m) {
		messageBox = new MessageBox(m, this);
		
		repaint();
		
		// Hide the message after two seconds.
		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				messageBox = null;
				repaint();
			}

		}).start();
	}
}
