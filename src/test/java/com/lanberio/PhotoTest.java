package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanberio.photo.PhotoEntry;
import com.lanberio.photo.PhotoListScreen;
import com.lanberio.photo.PhotoViewer;
import com.lanberio.photo.ThumbnailForm;
import com.lanberio.ui.MainMenuScreen;

import standin.MediaServer;

/** Photo albums, thumbnails, the viewer and the slideshow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    static MediaServer server;

    /**
     * Writes a blank RGB PNG of the given size, creating parent folders; only the shapes matter:
     * a.png is landscape, b.png portrait, the rest square.
     */
    static void png(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        png(new File(server.photos, "Trips/a.png"), 320, 200);
        png(new File(server.photos, "Trips/b.png"), 200, 320);
        png(new File(server.photos, "Trips/c.png"), 100, 100);
        // Trips holds three images and a 2020 subfolder; beach and Beach differ only in case, and
        // the top list is expected as "Beach,beach,Trips".
        png(new File(server.photos, "Trips/2020/d.png"), 100, 100);
        png(new File(server.photos, "beach/e.png"), 100, 100);
        png(new File(server.photos, "Beach/f.png"), 100, 100);
        server.start();
        start();
        logInTo(server, 3);
        waitForScreen(PhotoListScreen.class);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static String titles() throws Exception {
        // getEntries is called through PhotoBrowser on the current screen's photoList field;
        // titles are joined with commas, so no entries give an empty string.
        Vector<?> v = (Vector<?>) call(com.lanberio.photo.PhotoBrowser.class, get(current(), "photoList"), "getEntries");
        StringBuilder b = new StringBuilder();
        for (Object o : v) {
            b.append(b.length() > 0 ? "," : "").append(((PhotoEntry) o).title);
        }
        return b.toString();
    }

    /**
     * True only when an image is loaded and taller than wide.
     */
    static boolean tall(PhotoViewer viewer) {
        Image shown = (Image) field(viewer, "currentImage");
        return shown != null && shown.getHeight() > shown.getWidth();
    }

    static void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            key(-2);
        }
    }

    @Test
    public void a_albumTreeWithStripAndSteppingInAndOut() throws Exception {
        PhotoListScreen list = waitForScreen(PhotoListScreen.class);
        assertEquals("Beach,beach,Trips", titles());
        // Passes once the first thumbnail slot holds an image other than the hourglass icon.
        waitFor(() -> field(list, "thumbnails") != null && ((Image[]) field(list, "thumbnails"))[0] != field(list, "hourglassIcon"), 10000);
        // Two rows down selects Trips, the third entry; key(-4) steps into it, whose listing is
        // the 2020 folder followed by a <./> entry.
        down(2);
        key(-4);
        waitFor(() -> {
            try {
                return titles().equals("2020,<./>");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        command("Back");
        assertEquals("Beach,beach,Trips", titles());
    }

    @Test
    public void b_gridAndViewerWithNextAndSlideshow() throws Exception {
        waitForScreen(PhotoListScreen.class);
        // Same path into Trips, with a fixed 300 ms pause for the new listing; one row down then
        // selects <./>, and key(-5) on it opens the grid of Trips' own images.
        down(2);
        key(-4);
        Thread.sleep(300);
        down(1);
        key(-5);
        ThumbnailForm grid = waitForScreen(ThumbnailForm.class);
        // Slot 2 of row 0 must hold a thumbnail and title 2 must be c.png, the third image in
        // Trips.
        waitFor(() -> ((Image[][]) field(grid, "thumbnails"))[0][2] != null
            && "c.png".equals(((String[]) field(grid, "titles"))[2]), 10000);
        key(-5);
        PhotoViewer viewer = waitForScreen(PhotoViewer.class);
        // a.png is landscape: it is shown turned
        waitFor(() -> (Integer) field(viewer, "loadedIndex") != -1 && "a.png".equals(viewer.getTitle()) && tall(viewer), 10000);
        // key(-4) moves the viewer on to b.png; the slideshow then has to reach c.png by itself
        // within 15 s.
        key(-4);
        waitFor(() -> "b.png".equals(viewer.getTitle()), 10000);
        command("SlideShow");
        waitFor(() -> "c.png".equals(viewer.getTitle()), 15000);
        command("Stop");
        command("Back");
        waitForScreen(ThumbnailForm.class);
    }

    @Test
    public void c_backAtTheTopReturnsToTheMainMenu() throws Exception {
        // A fresh PhotoListScreen is shown directly, so Back is pressed at the top of the album
        // tree rather than in the grid the previous test left.
        Navigator.display.setCurrent(new PhotoListScreen(app));
        waitForScreen(PhotoListScreen.class);
        command("Back");
        waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void d_anEmptyAccountShowsNoPhotosHereYet() throws Exception {
        // The shared server's photos are deleted and the app is connected to a new server()
        // instance before logging out.
        for (File f : server.photos.listFiles()) {
            deleteTree(f);
        }
        MediaServer empty = server();
        empty.start();
        connectTo(empty);
        app.loginManager.logout();
        waitForScreen(MainMenuScreen.class);
        // The image is captured once; the wait below keeps rereading this same image.
        java.awt.image.BufferedImage screen = screen();
        select(3);
        waitForScreen(PhotoListScreen.class);
        // the message box is painted, and keys go on working
        waitFor(() -> Arrays.stream(screen.getRGB(0, 0, 176, 220, null, 0, 176))
            .anyMatch(p -> (p & 0xffffff) == 0xffff9c), 10000);
        // With no entries titles() joins nothing and returns an empty string.
        assertEquals("", titles());
        key(-5);
        key(-6);
        waitForScreen(MainMenuScreen.class);
        empty.stop();
    }

    /**
     * Deletes depth first, so each folder is already empty when its own delete runs; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
