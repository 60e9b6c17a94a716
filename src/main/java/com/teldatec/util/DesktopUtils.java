package com.teldatec.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens web addresses in the default browser and files or folders in the system's default
 * application. Both methods return false instead of throwing, so callers can show their own
 * message when nothing could be opened.
 */
public final class DesktopUtils {

    private static final Logger log = LoggerFactory.getLogger(DesktopUtils.class);

    private DesktopUtils() {}

    /**
     * @return true if the default browser was asked to open the URL; false when the URL is blank
     *         or invalid, no desktop browser is available, or opening failed
     */
    public static boolean openUrl(String url) {
        if (url == null || url.isBlank()) {
            log.warn("[Desktop] No URL to open");
            return false;
        }
        Desktop desktop = desktopFor(Desktop.Action.BROWSE);
        if (desktop == null) {
            log.warn("[Desktop] Browsing is not supported here; cannot open {}", url);
            return false;
        }
        try {
            // strip removes outer spaces only. Spaces or other characters not allowed inside a URI
            // make the constructor throw, which is caught below and returns false.
            desktop.browse(new URI(url.strip()));
            log.info("[Desktop] Opened URL {}", url);
            // true means the request was handed to the system, not that a browser window appeared.
            return true;
        } catch (Exception e) {
            log.warn("[Desktop] Could not open URL {}: {}", url, e.getMessage());
            return false;
        }
    }

    /**
     * @return true if the file or folder was handed to the system's default application; false
     *         when it is null or missing, opening files is not supported, or opening failed
     */
    public static boolean openFile(File file) {
        // Checked first so a missing path is reported here rather than as an exception from open.
        if (file == null || !file.exists()) {
            log.warn("[Desktop] Nothing to open: {}", file);
            return false;
        }
        Desktop desktop = desktopFor(Desktop.Action.OPEN);
        if (desktop == null) {
            log.warn("[Desktop] Opening files is not supported here; cannot open {}", file);
            return false;
        }
        try {
            desktop.open(file);
            log.info("[Desktop] Opened {}", file);
            return true;
        } catch (Exception e) {
            log.warn("[Desktop] Could not open {}: {}", file, e.getMessage());
            return false;
        }
    }

    /** Returns the desktop if it supports the action, or null (also when headless). */
    private static Desktop desktopFor(Desktop.Action action) {
        // Headless is checked first because getDesktop throws there. isSupported then filters out
        // actions such as BROWSE that a desktop may lack.
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            return null;
        }
        Desktop desktop = Desktop.getDesktop();
        return desktop.isSupported(action) ? desktop : null;
    }
}
