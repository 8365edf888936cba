package com.lanberio;

import static org.junit.Assert.fail;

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

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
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

    /** Starts the program as the JAD does and waits for its first screen. */
    public static Main start() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("lanberio").toFile();
            card = new File(home, ".microemulator/filesystem/memorycard");
            card.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        Headless headless = new Headless();
        Common emulator = (Common) get(headless, "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--impl",
            "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "com.lanberio.Main")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        JadProperties jad = (JadProperties) get(emulator, "jad");
        jad.getMainAttributes().putValue("SplashImage", "/splash.png");
        emulator.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main, 10000);
        app = (Main) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> app.loginManager != null && current() != null
            && current().getClass().getSimpleName().equals("MainMenuScreen"), 20000);
        return app;
    }

    public static Displayable current() {
        return Navigator.display == null ? null : Navigator.display.getCurrent();
    }

    /** Waits until the condition holds, or fails. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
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
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyReleased(code);
        Thread.sleep(50);
    }

    /** Chooses the command with this label from the current screen's menu. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Vector<?> commands = d instanceof MenuCanvas ? (Vector<?>) get(d, "commands")
            : (Vector<?>) call(Displayable.class, d, "getCommands");
        for (Object c : commands) {
            if (label.equals(((Command) c).getLabel())) {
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
        com.lanberio.ui.controls.PageScreen p = (com.lanberio.ui.controls.PageScreen) current();
        p.setSelectedIndex(row);
        key(-5);
    }

    public static Object get(Object o, String name) throws Exception {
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

    static Object call(Class<?> c, Object o, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
