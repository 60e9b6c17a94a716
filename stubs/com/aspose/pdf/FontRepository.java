// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** Finds fonts by name. Arial/Helvetica, Times and Courier (plain or bold) map to standard PDF fonts. */
public final class FontRepository {
    private FontRepository() { }

    /** Throws {@link IllegalArgumentException} when no font of that family is known. */
    public static Font findFont(String fontName) {
        String n = fontName.toLowerCase();
        boolean bold = n.contains("bold");
        // Arial Narrow also gives Helvetica here, whereas Aspose.PDF finds the named font.
        if (n.startsWith("arial") || n.startsWith("helvetica")) {
            return new Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD : Standard14Fonts.FontName.HELVETICA);
        }
        if (n.startsWith("times")) {
            return new Font(bold ? Standard14Fonts.FontName.TIMES_BOLD : Standard14Fonts.FontName.TIMES_ROMAN);
        }
        if (n.startsWith("courier")) {
            return new Font(bold ? Standard14Fonts.FontName.COURIER_BOLD : Standard14Fonts.FontName.COURIER);
        }
        throw new IllegalArgumentException("Font not found: " + fontName);
    }
}
