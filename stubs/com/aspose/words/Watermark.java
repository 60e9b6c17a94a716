// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/**
 * The watermark of a {@link Document}. Formats with pages (PDF, images, SVG) draw it across
 * every page; flowing formats (DOCX, DOC, ODT, EPUB, HTML, Markdown) write it as a visible
 * paragraph at the top of the document.
 */
public class Watermark {
    String text;
    TextWatermarkOptions options = new TextWatermarkOptions();

    Watermark() { }

    public void setText(String text, TextWatermarkOptions options) {
        this.text = text;
        if (options != null) {
            this.options = options;
        }
    }
}
