package com.teldatec.util;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Small helpers for file names.
 */
public final class FileUtils {

    private FileUtils() {}

    /**
     * Returns the lower-case extension of a file name without the dot, or an empty string when it has none.
     *
     * @param path the file
     * @return the extension, e.g. {@code "pdf"}
     */
    public static String getExtension(Path path) {
        // A root path has no file name and gives an empty extension; a null path throws.
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "name."
        // gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
