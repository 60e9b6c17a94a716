// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** A font found by {@link FontRepository}; backed by one of the standard 14 PDF fonts. */
public final class Font {
    private final Standard14Fonts.FontName name;

    Font(Standard14Fonts.FontName name) { this.name = name; }

    PDFont pdFont() { return new PDType1Font(name); }
}
