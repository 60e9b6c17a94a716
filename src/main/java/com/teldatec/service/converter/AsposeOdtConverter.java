/*
 * Converts a book's readable source file to ODT with Aspose.Words, applying the page limit and
 * watermark before saving. Success returns early, while a missing or unreadable source, or any
 * exception, falls through to one ConversionException.
 */
package com.teldatec.service.converter;

import com.aspose.words.Document;
import com.aspose.words.OdtSaveOptions;
import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.OutputFormat;
import com.teldatec.util.AsposeLicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * ODT Converter using Aspose.Words.
 */
public class AsposeOdtConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.ODT);
    }

    @Override
    public String getConverterName() {
        return "AsposeOdtConverter (Words/ODT)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("[Aspose] Attempting conversion to ODT: {}", outputPath);
        AsposeLicenseManager.applyAll();
        ensureOutputDirectory(outputPath);
        
        try {
            Path sourcePath = book.getSourceFile();
            // A null or unreadable source skips this block without logging anything and reaches
            // the final throw.
            if (sourcePath != null && Files.isReadable(sourcePath)) {
                // High-fidelity path: Aspose.Words
                Document doc = loadAsposeWordsDocument(sourcePath, book.getSourceFormat());
                try {
                    OdtSaveOptions opts = new OdtSaveOptions();
                    opts.setSaveFormat(com.aspose.words.SaveFormat.ODT);
                    // doc is reassigned, so the finally block cleans up the document that was
                    // actually saved.
                    doc = applyPageLimit(doc);
                    applyWatermark(doc);
                    doc.save(outputPath.toString(), opts);
                    log.info("[Aspose] ODT conversion successful using Aspose.Words");
                } finally {
                    try { doc.cleanup(); } catch (Exception e) {}
                }
                return;
            }
        } catch (Exception e) {
            // The exception is only logged by its message. The ConversionException thrown below
            // carries neither that message nor its cause.
            log.warn("[Aspose FAILED] Aspose ODT conversion failed: {}", e.getMessage());
        }

        log.warn("No open-source ODT fallback implemented. Conversion failed.");
        throw new ConversionException("ODT conversion failed - Aspose unavailable and no fallback exists.");
    }
}
