/*
 * Login form drawn with custom controls; it saves credentials to the config and starts a login
 * through app.loginManager. Username and password controls are shown only when
 * AccountSettings.loginMode is 1. The status label and progress gauge are always shown, and the PC
 * passcode controls are added and removed by setBusy. While the screen is visible, a timer ticks
 * every 200 ms to advance the gauge during a login and to scroll the status label. showError ends
 * an attempt by setting finished, which silences later status and error messages until startLogin
 * calls resetStatus.
 */
package com.lanberio.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.ui.controls.ControlContainer;
import com.lanberio.ui.controls.LabelControl;
import com.lanberio.ui.controls.ProgressBar;
import com.lanberio.ui.controls.TextField2;

public final class LoginScreen
extends ControlContainer
implements CommandListener, StatusListener {
	private AccountSettings app = null;
	
	private Command loginCommand;
	private Command clearCommand;
	private Command pcLoginCommand;
	private Command myLockerLoginCommand;
	private Command cancelCommand;
	
	private LabelControl usernameLabel;
	private TextField2 usernameField;
	private LabelControl passwordLabel;
	private TextField2 passwordField;
	private LabelControl pcPasscodeLabel;
	private TextField2 pcPasscodeField;
	
	private boolean pcMode;
	
	private LabelControl statusLabel;
	private ProgressBar progressGauge;
	
	private int progress;
	/**
	 * Set by showError and cleared by resetStatus. While it is true, showStatus and showError do
	 * nothing.
	 */
	private boolean finished;
	
	/**
	 * Set when startLogin hands off to loginManager and cleared by showError and by setBusy(true).
	 * It blocks a second start and drives the timer's gauge ticks.
	 */
	private boolean loginInProgress;
	
	private Timer timer = null;
	private long pollPeriod = 200L;
	
	public LoginScreen(AccountSettings app) {
		super(0xFFFFFF);
		
		loginCommand = new Command("Login", Command.OK, 1);
		clearCommand = new Command("Clear", Command.BACK, 1);
		pcLoginCommand = new Command("Login to myPC", Command.ITEM, 1);
		myLockerLoginCommand = new Command("Login to myLocker", Command.ITEM, 2);
		cancelCommand = new Command("Cancel", Command.ITEM, 2);
		
		this.app = app;
		
		updateTitle();
		
		createControls();
		
		addCommand(clearCommand);
		addCommand(MenuCommands.homeCommand);
		addCommand(MenuCommands.settingsCommand);
		
		if(app.config.logToFile) {
			addCommand(MenuCommands.logCommand);
		}
		
		addCommand(MenuCommands.aboutCommand);
		addCommand(MenuCommands.exitCommand);
		
		setDefaultCommand(loginCommand);
		setCommandListener(this);
	}
	
	/**
	 * Lays the controls out top to bottom with a 3-pixel margin. y advances even for controls that
	 * are not added, so positions do not depend on loginMode. With 12-pixel labels and 16-pixel
	 * fields, the controls sit at y = 10, 24, 42, 56, 74 (status), 88 (gauge), 95 and 109
	 * (passcode).
	 */
	private void createControls() {
		getHeight();
		int width = getWidth();
		
		int itemMargin = 3;
		int itemWidth = width - 2 * itemMargin;
		
		clearControls();
		
		Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
		int labelHeight = labelFont.getHeight();
		
		Font fieldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int fieldHeight = fieldFont.getHeight();
		
		int y = 10;
		
		usernameLabel = new LabelControl(this, itemMargin, y, itemWidth, labelHeight, labelFont);
		usernameLabel.setText("Username:");
		if(AccountSettings.loginMode == 1) {
			addControl(usernameLabel);
		}
		y += labelHeight + 2;
		
		usernameField = new TextField2(this, app.config.getUserName(), itemMargin, y, itemWidth, fieldHeight, AccountSettings.usernameConstraints);
		usernameField.setEditing(true);
		if(AccountSettings.loginMode == 1) {
			addControl(usernameField);
		}
		y += fieldHeight + 2;
		
		passwordLabel = new LabelControl(this, itemMargin, y, itemWidth, labelHeight, labelFont);
		passwordLabel.setText("Password:");
		if(AccountSettings.loginMode == 1) {
			addControl(passwordLabel);
		}
		y += labelHeight + 2;
		
		passwordField = new TextField2(this, app.config.getPassword(), itemMargin, y, itemWidth, fieldHeight, TextField.PASSWORD);
		if(AccountSettings.loginMode == 1) {
			addControl(passwordField);
		}
		y += fieldHeight + 2;
		
		statusLabel = new LabelControl(this, itemMargin, y, itemWidth, labelHeight, labelFont);
		addControl(statusLabel);
		y += labelHeight + 2;
		
		progressGauge = new ProgressBar(this, itemMargin, y, itemWidth, 5, 5, 0x969696);
		progressGauge.setLabel(0, null);
		progressGauge.setMax(100);
		addControl(progressGauge);
		y += 7;
		
		// The passcode controls are created here but are added only by setBusy(true).
		pcPasscodeLabel = new LabelControl(this, itemMargin, y, itemWidth, labelHeight, labelFont);
		pcPasscodeLabel.setText("PC Passcode:");
		y += labelHeight + 2;
		
		pcPasscodeField = new TextField2(this, app.config.getPasscode(), itemMargin, y, itemWidth, fieldHeight, TextField.PASSWORD);
	}
	
	/**
	 * busy true disables username and password input and, if not already in PC mode, enters it:
	 * loginInProgress is cleared and the passcode controls are added with the passcode field
	 * editing. busy false re-enables input and, if in PC mode, removes those controls and returns
	 * editing to the username. When the mode does not change, the method returns before
	 * repainting.
	 */
	public final void setBusy(boolean busy) {
		usernameField.setInputEnabled(!busy);
		passwordField.setInputEnabled(!busy);
		
		if(busy) {
			if(pcMode) {
				return;
			}
			
			loginInProgress = false;
			pcMode = busy;
			
			addControl(pcPasscodeLabel);
			pcPasscodeField.setEditing(true);
			addControl(pcPasscodeField);
		} else {
			if(!pcMode) {
				return;
			}
			pcMode = busy;
			
			removeControl(pcPasscodeLabel);
			removeControl(pcPasscodeField);
			usernameField.setEditing(true);
		}
		
		repaint();
	}
	
	public final void commandAction(Command command, Displayable screen) {
		// Every command is ignored while app.busy is set.
		if(app.busy) {
			return;
		}
		
		if(command == loginCommand) {
			startLogin();
		} else if(command == clearCommand) {
			// Clear reaches the editing field as key code -8 through onSoftKey.
			onSoftKey(-8);
		} else if(command == pcLoginCommand) {
			app.switchToPcLogin(null);
			
			updateTitle();
		}
		
		if(command == myLockerLoginCommand) {
			app.switchToLockerLogin(null);
			
			updateTitle();
		} else if(command == MenuCommands.settingsCommand) {
			Navigator.showSettings();
		} else if(command == MenuCommands.logCommand) {
			Navigator.showLog();
		} else if(command == MenuCommands.exitCommand) {
			saveCredentials();
			
			app.exit();
		} else if(command == cancelCommand) {
			// showError runs before logout, so "Cancelled." is shown and later status text is
			// dropped until a new login resets it.
			showError("Cancelled.");
			
			(app.loginManager).logout();
		} else if(command == MenuCommands.aboutCommand) {
			Navigator.showAbout();
		} else if(command == MenuCommands.homeCommand) {
			showError("Cancelled.");
			
			(app.loginManager).logout();
			
			Navigator.showMainMenu();
		}
		
		// Runs after every handled command to redraw the password field, and also the passcode
		// field in PC mode.
		passwordField.repaintControl();
		
		if(pcMode) {
			pcPasscodeField.repaintControl();
		}
	}
	
	private boolean startLogin() {
		if(loginInProgress) {
			showStatus("Login in progress");
			return false;
		}
		
		// a new attempt shows its own status and errors
		resetStatus();

		// Credentials are required only in loginMode 1 outside PC mode.
		if(AccountSettings.loginMode == 1 && !pcMode) {
			String username = usernameField.getText();
			String password = passwordField.getText();
			
			if(username.length() == 0 || password.length() == 0) {
				showError("Please specify user name and password.");
				return false;
			}
		}
		
		progress = 0;
		// Set before login() is called, so a failure reported through showError clears it again.
		loginInProgress = true;
		
		if(AccountSettings.loginMode == 1) {
			saveCredentials();
		}
		
		// Cancel is offered only while an attempt is live; showError removes it.
		addCommand(cancelCommand);
		
		if(!(app.loginManager).login()) {
			showError(new StringBuffer().append("Failed to ").append(pcMode ? "proceed with" : "initiate").append(" login!").toString());
			return false;
		}
		
		showStatus("Starting login...");
		
		return true;
	}
	
	private void saveCredentials() {
		// Values are trimmed before being stored. The passcode is stored only in PC mode.
		app.config.setUserName(usernameField.getText().trim());
		app.config.setPassword(passwordField.getText().trim());
		
		if(pcMode) {
			app.config.setPasscode(pcPasscodeField.getText().trim());
		}
		
		app.config.save();
	}
	
	public final void resetStatus() {
		finished = false;
	}
	
	public final void showStatus(String status) {
		// Once an error has been shown, further status updates are ignored until resetStatus clears
		// the flag.
		if(finished) {
			return;
		}
		
		if(status != null) {
			statusLabel.setText(status);
		}
		
		// Each call advances the gauge by 10 out of 100 and wraps, so after 100 comes 110, which
		// resets to 0. A null status keeps the text, which the timer relies on.
		progress += 10;
		if(progress > 100) {
			progress = 0;
		}
		progressGauge.setValue(progress);
	}
	
	/**
	 * The first error wins; later errors are dropped until resetStatus resets the flag.
	 */
	public final void showError(String error) {
		if(finished) {
			return;
		}
		
		loginInProgress = false;
		
		statusLabel.setText(error);
		
		finished = true;
		
		removeCommand(cancelCommand);
	}
	
	private void updateTitle() {
		setTitle(new StringBuffer().append(AccountSettings.brandName).append(" Login").toString());
	}
	
	protected final void showNotify() {
		if(timer == null) {
			// A cancelled java.util.Timer cannot schedule again, so hideNotify drops it and a new
			// one is created here.
			timer = new Timer();
		}
		
		timer.schedule(new TimerTask() {
			public final void run() {
				if(loginInProgress) {
					showStatus((String)null);
				}
				
				statusLabel.scroll();
			}
		}, pollPeriod, pollPeriod);
	}
	
	protected final void hideNotify() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Key code -2 moves editing from username to password, and -1 moves it back. Any other key
	 * goes to whichever field is editing, checked in the order username, password, passcode. The
	 * screen repaints only when focus moved or the field reports a change.
	 */
	public final void onSoftKey(int keyCode) {
		boolean repaint = false;
		if(keyCode == -2 && usernameField.isEditing()) {
			passwordField.setEditing(true);
			usernameField.setEditing(false);
			
			repaint = true;
		} else if(keyCode == -1 && passwordField.isEditing()) {
			passwordField.setEditing(false);
			usernameField.setEditing(true);
			
			repaint = true;
		} else {
			TextField2 field = null;
			
			if(usernameField.isEditing()) {
				field = usernameField;
			} else if(passwordField.isEditing()) {
				field = passwordField;
			} else if(pcPasscodeField.isEditing()) {
				field = pcPasscodeField;
			}
			
			if(field != null) {
				repaint = field.handleKey(keyCode);
			}
		}
		
		if(repaint) {
			repaint();
		}
	}
}
