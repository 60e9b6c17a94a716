// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/**
 * Saves a document as DOCX or DOC. Only flow recognition exists in the stand-in: the text of each
 * page becomes paragraphs and its images pictures, one page break per page.
 */
public class DocSaveOptions extends SaveOptions {
    /** How page content is turned into word-processing content. */
    public static final class RecognitionMode {
        private RecognitionMode() { }
        public static final int Flow = 1;
    }

    /** Output format. */
    public static final class DocFormat {
        private DocFormat() { }
        public static final int Doc = 0;
        public static final int DocX = 1;
    }

    int mode = RecognitionMode.Flow;
    int format = DocFormat.Doc;

    public void setMode(int mode) { this.mode = mode; }

    public void setFormat(int format) { this.format = format; }

    /** Recorded only: the stand-in does not recognise lists. */
    public void setRecognizeBullets(boolean value) { }

    /** Recorded only: the stand-in joins the lines of a paragraph itself. */
    public void setRelativeHorizontalProximity(float value) { }
}
