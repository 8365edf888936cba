package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Form asking if download should be cancelled.
 *
 */
public final class CancelDownloadScreen
	extends MenuCanvas
	implements CommandListener {

	/** Parent screen to go to if form is closed without confirmation. */
	private MenuCanvas returnScreen;
	/** Display to show after cancellation is confirmed. */
    private Displayable resumeDisplay;
    /** Current session used for session-specific actions. */
    private AccountSettings session;

    /** Command to confirm download cancellation. */
    private Command okCommand = new Command( "OK", Command.SCREEN, 4 );
    /** Command to go back to app's previous screen without cancelling download. */
    private Command resumeCommand = new Command( "Resume", Command.SCREEN, 2 );

    /** Small plain system font. */
    private Font textFont;

    /** Lines of message to display to user. */
    private final String[] messageLines = {
    		"",
            "Are you sure",
            "you want to cancel",
            "download?",
            "",
            "(Press OK to proceed)"
    };

    /** Create download cancellation confirmation form.
     * @param calledFrom screen to go to if dialog cancelled
     * @param resume display to show after cancellation is confirmed
     * @param current current session of application
     */
    public CancelDownloadScreen( MenuCanvas calledFrom, Displayable resume, AccountSettings current ) {

        returnScreen = calledFrom;
        resumeDisplay = resume;
        session = current;

        setHeaderImage("/headerget.png");
        setTitle( "Cancel Download" );
        // Resume is the default command; OK is only added as an extra command.
        setDefaultCommand(resumeCommand);
        addCommand( okCommand );

        setCommandListener(this);

        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Displays message to user. */
    protected final void paintBody(Graphics g) {
    	g.setColor( 0x000000 );
    	g.setFont(textFont);

        // Lines start at y 5 with a gap of font height plus 2. A 14 px font gives 16 px steps, so
        // the last line starts at 85.
        int yPos = 5, spacing = textFont.getHeight() + 2;

	    for (int i = 0; i < messageLines.length; ++i) {
	    	g.drawString(messageLines[i], getWidth() / 2, yPos, Graphics.TOP | Graphics.HCENTER);
	        yPos += spacing;
	    }
    }

    /** Confirms cancellation or returns to the parent screen. */
    public final void commandAction(Command command, Displayable display) {

        if (command == this.resumeCommand) {
        	showReturnScreen();
        } else if ( command == this.okCommand ) {
        	confirmCancel();
        }
    }

    /** Displays parent screen. */
    private void showReturnScreen() {
        // Leaves without confirming; the download is not touched.
        Display.getDisplay( session ).setCurrent( returnScreen );
    }

    /** Confirms cancellation when the FIRE key is pressed. */
    protected final void onSoftKey(int keyCode) {
    	//figure out key pressed
        int gameAction = getGameAction(keyCode);
        
        // FIRE confirms just like OK.
        if (gameAction == Canvas.FIRE) {
            confirmCancel();
        }
    }

    /** Sends the confirm command to the parent screen and shows the resume display. */
    private void confirmCancel() {
        // The parent handles the confirm command first; then the resume display is shown instead
        // of the parent screen.
        returnScreen.commandAction( Navigator.confirmCommand, returnScreen );
        Display.getDisplay( session ).setCurrent( resumeDisplay );
    }
}
