/*
 * A text-entry control for keypads using multi-tap. handleKey maps a key code through
 * keyCodeToIndex either to a row of keyMap or to a negative action (move left, move right, select,
 * backspace). Pressing the same key again within a second cycles the character last inserted,
 * using lastText as the text before that character. paint draws the text with a '|' cursor while
 * editing, masks it in password mode, and drops leading characters so the cursor stays in view.
 * The mode (capitals, digits only, password) comes from the TextField constraint passed to the
 * constructor.
 */
package com.lanberio.ui.controls;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextField2 extends BaseControl
{
   // characters matching tapped keys
   private static final char[][] keyMap =
   {
      { '.', ',', '?', '!', '1', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}', 92, '~', '^', '#', '|' }, //  0 - symbols
      { 'a', 'b', 'c', '2' }, //  1 -  ABC
      { 'd', 'e', 'f', '3' }, //  2 -  DEF
      { 'g', 'h', 'i', '4' }, //  3 -  GHI
      { 'j', 'k', 'l', '5' }, //  4 -  JKL
      { 'm', 'n', 'o', '6' }, //  5 -  MNO
      { 'p', 'q', 'r', 's', '7' }, //  6 - PQRS
      { 't', 'u', 'v', '8' }, //  7 -  TUV
      { 'w', 'x', 'y', 'z', '9' }, //  8 - WXYZ
      { '0', ' ' }, //  9 -  0 SP
      { ' ', '*' }, // 10 -  * (sp)
      { '#' }, // 11 -  #
   };
   
   /**
    * The action values are negative so they cannot clash with keyMap rows 0-11, and none equals
    * -1, which keyCodeToIndex uses for unmapped keys. keyCodeToIndex also accepts these same
    * values as raw key codes.
    */
   private final static int INDEX_MOVE_LEFT     = -3;
   private final static int INDEX_MOVE_RIGHT    = -4;
   private final static int INDEX_MOVE_SELECT   = -5;
   private final static int INDEX_BACKSPACE     = -8;
   
   /**
    * Static, so it is shared by every TextField2. Each constructor and each setFont call replace
    * the font for all fields.
    */
   private static Font font;
   
   private boolean capitalize = false;
   private boolean numeric    = false;
   private boolean password      = false;
   private boolean editing       = false;
   private boolean editable      = false;
   private boolean inputEnabled     = true;
   
   /**
    * lastKey, lastKeyTime and multitapIndex together track a multi-tap in progress: the key, when
    * it was last pressed, and the position in its keyMap row.
    */
   private int lastKey       = -1;
   private int cursorPos = -1;
   private int multitapIndex   = -1;
   
   private long lastKeyTime   = 0;
   
   private int x       = 0;
   private int y       = 0;
   private int fieldWidth = 0;
   private int fieldHeight = 0;
   
   /**
    * The text as it was before the character currently being multi-tapped. Each repeated tap
    * rebuilds text from it.
    */
   private String  lastText        = "";
   private String  text              = "";
   
   private int maxLength       = 0;
   
   private int backgroundColor = 0xFFFFFF;
   private int textColor          = 0x000000;
   private int borderColor        = 0xC0C0C0;   
   
   public TextField2( final ControlContainer container, String value, int x, int y, int width, int height, int attribs)
   {
      this( container, value, x, y, width, height, attribs, false );
   }   
   
   private TextField2( final ControlContainer container, String value, int x, int y, int width, int height, int attribs, boolean headerField )
   {
      super( container, x, y, width, height );

      // A null value leaves both texts empty and puts the cursor at 0.
      if( value == null )
      {
         value = "";
      }
      else
      {
         this.lastText =  value;
         this.text     =  value;
      }
      
      this.x       = x;
      this.y       = y;
      // -1 for either size falls back to a 100x20 field.
      this.fieldWidth = ( width == -1 ) ? 100 : width;
      this.fieldHeight = ( height == -1 ) ? 20 : height;

      this.maxLength       = 50;
      this.cursorPos = value.length();
      
      // configureMode resets numeric, capitalize and password from scratch, so exactly one mode is
      // in force.
      configureMode( attribs );
      
      // This replaces the static font for every existing field.
      if( headerField )
      {
         font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
      }
      else
      {
         font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
      }
   }

 
   public final void setFont( final Font newFont )
   {
      font = newFont;
   }

   public final void setColors( int newBGColor, int newFGColor )
   {
      backgroundColor = newBGColor;
      textColor          = newFGColor;
   }   
   
   public final void clear()
   {
      this.setTextInternal( "" );
   }
   
   public final void paint( Graphics g )
   {
   	// The caller's clip is restored after drawing, because the field sets its own.
   	final int cX = g.getClipX();
   	final int cY = g.getClipY();
   	final int cW = g.getClipWidth();
   	final int cH = g.getClipHeight();
   	
   	final int clipEndX = cX + cW;
   	final int clipEndY = cY + cH;
      final int orgColor = g.getColor();
      
   	// only paint when the field's origin lies inside the clip
   	if (this.x <= clipEndX && this.x >= cX && this.y <= clipEndY && this.y >= cY)
   	{         
         // Only the field's top-left corner is tested against the clip, so a field that is partly
         // visible but whose origin lies outside the clip is not painted.
         String  toPaint = "";
         
         if( password )
         {
            // one star per character, however long the text
            String stars = "***************************************************";
            // The star string doubles until it is long enough: 51 stars cover text of up to 51
            // characters, and 60 characters need 102.
            while( stars.length() < text.length() )
            {
               stars += stars;
            }
            long curTime = System.currentTimeMillis();
            // show the last typed character for a second
            if( lastKeyTime + 1000 > curTime && text.length() > 0 )
            {
            	// For "abc" typed within the last second this shows "**c", and after that "***".
            	toPaint = stars.substring( 0, text.length()-1 ) + text.charAt( text.length()-1 );
            }
            else
            {
            	toPaint = stars.substring( 0, text.length());
            }
         }
         else
         {
            toPaint = text;
         }
         
         final StringBuffer cursorText = new StringBuffer( toPaint );
         
         //very basic clip
         g.setClip( x, y, fieldWidth + 1, fieldHeight + 1 );
         // fill in the background area
         g.setColor( backgroundColor );
         // The clip is one pixel larger than the field because drawRect covers width + 1 by height
         // + 1 pixels.
         g.fillRect( x, y, fieldWidth, fieldHeight );
         g.setColor( ( editing ? textColor : borderColor ) );
         g.drawRect( x, y, fieldWidth, fieldHeight );
         
         g.setColor( inputEnabled ? textColor : borderColor );
         
         int rX      = x + 2;
         int rY      = y;
         
         String toDraw;
         
         // A cursor past the end, or any cursor on empty text, falls back to the start.
         if( this.text.equals( "" ) || cursorPos > text.length() )
         {
            cursorPos = 0;
         }
         
         if (editing)
         {
            // The cursor is a '|' inserted into a copy, so text itself never contains it.
            cursorText.insert(cursorPos, '|');
         }
         toDraw = cursorText.toString();
         
         if ( cursorPos > 1 )
         {
            int len;
            int count = 1;
            //while the string we're printing is too big, remove characters from the beginning
            while( font.stringWidth( toDraw ) > ( fieldWidth - font.stringWidth("W|") ) )
            {
               // Leading characters are removed while the string is wider than the field minus
               // room for "W|". The loop stops after at most cursorPos - 1 removals (4 when
               // cursorPos is 5), so the character before the cursor stays visible, and text after
               // it may be cut off by the clip.
               toDraw = toDraw.substring( 1 );
               len = cursorPos;
                  
               if ( count == (len - 1) )
               {
               	break;
               }
               count++;
            }
         }
         
         g.setColor( textColor );
         g.drawString( toDraw, rX, ( rY ), Graphics.LEFT | Graphics.TOP );
         
         //restore clip
         g.setClip( cX, cY, cW, cH );
         
         g.setColor( orgColor );
      }
   }
   
   public final void setEditable( boolean state )
   {
      this.editable = state;
      
      if( !state )
      {
         // Making the field read-only also ends any edit in progress.
         this.editing = false;
      }
   }
   
   public final void setInputEnabled( boolean state )
   {
      this.inputEnabled = state;
      if( !state )
      {
      	// Turning input off also turns off editable and ends editing, so keys can no longer start
      	// an edit.
      	this.editable = false;
      	this.editing  = false;
      }
   }

   /**
    * EMAILADDR capitalises letters, NUMERIC and PHONENUMBER accept digits only, and PASSWORD masks
    * input; any other value gives plain lowercase input.
    */
   private void configureMode( int attribs )
   {
      // Constraint flags combined with the value are not handled; only an exact match selects a
      // mode.
      switch( attribs )
      {
         case TextField.EMAILADDR:
            this.numeric    = false;
            this.capitalize = true;
            this.password      = false;
            break;
            
         case TextField.NUMERIC:
         case TextField.PHONENUMBER:
            this.numeric    = true;
            this.capitalize = false;
            this.password      = false;
            break;
            
         case TextField.PASSWORD:
            this.numeric         = false;
            this.capitalize      = false;
            this.password        = true;
            break;
            
         default:
            this.numeric         = false;
            this.capitalize      = false;
            this.password        = false;
            break;
      }
   }
   
   public final void setEditing( final boolean state )
   {
      if( state != this.editing )
      {
         // Entering or leaving edit mode moves the cursor to the end of the text.
         this.editing = state;
         cursorPos = text.length();
      }
   }

   public final boolean isEditing()
   {
      return this.editing;
   }
   
   /**
    * Return text in field
    */
   public final String getText()
   {
      if( this.text == null )
      {
         this.text = ""; 
      }
      return this.text;
   }

   /** 
    * Set text in field
    */
   private void setTextInternal( final String text )
   {
      // lastText is updated too, so a multi-tap continuing after this call rebuilds from the new
      // text rather than the old one.
      this.text            = text;
      this.lastText  = text;
      this.cursorPos = text.length();
   }

   /**
    * Returns true only when the key changed the text, cursor or edit state. A false return lets
    * ControlContainer offer the key to the next control.
    */
   public final boolean handleKey( int keyCode )
   {
      // an editable field starts editing on its first character key
      int index = keyCodeToIndex( keyCode );
      // Only character keys (rows 0-11) of an editable field start editing, and the same key is
      // then inserted as the first character.
      if( (index >= 0) && (index <= 11) && editable && !editing )
      {
         this.editing = true;         
      }
                  
      if( index == -1 )
      {
         return false;
      }

      // the same key again within a second cycles through its characters
      boolean multitapSearch = false;

      // Numeric fields never multi-tap, so each press inserts one digit.
      if( !numeric && lastKeyTime + 1000 > System.currentTimeMillis() )
      {
         if( keyCode == lastKey )
         {
            multitapSearch = true;
         }
      }

      // An action key ends the multi-tap, so the next character key starts a new character.
      if( index < 0 )
      {
         this.lastKey = -1;
      }

      // check if we are at the max input characters
      if( text.length() >= this.maxLength && !multitapSearch )
      {
         // At the length limit only the action keys get through. A multi-tap continuation is still
         // allowed above because it replaces the last character instead of adding one.
         if( 
        		 (index != INDEX_BACKSPACE) && 
        		 (index != INDEX_MOVE_SELECT) && 
        		 (index != INDEX_MOVE_LEFT)  && 
        		 (index != INDEX_MOVE_RIGHT) 
         	)
         {
            return false;
         }
      }
      
      switch( index )
      {
         case INDEX_BACKSPACE:
            if( !editing )
            {
               return false;
            }
            
            // Deletes the character before the cursor and keeps lastText in step. At position 0 it
            // falls through and returns false.
            if( getText().length() > 0 && cursorPos > 0 )
            {
            	final StringBuffer cursorText = new StringBuffer( text );
               cursorText.deleteCharAt( cursorPos-1 );
               cursorPos--;
               this.text            = cursorText.toString();
               this.lastText  = cursorText.toString();
               return true;
            }
            break;
            
         case INDEX_MOVE_SELECT:
            if( editable )
            {
            	// setEditing also moves the cursor to the end. A select on a non-editable field
            	// returns false.
            	this.setEditing( !editing );
            	return true;
            }
            break;
            
         case INDEX_MOVE_RIGHT:
            if( !editing )
            {
               return false;
            }
            
            // At the end of the text the move is refused, and the method returns false.
            if( cursorPos < text.length() )
            {
               cursorPos++;
               return true;
            }
            break;
            
         case INDEX_MOVE_LEFT:
            if( !editing )
            {
               return false;
            }
            
            if( cursorPos > 0 )
            {
               cursorPos--;
               return true;
            }
            break;
            
         default:
            if( !editing )
            {
               return false;
            }
            
            int textChar = 0;

            if( multitapSearch )
            {
               // advance through combination of keys
               this.multitapIndex++;
               // The row wraps around: key 2 pressed five times in quick succession gives a, b, c,
               // 2 and then a again.
               if( this.multitapIndex > keyMap[index].length - 1 )
               {
                  this.multitapIndex = 0;
               } // if
            } // if
            else
            {
               // reset combination and active text string
               this.multitapIndex = 0;
               this.lastText = text;
            } // else

            // In capitalising mode, subtracting 32 turns a lowercase ASCII letter into uppercase.
            // This is applied only in rows 1-8 and never to the last entry, which is the digit:
            // key 2 gives A, B, C, 2, and key 7 gives P, Q, R, S, 7.
            if( !numeric )
            {
               // uppercase?
               if( this.capitalize && multitapIndex < keyMap[index].length - 1 && index >= 1 && index <= 8 )
               {
                  // get character matching multitap pattern
                  textChar = keyMap[index][this.multitapIndex] - 32;
               }
               else
               {
                  // lowercase letters, digits and symbols as listed
                  textChar = keyMap[index][this.multitapIndex];
               }
            } // if
            else
            {
               // Star and pound keys (rows 10 and 11) insert nothing in numeric mode.
               if( index < 0 || index > 9 )
               {
                  return false;
               }
               
               switch( index )
               {
                  // Key 1 takes '1' from the middle of the symbol row, key 0 takes '0' from the
                  // front of its row, and every other row ends with its digit.
                  case 0:
                     textChar = keyMap[index][4];
                     break;
                     
                  case 9:
                     textChar = keyMap[index][0];
                     break;
                     
                  default:
                     textChar = keyMap[index][keyMap[index].length - 1];
                     break;
               }
            }
              
            // when multitapping, rebuild from the text before the last character
            StringBuffer cursorText = new StringBuffer( lastText );
            // cursorPos is already past the previous candidate, so inserting at cursorPos - 1 into
            // lastText replaces that candidate. Example: lastText "hi", first tap on key 2 gives
            // "hia" with the cursor at 3, and a second tap inserts 'b' at 2 into "hi", giving
            // "hib".
            if( multitapSearch )
            {
               if( cursorPos > 0 )
               {
                  cursorText.insert( cursorPos - 1, (char)textChar );
                  text = cursorText.toString();
               }
            }
            else
            {
               // use current buffer and add character
               if( this.cursorPos > this.lastText.length() )
               {
            	   // The cursor is clamped to lastText before inserting, so an out-of-range cursor
            	   // appends at the end instead.
            	   this.cursorPos = this.lastText.length();
               }

               if( this.cursorPos >= 0 )
               {
                  cursorText.insert( cursorPos, (char)textChar );
                  text = cursorText.toString();
                  cursorPos++;
               }
            }
            // Only character keys update these fields; action keys clear lastKey above.
            this.lastKey       = keyCode;
            this.lastKeyTime   = System.currentTimeMillis();
            return true;
      }
      return false;
   }

   public final void setMaxLength( final int newSize )
   {
      this.maxLength = newSize;
   }


   // maps a key code to a keyMap row, or to a negative editing action; -1 if unmapped
   private static int keyCodeToIndex( int keyCode )
   {
      // Canvas.KEY_NUM0 through KEY_NUM9 map to keyMap rows in keypad order, with key 1 on row 0
      // and key 0 on row 9.
      int index = 0;

      switch( keyCode )
      {                    
         case INDEX_BACKSPACE:
            index = INDEX_BACKSPACE;
            break;

         case INDEX_MOVE_SELECT:
         case Canvas.FIRE:
            index = INDEX_MOVE_SELECT;
            break;

         case INDEX_MOVE_RIGHT:
         case Canvas.RIGHT:
            index = INDEX_MOVE_RIGHT;
            break;

         case INDEX_MOVE_LEFT:
         case Canvas.LEFT:
            index = INDEX_MOVE_LEFT;
            break;

         case Canvas.KEY_POUND:
            index = 11;
            break;

         case Canvas.KEY_STAR:
            index = 10;
            break;

         case Canvas.KEY_NUM0:
            index = 9;
            break;
            
         case Canvas.KEY_NUM1:
            index = 0;
            break;
            
         case Canvas.KEY_NUM2:
            index = 1;
            break;    
            
         case Canvas.KEY_NUM3:
            index = 2;
            break;
            
         case Canvas.KEY_NUM4:
            index = 3;
            break;
            
         case Canvas.KEY_NUM5:
            index = 4;
            break;
            
         case Canvas.KEY_NUM6:
            index = 5;
            break;
            
         case Canvas.KEY_NUM7:
            index = 6;
            break;
            
         case Canvas.KEY_NUM8:
            index = 7;
            break;
            
         case Canvas.KEY_NUM9:
            index = 8;
            break;

         default:
            index = -1;
      }
      return index;
   }
}
