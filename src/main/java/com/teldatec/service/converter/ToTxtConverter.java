/*
 * Writes a book as plain UTF-8 text. The text comes from the inherited buildPlainText, and this
 * class handles only the output directory, the write and the logging; an IOException becomes a
 * ConversionException.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.enums.OutputFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Converts a Book object to plain text (TXT) format.
 */
public class ToTxtConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.TXT);
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to TXT: {}", outputPath);
        ensureOutputDirectory(outputPath);
        try {
            // The text is built inside the try, but only the write can throw the IOException
            // caught below.
            String text = buildPlainText(book);
            Files.writeString(outputPath, text, StandardCharsets.UTF_8);
            log.info("TXT written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("TXT conversion failed: " + e.getMessage(), e);
        }
    }
}
