// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.image.BufferedImage;

/** One piece of content: a paragraph (heading level 0 = body text), an image or a page break. */
final class Block {
    enum Kind { PARAGRAPH, IMAGE, PAGE_BREAK }

    final Kind kind;
    final String text;
    final int level;
    final BufferedImage image;

    private Block(Kind kind, String text, int level, BufferedImage image) {
        this.kind = kind;
        this.text = text;
        this.level = level;
        this.image = image;
    }

    static Block paragraph(String text, int level) { return new Block(Kind.PARAGRAPH, text, level, null); }

    static Block image(BufferedImage image) { return new Block(Kind.IMAGE, null, 0, image); }

    static Block pageBreak() { return new Block(Kind.PAGE_BREAK, null, 0, null); }
}
