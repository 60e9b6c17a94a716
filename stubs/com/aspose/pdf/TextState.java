// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Font, size and colour of stamp text. */
public class TextState {
    float fontSize = 14f;
    Color foregroundColor;
    Font font;

    public void setFontSize(float fontSize) { this.fontSize = fontSize; }

    public void setForegroundColor(Color color) { this.foregroundColor = color; }

    /** Recorded only: a stamp here is a single line, so line alignment has no effect. */
    public void setHorizontalAlignment(int alignment) { }

    public void setFont(Font font) { this.font = font; }
}
