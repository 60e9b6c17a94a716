// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Orientation of a text watermark. */
public final class WatermarkLayout {
    private WatermarkLayout() { }
    public static final int HORIZONTAL = 0;
    public static final int DIAGONAL = 315;
}
