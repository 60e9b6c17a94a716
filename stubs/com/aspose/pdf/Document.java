// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A PDF document, wrapping a PDFBox {@link PDDocument}. An EPUB is loaded by laying it out with
 * the Aspose.Words stand-in and reading the resulting PDF. Saving as DOCX/DOC, HTML or SVG reads
 * the page text and images back into the Aspose.Words stand-in and saves from there.
 */
public class Document {
    final PDDocument pdf;

    /** Creates an empty document. */
    public Document() {
        pdf = new PDDocument();
    }

    /** Opens a PDF file. */
    public Document(String fileName) throws IOException {
        pdf = Loader.loadPDF(new File(fileName));
    }

    /** Opens an EPUB file, one page break per spine document plus the pages its text needs. */
    public Document(String fileName, EpubLoadOptions options) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new com.aspose.words.Document(fileName).save(bytes, com.aspose.words.SaveFormat.PDF);
        pdf = Loader.loadPDF(bytes.toByteArray());
    }

    public PageCollection getPages() {
        return new PageCollection(this);
    }

    /** Saves as PDF. */
    public void save(String outputFileName) throws IOException {
        pdf.save(new File(outputFileName));
    }

    /** Saves to a file in the format chosen by the option class. */
    public void save(String outputFileName, SaveOptions options) throws Exception {
        try (OutputStream out = Files.newOutputStream(Path.of(outputFileName))) {
            save(out, options);
        }
    }

    /** Saves to a stream in the format chosen by the option class. */
    public void save(OutputStream out, SaveOptions options) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pdf.save(bytes);
        com.aspose.words.Document flow = new com.aspose.words.Document(new ByteArrayInputStream(bytes.toByteArray()));
        if (options instanceof DocSaveOptions doc) {
            flow.save(out, doc.format == DocSaveOptions.DocFormat.DocX
                    ? com.aspose.words.SaveFormat.DOCX : com.aspose.words.SaveFormat.DOC);
        } else if (options instanceof HtmlSaveOptions) {
            com.aspose.words.HtmlSaveOptions html = new com.aspose.words.HtmlSaveOptions();
            html.setExportImagesAsBase64(true);
            flow.save(out, html);
        } else if (options instanceof SvgSaveOptions) {
            flow.save(out, com.aspose.words.SaveFormat.SVG);
        } else {
            // Any other option class throws here, whereas Aspose.PDF also saves to formats such as
            // XPS.
            throw new IllegalArgumentException("Unsupported save options: " + options);
        }
    }

    /** Releases the document. */
    public void dispose() throws IOException {
        pdf.close();
    }

    /** Releases the document (same as {@link #dispose()}). */
    public void close() throws IOException {
        pdf.close();
    }
}
