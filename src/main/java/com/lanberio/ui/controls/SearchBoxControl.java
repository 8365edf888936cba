package com.lanberio.ui.controls;

import com.lanberio.data.ItemList;
import com.lanberio.ui.MenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A search box anchored to the bottom of the screen. It stays hidden until a digit key opens it
 * and moves the list selection to the closest match.
 */
public final class SearchBoxControl extends BaseControl {


  private PageScreen      screen = null;
  private int             top    = 0;
  private int boxWidth           = 0;
  private int boxHeight          = 0;
  private int backgroundColor    = 0xcdc9c9;
  private int fieldColor         = 0xffffff;
  private int borderColor        = 0x000000;

  private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  String hint = "Search a Song";
  private boolean active = false;
  private TextField2 searchField = null;

  public SearchBoxControl(PageScreen screen, String hint) {
      super(screen);
      this.screen = screen;
      // The field is the text height plus 2 pixels above and below. The box adds a 5-pixel top
      // margin, the hint line, a 2-pixel gap and a 5-pixel bottom margin; a 14-pixel font gives a
      // field of 18 and a box of 44.
      int fieldHeight = 2 + boldFont.getHeight() + 2;
      boxWidth = ((MenuCanvas)screen).getWidth();
      boxHeight = 5 + boldFont.getHeight() + 2 + fieldHeight + 5;
      this.top = ((MenuCanvas)screen).getHeight() - boxHeight;
      this.hint = hint;

      searchField = new TextField2(screen,
                                     "",  
                                     5,
                                     top + boxHeight - fieldHeight - 5,
                                     boxWidth - 10,
                                     fieldHeight,
				     0);

      searchField.setMaxLength(250);
      searchField.setFont(boldFont);
      searchField.setEditable(true);
  }

  public final void paint(Graphics g) {
      if (active == false) return;

      // We get the clipping parameters so that we can reset them after drawing
      int tmpClipX = g.getClipX();
      // searchField.paint may change the clip and colour, so both are restored afterwards for the
      // rest of the screen.
      int tmpClipY = g.getClipY();
      int tmpClipW = g.getClipWidth();
      int tmpClipH = g.getClipHeight();
      int savedColor = g.getColor();

      paintBox(g);
      
      searchField.paint(g);
      // Restore clipping parameters after we draw this item
      g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
      g.setColor(savedColor);
  }

  private void paintBox(Graphics g) {
      g.setColor(backgroundColor);
      g.fillRect(0, top, boxWidth, boxHeight);

      g.setColor(borderColor);
      g.drawRect(0, top, boxWidth - 1, boxHeight - 1);
      g.setFont(boldFont);
      g.drawString(hint,5,top+5, Graphics.TOP | Graphics.LEFT);
  }


  private void handleSearchKey(int key) {
      // The field takes the key first, so the search uses the text including it. With no match the
      // selection is left alone, and a failed navigation is ignored.
      searchField.handleKey(key);
      String searched = searchField.getText();

      int index = findIndex(screen.getItems(), searched);
      if (index == -1)
      {
    	  return;
      }

      try 
      {
      screen.setSelectedIndex(index);
      screen.clearSelection();
      }
      catch (ArrayIndexOutOfBoundsException ae) 
      {
    	  return;
      }
  }

  public final boolean handleKey(int keyCode) {
      // Digits 1-9 open the box and type into it. The other listed codes are only handled while
      // the box is open, and -5 closes it.
      if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
        // If we are not active, make active
        if (active == false) {
          toggleSearch();
        }

        handleSearchKey(keyCode);
      } else if ((keyCode == Canvas.KEY_NUM0) ||
		 (keyCode == -8) ||
		 (keyCode == -3) ||
		 (keyCode == -4)) {

	if (active) {
	  handleSearchKey(keyCode);
	} else {
	  return false;
	}
      } else if (keyCode == -5) {

	if (active) {
	  toggleSearch();
	} else {
	  return false;
	}
      } else
      {
	return false;
      }
      
      // Only paint if we've handled the key
      repaintControl();
      return true;
  }


  private void toggleSearch() {
      // Nothing toggles on an empty list. Opening clears the field, and the screen is told how
      // many pixels the box covers.
      if (screen.getItems().size() == 0) {
        return;
      }
      if (active) {
        active = false;
      } else {
        active = true;
        searchField.clear();
      }
      screen.setItemFocus(boxHeight, active);

      ((MenuCanvas) screen).setClearMode(active);
  }

  public final void setColors(int bgColor, int fColor, int bColor) {
      backgroundColor = bgColor;
      fieldColor = fColor;
      borderColor = bColor;
      searchField.setColors(fieldColor, borderColor);
  }

  private int findIndex(ItemList items, String searched) {
      // An empty search returns -1. A miss, -(position + 1) from searchRange, selects the
      // insertion position, or the last row past the end.
      if (searched.length() == 0) return -1;
      int result;
      if (items.isSorted()) {
        result = searchRange(items, 0, items.size(), searched);
        if (result < 0) result = Math.min(-(result + 1), items.size() - 1);
      } else {
        // -1 when nothing matches, which leaves the selection unchanged
        result = findClosest(items, searched);
      }
      return result;
  }

  /**
   * Find closest match of the searched string in items
   */
  private static int findClosest(ItemList items, String searched) {
      // Keeps the item with the longest case-insensitive prefix match, using the earlier item on
      // ties. With no match it falls back to the last item whose first letter sorts before the
      // search's first letter.
      int longestMatch = 0;
      int result = -1;
      int closestAlpha = -1;

      for (int i = 0; i < items.size(); i++) {
      // -- Compare the lengths of the two strings
      // -- choose the shorter one
      int len = (searched.length() < items.getName(i).length()) ?
                 searched.length() : items.getName(i).length();


      // -- Always keep track of the closest alphanumeric
      if (len > 0 && (searched.toLowerCase()).charAt(0) > (items.getName(i)).toLowerCase().charAt(0)) {
        closestAlpha = i;
      }

      if (len > longestMatch) {
        if ((items.getName(i).substring(0, len).toLowerCase ()).compareTo(searched.substring(0,len).toLowerCase ()) == 0) {
          longestMatch = len;
          result = i;
        }
      }      
      }
      // We return the closest alphanumeric if no exact match was found
      return (result != -1) ? result : closestAlpha;
  }

  /**
   * A binary search over [sIndex, eIndex) of a sorted list. It compares only as many characters as
   * the shorter of the two strings has, ignoring case.
   */
  private static int searchRange(ItemList trackList, int sIndex, int eIndex,
      String toFind) {

    while (sIndex < eIndex) {

      // The midpoint of the current range.
      int mid = (sIndex + eIndex) >> 1;
      // Compare only as many characters as the shorter string has

      String value = trackList.getName(mid);
      // -- Determine shortest string, then perform search (include special chars)
      String searchString = (toFind.length() < value.length()) ? toFind: value;
      int maxLet = searchString.length();

      String itemPrefix = value.substring(0, maxLet).toLowerCase ();
      String searchPrefix = toFind.substring(0,maxLet).toLowerCase ();

      int compareVal = searchPrefix.compareTo(itemPrefix);

      if (compareVal < 0) {
        eIndex = mid;
      } else if (compareVal > 0) {
        sIndex = mid + 1;
      } else {
        // Found a match.
        // When there are duplicate values we want the first one:
        // go back until you have exhausted all strings with the relevant chars
        int selected = mid;
        // On a hit, walks back to the first earlier entry that does not start with the full search
        // text, so the first of any duplicates is returned.
        String toFindLower = toFind.toLowerCase();

        while (selected > 0) {
          String toScan = trackList.getName(selected - 1);
          if (!toScan.toLowerCase ().startsWith(toFindLower)) {
            // return the index to the first occurence
            return selected;
          }
          selected -= 1 ;
        }
        // Reached the start of the list
        return selected;
      }
    }
    
    // For searches longer than one character, each prefix is tried from longest to shortest.
    // Starting at the insertion point, it walks back past entries that sort at or above the
    // prefix, and returns the entry just before the furthest stop found.
    if (toFind.length() > 1) {
      /* Return the closest */
      int closest = 0;
      int closestPos = -1;
      for (int i = toFind.length(); i > 0; i--) {
        String toCompare = toFind.substring(0, i).toLowerCase ();
        int insertionPoint = sIndex;
        while (insertionPoint > 0) {
          String toScan = trackList.getName(insertionPoint - 1);
          if (toScan.toLowerCase ().compareTo(toCompare) >= 0) {
            // Continue looping, we haven't found it
            insertionPoint -= 1;
          } else {
            // This insertionPoint must have a string that starts with
            // some number of prefix chars of toFind
            if (insertionPoint > closestPos) {
              closest = 0;
              closestPos = insertionPoint;
              if (closestPos > 0) {
                closest = closestPos - 1;
              }
            }
            break;
          }
          
        }
      }
          
      if (closestPos != -1) {
        return closest;
      }
    }

    
    // not found
    // return negative of idx to highlight we didn't find it    
    return -(sIndex + 1);
  }
}
