// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Input formats that can be forced through {@link LoadOptions#setLoadFormat}. */
public final class LoadFormat {
    private LoadFormat() { }
    /** Detect the format from the content (default). */
    public static final int AUTO = 0;
    public static final int HTML = 50;
}
