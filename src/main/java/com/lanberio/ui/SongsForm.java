/*
 * Lists the songs of the active data store and acts on the chosen row according to
 * AccountSettings.appMode. Mode 2 toggles the song in PlaylistLoader.songQueue. Mode 5 builds the
 * song's list context and opens the modal player. Other modes ask the session to play the song.
 * The static selectedIndex keeps the last selection across instances, and buildMenu passes it to
 * configure so the list reopens on that row.
 */
package com.lanberio.ui;

import com.lanberio.Navigator;
import com.lanberio.account.AccountSettings;
import com.lanberio.data.DataStoreManager;
import com.lanberio.data.PlaylistLoader;
import com.lanberio.data.PlaylistQueue;
import com.lanberio.data.SongInfo;
import com.lanberio.mediastore.ExternalCache;
import com.lanberio.util.Logger;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SongsForm extends BaseMediaForm {

  private static int selectedIndex = 0;
  public static Command uploadCommand = null;

  public SongsForm(AccountSettings session) {
    super(session);
  }

  public final void buildMenu() {
    // Podcast accounts label the list Titles instead of Songs.
    String formTitle = AccountSettings.isPodcast() ? "Titles" : "Songs";
    super.configure(DataStoreManager.getActiveStore().getSongs(), formTitle,
                    null, selectedIndex, true, false, true);
  }

  public final void onBack() {
    // The selection is saved before the library is shown.
    selectedIndex = getSelectedIndex();
    Navigator.showLibrary(false);
  }

  public final void onForward() {
    onSelect();
  }

  public final void onSelect() {

    // The selection is stored before the lookup, so it is kept even when no song is found.
    selectedIndex = getSelectedIndex();

    // current playlist row
    SongInfo selectedSong = DataStoreManager.getActiveStore().getSong(getSelectedIndex());

    if (selectedSong == null) {
      Logger.warning("SongsForm.onSelect(): no song found! selectedIndex=" + selectedIndex);
      return;
    }
    if (AccountSettings.appMode == 2)
    {
        // toggle the song between not queued (0) and queued (1)
        PlaylistQueue pl = PlaylistLoader.songQueue;
        int status = pl.getStatus(selectedSong);
        // Status 0 gives stat 1 and status 1 gives stat 0. Any other status leaves stat equal to
        // status, so neither branch below changes the queue.
        int stat = status;
        if (status == 0)
        {
            stat = 1;
        }
        else if (status == 1)
        {
            stat = 0;
        }
        boolean spaceok = false;
        // Free space is checked only when the song is being added. A song that does not fit is not
        // queued and gets no message here.
        if (stat == 1 && status == 0)
            spaceok = ExternalCache.hasSpaceFor(selectedSong);
        if (status == 1) {
            pl.removeSong(selectedSong);
        } else if (status == 0 && spaceok
                   && !pl.containsSong(selectedSong)) {
            pl.addSong(selectedSong);
        }
    }
    else if (AccountSettings.appMode == 5) {
      populateTitles(selectedSong);
      AccountSettings.setCurrentSong(selectedSong);
      Navigator.showModalPlayerWithSong(selectedSong, null, this);
    } else {
      session.playSong(selectedSong, null, this);
    }
  }
  /**
   * Selects the header image for the current application mode.
   */
  public final void showNotify() {

    switch (AccountSettings.appMode) {
      case 1: {
        setHeaderImage("/headerstream.png");
        break;
      }
      case 2: {
        setHeaderImage("/headerget.png");
        break;
      }
      case 5: {
        setHeaderImage("/headerlocal.png");
        break;
      }
      case 6: {
        setHeaderImage("/headerpodcast.png");
        break;
      }


      // Other modes keep whichever header image was set last.
      default:
    }
    super.showNotify();
  }
  /**
   * Gives the song the ordered ids of every song in the store as its context, so the modal player
   * opened in mode 5 has the whole list.
   */
  private static void populateTitles(SongInfo song) {
    Vector context = new Vector();
    SongInfo t = null;
    // This walks the store from index 0 until getSong returns null, collecting ids in order.
    // contextIndex becomes the index of the matching id and is unchanged if there is none.
    for (int i = 0; (t = DataStoreManager.getActiveStore().getSong(i)) != null; i++) {
      context.addElement(t.id);
      if (t.id.equals(song.id)) {
        song.contextIndex = i;
      }
    }
    song.context = context;
  }
  public final void commandAction(Command c, Displayable d) {
    // Selecting uploadCommand uploads the current row, and every other command goes to the base
    // form.
    if (c == uploadCommand) {
      uploadSelected();
    } else {
      super.commandAction(c, d);
    }
  }
  private void uploadSelected() {
    // current playlist row
    SongInfo selectedSong = DataStoreManager.getActiveStore().getSong(getSelectedIndex());

    if (selectedSong == null) {
      Logger.warning("SongsForm.UploadToLocker(): no song/title found! " +
                     "selectedIndex=" + selectedIndex);
      return;
    }
    session.uploadSong(selectedSong);
  }
}
