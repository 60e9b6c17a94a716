// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Horizontal alignment of a stamp or text. */
public final class HorizontalAlignment {
    private HorizontalAlignment() { }
    public static final int None = 0;
    public static final int Center = 2;
}
