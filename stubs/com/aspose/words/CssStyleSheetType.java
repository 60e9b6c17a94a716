// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Where HTML output puts its CSS; the stand-in always writes inline style attributes. */
public final class CssStyleSheetType {
    private CssStyleSheetType() { }
    public static final int INLINE = 0;
}
