/*
 * Produces DOC or DOCX output from a Book's source file. EPUB and PDF sources are opened and saved
 * with Aspose.PDF in Flow recognition mode, and every other format is loaded through the inherited
 * Aspose.Words loader and saved directly. Both paths apply the inherited page limit and then the
 * watermark before saving, while a heartbeat thread reports progress. Every failure is logged and
 * rethrown as a ConversionException.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.pdf.EpubLoadOptions;
import com.aspose.words.Document;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;
import com.teldatec.util.FileUtils;

import java.nio.file.Path;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts to DOC and DOCX using Aspose.Words and native Aspose.PDF capabilities.
 * Uses Aspose.PDF for PDF and EPUB sources, saving in Flow layout mode
 * directly as DOC/DOCX (no intermediate PDF generation).
 * For other input formats, loads the document in Aspose.Words and exports directly.
 */
public class AsposeDocxConverter extends AbstractConverter {

    /**
     * This static logger hides the inherited instance field, so this class's own log lines use
     * this logger while the inherited helpers log through theirs.
     */
    private static final Logger log = LoggerFactory.getLogger(AsposeDocxConverter.class);

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.DOCX, OutputFormat.DOC);
    }

    @Override
    public String getConverterName() {
        return "AsposeDocxConverter (Words/PDF Native)";
    }

    @Override
    public void convert(Book book, Path outputPath) throws ConversionException {
        log.info("[DOCX] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.info("[DOCX] DOC/DOCX CONVERSION INITIATED");
        log.info("[DOCX] Source: {}", book.getSourceFile());
        log.info("[DOCX] Output: {}", outputPath);

        Runnable heartbeat = null;
        try {
            // Licences are applied before any Aspose document is created, since both libraries are
            // used below.
            AsposeLicenseManager.applyAll();
            ensureOutputDirectory(outputPath);

            InputFormat srcFormat = book.getSourceFormat();
            String extension = FileUtils.getExtension(outputPath);
            // The output extension alone selects the format; "doc" in any letter case gives DOC,
            // and every other extension gives DOCX.
            boolean isDoc = "doc".equalsIgnoreCase(extension);

            // The heartbeat ticks once a second up to 99 while the save runs, and is stopped in
            // the finally block.
            heartbeat = startHeartbeat(0, 100, 1000);

            // EPUB and PDF sources are loaded with Aspose.PDF; everything else with Aspose.Words
            boolean usePdfDirectly = (srcFormat == com.teldatec.model.enums.InputFormat.EPUB2 ||
                                      srcFormat == com.teldatec.model.enums.InputFormat.EPUB3 ||
                                      srcFormat == com.teldatec.model.enums.InputFormat.PDF ||
                                      srcFormat == com.teldatec.model.enums.InputFormat.PDF_SCANNED);
            if (!usePdfDirectly) {
                // Handle all other formats natively by loading them in Aspose.Words and saving directly
                log.info("[DOCX] Loading document using Aspose.Words...");
                Document doc = loadAsposeWordsDocument(book.getSourceFile(), srcFormat);
                try {
                    int saveFormat = isDoc ? com.aspose.words.SaveFormat.DOC : com.aspose.words.SaveFormat.DOCX;
                    log.info("[DOCX] Saving as {}...", isDoc ? "DOC" : "DOCX");
                    // Trimming comes before the watermark and reassigns doc, so only the kept
                    // pages are watermarked and saved.
                    doc = applyPageLimit(doc);
                    applyWatermark(doc);
                    doc.save(outputPath.toString(), saveFormat);
                } finally {
                    // Cleanup runs even when saving fails, and its own errors are ignored so that
                    // they cannot hide the save error.
                    try { doc.cleanup(); } catch (Exception e) { /* ignore */ }
                }
            } else {
                log.info("[DOCX] Loading natively using Aspose.PDF (Format: {})...", srcFormat);
                com.aspose.pdf.Document pdfDoc;
                if (srcFormat == com.teldatec.model.enums.InputFormat.EPUB2 || srcFormat == com.teldatec.model.enums.InputFormat.EPUB3) {
                    EpubLoadOptions epubOptions = new EpubLoadOptions();
                    pdfDoc = new com.aspose.pdf.Document(book.getSourceFile().toString(), epubOptions);
                } else {
                    pdfDoc = new com.aspose.pdf.Document(book.getSourceFile().toString());
                }
                try {
                    DocSaveOptions ops = new DocSaveOptions();
                    // Flow mode produces editable flowing text rather than positioned frames;
                    // bullet recognition is off, and 5.0 sets the horizontal proximity used when
                    // grouping text.
                    ops.setMode(DocSaveOptions.RecognitionMode.Flow);
                    ops.setFormat(isDoc ? DocSaveOptions.DocFormat.Doc : DocSaveOptions.DocFormat.DocX);
                    ops.setRecognizeBullets(false);
                    ops.setRelativeHorizontalProximity(5.0f);
                    log.info("[DOCX] Saving as {} using Flow mode...", isDoc ? "DOC" : "DOCX");
                    // The PDF is trimmed in place, so there is no reassignment here, unlike the
                    // Words path.
                    applyPageLimit(pdfDoc);
                    applyWatermark(pdfDoc);
                    pdfDoc.save(outputPath.toString(), ops);
                } finally {
                    // dispose and close are each guarded separately, so a failure in one still
                    // lets the other run.
                    try { pdfDoc.dispose(); } catch (Exception e) { /* ignore */ }
                    try { pdfDoc.close(); } catch (Exception e) { /* ignore */ }
                }
            }

            log.info("[DOCX] ✓ Conversion completed successfully");
            log.info("[DOCX] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        } catch (Exception e) {
            log.error("[DOCX] ✗ Conversion failed: {}", e.getMessage(), e);
            // Every failure, including loading and licensing errors, reaches callers as a
            // ConversionException that carries the original cause.
            throw new ConversionException("DOC/DOCX conversion failed: " + e.getMessage(), e);
        } finally {
            // The heartbeat is stopped on both success and failure; it stays null only when an
            // exception occurs before it starts.
            if (heartbeat != null) heartbeat.run();
        }
    }
}
