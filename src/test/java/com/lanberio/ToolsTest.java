/*
 * Drives the emulated app through its Tools screen and checks the results in the app's config, its
 * saved config and the local store. startApp runs once before both tests: it saves a settings
 * choice, creates three folders on the emulated memory card and puts one image into Camera. The
 * tests run in name order, so a_ picks the folders before b_ empties the store. pick needs the
 * picker's form to be showing when it is called.
 */
package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.data.DataStoreManager;
import com.lanberio.ui.FolderPickerScreen;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.SettingsForm;
import com.lanberio.ui.ToolsForm;

/** Tools: the media folders chosen on the card, and rebuilding the local database. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start();
        waitForScreen(MainMenuScreen.class);
        command("Settings");
        SettingsForm form = waitForScreen(SettingsForm.class);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(5, true);
        command("Save");
        // Tunes, Camera and Clips are the folders a_ later picks, so they must exist before the
        // picker lists the card.
        for (String d : new String[] { "Tunes", "Camera", "Clips" }) {
            new File(card, d).mkdirs();
        }
        // A 10 by 10 image in Camera gives the probe in a_ a file to find.
        PhotoTest.png(new File(card, "Camera/x.jpg"), 10, 10);
    }

    /** Browses to a folder of the card in the picker and selects it. */
    static void pick(FolderPickerScreen picker, String itemField, String folder) throws Exception {
        waitForScreen(Form.class);
        // The picker's item fields are read by reflection; itemField names the one the browse
        // command is fired against.
        Item item = (Item) get(picker, itemField);
        picker.commandAction((javax.microedition.lcdui.Command) get(picker, "browseCommand"), item);
        waitFor(() -> current() instanceof List, 5000);
        // When the browser opens at the root list, titled "/", the first root is opened so that
        // the card's own listing follows.
        if ("/".equals(current().getTitle())) {
            List roots = (List) current();
            roots.setSelectedIndex(0, true);
            picker.commandAction((javax.microedition.lcdui.Command) get(picker, "viewCommand"), roots);
        }
        waitFor(() -> current() instanceof List && "memorycard/".equals(current().getTitle()), 5000);
        List dirs = (List) current();
        // Selects the entry equal to the folder name plus a slash; if none matches, Select acts on
        // the list's existing selection.
        for (int i = 0; i < dirs.size(); i++) {
            if (dirs.getString(i).equals(folder + "/")) {
                dirs.setSelectedIndex(i, true);
            }
        }
        command("Select");
    }

    @Test
    public void a_mediaFoldersChosenOnTheCardAreSavedAndScanned() throws Exception {
        Navigator.showToolsScreen();
        waitForScreen(ToolsForm.class);
        // The fourth Tools entry leads to an alert whose command listener is the folder picker; it
        // is fetched before Continue so that pick can drive it.
        select(3);
        waitForScreen(Alert.class);
        FolderPickerScreen picker = (FolderPickerScreen) call(javax.microedition.lcdui.Displayable.class, current(),
            "getCommandListener");
        command("Continue");
        pick(picker, "musicItem", "Tunes");
        pick(picker, "photoItem", "Camera");
        pick(picker, "videoItem", "Clips");
        waitForScreen(Form.class);
        command("Done");
        // Each chosen folder is stored as a file URL with a trailing slash; loading a fresh
        // ConfigInfo shows that the choice was persisted, not only held in memory.
        assertEquals("file:///memorycard/Tunes/", app.config.rootFolder);
        assertEquals("file:///memorycard/Camera/", app.config.photoFolder);
        assertEquals("file:///memorycard/Clips/", app.config.videoFolder);
        ConfigInfo saved = new ConfigInfo();
        saved.load();
        assertEquals("file:///memorycard/Camera/", saved.photoFolder);
        // The probe is run directly instead of waiting for its schedule; the image from startApp
        // makes it flag pending uploads.
        new ProbeTask(app).run();
        assertTrue(app.uploadNoticePending);
    }

    @Test
    public void b_rebuildDatabaseClearsTheLocalStore() throws Exception {
        ((com.lanberio.data.RawDataStore) DataStoreManager.getLocalStore()).addSong("9", "Old", "A", "B", "", "001", 60);
        // Song 9 is given a local file and saved, so the store and its zipped file on the card
        // exist before the rebuild.
        DataStoreManager.getLocalStore().setLocalFile("9", "file:///memorycard/music/m3/Old.mp3");
        ((com.lanberio.data.RawDataStore) DataStoreManager.getLocalStore()).save();
        Navigator.showToolsScreen();
        waitForScreen(ToolsForm.class);
        // The third Tools entry rebuilds the database and returns to the main menu; afterwards the
        // store holds no songs and the zipped file is gone.
        select(2);
        waitForScreen(MainMenuScreen.class);
        assertEquals(0, DataStoreManager.getLocalStore().getSongCount());
        assertFalse(new File(card, "DB/localDB.txt.zip").exists());
    }
}
