/*
 * Produces a PDF from a book's source file. It picks one of two Aspose load paths by source
 * format, then applies the page limit and watermark before saving. Any failure is logged and
 * rethrown as ConversionException, and the heartbeat is run in the finally block whenever it was
 * started.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.EpubLoadOptions;
import com.aspose.words.Document;
import com.aspose.words.SaveFormat;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;

import java.nio.file.Path;
import java.util.Set;

/**
 * Converts to PDF. EPUB and PDF sources are loaded with Aspose.PDF; every other source is loaded
 * with Aspose.Words and saved as PDF.
 */
public class AsposePdfConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        // Both formats are written the same way; convert does not branch on which one was asked
        // for.
        return Set.of(OutputFormat.PDF, OutputFormat.PDF_SEARCHABLE);
    }

    @Override
    public String getConverterName() {
        return "AsposePdfConverter (Words/PDF Native)";
    }

    @Override
    public void convert(Book book, Path outputPath) throws ConversionException {
        InputFormat srcFormat = book.getSourceFormat();
        logConversionStart(String.valueOf(srcFormat), "PDF", String.valueOf(book.getSourceFile()));
        // Stays null if licensing or directory setup throws first, which is why the finally block
        // checks it.
        Runnable heartbeat = null;
        try {
            AsposeLicenseManager.applyAll();
            ensureOutputDirectory(outputPath);
            heartbeat = startHeartbeat(0, 100, 1000);

            // A null source format is neither EPUB nor PDF, so it goes down the Words branch.
            boolean isEpub = srcFormat == InputFormat.EPUB2 || srcFormat == InputFormat.EPUB3;
            if (isEpub || srcFormat == InputFormat.PDF || srcFormat == InputFormat.PDF_SCANNED) {
                com.aspose.pdf.Document pdfDoc = isEpub
                        ? new com.aspose.pdf.Document(book.getSourceFile().toString(), new EpubLoadOptions())
                        : new com.aspose.pdf.Document(book.getSourceFile().toString());
                try {
                    applyPageLimit(pdfDoc);
                    applyWatermark(pdfDoc);
                    // The page limit and watermark are applied before save, so both show in the
                    // written file.
                    pdfDoc.save(outputPath.toString());
                } finally {
                    // Close errors are swallowed so they cannot replace an exception from save or
                    // undo a successful write.
                    try { pdfDoc.close(); } catch (Exception e) { /* ignore */ }
                }
            } else {
                Document doc = applyPageLimit(loadAsposeWordsDocument(book.getSourceFile(), srcFormat));
                try {
                    applyWatermark(doc);
                    doc.save(outputPath.toString(), SaveFormat.PDF);
                } finally {
                    try { doc.cleanup(); } catch (Exception e) { /* ignore */ }
                }
            }
            logConversionComplete(outputPath.toString());
        } catch (Exception e) {
            logConversionFailure(String.valueOf(srcFormat), "PDF", e);
            // Catches every exception, including runtime errors from Aspose, and keeps the cause.
            throw new ConversionException("PDF conversion failed: " + e.getMessage(), e);
        } finally {
            if (heartbeat != null) heartbeat.run();
        }
    }
}
