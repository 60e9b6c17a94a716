// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Output formats understood by {@link Document#save}. */
public final class SaveFormat {
    private SaveFormat() { }
    public static final int DOC = 10;
    public static final int DOCX = 20;
    public static final int ODT = 60;
    public static final int EPUB = 52;
    public static final int HTML = 50;
    public static final int MARKDOWN = 73;
    public static final int PDF = 40;
    public static final int SVG = 44;
    public static final int TIFF = 100;
    public static final int PNG = 101;
    public static final int BMP = 102;
    public static final int JPEG = 104;
    public static final int GIF = 105;
}
