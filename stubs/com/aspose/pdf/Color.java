// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** A colour for text and stamps. */
public final class Color {
    final java.awt.Color awt;

    private Color(java.awt.Color awt) { this.awt = awt; }

    /** Dark gray, RGB (169, 169, 169). */
    public static Color getDarkGray() { return new Color(new java.awt.Color(169, 169, 169)); }
}
