package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.ui.LogForm;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.SettingsForm;
import com.lanberio.upload.UploadForm;
import com.lanberio.util.Logger;
import com.lanberio.util.MiscUtils;

import standin.MediaServer;

/** Camera uploads, the upload notice, and the log upload. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    static MediaServer server;
    static File camera, videos;

    /**
     * Writes a 64 by 48 black JPEG, creating missing parent folders first.
     */
    static void jpg(File f) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        server.start();
        start();
        connectTo(server);
        waitForScreen(MainMenuScreen.class);
        command("Settings");
        SettingsForm form = waitForScreen(SettingsForm.class);
        ((TextField) form.get(6)).setString("http://127.0.0.1:" + server.httpPort + "/upload");
        ((ChoiceGroup) form.get(7)).setSelectedIndex(5, true);
        command("Save");
        camera = new File(card, "Camera");
        videos = new File(card, "Videos");
        jpg(new File(camera, "p1.jpg"));
        jpg(new File(camera, "Trip/p2.jpg"));
        // old.u.jpg already carries the .u. mark of a sent file, so b_ expects it to be left out
        // of the upload.
        jpg(new File(camera, "old.u.jpg"));
        videos.mkdirs();
        // 5000 zero bytes stand for a video; b_ checks that the uploaded copy has exactly this
        // length.
        Files.write(new File(videos, "v1.3gp").toPath(), new byte[5000]);
        // The media folders are set directly on the live config after the settings were saved.
        app.config.photoFolder = "file:///memorycard/Camera/";
        app.config.videoFolder = "file:///memorycard/Videos/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void a_noticeAppearsWhenFilesWait() throws Exception {
        new ProbeTask(app).run();
        assertTrue(app.uploadNoticePending);
        MainMenuScreen menu = Navigator.showMainMenu();
        // Showing the main menu must clear the pending flag and give the menu an overlay; both are
        // polled for up to five seconds.
        waitFor(() -> !app.uploadNoticePending && field(menu, "overlay") != null, 5000);
    }

    @Test
    public void b_cameraUploadsSendPhotosThenVideosOnce() throws Exception {
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        // The fifth main-menu entry asks for a login before the upload form opens.
        select(4);
        logIn("alice", "secret");
        waitForScreen(UploadForm.class);
        Thread.sleep(500);
        command("Upload");
        // Uploads land under the phone folder name and keep the subfolder names Camera, Trip and
        // Videos.
        File target = new File(server.uploads, "My Camera Phone");
        waitFor(() -> new File(target, "Camera/p1.jpg").isFile() && new File(target, "Trip/p2.jpg").isFile()
            && new File(target, "Videos/v1.3gp").isFile(), 20000);
        // A sent photo is renamed on the card with .u. before its extension, so p1.jpg is gone and
        // the server copy equals p1.u.jpg byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(camera, "p1.u.jpg").toPath()),
            Files.readAllBytes(new File(target, "Camera/p1.jpg").toPath()));
        assertEquals(5000, new File(target, "Videos/v1.3gp").length());
        assertFalse(new File(target, "Camera/old.u.jpg").exists());
        assertFalse(new File(camera, "p1.jpg").exists());
        // posts.txt gets one line per request; the count taken here must not grow after a second
        // upload, since every file is already marked sent.
        int posts = Files.readAllLines(new File(server.uploads, "posts.txt").toPath()).size();
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        select(4);
        waitForScreen(UploadForm.class);
        Thread.sleep(1000);
        command("Upload");
        Thread.sleep(2000);
        assertEquals(posts, Files.readAllLines(new File(server.uploads, "posts.txt").toPath()).size());
    }

    @Test
    public void c_logUploadArrivesWhole() throws Exception {
        app.config.setPassword("secret");
        // The logged line holds non-ASCII letters, so the check fails if the log upload alters or
        // loses characters.
        Logger.error("Gr\u00fc\u00dfe from the upload test");
        Navigator.showMainMenu();
        waitForScreen(MainMenuScreen.class);
        Navigator.showLog();
        waitForScreen(LogForm.class);
        command("Upload");
        File log = new File(server.uploads, "logfile.txt");
        waitFor(() -> log.isFile(), 10000);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Gr\u00fc\u00dfe from the upload test"));
        // the password goes as its digest, as with the camera uploads
        String post = new String(Files.readAllBytes(new File(server.uploads, "posts.txt").toPath()));
        assertTrue(post, post.contains("password=" + MiscUtils.digestHex("secret")));
        assertFalse(post, post.contains("password=secret"));
    }
}
