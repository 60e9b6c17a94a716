// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Vertical alignment of a stamp. */
public final class VerticalAlignment {
    private VerticalAlignment() { }
    public static final int None = 0;
    public static final int Center = 2;
}
