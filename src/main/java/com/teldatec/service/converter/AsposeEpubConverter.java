/*
 * Converts a book's source file to EPUB 2, EPUB 3 or accessible EPUB, and handles all three the
 * same way. convert checks the source first. PDF and scanned-PDF sources go through
 * convertPdfToEpub, which writes a temporary DOCX with Aspose.PDF and then saves it as EPUB with
 * Aspose.Words. Every other format is loaded straight into Aspose.Words. Both paths apply the page
 * limit and watermark before saving, and a base-class heartbeat runs from the load to the end of
 * the call.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.words.Document;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.SaveFormat;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * EPUB Converter using Aspose.Words and Aspose.PDF.
 */
public class AsposeEpubConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.EPUB2, OutputFormat.EPUB3, OutputFormat.EPUB_ACCESSIBLE);
    }

    @Override
    public String getConverterName() {
        return "AsposeEpubConverter (Words/Fallback)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("[Aspose] Attempting conversion to EPUB: {}", outputPath);
        AsposeLicenseManager.applyAll();
        ensureOutputDirectory(outputPath);

        // Declared outside the try so the finally block can run it. It stays null only if the
        // calls before startHeartbeat throw, hence the null check.
        Runnable heartbeat = null;
        try {
            Path sourcePath = book.getSourceFile();
            InputFormat srcFormat = book.getSourceFormat();

            heartbeat = startHeartbeat(10, 95, 1200);

            // A missing or unreadable source fails the conversion, as in the image converter.
            if (sourcePath == null || !Files.isReadable(sourcePath)) {
                throw new ConversionException("Source file unreadable");
            }

            // Path 1: High-Resolution Pipeline (PDF -> Aspose.PDF -> Aspose.Words -> HTML/EPUB)
            if (srcFormat == InputFormat.PDF || srcFormat == InputFormat.PDF_SCANNED) {
                convertPdfToEpub(sourcePath, outputPath);
                log.info("[Aspose] EPUB conversion successful using Aspose.PDF -> Words pipeline");
                // Returning here skips the Words pipeline, but the outer finally still runs the
                // heartbeat.
                return;
            }

            // Path 2: Standard Aspose.Words pipeline => EPUB
            Document doc = loadAsposeWordsDocument(sourcePath, srcFormat);
            try {
                HtmlSaveOptions opts = new HtmlSaveOptions();
                opts.setSaveFormat(SaveFormat.EPUB);
                // doc is reassigned, so the document applyPageLimit returns is the one saved and
                // the one the finally block cleans up.
                doc = applyPageLimit(doc);
                applyWatermark(doc);
                doc.save(outputPath.toString(), opts);
                log.info("[Aspose] EPUB conversion successful using Aspose.Words");
            } finally {
                // Cleanup errors are swallowed so they cannot replace an exception thrown by save.
                try { doc.cleanup(); } catch (Exception e) {}
            }

        } catch (Exception e) {
            log.error("[Aspose] EPUB conversion failed: {}", e.getMessage(), e);
            // Failures from convertPdfToEpub are wrapped a second time, so their message reads
            // "EPUB conversion failed: Failed to convert PDF to EPUB: <cause>".
            throw new ConversionException("EPUB conversion failed: " + e.getMessage(), e);
        } finally {
            if (heartbeat != null) heartbeat.run();
        }
    }

    /**
     * The PDF document and the temporary DOCX are owned by this method and are released in its
     * finally block, whether or not the save succeeds.
     */
    private void convertPdfToEpub(Path sourcePath, Path outputPath) {
        log.info("[Aspose] Using high-fidelity PDF -> DOCX -> EPUB pipeline");
        Path tempDocx = null;
        com.aspose.pdf.Document pdfDoc = null;
        try {
            // 1. Load PDF
            pdfDoc = new com.aspose.pdf.Document(sourcePath.toString());
            
            // 2. Convert PDF to a temporary DOCX using Aspose.PDF
            tempDocx = Files.createTempFile("aspose_epub_tmp_", ".docx");
            DocSaveOptions pdfOps = new DocSaveOptions();
            // Flow recognition produces editable, reflowing DOCX text rather than positioned
            // frames.
            pdfOps.setMode(DocSaveOptions.RecognitionMode.Flow);
            pdfOps.setFormat(DocSaveOptions.DocFormat.DocX);
            pdfOps.setRecognizeBullets(false);
            pdfOps.setRelativeHorizontalProximity(5.0f); // Keep related text on same line
            
            pdfDoc.save(tempDocx.toString(), pdfOps);

            // 3. Load DOCX into Aspose.Words and save as EPUB
            Document wordsDoc = new Document(tempDocx.toString());
            try {
                HtmlSaveOptions wordsOpts = new HtmlSaveOptions();
                wordsOpts.setSaveFormat(SaveFormat.EPUB);
                wordsDoc = applyPageLimit(wordsDoc);
                applyWatermark(wordsDoc);
                wordsDoc.save(outputPath.toString(), wordsOpts);
            } finally {
                try { wordsDoc.cleanup(); } catch (Exception e) {}
            }
        } catch (Exception e) {
            log.error("[Aspose] High-fidelity PDF to EPUB failed: {}", e.getMessage());
            throw new ConversionException("Failed to convert PDF to EPUB: " + e.getMessage(), e);
        } finally {
            // Disposal and deletion errors are ignored so cleanup never hides the conversion's own
            // exception. The temp file is deleted only after the Words document that read it has
            // been saved and cleaned up.
            if (pdfDoc != null) {
                try { pdfDoc.dispose(); pdfDoc.close(); } catch (Exception e) {}
            }
            if (tempDocx != null) {
                try { Files.deleteIfExists(tempDocx); } catch (Exception e) {}
            }
        }
    }
}
