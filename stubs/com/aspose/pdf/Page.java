// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** One page of a {@link Document}. */
public class Page {
    final Document owner;
    final PDPage pdPage;

    Page(Document owner, PDPage pdPage) {
        this.owner = owner;
        this.pdPage = pdPage;
    }

    /** Draws the stamp onto this page. */
    public void addStamp(TextStamp stamp) throws IOException {
        stamp.put(owner.pdf, pdPage);
    }

    /**
     * Not an Aspose member: the stand-in's hook for {@code com.aspose.pdf.devices}, rendering this
     * page as RGB with PDFBox at {@code dpi} dots per inch.
     */
    public BufferedImage renderImage(int dpi) throws IOException {
        return new PDFRenderer(owner.pdf).renderImageWithDPI(owner.pdf.getPages().indexOf(pdPage), dpi, ImageType.RGB);
    }
}
