// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.Color;

/** Look of a text watermark. */
public class TextWatermarkOptions {
    String fontFamily = "Helvetica";
    float fontSize = 0f; // 0 = automatic
    Color color = Color.LIGHT_GRAY;
    int layout = WatermarkLayout.DIAGONAL;

    public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }

    public void setFontSize(float fontSize) { this.fontSize = fontSize; }

    public void setColor(Color color) { this.color = color; }

    public void setLayout(int layout) { this.layout = layout; }
}
