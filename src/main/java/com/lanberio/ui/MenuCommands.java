/*
 * Holds the shared menu Command objects that screens add and then compare by identity in
 * commandAction; the types follow the MIDP constants (7 Exit, 2 Back, 1 Screen, 4 OK), and each
 * uses priority 2.
 */
package com.lanberio.ui;

import javax.microedition.lcdui.Command;

public final class MenuCommands {
    public static final Command exitCommand = new Command("Exit", 7, 2);
    public static final Command backCommand = new Command("Back", 2, 2);
    public static final Command aboutCommand = new Command("About", 1, 2);
    public static final Command homeCommand = new Command("Home", 1, 2);
    public static final Command settingsCommand = new Command("Settings", 1, 2);
    public static final Command nowPlayingCommand = new Command("Now Playing", 1, 2);
    public static final Command logCommand = new Command("Log", 1, 2);
    public static final Command continueCommand = new Command("Continue", 4, 2);

    static {
        new Command("Help", 7, 2);
        new Command("Ignore", 4, 2);
        new Command("SETUP", 7, 2);
    }
}
