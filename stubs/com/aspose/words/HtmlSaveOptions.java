// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Options for HTML and EPUB output. */
public class HtmlSaveOptions extends SaveOptions {
    boolean exportImagesAsBase64;

    public HtmlSaveOptions() { super(SaveFormat.HTML); }

    public HtmlSaveOptions(int saveFormat) { super(saveFormat); }

    /** Embeds images as data URIs instead of writing them beside the output file. */
    public void setExportImagesAsBase64(boolean value) { exportImagesAsBase64 = value; }

    /** Accepted for compatibility: the stand-in always writes inline style attributes. */
    public void setCssStyleSheetType(int value) { }

    /** Accepted for compatibility: the stand-in writes no font sizes. */
    public void setExportRelativeFontSize(boolean value) { }
}
