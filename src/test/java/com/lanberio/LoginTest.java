package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.account.AccountSettings;
import com.lanberio.net.NetManager;
import com.lanberio.ui.LibraryForm;
import com.lanberio.ui.LoginScreen;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.controls.TextField2;

import standin.MediaServer;

/** Logging in to the stand-in server through the login screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * Shared by every test; started in startAll and stopped in stopServer.
     */
    static MediaServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        // Set to 1 so several heartbeats fall inside the six-second idle wait of the c test.
        server.heartbeatSeconds = 1;
        server.start();
        start();
        connectTo(server);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Goes to the main menu and selects its third row, which the login tests expect to lead to
     * LoginScreen.
     */
    private static void openOnlineMusic() throws Exception {
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(2);
    }

    @Test
    public void a_wrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        openOnlineMusic();
        logIn("alice", "wrong");
        LoginScreen login = waitForScreen(LoginScreen.class);
        // loginInProgress is read by reflection; waiting for it to turn false makes sure the
        // refused attempt is over before the status code is checked.
        waitFor(() -> !(Boolean) field(login, "loginInProgress"), 30000);
        assertFalse(app.isLoggedIn());
        assertEquals(404, app.loginManager.lastStatusCode);
        assertTrue(server.log.contains("INVITE alice"));
        command("Home");
        waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void a0_theSameKeyAfterABackspaceTypesANewLetter() throws Exception {
        openOnlineMusic();
        LoginScreen login = waitForScreen(LoginScreen.class);
        waitFor(() -> !(Boolean) field(login, "loginInProgress"), 20000);
        TextField2 name = (TextField2) get(login, "usernameField");
        name.setEditing(true);
        // Erases whatever name is left in the field, one key(-8) per character, so the assertion
        // sees only what is typed next.
        while (name.getText().length() > 0) {
            key(-8);
        }
        // Typing '2', erasing it and typing '2' again must give a single "a".
        key('2');
        key(-8);
        key('2');
        assertEquals("a", name.getText());
        command("Home");
        waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void b_inviteDigestLoginOpensTheLibrary() throws Exception {
        openOnlineMusic();
        logIn("alice", "secret");
        waitForScreen(LibraryForm.class);
        assertTrue(app.isLoggedIn());
        assertEquals(1, AccountSettings.appMode);
        assertTrue(server.log.contains("POST /cgi-bin/login.cgi HTTP/1.1"));
    }

    @Test
    public void c_heartbeatsKeepAnIdleSessionAndADroppedOneReconnects() throws Exception {
        // idleTimeout of 2500 ms is shorter than the six-second sleep; the session must survive
        // it, and the same activeManager instance afterwards shows no reconnect took place.
        app.config.idleTimeout = 2500;
        NetManager before = app.loginManager.activeManager;
        Thread.sleep(6000);
        assertTrue(app.isLoggedIn());
        assertSame(before, app.loginManager.activeManager);
        LibraryForm library = waitForScreen(LibraryForm.class);
        server.log.clear();
        // The log is cleared first, so a fresh INVITE for alice shows the client reconnected by
        // itself after the server dropped the sessions.
        server.dropSessions();
        waitFor(() -> server.log.contains("INVITE alice") && app.isLoggedIn(), 30000);
        // the reconnect popup is gone and keys move the list again
        waitFor(() -> field(library, "popup") == null, 5000);
        int row = library.getSelectedIndex();
        // One key(-2) must move the selection exactly one row down.
        key(-2);
        assertEquals(row + 1, library.getSelectedIndex());
    }

    @Test
    public void z_logoutThroughTheModeSwitch() throws Exception {
        Navigator.showMainMenu();
        MainMenuScreen menu = waitForScreen(MainMenuScreen.class);
        // switchCommand is read by reflection and fired straight at the menu's commandAction.
        menu.commandAction((javax.microedition.lcdui.Command) get(menu, "switchCommand"), menu);
        assertFalse(app.isLoggedIn());
        assertEquals(2, AccountSettings.accountMode);
    }

    @Test
    public void e_registerPathsWithDigestAndBasic() throws Exception {
        // In both auth modes the login must use REGISTER and no INVITE; appMode is set back to 1
        // before each login, and authMode returns to invite afterwards for the tests that follow.
        for (String mode : new String[] { "digest", "basic" }) {
            app.loginManager.logout();
            server.authMode = mode;
            server.log.clear();
            AccountSettings.appMode = 1;
            app.loginManager.login();
            waitFor(() -> app.isLoggedIn(), 20000);
            assertTrue(mode, server.log.contains("REGISTER alice"));
            assertFalse(mode, server.log.contains("INVITE alice"));
        }
        server.authMode = "invite";
    }

    @Test
    public void f_autoProbeSavesTheWinningPort() throws Exception {
        app.loginManager.logout();
        app.config.useAutoProbe = true;
        // autoProbedPort is cleared first, so the assertion passes only if probing stored the
        // server's port.
        app.config.autoProbedPort = 0;
        app.loginManager.login();
        waitFor(() -> app.isLoggedIn(), 30000);
        assertEquals(server.port, app.config.autoProbedPort);
        app.config.useAutoProbe = false;
    }
}
