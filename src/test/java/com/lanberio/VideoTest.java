package com.lanberio;

import static com.lanberio.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.video.Channel;
import com.lanberio.video.VideoGridScreen;
import com.lanberio.video.VideoListScreen;
import com.lanberio.video.VideoScreen;

import standin.MediaServer;

/** The video catalogue over HTTP, channels, the grid and playback. */
public class VideoTest {
    static MediaServer server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = server();
        // News/Local nests a channel inside News, so the top level holds two channels and News
        // holds one subchannel.
        for (String[] v : new String[][] { { "News", "clip1.3gp" }, { "Sports", "clip2.mp4" }, { "News/Local", "clip3.3gp" } }) {
            File dir = new File(server.videos, v[0]);
            dir.mkdirs();
            Files.write(new File(dir, v[1]).toPath(), new byte[96000]);
            // Each thumbnail takes the first five characters of its clip name, e.g. clip1.3gp gets
            // clip1.png.
            PhotoTest.png(new File(dir, v[1].substring(0, 5) + ".png"), 120, 90);
        }
        server.start();
        start();
        connectTo(server);
        waitForScreen(MainMenuScreen.class);
        command("Settings");
        com.lanberio.ui.SettingsForm form = waitForScreen(com.lanberio.ui.SettingsForm.class);
        ((javax.microedition.lcdui.TextField) form.get(5)).setString(
            "http://127.0.0.1:" + server.httpPort + "/videos/catalogue.txt");
        command("Save");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static Image[] strip(VideoListScreen list) {
        return (Image[]) field(list, "thumbnails");
    }

    @Test
    public void channelsGridAndPlayback() throws Exception {
        MainMenuScreen menu = waitForScreen(MainMenuScreen.class);
        // The switch command is fired directly and must leave the account mode at 2 before the
        // fifth entry is chosen.
        menu.commandAction((javax.microedition.lcdui.Command) get(menu, "switchCommand"), menu);
        assertEquals(2, AccountSettings.accountMode);
        select(4);
        VideoListScreen list = waitForScreen(VideoListScreen.class);
        Vector<?> channels = (Vector<?>) call(com.lanberio.video.VideoPager.class, get(list, "pager"), "getItems");
        assertEquals(2, channels.size());
        assertEquals("News", ((Channel) channels.elementAt(0)).name);
        // A thumbnail counts as loaded once its slot holds an image other than the hourglass
        // placeholder.
        waitFor(() -> strip(list)[0] != null && strip(list)[0] != field(list, "hourglassImage"), 10000);
        // Opening News lists only its subchannel Local; Back restores the two top-level channels.
        key(-5);
        waitFor(() -> names(list).equals("Local"), 5000);
        command("Back");
        waitFor(() -> names(list).equals("News,Sports"), 5000);
        // Two more keys lead from the channel list to a grid screen.
        key(-2);
        key(-5);
        VideoGridScreen grid = waitForScreen(VideoGridScreen.class);
        waitFor(() -> ((Image[][]) field(grid, "thumbnails"))[0][0] != field(list, "hourglassImage"), 10000);
        key(-5);
        waitForScreen(VideoScreen.class);
        // player() stays null until the video screen has created its player, so it is checked
        // before the state is read.
        waitFor(() -> player() != null && player().getState() == Player.STARTED, 10000);
        // Media time is in microseconds, so the seek key must move it forward by more than 0.2 s
        // within five seconds.
        long before = player().getMediaTime();
        key(-4);
        waitFor(() -> player().getMediaTime() > before + 200000, 5000);
        // The same key that opened the video now has to take the player out of STARTED.
        key(-5);
        waitFor(() -> player().getState() != Player.STARTED, 5000);
        command("Back");
        waitForScreen(VideoGridScreen.class);
    }

    @Test
    public void catalogueWithCrLfAndAShortVideoLine() throws Exception {
        // A JDK HTTP server on an ephemeral loopback port serves a fixed catalogue whose lines end
        // in CR LF.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 1);
        // The first s line has four fields against the other's five; after loading, category 2
        // must list exactly one video.
        byte[] text = "c|1|Videos|2\r\nc|2|News|\r\ns|short|10|x\r\ns|clip|100|http://h/c.3gp|http://h/c.png\r\n".getBytes();
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, text.length);
            x.getResponseBody().write(text);
            x.close();
        });
        http.start();
        com.lanberio.video.DbLoader.load("http://127.0.0.1:" + http.getAddress().getPort() + "/db.txt");
        // The server is stopped as soon as load returns, so load must have finished reading by
        // then.
        http.stop(0);
        assertEquals(2, com.lanberio.video.PlaylistManager.get(-1).categoryIds[0]);
        assertEquals(1, com.lanberio.video.PlaylistManager.getVideos(2).size());
    }

    static String names(VideoListScreen list) {
        try {
            // Joins the pager's channel names with commas, e.g. News,Sports, and rethrows
            // reflection failures unchecked.
            Vector<?> v = (Vector<?>) call(com.lanberio.video.VideoPager.class, get(list, "pager"), "getItems");
            StringBuilder b = new StringBuilder();
            for (Object c : v) {
                b.append(b.length() > 0 ? "," : "").append(((Channel) c).name);
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Player player() {
        try {
            // Reads VideoScreen's player field; get(null) works only because that field is static.
            java.lang.reflect.Field f = VideoScreen.class.getDeclaredField("player");
            f.setAccessible(true);
            return (Player) f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
