package com.lanberio.ui.controls;

import com.lanberio.data.ItemList;
import com.lanberio.ui.KeyMapper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists the names from an ItemList, with an optional icon per row on the left and one shared icon
 * on the right. The selected name scrolls as a marquee when it is wider than the text area.
 */
public class ScrollableListControl extends BaseControl {
	protected int backgroundColor     = 0xffffff;
  	protected int selectedBackground  = 0xa9a9a9;
  	protected int itemTextColor       = 0x000000;
  	protected int scrollBarColor      = 0xffffff;
  	protected int scrollThumbColor    = 0x0f0f0f;
  	protected int scrollBorderColor   = 0x000000;
  	protected ItemList model          = null;
  	protected Font font               = null;
  	protected int lineHeight          = 0;
  	protected int itemCount           = 0;
  	protected int visibleRows         = 0;
  	protected int selectedIndex       = 0;
  	protected int textAreaWidth       = 0;
  	protected int listHeight          = 0;
  	protected int rowHeight           = 0;
  	protected int firstVisible        = 0;
  	protected int lastVisible         = 0;
  	protected int drawX               = 0;
  	protected int drawY               = 0;
  	protected int scrollBarHeight;
  	protected int scrollBarX;
  	private int thumbX;
  	protected boolean scrollable      = true;
  	protected int scrollPosition      = 0;
  	protected String selectedText     = "";
  	protected int marqueeIndex        = 0;
  	protected Timer marqueeTimer      = null;
  	protected long marqueeDelay       = 200;
  	protected Image iconImage         = null;
  	protected String fontName         = null;
  	protected BitmapFont bitmapFont   = null;
  	protected int originX             = 0;
  	protected int originY             = 0;
  	private Image[] icons             = null;

   public ScrollableListControl(ControlContainer host, int x, int y, int w, int h, String fontFile,
		   int itemWidth, int itemHeight) {  
	  super(host, x, y, w, h);
	  // A null fontFile makes load fall back to a system font instead of a BitmapFont.
	  fontName = fontFile;
  }
  
  
 public final void load(ItemList items, Image[] itemIcons, String rightIconURL,
          int selectedRow, int w, int h) {
	 // load must run before painting or key handling, since rowHeight and visibleRows are only set
	 // here. items must not be null, because its size is read below.
	 icons = itemIcons;
	 width = w;
	 height = h;
	 model = items;
	 if (rightIconURL != null) {
		 try {
      		 iconImage = Image.createImage(rightIconURL);
	 			}
		 catch (IOException ioe) {
			 ioe.printStackTrace();
	 			}
 		} 
	 // Reserves the right icon's width plus 6 pixels at the right edge; an icon that failed to
	 // load takes no room.
	 if (rightIconURL != null && iconImage != null) {
	 	textAreaWidth = getWidth() - (iconImage.getWidth() + 6);
 		} 
	 else {
		 textAreaWidth = getWidth() - 6;
	 	}
	
	 listHeight = getHeight();
	
	 // If we do not have a font to use, then create one;
	 // else, load the provided one
			 if (fontName == null) {
				 font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				 lineHeight = font.getHeight();
				 		} 
			 else {
				 bitmapFont = BitmapFont.load(fontName);
				 lineHeight = bitmapFont.getHeight();
				 		}
			// Row height is the larger of the text line plus 2 and the right icon's height; a
			// 12-pixel line and a 16-pixel icon give 16.
			if (rightIconURL != null && iconImage != null) {
				if (lineHeight + 2 < iconImage.getHeight()) {
					rowHeight = iconImage.getHeight();
				} 
				else {
					rowHeight = lineHeight + 2;
				}
			}
			else {
				rowHeight = lineHeight + 2;
			}
		
		if (model != null) {
			itemCount = model.size();
		}
		// Whole rows that fit in the list height; 100 / 14 = 7.
		visibleRows      = Math.abs(listHeight / rowHeight);
    	  // When every row fits, no scroll bar is drawn and the text area gets back 2 pixels.
    	  if (itemCount * rowHeight <= listHeight) scrollable = false;

    	  if (!scrollable) {
    		  textAreaWidth += 2;
    	  	}

    	  // A selectedRow past the end of the list falls back to the first row.
    	  selectedIndex = (selectedRow >= model.size()) ? 0 : selectedRow;
    	  // The origin is kept so that drawX and drawY can be reset after each paint walks down
    	  // the rows.
    	  originX = posX;
    	  originY = posY;
    	  drawX = originX;
    	  drawY = originY;
    	  scrollBarHeight = listHeight;
    	  scrollBarX = getWidth() - 2;
    	  thumbX = scrollBarX;
		  
		  try {
			  setSelectedIndex(selectedIndex);
		  }
		  catch (ArrayIndexOutOfBoundsException ae) {
			  throw ae;
		  }

		  if (model != null && getSelectedIndex() < model.size()) {
			  updateSelectedText();
		  }

  		}

  /**
   * Sets the scroll offset; when reverse is set the list area shrinks
   * by that offset, otherwise it takes the full control height.
  */
  public final void scrollTo(int offset, boolean reverse) {
      // The offset divided by rowHeight gives the rows scrolled past. With offset 30, rowHeight 14
      // and height 100, 2 rows are skipped; in reverse mode visibleRows becomes 7 - 2 = 5 and
      // listHeight becomes 70.
      scrollPosition = offset;
      int oldFirstVisibleRow = Math.abs(scrollPosition / rowHeight);
      if (reverse) {
    	  listHeight = getHeight() - offset;
    	  visibleRows = Math.abs(getHeight() / rowHeight) - oldFirstVisibleRow;
      } 
      else {
    	  listHeight = getHeight();
    	  visibleRows = Math.abs(getHeight() / rowHeight);
      }
      
      // The visible range is recomputed only when the rows do not fit in the remaining height.
      if ((itemCount * rowHeight) >= (getHeight() - offset)) {
    	  try {
    		  computeVisibleRange(selectedIndex);
    		  			} 
    	  catch (IndexOutOfBoundsException e) {    			  
    		  			}
    	  				}
      
      scrollable = ((itemCount * rowHeight) > listHeight);
      drawX = originX;
      drawY = originY;
      scrollBarHeight = listHeight;
  		}


  /*
   * Paints the background, the visible rows and, if needed, the scroll bar.
   */

  public void paint(Graphics g) {
	  if (bitmapFont == null) {
		  g.setFont(font);
	  		}
      g.setColor(backgroundColor);
      g.fillRect(drawX, drawY, getWidth(), getHeight());
	  // A failure while painting rows is printed and swallowed, so the origin reset and the scroll
	  // bar still happen.
	  try {
		  paintRows(g);
	  		}
	  catch (Throwable e) {
		  e.printStackTrace();
	  		}
      // paintRows moves drawY down one row at a time, so the next paint must start from the top
      // again.
      drawX = originX;
      drawY = originY;

      if (scrollable) {
    	  paintScrollBar(g);
      		}
  		}

  /*
   * Paints the current rows on the canvas.
   */

  protected void paintRows(Graphics g) {
      if (model == null) return;
      if (itemCount == 0) {

        /*
         *Empty list
         */
        return;
      }
      // Text is shifted right by the width of icons[0] plus 3 for every row. icons is indexed by
      // item, so it needs an entry for every visible row.
      int offSet = 0;
      if (icons != null)
      {
    	  offSet = icons[0].getWidth() + 3;
      }
      // Both ends of the range are inclusive.
      for (int i = firstVisible; i <= lastVisible; i++) {
    	  g.setColor(backgroundColor);

    	  if (i == selectedIndex) {
    		  g.setColor(selectedBackground);
    		  g.fillRect(drawX, drawY, getWidth(), rowHeight);
    		  g.setColor(itemTextColor);
    		  
    		  drawText(g, selectedText, drawX + offSet + 3, drawY);
    		  
    		  // One timer is started per selection. It first fires after marqueeDelay ms and then
    		  // every 200 ms on the Timer's own thread, where it rotates selectedText and asks for
    		  // a repaint.
    		  if ((bitmapFont != null ? bitmapFont.measure(selectedText) : font.stringWidth(selectedText)) > textAreaWidth &&
    				  					marqueeTimer == null) {
    			  					marqueeTimer = new Timer();
    			  					marqueeTimer.schedule(

    					  new TimerTask() {
    						  int visited = 1;

    						  public final void run() {
    							  if (visited == 1) {
    								  try {
    									  	advanceMarquee();
    								  		}
    								  catch (IndexOutOfBoundsException ioobe) {
    								  		}
    							  		}

    						  repaintControl();
    								}
    							}, marqueeDelay, 200);

    		  					}

    		  		} else {
    		  				/*
    		  				 *text that is not selected
    		  				 */
    		  				g.fillRect(drawX, drawY, getWidth(), rowHeight);
    		  				g.setColor(itemTextColor);
    		  				drawText(g, model.getName(i),
    						 drawX + offSet + 3, drawY);
    		  					}

    		  	if (icons != null) {
    		  		/*
    		  		 Draw the icon image at the left of the text
    		  		 */
    		  		g.drawImage(icons[i], drawX + 3, drawY, Graphics.LEFT |
    		  						Graphics.TOP);
    		  					}


    		  	// The strip under the right icon is refilled in the row's background colour so
    		  	// that long text does not show behind the icon. The icon sits 2 pixels below the
    		  	// row top.
    		  	if (iconImage != null) {
    		  		/*
    		  		 * This is the right-justified icon.
    		  		 * Make the background of the icon's current location opaque.
    		  		 * Do this by managing its areas on a row-by-row basis.
    		  		 */

    		  		if (iconImage != null) {
    		  			g.setColor(i == selectedIndex ? selectedBackground : backgroundColor);
    		  			int eastEdge = getWidth() - (iconImage.getWidth() + 3);
    		  			g.fillRect(eastEdge, drawY, getWidth() - eastEdge, 
    		  							rowHeight);
    		  					}

    		  		/*
    		  		 * Draw the right justified icon
    		  		 */

    		  		g.drawImage(iconImage, textAreaWidth + 3, drawY + 2, Graphics.TOP | Graphics.LEFT);
    		  		}

    		  	drawX = originX;
    		  	drawY += rowHeight;

      							}
  		  						}

  /**
   * Draws row text with the bitmap font when one was loaded, else with the graphics font.
   */
  private void drawText(Graphics g, String text, int x, int y) {
	  if (bitmapFont != null) {
		  bitmapFont.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
	  } else {
		  g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	  }
  }

  /**
   * The thumb length is the control height divided by the item count, with a minimum of 4. With
   * height 100 and 20 items the thumb is 5 and its travel 95, so row 5 sits at 5 * 95 / 20 = 23.
   * Past the midpoint the position is measured from the bottom, so row 19 lands exactly at 95.
   */
  protected final void paintScrollBar(Graphics g) {
	  
	    g.setColor(scrollBarColor);
	    /* scroll bar height = list height */
	    g.fillRect(scrollBarX, originY, 3, scrollBarHeight);

	    g.setColor(scrollBorderColor);
	    g.drawRect(scrollBarX, originY, 3, scrollBarHeight);
	    int thumbHeight = height/model.size();

	    if (thumbHeight < 4) {
	    	thumbHeight = 4;
	    }

	    int thumbTravel = height - thumbHeight;
	    int thumbOffset = (selectedIndex * thumbTravel) / 
	    			(model.size()) ;
	    if (selectedIndex > model.size() / 2) {
	        thumbOffset =  thumbTravel - ((model.size() - 1 - selectedIndex) *
	        			thumbTravel) / (model.size() ) ;
	    	}
	      
	    int thumbPos = thumbOffset + originY;
	    g.setColor(scrollThumbColor);
	    g.fillRect(thumbX, thumbPos, 2, thumbHeight);
	  	}

  /**
   * Process a key event and repaint the control.
  */
  public final boolean handleKey(int keycode) {
	  // Always reports the key as unhandled, even when the selection moved.
	  processKey(keycode);
      repaintControl();
      return false;
  }

  public final boolean isPointerActive() { return false; }

  /**
   * Every key resets the marquee, so scrolling restarts from the start of the name.
   */
  protected boolean processKey(int keyCode){
      int action = ((Canvas)host).getGameAction(keyCode);
      resetMarquee();
      String keyName = null;
      String searchString = "select";

      try {
    	  keyName = ((Canvas)host).getKeyName(keyCode);
      } 
      catch (Exception e) {
      		}
      
      if (action == Canvas.DOWN || KeyMapper.keyToAction(keyCode) == 5) { // down
	
	      /*
	       	*Make sure we are not at the bottom of current page
	       	*if bottom then goto next page
	      	*/
  
      if (selectedIndex == lastVisible) {
	  // At the last row of a page the selection jumps to the first row of the next page. On the
	  // last page it stays put.
	  selectedIndex = nextPage(lastVisible);
      } else if (selectedIndex < lastVisible) {
		      selectedIndex += 1;
      		}
      				} 
      else if (action == Canvas.UP || KeyMapper.keyToAction(keyCode) == 1) { // up
		      /*
		       * Make sure we are not at the top of current page
		       * if top then we goto previous page
		       */
  
      if (selectedIndex == firstVisible) {
	  // At the first row of a page the selection jumps to the last row of the previous page. At
	  // row 0 it stays put.
	  selectedIndex = previousPage(firstVisible);
      } else if (selectedIndex > firstVisible){
		      selectedIndex -= 1;
      		}
      					}
      else if (action == Canvas.LEFT || KeyMapper.keyToAction(keyCode) == 3) { // left
      	if (host instanceof PageScreen) {     
    	  	pauseMarquee();
    	  	((PageScreen)host).onBack();
      	}
      	return false;
      	} 
      else if (action == Canvas.RIGHT ||
          KeyMapper.keyToAction(keyCode) == 4) { // right
    	  if (host instanceof PageScreen) {
    		  		pauseMarquee();
    		  		((PageScreen)host).onForward();
      	}
      		return false;
      			}
      	else if (action == Canvas.FIRE || // select 
    			KeyMapper.keyToAction(keyCode) == 2 || (keyName != null && keyName.toLowerCase().equals(searchString))) {
    		//-- Process Enter or Fire (select) keys
      	
    		if (host instanceof PageScreen) {
    			pauseMarquee();
    			((PageScreen)host).onSelect();
    		}
    		return false;
      	}
      	else {
      		return false;
      	}
      // Only the up and down branches reach this point; every other key returned earlier.
      updateSelectedText();
      return true;
  		}

  /**
   * set the selected row
   *@param idx the selected index
  */
  public final void setSelectedIndex(int idx) {
      // On an empty list the selection is left as it is. A failure while computing the range is
      // ignored.
      resetMarquee();
      if (itemCount == 0) return;
      // An out-of-range index falls back to the first row
      if (idx < 0 || idx > itemCount - 1) {
    	  idx = 0;
      	}
      
      
      selectedIndex = idx;
    	  try {
    		  computeVisibleRange(selectedIndex);
    		  } catch (IndexOutOfBoundsException e) {    			  
    		  }
    }

  protected final int nextPage(int old) {
      // On the last page nextPage returns without moving.
      if (lastVisible == itemCount - 1) {

              /*
               * We are at the last page. Will not scroll
                */

          	return selectedIndex;
      		}
      // The page is recomputed around the row after old, and the selection lands on that page's
      // first row.
      computeVisibleRange(old + 1);
      selectedIndex = firstVisible;

      return selectedIndex;
  }

  protected final int previousPage(int old) {
      if (old == 0) return old;
      
      computeVisibleRange(old - 1);
      selectedIndex = lastVisible;
      return selectedIndex;
  }

  /**
   * Determine the visible range based on the new index.
   *  Remember we assume all rows have the same height.
   */

  private void computeVisibleRange(int cur) {
	  // Pages are fixed blocks of visibleRows starting at row 0. With 17 items and 7 rows per page
	  // they are 0-6, 7-13 and 14-16: modItem is 3, so any cur of 14 or more ends the page at 16.
	  if (cur > itemCount || cur < 0) { return; }
      int lower = 0;
      int upper = visibleRows;
      int modItem = itemCount % visibleRows;
      
      while (true) {
          if (lower <= cur && cur < upper) {
              	firstVisible = lower;
	      
	      	//Used in case less than visibleRows on last set
	      
	      	lastVisible = (cur >= (itemCount - modItem)) ? itemCount - 1 : upper - 1;
	      	break;
	      
      		}

      	lower += visibleRows;
      	upper += visibleRows;
      	}
  		}

  /**
   * copy the text of selected row
  */
public final void updateSelectedText() {
	// An empty model leaves selectedText null.
	selectedText = model.size() != 0 ? model.getName(getSelectedIndex()) : null;
  		}

  public final int getSelectedIndex() {
      return selectedIndex;
  		}

  public final ItemList getModel() {
      return model;
  		}


  protected final void resetMarquee() {
      // Unlike pauseMarquee, this drops the timer reference and rewinds the scroll. A paused
      // marquee is not restarted by paintRows until a reset.
      if (marqueeTimer != null) {
    	  marqueeTimer.cancel();
          marqueeTimer = null;
          marqueeIndex = 0;
      		}
  		}

  public final void pauseMarquee() {
      if (marqueeTimer != null) {
    	  marqueeTimer.cancel();
      		}
  		}


  /**
   * Rotates the name plus four spaces by one character per call. "abc" becomes "abc    " (7
   * characters); at index 2 the result is "c    ab". The index wraps to 0 at 7.
   */
  private void advanceMarquee() {
      String text = model.getName(getSelectedIndex());

      text = text.concat("    ");
      try {
    	  selectedText = text.substring(0, marqueeIndex);
    	  selectedText = text.substring(marqueeIndex, text.length()).concat(selectedText);
    	  marqueeIndex++;
    	  
    	  if (marqueeIndex == text.length()) {
    		  marqueeIndex = 0;
          }
		} catch (IndexOutOfBoundsException e) {
			throw new IndexOutOfBoundsException();
		}
  }
}
