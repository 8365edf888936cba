/*
 * Lists the active data store's playlists through BaseMediaForm. Back returns to the library,
 * forward opens the selected playlist's songs, and select plays the whole playlist unless the form
 * is in grid mode. In appMode 2, a Get Playlist command loads the selected playlist in the
 * background.
 */
package com.lanberio.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.PlaylistInfo;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.ui.controls.DownloadListControl;
import com.lanberio.util.Logger;

public final class PlaylistsScreen
extends BaseMediaForm {
	/**
	 * Static, so the selection survives new instances. Every navigation records it, and loadItems
	 * reopens the list there.
	 */
	private static int lastSelectedIndex = 0;
	private static Command getPlaylistCommand;
	
	public PlaylistsScreen(AccountSettings app) {
		super(app);
		
		// The static block runs when the class is initialized, before any constructor, so
		// getPlaylistCommand is already set here.
		if(AccountSettings.appMode == 2) {
			insertMenuItem(getPlaylistCommand);
		}
	}
	
	public final void loadItems() {
		super.configure(DataStoreManager.getActiveStore().getPlaylists(), "Playlists", "Playlist Songs", lastSelectedIndex, true, true, false);
	}

	public final void onBack() {
		lastSelectedIndex = getSelectedIndex();
		
		Navigator.showLibrary(false);
	}
	
	public final void onForward() {
		lastSelectedIndex = getSelectedIndex();
		
		PlaylistInfo playlist = DataStoreManager.getActiveStore().getPlaylist(getSelectedIndex());
		
		// When no playlist is found for the index, the error is logged and the action is dropped.
		if(playlist == null) {
			Logger.error(new StringBuffer().append("PlaylistsForm.onForward(): no playlist found! selectedIndex=").append(lastSelectedIndex).toString());
			return;
		}
		
		Navigator.showPlaylistSongsScreen(playlist);
	}
	
	public final void onSelect() {
		lastSelectedIndex = getSelectedIndex();
		
		if(isGridMode())
			return;
		
		PlaylistInfo playlist = DataStoreManager.getActiveStore().getPlaylist(getSelectedIndex());
		
		if(playlist == null) {
			Logger.error(new StringBuffer().append("PlaylistsForm.onSelect(): no playlist found! selectedIndex=").append(lastSelectedIndex).toString());
			return;
		}
		
		super.session.playSong(null, playlist, this);
	}

	public final void showNotify() {
		// Modes other than 1, 2 and 5 keep whatever header was set before.
		switch(AccountSettings.appMode) {
		case 1 :
			setHeaderImage("/headerstream.png");
			break;
		case 2 :
			setHeaderImage("/headerget.png");
			break;
		case 5 :
			setHeaderImage("/headerlocal.png");
			break;
		}
		
		super.showNotify();
	}
	
	public final void commandAction(Command command, Displayable screen) {
		// Handled here and returned before super, so the base form never sees this command; all
		// other commands go to super.
		if(command.equals(getPlaylistCommand)) {
			PlaylistInfo playlist = DataStoreManager.getActiveStore().getPlaylist(getSelectedIndex());
			
			PlaylistLoader.loadInBackground(playlist, this);
			return;
		}
		
		super.commandAction(command, screen);
	}
	
	static {
		getPlaylistCommand = new Command("Get Playlist", Command.SCREEN, 1);
	}

	public final void refreshScreen() {
		DownloadListControl.initialize();
		repaint();
	}
}
