/*
 * Abstract base canvas for the photo screens. The constructor installs the shared menu commands
 * and makes the form its own command listener. commandAction() routes exit, about, settings, log
 * and home to the app and Navigator, and calls onLeave() before exit and home. Back is left to
 * subclasses that override commandAction(), as ThumbnailForm does.
 */
package com.lanberio.photo;

import com.lanberio.account.AccountSettings;
import com.lanberio.Navigator;
import com.lanberio.ui.MenuCanvas;
import com.lanberio.ui.MenuCommands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public abstract class PhotoForm extends MenuCanvas {
    protected AccountSettings app;
    protected Font captionFont;

    protected void onLeave() {
    }

    public PhotoForm(AccountSettings app) {
        this.app = app;
        this.captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.addCommand(MenuCommands.homeCommand);
        this.addCommand(MenuCommands.settingsCommand);
        this.addCommand(MenuCommands.aboutCommand);
        this.addCommand(MenuCommands.exitCommand);
        // The log command appears only when logging to file is configured.
        if(app.config.logToFile) {
            this.addCommand(MenuCommands.logCommand);
        }
        this.setDefaultCommand(MenuCommands.backCommand);
        this.setCommandListener(this);
    }

    /**
     * Final and empty, so no subclass reacts to key repeats.
     */
    protected final void onKeyRepeat(int c) {
    }

    protected void onSoftKey(int c) {
        // Key code -8 named CLEAR, or -11 named BACK, becomes the Back command; the base
        // commandAction() has no Back branch, so only an overriding subclass acts on it.
        if(c == -8 && this.getKeyName(c).equals("CLEAR") || c == -11 && this.getKeyName(c).equals("BACK")) {
            this.commandAction(MenuCommands.backCommand, this);
        }

    }

    public void commandAction(Command command, Displayable displayer) {
        if(command.equals(MenuCommands.exitCommand)) {
            // The onLeave() hook runs before exit and before returning to the main menu.
            this.onLeave();
            this.app.exit();
        } else if(command.equals(MenuCommands.aboutCommand)) {
            Navigator.showAbout();
        } else if(command.equals(MenuCommands.settingsCommand)) {
            Navigator.showSettings();
        } else if(command.equals(MenuCommands.logCommand)) {
            Navigator.showLog();
        } else if(command.equals(MenuCommands.homeCommand)) {
            this.onLeave();
            Navigator.showMainMenu();
        }

    }

    /**
     * One static command shared by all photo forms, of SCREEN type with priority 2.
     */
    protected static Command slideShowCommand = new Command("SlideShow", Command.SCREEN, 2);
}
