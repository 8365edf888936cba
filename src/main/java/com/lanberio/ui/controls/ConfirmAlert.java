/*
 * Shows a modal confirmation alert for an upgrade offer and reports the user's choice to an
 * UpgradeListener. The constructor builds the alert, registers itself as command listener and
 * makes the alert current at once. commandAction then calls one listener method and switches the
 * display to the screen given at construction.
 */
package com.lanberio.ui.controls;

import com.lanberio.UpgradeListener;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ConfirmAlert implements CommandListener {

	// returned events
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command yesCommand = new Command("Yes", Command.OK, 1);
	private Command noCommand = new Command("No", Command.CANCEL, 1);

	private Display display = null;
	private UpgradeListener listener = null;
	private Alert alert = null;
	private Displayable returnScreen = null;

	public ConfirmAlert(final Display display, final String title, final String message,
			final int numberOfCommands, final UpgradeListener listener, final Displayable returnScreen) {

		this.display = display;
		this.listener = listener;

		alert = new Alert(title, message, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);

		// Yes and No are added only when numberOfCommands is 1. For any other value the alert
		// keeps its system dismiss command, which commandAction reports as upgrade-later.
		if (numberOfCommands == 1) {

			alert.addCommand(yesCommand);
			alert.addCommand(noCommand);
		}

		alert.setCommandListener(this);
		this.returnScreen = returnScreen;
		display.setCurrent(alert);
	}

	public final void commandAction(Command command, Displayable disp) {

		// Commands are matched by reference, so only these exact instances count; an unmatched
		// command returns early and leaves the alert on screen.
		if (command == yesCommand) {

			listener.onUpgradeNow();
		} else if (command == noCommand) {

			listener.onUpgradeDeclined();

		} else if (command == okCommand || command == Alert.DISMISS_COMMAND) {

			listener.onUpgradeLater();
		} else {
			return;
		}
		display.setCurrent(returnScreen);
	}
}
