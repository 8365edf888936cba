/*
 * Edits ConfigInfo on a Form: the constructor builds one text field per value and a
 * multiple-choice group of flags, all prefilled from app.config, and adds the advanced fields when
 * config.advanced is already set. Advanced opens AdvancedSettingsForm with this form as its
 * target, which can call enableAdvanced to append the advanced fields. Save copies every shown
 * field back into the config and saves it, and both Save and Cancel return to returnScreen.
 */
package com.lanberio.ui;

import com.lanberio.ConfigInfo;
import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the settings in ConfigInfo; Save stores them. The advanced part is shown once
 * AdvancedSettingsForm has checked its password.
 */
public final class SettingsForm extends Form implements CommandListener {

    /**
     * This order is the order of the booleans set in the constructor and read back on Save; index
     * 3 maps to repeatPlay 1 or 0.
     */
    private static final String[] FLAGS = { "Use HTTP", "Auto port probe", "Shuffle", "Repeat",
        "Log on at start", "Logging", "Power save" };

    private AccountSettings app;
    private Displayable returnScreen;
    private Command saveCommand = new Command("Save", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private Command advancedCommand = new Command("Advanced", Command.SCREEN, 2);

    private TextField userName, proxyHost, proxyPort, volume, bufferSize, videoDb, uploadUrl;
    private ChoiceGroup flags;
    private TextField logLevel, idleTimeout, networkTimeout, streamPlayers;
    private boolean advancedShown = false;

    public SettingsForm(AccountSettings app, Displayable returnScreen) {
        super("Settings");
        this.app = app;
        this.returnScreen = returnScreen;
        ConfigInfo c = app.config;
        userName = field("User name", c.getUserName(), TextField.ANY);
        proxyHost = field("Proxy host", c.getProxyHost(), TextField.ANY);
        proxyPort = field("Proxy port", "" + c.getProxyPort(), TextField.NUMERIC);
        volume = field("Volume (0-100)", "" + c.volumeLevel, TextField.NUMERIC);
        bufferSize = field("Buffer size", "" + c.bufferSize, TextField.NUMERIC);
        videoDb = field("Video catalogue URL", c.cfgVideoDB, TextField.URL);
        uploadUrl = field("Upload URL", c.cfgUpload, TextField.URL);
        flags = new ChoiceGroup("Options", Choice.MULTIPLE, FLAGS, null);
        flags.setSelectedFlags(new boolean[] { c.useHttp, c.useAutoProbe, c.shuffle,
            c.repeatPlay == 1, c.autoLogon, c.logToFile, c.powerSave });
        append(flags);
        if (c.advanced) {
            enableAdvanced();
        }
        addCommand(saveCommand);
        addCommand(cancelCommand);
        addCommand(advancedCommand);
        setCommandListener(this);
    }

    /**
     * Appends a field of at most 256 characters, and a null value shows as empty text.
     */
    private TextField field(String label, String value, int constraints) {
        TextField f = new TextField(label, value == null ? "" : value, 256, constraints);
        append(f);
        return f;
    }

    /**
     * Parses the trimmed text, keeping the old value when it isn't a number; for example, "abc" or
     * an empty field leaves the setting unchanged.
     */
    private static int number(TextField f, int old) {
        try {
            return Integer.parseInt(f.getString().trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /**
     * Shows the advanced settings.
     */
    public final void enableAdvanced() {
        // Guards against a second call appending the advanced fields twice.
        if (advancedShown) {
            return;
        }
        advancedShown = true;
        ConfigInfo c = app.config;
        // Setting the flag in config makes later SettingsForm instances show the advanced fields
        // from the start.
        c.advanced = true;
        logLevel = field("Log level", "" + c.logLevel, TextField.NUMERIC);
        idleTimeout = field("Idle timeout (ms)", "" + c.idleTimeout, TextField.NUMERIC);
        networkTimeout = field("Network timeout (ms)", "" + c.networkTimeout, TextField.NUMERIC);
        streamPlayers = field("Stream players", "" + c.streamPlayers, TextField.NUMERIC);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == advancedCommand) {
            // Returns early, so the advanced command neither saves nor leaves this form.
            Navigator.display.setCurrent(new AdvancedSettingsForm(app, this));
            return;
        }
        if (command == saveCommand) {
            ConfigInfo c = app.config;
            c.setUserName(userName.getString().trim());
            c.setProxyHost(proxyHost.getString().trim());
            c.setProxyPort(number(proxyPort, c.getProxyPort()));
            // Clamps volume to 0..100: for example, 150 becomes 100 and -5 becomes 0.
            c.volumeLevel = Math.max(0, Math.min(100, number(volume, c.volumeLevel)));
            c.bufferSize = number(bufferSize, c.bufferSize);
            c.cfgVideoDB = videoDb.getString().trim();
            c.cfgUpload = uploadUrl.getString().trim();
            boolean[] on = new boolean[FLAGS.length];
            flags.getSelectedFlags(on);
            c.useHttp = on[0];
            c.useAutoProbe = on[1];
            c.shuffle = on[2];
            c.repeatPlay = on[3] ? 1 : 0;
            c.autoLogon = on[4];
            c.logToFile = on[5];
            c.powerSave = on[6];
            // The advanced fields are null until enableAdvanced runs, so they are read only once
            // shown.
            if (advancedShown) {
                c.logLevel = number(logLevel, c.logLevel);
                c.idleTimeout = number(idleTimeout, c.idleTimeout);
                c.networkTimeout = number(networkTimeout, c.networkTimeout);
                c.streamPlayers = number(streamPlayers, c.streamPlayers);
            }
            c.save();
        }
        // Cancel, and Save after storing, both return to the screen this form covered.
        Navigator.display.setCurrent(returnScreen);
    }
}
