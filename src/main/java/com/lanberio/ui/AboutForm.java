/*
 * Builds the About screen on a Form, prefilled from AccountSettings' static fields: the splash
 * image, then name, version and author. It registers itself as the listener of its one Back
 * command. Its only state is the Display and the screen to return to, both fixed at construction.
 */
package com.lanberio.ui;

import com.lanberio.account.AccountSettings;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * About screen: the splash image, the application's name and author. Back returns to the screen
 * it covered.
 */
public final class AboutForm extends Form implements CommandListener {

    private Display display;
    private Displayable returnScreen;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public AboutForm(Display display, Displayable returnScreen, String splashPath) {
        super("About");
        this.display = display;
        this.returnScreen = returnScreen;
        // If the image can't be loaded, the IOException is dropped and the form shows only the
        // text.
        try {
            append(new ImageItem(null, Image.createImage(splashPath), ImageItem.LAYOUT_CENTER, ""));
        } catch (IOException ignored) {
        }
        append(AccountSettings.appName + " " + AccountSettings.appVersion + "\n");
        append("By " + AccountSettings.authorName);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Back is the only command added, so every command returns to returnScreen.
     */
    public final void commandAction(Command c, Displayable d) {
        display.setCurrent(returnScreen);
    }
}
