/*
 * Collects a user id and password (plus a passcode once the login flow asks for one), saves them
 * to the account config and starts a login through the account's login manager. Item order on the
 * form matters: slot 2 holds either the Login button or the progress gauge, and the passcode field
 * is always added last. startLogin swaps in the gauge and adds Cancel. The login flow then feeds
 * progress back through showStatus, setBusy and showError. showError swaps the button back and
 * sets a finished flag that blocks further updates until the next startLogin calls resetStatus.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.util.Logger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * UI for the configuring and initiating login process.
 *
 */
public final class LoginForm extends Form
	implements CommandListener, StatusListener, ItemCommandListener {

    /** Currently entering account credentials. */
    private AccountSettings account = null;

    /**
     * loginCommand is attached to the Login button item, not to the form. cancelCommand is added
     * to the form only while an attempt is running and removed again by showError.
     */
    private Command loginCommand = new Command("Login", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.ITEM, 6);

    /** Credential input fields. */
    private TextField userIdField, passwordField;
    /** Passcode input field. */
    private TextField passcodeField;
    /** If passcode is currently shown. */
    private boolean passcodeShown;

    private StringItem statusItem;
    private Gauge progressGauge;
    private StringItem actionItem;

    /** Progress bar things. */
    private int progressValue;
    private boolean finished;

    /** Marks if the login process is in progress. */
    private boolean loginInProgress;

    /**
     * The form title is the shared application name followed by " Login"; the four menu commands
     * are added after the items so every form command goes through this class's commandAction.
     */
    public LoginForm(AccountSettings settings) {
        super( AccountSettings.appName + " Login" );

        this.account = settings;

        buildForm();

        addCommand(MenuCommands.homeCommand);
        addCommand( MenuCommands.settingsCommand );
        addCommand( MenuCommands.aboutCommand );
        addCommand( MenuCommands.exitCommand );

        setCommandListener(this);
    }

    /** Builds login form contents. */
    private void buildForm() {

        // Append order fixes the item indices: 0 user id, 1 password, 2 Login button, 3 status
        // text. Later set(2, ...) calls depend on this order.
        userIdField = new TextField("User Id", account.config.getUserName(), 32, AccountSettings.userIdInputMode);
        append( userIdField );

        passwordField = new TextField("Password", account.config.getPassword(), 32, TextField.PASSWORD);
        append( passwordField );

        actionItem = new StringItem("", "Login", Item.BUTTON);
        actionItem.addCommand(this.loginCommand);
        actionItem.setDefaultCommand(this.loginCommand);
        actionItem.setItemCommandListener(this);
        actionItem.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_SHRINK | StringItem.LAYOUT_CENTER |
                	StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
        append(actionItem);

        statusItem = new StringItem("", "                 ", Item.PLAIN);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        statusItem.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_CENTER |
        		StringItem.LAYOUT_EXPAND | StringItem.LAYOUT_NEWLINE_AFTER);
        append(statusItem);

        // The gauge (range 0 to 100) is built here but not appended; startLogin puts it into slot
        // 2 in place of the button.
        progressGauge = new Gauge("", false, 100, 0);
        progressGauge.setLayout(StringItem.LAYOUT_2 | StringItem.LAYOUT_CENTER | StringItem.LAYOUT_EXPAND |
                StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);

        // Built now but appended only by setBusy(true), so when present it is the last item on the
        // form.
        passcodeField = new TextField( "PC Passcode", account.config.getPasscode(), 32, TextField.PASSWORD );
    }

    /** Sets passcode field visible or invisible. */
    public final void setBusy(boolean passcodeVisible) {
        // A repeated true call does nothing. The first one clears loginInProgress so Continue can
        // start another login, relabels the button and moves focus to the new field.
        if (passcodeVisible) {
           if (!passcodeShown) {
               loginInProgress = false;
               passcodeShown = passcodeVisible;
               actionItem.setText("Continue");
               append(passcodeField);
               Navigator.display.setCurrentItem(passcodeField);
               return;
           }
        } else if (passcodeShown) {
           passcodeShown = passcodeVisible;
           // Removes the last item, which relies on the passcode field having been appended last.
           this.delete(size() - 1);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // All commands, including Exit and Home, are ignored while the account reports busy.
        if ( account.busy ) { return; }

        if ( command == loginCommand ) {
            startLogin();
        } else if (command == MenuCommands.settingsCommand) {
        	Navigator.showSettings();
        } else if ( command == MenuCommands.exitCommand ) {
            // Exit saves the entered credentials before exiting.
            saveCredentials();
            account.exit();
        } else if ( command == this.cancelCommand ) {
            showError("Cancelled.");
            account.loginManager.logout();
        } else if (command == MenuCommands.aboutCommand) {
            Navigator.showAbout();
        } else if (command == MenuCommands.homeCommand) {
            showError("Cancelled.");
            account.loginManager.logout();
            Navigator.showMainMenu();
        }
    }

    /** Starts login process with currently saved local data.
     * @return true if started, false if not (still in progress or failed to initiate)
     */
    private boolean startLogin() {

        if (loginInProgress) {
            showStatus("Login in progress");
            return false;
        }

        // a new attempt shows its own status and errors
        resetStatus();

        if (!passcodeShown) {
            String userId = userIdField.getString();
            String password = passwordField.getString();
            // The empty check is skipped once the passcode is shown, because that step only
            // continues an attempt already begun.
            if (userId.length() == 0 || password.length() == 0) {
                showError("Please specify user name and password.");
                return false;
            }
        }

        progressValue = 0;
        loginInProgress = true;
        set(2, this.progressGauge);
        saveCredentials();
        // Cancel is offered only from this point until showError removes it.
        addCommand(cancelCommand);

        // A failed start goes through showError, which puts the button back and removes Cancel;
        // resetStatus above ensures this error is not suppressed.
        if (!account.loginManager.login()) {
            showError("Failed to " + (passcodeShown ? "proceed with" : "initiate") + " login!");
            return false;
        }

        showStatus("Starting login...");

        return true;
    }

    /** Saves local customization data to stored profile. */
    private void saveCredentials() {
    	//Trim user id/password field content
        account.config.setUserName( userIdField.getString().trim() );
        account.config.setPassword( passwordField.getString().trim() );
        if (passcodeShown) {
            //Trim passcode as well
            account.config.setPasscode( passcodeField.getString().trim() );
        }
        account.config.save();
    }

    public final void resetStatus() {
        finished = false;
    }

    public final void showStatus(String text) {
        //no status update once finished
        if (finished) {
            return;
        }

        statusItem.setText(text != null ? text : "");

        // The gauge advances 10 per status message and wraps: from 100 the next message gives 110,
        // which resets it to 0.
        progressValue += 10;
        if (progressValue > 100) {
            progressValue = 0;
        }
        progressGauge.setValue(progressValue);
    }

    public final void showError(String message) {
        //no error update once finished
        if (finished) {
            return;
        }

        // Clearing the flag first lets a new attempt start even if the UI swap below throws.
        loginInProgress = false;

        try {
            statusItem.setText(message);
            progressGauge.setValue(0);//reset progress bar
            set(2, actionItem);
            removeCommand(cancelCommand);
        } catch (Throwable e) {
            Logger.error("HLLogin:progressStop: " + e.getClass().getName());
        }

        // Set even if the UI swap threw. Further status and error updates are ignored until
        // resetStatus clears the flag.
        finished = true;
    }

    /**
     * Routes the Login button's item command into the form handler so it gets the same busy check.
     */
    public final void commandAction( Command command, Item item ) {
        commandAction(command, this);
    }
}
