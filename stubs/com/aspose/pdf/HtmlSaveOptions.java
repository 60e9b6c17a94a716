// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Saves a document as HTML. The stand-in always embeds images as data URIs. */
public class HtmlSaveOptions extends SaveOptions {
    /** How images and other parts are stored. */
    public static final class PartsEmbeddingModes {
        private PartsEmbeddingModes() { }
        public static final int EmbedAllIntoHtml = 0;
    }

    int partsEmbeddingMode = PartsEmbeddingModes.EmbedAllIntoHtml;

    public void setPartsEmbeddingMode(int mode) { partsEmbeddingMode = mode; }
}
