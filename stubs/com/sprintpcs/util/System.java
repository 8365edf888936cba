/*
 * Stand-in for the handset vendor API com.sprintpcs.util.System, which no registry serves. It is
 * compiled against and put on the emulator's classpath, never into the MIDlet jar.
 */
package com.sprintpcs.util;

/**
 * Handset system state and the URI the handset opens after the MIDlet exits.
 */
public final class System {

    /** The URI handed over by the last setExitURI call. */
    private static String exitUri = null;

    private System() {
    }

    /**
     * Returns the state of a handset property. The emulated handset has no flip, so its form factor
     * is always "OPEN".
     */
    public static String getSystemState(String key) {
        return "sprint.device.formfactor".equals(key) ? "OPEN" : null;
    }

    /**
     * Sets the URI the handset opens once the MIDlet has exited.
     */
    public static void setExitURI(String uri) {
        exitUri = uri;
        java.lang.System.out.println("Handset: exit URI set to " + uri);
    }

    /**
     * Returns the URI set by setExitURI, or null.
     */
    public static String getExitURI() {
        return exitUri;
    }
}
