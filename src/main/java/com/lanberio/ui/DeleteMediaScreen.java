/*
 * Shows a warning canvas before wiping all locally stored media and data. Cancel returns to the
 * screen given at construction. Delete, or the fire key, overlays a progress box and runs the wipe
 * on a background thread, which then switches back to that same screen. The progressBar field also
 * acts as a lock: once it is set, every later command and fire press is ignored.
 */
package com.lanberio.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.mediastore.ExternalCache;
import com.lanberio.ui.controls.MessageBox;

public final class DeleteMediaScreen
extends MenuCanvas
implements CommandListener {
	private AccountSettings app;
	
	private Displayable returnScreen;
	
	private Command cancelCommand;
	private Command deleteCommand;
	
	private Font textFont;
	
	private MessageBox progressBar;
	
	private final String[] warningLines = new String[] { "", "WARNING!", "", 
				"This will Delete", "ALL Music",
				"From Your Phone!" };
	
	private final String[] progressLines = new String[] { "Deleting local media", "files", "", 
				"please wait..." };
	
	public DeleteMediaScreen(Displayable returnScreen, AccountSettings app) {
		cancelCommand = new Command("Cancel", Command.SCREEN, 1);
		deleteCommand = new Command("Delete", Command.SCREEN, 4);
		
		this.returnScreen = returnScreen;
		this.app = app;
		
		setHeaderImage("/headertools.png");
		setTitle("Delete Media");
		
		setDefaultCommand(cancelCommand);
		addCommand(deleteCommand);
		setCommandListener(this);
		
		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		progressBar = null;
	}

	protected final void paintBody(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(textFont);
        
        int y = 5;
        // Each row advances by the font height plus 2 pixels. With a 14-pixel font the six rows
        // sit at y = 5, 21, 37, 53, 69 and 85, and the blank entries show as empty rows.
        int incHeight = textFont.getHeight() + 2;
        
        for (int i = 0; i < warningLines.length; i++) {
			graphics.drawString(warningLines[i], 
				getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += incHeight;
		}
        
        // Painted after the warning text, so the progress box lies on top of it.
        if(progressBar != null) {
        	progressBar.paint(graphics);
        }
	}
	
	public final void commandAction(Command command, Displayable screen) {
		if(progressBar != null)
			return;
		
		if(command == cancelCommand) {
			returnToPrevious();
		} else if(command == deleteCommand) {
			startDelete();
		}
	}

	private void returnToPrevious() {
		Display.getDisplay(app).setCurrent(returnScreen);
	}
	
	protected final void onSoftKey(int keyCode) {
		if(getGameAction(keyCode) == Canvas.FIRE) {
			if(progressBar != null)
				return;
			
			startDelete();
		}
	}

	private void startDelete() {
		// Setting progressBar before the thread starts makes commandAction and onSoftKey drop
		// further presses, so the wipe is not started a second time from this screen.
		progressBar = new MessageBox(progressLines, this);
		
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				// The three wipe steps run in this order off the UI thread. If one throws, the
				// remaining steps and the return to the previous screen do not run.
				ExternalCache.clearCache();
				DataStoreManager.getLocalStore().clear();
				DataStoreManager.deleteLocalDb();
				
				// progressBar stays set after this, so this instance accepts no more commands.
				returnToPrevious();
			}
		});
		
		thread.start();
		
		repaint();
	}
}
