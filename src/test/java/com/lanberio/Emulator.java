/*
 * Runs the MIDlet inside the test JVM on MicroEmulator's headless device and drives it as a user
 * would. Keys go through the display access, commands through the screen's command listener, and
 * private fields and methods are reached by reflection. The card folder and user.home are created
 * once per JVM, so files and stores persist across test classes. Helpers poll with waitFor, and
 * settle waits for the current screen to stop changing before a row is chosen. It also builds
 * MediaServer instances and writes tagged MP3 and M4A files.
 */
package com.lanberio;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

import com.lanberio.ui.MenuCanvas;

/**
 * Test helper: starts the MIDlet in this JVM on MicroEmulator's headless device, with a fresh
 * memory card folder, and presses its keys and commands.
 */
public final class Emulator {

    public static File home;
    public static File card;
    public static Main app;
    private static Headless headless;

    /** Starts the program as the JAD does and waits for its first screen. */
    public static Main start() throws Exception {
        // Only the first start creates home; later starts reuse the same card, so its contents
        // survive between test classes.
        if (home == null) {
            home = Files.createTempDirectory("lanberio").toFile();
            card = new File(home, ".microemulator/filesystem/memorycard");
            new File(card, "DB").mkdirs();
            // The card path above lies under .microemulator in this home, which the emulator finds
            // through user.home.
            System.setProperty("user.home", home.getPath());
        }
        headless = new Headless();
        // Headless keeps its Common instance in a private field, read here by reflection.
        Common emulator = (Common) get(headless, "emulator");
        // Record stores live in memory and the CLDC file system backs the card. The system class
        // loader lets the tests and the app share the same classes and statics, such as
        // Navigator.display. Main is the MIDlet to run.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--impl",
            "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "com.lanberio.Main")),
            new DeviceEntry("Lanberio device", null, "standin/device.xml", true, false),
            J2SEDevice.class);
        JadProperties jad = (JadProperties) get(emulator, "jad");
        jad.getMainAttributes().putValue("SplashImage", "/splash.png");
        emulator.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main, 10000);
        app = (Main) MIDletBridge.getCurrentMIDlet();
        // Start counts as done only once the login manager exists and the main menu is showing.
        waitFor(() -> app.loginManager != null && current() != null
            && current().getClass().getSimpleName().equals("MainMenuScreen"), 20000);
        return app;
    }

    /** From now on paints the screen into an image, as MicroEmulator's window does, and returns it. */
    public static BufferedImage screen() throws Exception {
        // A 176 by 220 image. The BufferedImage behind it is returned and keeps being drawn into
        // after this call.
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        BufferedImage pixels = (BufferedImage) image.getImage();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Object context = get(headless, "context");
        Field f = context.getClass().getDeclaredField("displayComponent");
        f.setAccessible(true);
        // Replacing the display component routes every repaint request into the image; the
        // listener methods do nothing, as nothing here needs them.
        f.set(context, new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return image;
            }

            public void repaintRequest(int x, int y, int w, int h) {
                display.paintDisplayable(pixels.getGraphics(), x, y, w, h);
            }
        });
        return pixels;
    }

    public static Displayable current() {
        // Null until the app has set Navigator.display.
        return Navigator.display == null ? null : Navigator.display.getCurrent();
    }

    /** Waits until the condition holds, or fails. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it still passes if it holds at the last
        // poll. Polling is every 50 ms, and a failure names the screen shown at the time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; current screen " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a screen of the given class is current. */
    public static <T> T waitForScreen(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(current()), 20000);
        return type.cast(current());
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int code) throws InterruptedException {
        // Press and release go through the MIDlet's display access like device keys; the 50 ms
        // pause gives the app time to react.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyReleased(code);
        Thread.sleep(50);
    }

    /** Chooses the command with this label from the current screen's menu. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // MenuCanvas keeps its commands in its own fields, and other screens keep them in
        // Displayable's private list. Copying them into a new Vector keeps the default command
        // added below off the screen's own list.
        Vector<Object> commands = new Vector<>(d instanceof MenuCanvas ? (Vector<?>) get(d, "commands")
            : (Vector<?>) call(Displayable.class, d, "getCommands"));
        if (d instanceof MenuCanvas && get(d, "defaultCommand") != null) {
            commands.add(get(d, "defaultCommand"));
        }
        for (Object c : commands) {
            if (label.equals(((Command) c).getLabel())) {
                // The listener comes from the same place as the commands, and the first command
                // with the label wins.
                CommandListener l = d instanceof MenuCanvas ? (CommandListener) get(d, "commandListener")
                    : (CommandListener) call(Displayable.class, d, "getCommandListener");
                l.commandAction((Command) c, d);
                Thread.sleep(50);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Moves the list cursor of the current list screen to the given row and selects it. */
    public static void select(int row) throws Exception {
        // Settling first makes sure the row is set on the screen that stays current, not on one
        // about to be replaced.
        settle();
        com.lanberio.ui.controls.PageScreen p = (com.lanberio.ui.controls.PageScreen) current();
        p.setSelectedIndex(row);
        key(-5);
    }

    /** Types text into the focused TextField2 with multi-tap keys. */
    public static void type(String text) throws Exception {
        // Group k is typed on key 1+k and the last group on key 0. A character's position in its
        // group sets how many presses it needs, e.g. c in abc2 takes three presses of 2.
        String[] keys = { ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "0 " };
        int last = -1;
        for (char ch : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                // A character in no group, such as an uppercase letter, sends no key.
                int n = keys[k].indexOf(ch);
                if (n >= 0) {
                    // Two characters on the same key in a row need a pause of over a second
                    // between them, so the presses for the second start a new character.
                    if (k == last) {
                        Thread.sleep(1100);
                    }
                    for (int i = 0; i <= n; i++) {
                        key(k == 9 ? '0' : '1' + k);
                    }
                    last = k;
                }
            }
        }
    }

    /** The stand-in server over folders in the test's home, with the account alice:secret. */
    public static standin.MediaServer server() throws Exception {
        // Each call makes a new temp root, so two servers never share folders; alice with password
        // secret is the account added.
        File root = Files.createTempDirectory("standin").toFile();
        standin.MediaServer s = new standin.MediaServer();
        s.music = new File(root, "music");
        s.photos = new File(root, "photos");
        s.videos = new File(root, "videos");
        s.uploads = new File(root, "uploads");
        s.music.mkdirs();
        s.photos.mkdirs();
        s.videos.mkdirs();
        s.uploads.mkdirs();
        s.accounts.put("alice", "secret");
        return s;
    }

    /**
     * Writes an MP3 file: an ID3v2.3 tag and the given number of silent 128 kbps frames, each after
     * the first with its main data starting in the frame before it (the bit reservoir).
     */
    public static void mp3(File f, String title, String artist, String album, int track, int frames) throws Exception {
        java.io.ByteArrayOutputStream tags = new java.io.ByteArrayOutputStream();
        // Four text frames: title, artist, album and track number.
        String[][] fields = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TRCK", "" + track } };
        for (String[] fv : fields) {
            byte[] t = fv[1].getBytes("ISO-8859-1");
            // The frame size counts the text plus its leading encoding byte. The seven bytes
            // written next are that size as a big-endian int, two zero flag bytes and encoding 0,
            // ISO-8859-1.
            int n = t.length + 1;
            tags.write(fv[0].getBytes("ISO-8859-1"));
            tags.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0 });
            tags.write(t);
        }
        int n = tags.size();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Tag header: ID3, version 3.0, no flags, then the tag size in four 7-bit bytes, e.g. 300
        // gives 0, 0, 2, 44.
        out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f),
            (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f) });
        tags.writeTo(out);
        for (int i = 0; i < frames; i++) {
            // Each frame is the four header bytes followed by zeros. Only byte 5 differs, and the
            // first frame leaves it zero because no frame comes before it.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xc4;
            frame[5] = (byte) (i > 0 ? 0x80 : 0);
            out.write(frame);
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toByteArray());
    }

    /** Writes an M4A file with title, artist and album in moov/udta/meta/ilst. */
    public static void m4a(File f, String title, String artist, String album) throws Exception {
        byte[] ilst = atom("ilst", tag("\u00a9nam", title), tag("\u00a9ART", artist), tag("\u00a9alb", album));
        // meta gets four zero version and flag bytes before its children. Each data atom built by
        // tag has eight zero bytes before its text.
        byte[] meta = atom("meta", new byte[4], ilst);
        Files.write(f.toPath(), concat(atom("ftyp", "M4A ".getBytes("ISO-8859-1")), atom("moov", atom("udta", meta))));
    }

    private static byte[] tag(String name, String text) throws Exception {
        return atom(name, atom("data", new byte[8], text.getBytes("ISO-8859-1")));
    }

    private static byte[] atom(String type, byte[]... parts) throws Exception {
        byte[] body = concat(parts);
        // The size counts the eight header bytes too, e.g. an ftyp atom with a four-byte body has
        // size 12.
        int n = body.length + 8;
        return concat(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n },
            type.getBytes("ISO-8859-1"), body);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Points the client at the server through Settings, from the main menu. */
    public static void connectTo(standin.MediaServer s) throws Exception {
        Navigator.showMainMenu();
        waitFor(() -> current() instanceof MenuCanvas, 5000);
        command("Settings");
        // Items 1 and 2 of the settings form are set to the loopback host and the server's port
        // before Save.
        com.lanberio.ui.SettingsForm form = waitForScreen(com.lanberio.ui.SettingsForm.class);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("127.0.0.1");
        ((javax.microedition.lcdui.TextField) form.get(2)).setString("" + s.port);
        command("Save");
    }

    /** Points the client at the server, opens the part in the given row and logs in as alice. */
    public static void logInTo(standin.MediaServer s, int row) throws Exception {
        connectTo(s);
        // Choosing this main menu row is expected to show the login screen.
        select(row);
        logIn("alice", "secret");
    }

    /** Logs in on the login screen with its keys. */
    public static void logIn(String user, String password) throws Exception {
        com.lanberio.ui.LoginScreen login = waitForScreen(com.lanberio.ui.LoginScreen.class);
        // Waits until the user is logged out and the screen has no login in progress before
        // touching the fields.
        waitFor(() -> !app.loginManager.isLoggedIn() && !(Boolean) field(login, "loginInProgress"), 20000);
        com.lanberio.ui.controls.TextField2 name = (com.lanberio.ui.controls.TextField2) get(login, "usernameField");
        com.lanberio.ui.controls.TextField2 pass = (com.lanberio.ui.controls.TextField2) get(login, "passwordField");
        // -8 deletes one character per press, so each field is emptied before typing.
        name.setEditing(true);
        while (name.getText().length() > 0) {
            key(-8);
        }
        type(user);
        // The loop below ends only once -2 has put the password field in focus.
        key(-2);
        while (pass.getText().length() > 0) {
            key(-8);
        }
        type(password);
        command("Login");
    }

    /**
     * Wraps get so it can be called inside waitFor lambdas, which cannot throw checked exceptions.
     */
    public static Object field(Object o, String name) {
        try {
            return get(o, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the same screen has been current for half a second. */
    static void settle() throws InterruptedException {
        Displayable d;
        // Loops until the screen is the same before and after a 500 ms sleep, so each call takes
        // at least half a second.
        do {
            d = current();
            Thread.sleep(500);
        } while (d != current());
    }

    /** Moves the list cursor to the given row and steps into it (RIGHT). */
    public static void open(int row) throws Exception {
        settle();
        ((com.lanberio.ui.controls.PageScreen) current()).setSelectedIndex(row);
        // -4 steps into the row instead of selecting it, as CatalogTest does when moving from an
        // artist to its albums.
        key(-4);
    }

    public static Object get(Object o, String name) throws Exception {
        // Walks up the class chain because getDeclaredField sees only fields declared in that
        // exact class, e.g. a field of PageScreen read on a subclass.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Class<?> c, Object o, String name) throws Exception {
        // Looked up on the given class, so a private no-argument method declared in a superclass
        // such as Displayable can be called.
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
