package com.lanberio.ui;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.upload.PhotoUploader;
import com.lanberio.upload.VideoUploader;
import com.lanberio.util.MiscUtils;

public final class FolderPickerScreen
implements CommandListener, ItemCommandListener {
	private AccountSettings app;
	private ScreenHost host;
	
	private Command viewCommand = new Command("View", Command.ITEM, 1);
	private Command selectCommand = new Command("Select", Command.BACK, 3);
	private Command browseCommand = new Command("Browse", Command.ITEM, 1);
	private Command doneCommand = new Command("Done", Command.EXIT, 3);
	
	private Image folderIcon;
	private Image photoFolderIcon;
	private Image videoFolderIcon;
	
	private String currentPath;
	
	private static final int MUSIC_MODE = 1;
	private static final int PHOTO_MODE = 2;
	private static final int VIDEO_MODE = 3;
	
	/**
	 * Set by the form button that opened the browser. It decides which folder Select fills and
	 * whether folders are checked for uploadable media.
	 */
	private int selectedFolderType;
	private String musicFolder;
	private String photoFolder;
	private String videoFolder;
	
	private StringItem musicItem;
	private StringItem photoItem;
	/**
	 * This initial item is never appended to a form; showFolderForm replaces it each time it
	 * builds one.
	 */
	private StringItem videoItem = new StringItem("Video folder:", videoFolder, Item.BUTTON);
	
	public FolderPickerScreen(AccountSettings app, ScreenHost host) {
		this.app = app;
		this.host = host;
		
		currentPath = "/";
		
		try { folderIcon = Image.createImage("/folderIcon.png"); } catch(IOException e) { }
		try { photoFolderIcon = Image.createImage("/photoFolder.png"); } catch(IOException e) { }
		try { videoFolderIcon = Image.createImage("/videoFolder.png"); } catch(IOException e) { }
	}
	
	public final void loadSettings() {
		try {
			// A null setting stays null, and Done refuses to finish until that folder is chosen.
			musicFolder = stripFilePrefix(app.config.rootFolder);
			photoFolder = stripFilePrefix(app.config.photoFolder);
			videoFolder = stripFilePrefix(app.config.videoFolder);
			
			showUnknownPhoneAlert();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String stripFilePrefix(String path) {
		if(path != null && path.startsWith("file:///")) {
			return path.substring("file:///".length());
		}
		return path;
	}
	
	private static String getSelectedItem(List list) {
		return list.getString(list.getSelectedIndex());
	}
	
	public final void commandAction(Command command, Displayable screen) {
		if(command == viewCommand) {
			List list = (List)screen;
			
			final String selectedItem = FolderPickerScreen.getSelectedItem(list);
			
			// Plain files are ignored; only folders and ".." lead to a new listing.
			if(selectedItem.endsWith("/") || selectedItem.equals("..")) {
				Thread thread = new Thread(new Runnable() {
					public final void run() {
						changeDirectory(selectedItem);
					}
				});
				thread.start();
			}
		} else if(command == selectCommand) {
			List list = (List)screen;
			
			String selectedItem = FolderPickerScreen.getSelectedItem(list);
			
			if(!selectedItem.endsWith("/") || selectedItem.equals("..")) {
				return;
			}
			
			// At the root the entry is already a full root name such as "E:/". Deeper down it is
			// appended to currentPath, so "E:/Music/" plus "Rock/" gives "E:/Music/Rock/".
			if(!currentPath.equals("/")) {
				selectedItem = new StringBuffer().append(currentPath).append(selectedItem).toString();
			}
			
			// The literals 1 to 3 equal MUSIC_MODE, PHOTO_MODE and VIDEO_MODE. With no type set,
			// nothing is stored.
			switch(selectedFolderType) {
			case 1 :
				musicFolder = selectedItem;
				break;
			case 2 :
				photoFolder = selectedItem;
				break;
			case 3 :
				videoFolder = selectedItem;
				break;
			}
			
			showFolderForm();
		} else if(command == doneCommand) {
			if(musicFolder == null || photoFolder == null || videoFolder == null) {
				Navigator.showMessage("Please find ALL media folders to continue...");
				return;
			}
			
			// Any folder that differs from the stored setting counts as a change
			boolean needsToRestartLauncher = (app.config.rootFolder != null && 
			 new StringBuffer().append("file:///").append(musicFolder).toString().compareTo(app.config.rootFolder) == 0) ? false : true;

			// Each check is true when the stored value is null or differs from the prefixed
			// choice, so one changed folder is enough to save all three.
			needsToRestartLauncher |= (app.config.photoFolder != null && 
			 new StringBuffer().append("file:///").append(photoFolder).toString().compareTo(app.config.photoFolder) == 0) ? false : true;

			needsToRestartLauncher |= (app.config.videoFolder != null && 
			 new StringBuffer().append("file:///").append(videoFolder).toString().compareTo(app.config.videoFolder) == 0) ? false : true;

			if(needsToRestartLauncher) {
				app.config.rootFolder = new StringBuffer().append("file:///").append(musicFolder).toString();

				app.config.photoFolder = new StringBuffer().append("file:///").append(photoFolder).toString();

				app.config.videoFolder = new StringBuffer().append("file:///").append(videoFolder).toString();
				
				app.config.save();
				
				// When the host is the same object as app, control passes to host.proceed().
				// Otherwise an alert asks the user to restart.
				if((app == host)) {
					host.proceed();
				} else {
					Navigator.showAlert("Restart", "Configuration has changed! Please restart the application.", Alert.FOREVER);
				}
			} else if((app != host)) {
				Navigator.showToolsScreen();
			} else {
				host.proceed();
			}
		} else if(command.equals(MenuCommands.continueCommand)) {
			showFolderForm();
		}
	}

	/**
	 * Builds an implicit List of the subfolders at currentPath: the file system roots at "/", or
	 * elsewhere the entries of a FileConnection with ".." first. Only entries ending in '/' are
	 * listed. The connection is closed before the list is shown. On an IOException the trace is
	 * printed, the connection is closed and the current screen stays as it was.
	 */
	private void showDirectory() {
		Connection conn = null;
		try {
			Enumeration en;
			
			List list;
			
			if("/".equals(currentPath)) {
				en = FileSystemRegistry.listRoots();
				
				list = new List(currentPath, Choice.IMPLICIT);
			} else {
				FileConnection fc = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(currentPath).toString());
		        conn = fc;
				
				en = fc.list();
				
				list = new List(currentPath, Choice.IMPLICIT);
				
				list.append("..", folderIcon);
			}
			
		    while (en.hasMoreElements()) {
		    	String path = (String)en.nextElement();
		    	
		    	if(path.charAt(path.length() - 1) != '/') {
		    		continue;
		    	}
		    	
		    	// Folders that hold uploadable media get a photo or video icon
		    	if(selectedFolderType != 1 && !"/".equals(currentPath)) {
		    		if(MiscUtils.hasFilesToUpload(new StringBuffer().append("file:///").append(conn == null ? "" : currentPath).append(path).toString(),
		    				(selectedFolderType == 2) ? PhotoUploader.extensions : VideoUploader.extensions, null)) {
		    			list.append(path, (selectedFolderType == 2) ? photoFolderIcon : videoFolderIcon);
		    			continue;
		    		}
		    	}
	    		
	    		list.append(path, folderIcon);
		    }
		    
		    list.setSelectCommand(viewCommand);
		    list.addCommand(selectCommand);
		    list.setCommandListener(this);
		    
		    if(conn != null) {
		    	conn.close();
		    }
		    
		    Display.getDisplay(app).setCurrent(list);
		} catch(IOException e) {
			e.printStackTrace();
			try {
				if(conn != null) {
					conn.close();
				}
			} catch(IOException ee) {
			}
		}
	}
	
	/**
	 * Updates the path as text, without touching the file system, and showDirectory then lists the
	 * result. ".." at the root is ignored, and any other name chosen at the root replaces "/"
	 * because root names are already complete.
	 */
	final void changeDirectory(String path) {
		if(currentPath.equals("/")) {
			if(!(path.equals("..")))
				currentPath = path;
		} else if(path.equals("..")) {
			// Searching from length - 2 skips the trailing slash. "E:/Music/Rock/" (length 14)
			// finds '/' at index 8 and becomes "E:/Music/", while "E:/" finds none and goes back
			// to "/".
			int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
			currentPath = (index != -1) ? currentPath.substring(0, index + 1) : "/";
		} else {
			currentPath = new StringBuffer().append(currentPath).append(path).toString();
		}
		
		showDirectory();
	}
	
	/**
	 * Builds a fresh form every time, so the three buttons show the latest folder values. Each
	 * button's default command is browseCommand.
	 */
	private void showFolderForm() {
		Form form = new Form("Find Media Folders");
		musicItem = new StringItem("Music Download Folder:\n", musicFolder, Item.BUTTON);
		musicItem.setDefaultCommand(browseCommand);
		musicItem.setItemCommandListener(this);
		form.append(musicItem);
		photoItem = new StringItem("Photo Upload Folder:\n", photoFolder, Item.BUTTON);
		photoItem.setDefaultCommand(browseCommand);
		photoItem.setItemCommandListener(this);
		form.append(photoItem);
		videoItem = new StringItem("Video Upload Folder:\n", videoFolder, Item.BUTTON);
		videoItem.setDefaultCommand(browseCommand);
		videoItem.setItemCommandListener(this);
		form.append(videoItem);
		form.addCommand(doneCommand);
		form.setCommandListener(this);
		Display.getDisplay(app).setCurrent(form);
	}
	
	/**
	 * Shown whenever loadSettings reads the settings without an exception. Its Continue command
	 * reaches commandAction, which opens the folder form.
	 */
	private void showUnknownPhoneAlert() {
		Alert alert = new Alert("Unknown Phone!", "Please configure your Media Folders on the next screen.", null, AlertType.INFO);
		alert.addCommand(MenuCommands.continueCommand);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(app).setCurrent(alert);
	}

	public final void commandAction(Command command, Item item) {
		if(command.equals(browseCommand)) {
			// Items are matched by identity with those created by the latest showFolderForm.
			if(item == musicItem) {
				selectedFolderType = MUSIC_MODE;
			} else if(item == photoItem) {
				selectedFolderType = PHOTO_MODE;
			} else if(item == videoItem) {
				selectedFolderType = VIDEO_MODE;
			}
			
			// Listing opens a FileConnection, so it runs on its own thread as in changeDirectory.
			new Thread(new Runnable() {
				public final void run() {
					showDirectory();
				}
			}).start();
		}
	}
}
