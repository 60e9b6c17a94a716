package com.teldatec.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the {@code os.name} system property.
 */
public final class OsDetector {

    /**
     * Read once at class load. When os.name is missing, the empty default makes all three checks
     * false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OsDetector() {}

    /** @return true on Windows */
    public static boolean isWindows() {
        return OS.contains("win");
    }

    /** @return true on macOS */
    public static boolean isMac() {
        return OS.contains("mac") || OS.contains("darwin");
    }

    /** @return true on Linux and other Unix systems */
    public static boolean isLinux() {
        return OS.contains("nux") || OS.contains("nix");
    }
}
