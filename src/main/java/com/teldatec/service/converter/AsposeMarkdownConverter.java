/*
 * Produces a Markdown file from a book. With a readable source it uses Aspose. PDF and scanned-PDF
 * sources go through convertPdfToMd, which writes a temporary DOCX with Aspose.PDF and saves it as
 * Markdown with Aspose.Words, while other formats load straight into Aspose.Words. Without a
 * readable source, the book is handed to ToMarkdownConverter instead of failing. The page limit
 * and watermark are applied before each Aspose save, and a base-class heartbeat runs for the whole
 * call.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.words.Document;
import com.aspose.words.SaveFormat;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Markdown Converter using Aspose.Words and Aspose.PDF.
 */
public class AsposeMarkdownConverter extends AbstractConverter {

    /**
     * Declares its own logger, which hides the inherited log inside this class, so these messages
     * are logged under this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(AsposeMarkdownConverter.class);

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.MARKDOWN);
    }

    @Override
    public String getConverterName() {
        return "AsposeMarkdownConverter (High-Fidelity)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("[Aspose] Attempting high-fidelity conversion to Markdown: {}", outputPath);
        AsposeLicenseManager.applyAll();
        ensureOutputDirectory(outputPath);

        Runnable heartbeat = null;
        try {
            Path sourcePath = book.getSourceFile();
            InputFormat srcFormat = book.getSourceFormat();

            heartbeat = startHeartbeat(10, 95, 1200);

            // Unlike in the EPUB and image converters, a missing or unreadable source is not an
            // error here. The basic converter is given the whole Book, and any exception it throws
            // is still wrapped by the catch below.
            if (sourcePath == null || !Files.isReadable(sourcePath)) {
                log.warn("[Aspose] Falling back to basic model-to-markdown converter");
                ToMarkdownConverter basicConverter = new ToMarkdownConverter();
                basicConverter.convert(book, outputPath);
                return;
            }

            if (srcFormat == InputFormat.PDF || srcFormat == InputFormat.PDF_SCANNED) {
                convertPdfToMd(sourcePath, outputPath);
                return;
            }

            // Path 2: Use Aspose.Words directly for MD save
            Document doc = loadAsposeWordsDocument(book.getSourceFile(), srcFormat);
            try {
                // The reassigned doc is the one saved and the one the finally block cleans up.
                doc = applyPageLimit(doc);
                applyWatermark(doc);
                doc.save(outputPath.toString(), SaveFormat.MARKDOWN);
                log.info("[Aspose] Markdown conversion successful");
            } finally {
                try { doc.cleanup(); } catch (Exception e) {}
            }

        } catch (Exception e) {
            log.error("[Aspose] Markdown conversion failed: {}", e.getMessage(), e);
            throw new ConversionException("Markdown conversion failed: " + e.getMessage(), e);
        } finally {
            if (heartbeat != null) heartbeat.run();
        }
    }

    /**
     * Declares throws Exception and wraps nothing itself. convert's catch turns any failure here
     * into a "Markdown conversion failed" ConversionException.
     */
    private void convertPdfToMd(Path sourcePath, Path outputPath) throws Exception {
        log.info("[Aspose] Using high-fidelity PDF -> DOCX -> MD pipeline");
        Path tempDocx = null;
        com.aspose.pdf.Document pdfDoc = null;
        try {
            // 1. Load PDF
            pdfDoc = new com.aspose.pdf.Document(sourcePath.toString());
            
            // 2. Convert PDF to a temporary DOCX using Aspose.PDF
            tempDocx = Files.createTempFile("aspose_md_tmp_", ".docx");
            DocSaveOptions pdfOps = new DocSaveOptions();
            // Flow recognition gives reflowing DOCX paragraphs. Unlike the EPUB pipeline, no
            // bullet or proximity settings are set, so Aspose.PDF's defaults apply.
            pdfOps.setMode(DocSaveOptions.RecognitionMode.Flow);
            pdfOps.setFormat(DocSaveOptions.DocFormat.DocX);
            
            pdfDoc.save(tempDocx.toString(), pdfOps);

            // 3. Load DOCX into Aspose.Words and save as MD
            Document wordsDoc = new Document(tempDocx.toString());
            try {
                wordsDoc = applyPageLimit(wordsDoc);
                applyWatermark(wordsDoc);
                wordsDoc.save(outputPath.toString(), SaveFormat.MARKDOWN);
                log.info("[Aspose] PDF to MD successful: {}", outputPath);
            } finally {
                try { wordsDoc.cleanup(); } catch (Exception e) {}
            }
        } finally {
            // Cleanup errors are ignored so they do not replace an exception from the pipeline.
            // The temp DOCX is deleted on success and on failure alike.
            if (pdfDoc != null) {
                try { pdfDoc.dispose(); pdfDoc.close(); } catch (Exception e) {}
            }
            if (tempDocx != null) {
                try { Files.deleteIfExists(tempDocx); } catch (Exception e) {}
            }
        }
    }
}
