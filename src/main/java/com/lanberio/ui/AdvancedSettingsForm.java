/*
 * Shows one masked text field and, when OK is chosen, compares its text with
 * AccountSettings.advancedPassword, ignoring case. A match calls enableAdvanced on the given
 * SettingsForm and makes that form current again. A mismatch shows an error message and leaves
 * this prompt on screen. Cancel returns to the settings form without enabling anything.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Password prompt that unlocks the advanced settings.
 *
 */
public final class AdvancedSettingsForm extends Form implements CommandListener {

  private AccountSettings settings = null;
  private SettingsForm returnScreen = null;
  private Command okCommand = new Command("OK", Command.OK, 1);
  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  private TextField passwordField = null;

  public AdvancedSettingsForm(AccountSettings settings, SettingsForm returnScreen) {
    super("Advanced Settings");

    // save references
    this.settings = settings;
    this.returnScreen = returnScreen;

    // The field takes at most 10 characters and hides what is typed.
    passwordField = new TextField("Advanced Config Password:", "", 10,
                                  TextField.PASSWORD);
    
    append(passwordField);

    addCommand(okCommand);
    addCommand(cancelCommand);

    // Registering itself as listener sends both commands to commandAction below.
    setCommandListener(this);
  }
  public final void commandAction(Command command, Displayable d) {
    if (command == okCommand) {
      // verify password
      String pwd = passwordField.getString();
      // The null check guards the comparison, and an entry that differs from the stored password
      // only in letter case still unlocks.
      if (pwd != null && pwd.equalsIgnoreCase(AccountSettings.advancedPassword)) {
        // enable advanced features
        returnScreen.enableAdvanced();
        Navigator.display.setCurrent(returnScreen);
      } else {
        Navigator.showMessage("Invalid password!");       
      }

    } else if (command == cancelCommand) {
      Navigator.display.setCurrent(returnScreen);
    }
  }
}
