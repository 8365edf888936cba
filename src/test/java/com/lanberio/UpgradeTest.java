package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;


import standin.MediaServer;

/** An INVITE answered 606 offers the upgrade: No keeps the app, Upgrade hands the URL over and exits. */
public class UpgradeTest {

    @Test
    public void upgradeOfferDeclinedThenAccepted() throws Exception {
        MediaServer server = server();
        server.upgradeUrl = "http://127.0.0.1/client.jad";
        server.start();
        start();
        connectTo(server);
        app.config.setUserName("alice");
        app.config.setPassword("secret");
        app.loginManager.login();
        waitForScreen(Alert.class);
        command("No");
        // After No the alert must leave the screen while the app keeps running, so that a second
        // login can raise the offer again.
        waitFor(() -> !(current() instanceof Alert), 5000);
        assertFalse(app.stopped);
        app.loginManager.login();
        waitForScreen(Alert.class);
        command("Yes");
        waitFor(() -> app.stopped, 10000);
        assertEquals("http://127.0.0.1/client.jad", com.sprintpcs.util.System.getExitURI());
        server.stop();
    }
}
