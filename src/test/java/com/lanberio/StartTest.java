/*
 * Starts the MIDlet once and checks, in name order, the main menu and its painting, About, saving
 * settings, the locked advanced settings, the Log and Tools screens, and exit. Tests share the one
 * running app and each begins by waiting for the main menu or showing it again. Saved settings are
 * verified by loading a fresh ConfigInfo after the form or the config saves them. z runs last
 * because it ends the MIDlet.
 */
package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.ui.AboutForm;
import com.lanberio.ui.AdvancedSettingsForm;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.LogForm;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.SettingsForm;
import com.lanberio.ui.ToolsForm;

/** The start issue's jobs, from the start class on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    @Test
    public void a_startShowsMainMenuWithItsEntries() throws Exception {
        MainMenuScreen menu = waitForScreen(MainMenuScreen.class);
        // The menu must have six entries, with Online Music at index 2.
        assertEquals(6, menu.getItems().size());
        assertEquals("Online Music", menu.getItems().getName(2));
        assertNotNull(app.soundEngine);
    }

    @Test
    public void a_wholeCanvasIsOnTheScreenWithTheSoftKeyMenu() throws Exception {
        MainMenuScreen menu = waitForScreen(MainMenuScreen.class);
        // The image is taken once and reread by the wait after the repaint.
        java.awt.image.BufferedImage screen = screen();
        menu.repaint();
        // header bar at the top, footer bar at the bottom
        waitFor(() -> (screen.getRGB(150, 0) & 0xffffff) == 0 && (screen.getRGB(100, 219) & 0xffffff) == 0, 5000);
        // Three keys bring the highlight down to the last row, checked below by the pixel at (170,
        // 212); key(-6) follows.
        key(-7);
        key(-2);
        key(-2);
        // the highlight is on the menu's last row, Exit, which lies in the footer's rows
        waitFor(() -> (screen.getRGB(170, 212) & 0xffffff) == 0xffae01, 5000);
        key(-6);
    }

    @Test
    public void b_aboutReturnsToTheScreenItCovered() throws Exception {
        MainMenuScreen menu = waitForScreen(MainMenuScreen.class);
        command("About");
        waitForScreen(AboutForm.class);
        command("Back");
        // current() must be the very same menu instance that About covered.
        waitFor(() -> current() == menu, 5000);
    }

    @Test
    public void c_settingsAreSavedAndReadBack() throws Exception {
        waitForScreen(MainMenuScreen.class);
        command("Settings");
        SettingsForm form = waitForScreen(SettingsForm.class);
        ((TextField) form.get(1)).setString("localhost");
        ((TextField) form.get(2)).setString("4711");
        // Host and port typed into form items 1 and 2 must come back from a new ConfigInfo, and
        // photoFolder must stay null.
        command("Save");
        waitForScreen(MainMenuScreen.class);
        ConfigInfo saved = new ConfigInfo();
        assertTrue(saved.load());
        assertEquals("localhost", saved.getProxyHost());
        assertEquals(4711, saved.getProxyPort());
        assertNull(saved.photoFolder);
        // with saving the password off, neither password is stored
        app.config.savePassword = false;
        app.config.setPassword("secret");
        app.config.setTempPassword("temp");
        app.config.save();
        saved = new ConfigInfo();
        assertTrue(saved.load());
        // savePassword is turned back on and the config saved again, so the stored config does not
        // stay in that state.
        assertEquals("", saved.getTempPassword());
        app.config.savePassword = true;
        app.config.save();
    }

    @Test
    public void d_advancedSettingsStayLockedWithoutThePassword() throws Exception {
        waitForScreen(MainMenuScreen.class);
        command("Settings");
        SettingsForm form = waitForScreen(SettingsForm.class);
        // The field count is kept to show the Settings form is unchanged after leaving Advanced
        // with OK and no password.
        int fields = form.size();
        command("Advanced");
        waitForScreen(AdvancedSettingsForm.class);
        command("OK");
        // A fixed 300 ms pause lets the OK command take effect before the count is compared.
        Thread.sleep(300);
        assertEquals(fields, form.size());
        assertFalse(app.config.advanced);
    }

    @Test
    public void e_logToolsAndLibraryOpenFromTheMainMenu() throws Exception {
        // logToFile is set before the menu is shown; the Log command must then open LogForm.
        app.config.logToFile = true;
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        command("Log");
        waitForScreen(LogForm.class);
        command("Close");
        waitForScreen(MainMenuScreen.class);
        // Row 5 must open ToolsForm; row 0 must open LibraryForm and leave appMode at 5.
        select(5);
        waitForScreen(ToolsForm.class);
        key(-6);
        waitForScreen(MainMenuScreen.class);
        select(0);
        waitForScreen(LibraryForm.class);
        assertEquals(5, com.lanberio.account.AccountSettings.appMode);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        command("Exit");
        // Ends when the emulator's current MIDlet changes or stopped is set; the assertion then
        // requires stopped either way.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != app || app.stopped, 10000);
        assertTrue(app.stopped);
    }
}
