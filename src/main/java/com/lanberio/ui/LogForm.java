package com.lanberio.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

public final class LogForm extends Form implements CommandListener {
    private AccountSettings app = null;
    private Displayable previous = null;

    private Command closeCommand = new Command("Close", Command.BACK, 1);
    private Command clearCommand = new Command("Clear", Command.OK, 1);
    private Command uploadCommand = new Command("Upload", Command.ITEM, 1);
    private Command refreshCommand = new Command("Refresh", Command.ITEM, 2);

    /**
     * LogForm constructor.
     *
     * @param app The main MIDlet object.
     * @param previous The previous screen reference.
     */
    public LogForm(AccountSettings app, Displayable previous) {
        super("Log");

        // save app reference
        this.app = app;

        // save previous screen reference
        this.previous = previous;

        // add commands
        addCommands();
    }

    /**
     * Add the commands and the log lines.
     */
    private void addCommands() {
        // add commands
        this.addCommand(closeCommand);
        this.addCommand(clearCommand);
        this.addCommand(refreshCommand);

        if (this.app.config.logToFile && AccountSettings.canUpload) {
            this.addCommand(uploadCommand);
        }

        // register command listeners
        this.setCommandListener(this);

        // append initial log lines to display
        appendLogLines();
    }

    /**
     * Append every line of the log history.
     */
    private void appendLogLines() {
        StringItem item = null;

        // create log font
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        for (int i = 0; i < Logger.history.size(); i++) {
            // create a new string item
            item = new StringItem(null, (String)Logger.history.elementAt(i),
                    Item.PLAIN);

            // set the font
            item.setFont(font);

            // append item
            this.append(item);
        }
    }

    /**
     * Handle given user command.
     *
     * @param c Command to handle.
     * @param d Which screen the command comes from.
     */
    public final void commandAction(Command c, Displayable d) {
        // handle "close" action
        if (c == closeCommand) {
            // return to previous screen
            Navigator.display.setCurrent(this.previous);
        }

        // handle "clear" action
        else if (c == this.clearCommand) {
            // clear log history
            Logger.clearHistory();

            // clear display
            this.deleteAll();

            // re-add commands
            addCommands();
        }

        // handle "upload" action
        else if (c == this.uploadCommand) {
            // create a new log uploader
            new LogUploader(this, this.app);
        }

        // handle "refresh" action
        else if (c == this.refreshCommand) {
            // clear display
            this.deleteAll();

            // re-add items
            appendLogLines();
        }
    }
}
