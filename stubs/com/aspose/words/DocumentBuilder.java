// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Appends content to the end of a {@link Document}. */
public class DocumentBuilder {
    private final Document doc;

    public DocumentBuilder(Document doc) { this.doc = doc; }

    /** Inserts the image stored in the given file. */
    public void insertImage(String fileName) throws Exception {
        BufferedImage image = ImageIO.read(new File(fileName));
        if (image == null) {
            throw new IOException("Unsupported image file: " + fileName);
        }
        insertImage(image);
    }

    /** Inserts an image. */
    public void insertImage(BufferedImage image) throws Exception {
        doc.lastSection().blocks.add(Block.image(image));
    }

    /** Inserts a break; {@link BreakType#SECTION_BREAK_NEW_PAGE} starts a new section. */
    public void insertBreak(int breakType) throws Exception {
        // Every other break type throws here. Aspose.Words also inserts page, line, column and
        // other section breaks.
        if (breakType != BreakType.SECTION_BREAK_NEW_PAGE) {
            throw new IllegalArgumentException("Unsupported break type: " + breakType);
        }
        doc.newSection();
    }
}
