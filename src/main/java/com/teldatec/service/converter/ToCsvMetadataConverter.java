/*
 * Writes a book's metadata as a two-line UTF-8 CSV file: a fixed header line and one data row.
 * Text fields pass through escapeCsv, while the counts and the corrupt flag are appended as plain
 * Java string conversions. The output directory is ensured before anything is written. An
 * IOException from the write is rethrown as a ConversionException that keeps the cause.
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
 * Converts book metadata to CSV (a header line and one data row).
 */
public class ToCsvMetadataConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.CSV_METADATA);
    }

    @Override
    public String getConverterName() {
        return "ToCsvMetadataConverter";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to CSV metadata: {}", outputPath);
        ensureOutputDirectory(outputPath);

        try {
            // A book with no source format gets the literal "Unknown" rather than an empty cell.
            String sourceFormat = book.getSourceFormat() != null ? 
                    book.getSourceFormat().getDisplayName() : "Unknown";
            
            // A null issue list counts as zero, so the last column is always a number.
            int validationIssueCount = book.getValidationIssues() != null ? 
                    book.getValidationIssues().size() : 0;

            // The header names and the row values are matched only by position, so a column added
            // to one must be added to the other at the same place. The data row has no trailing
            // newline.
            String csv = "Title,Authors,Publisher,Language,SourceFormat,Chapters,Images,WordCount,IsCorrupt,ValidationIssues\n" +
                    escapeCsv(book.getMetadata().getDisplayTitle()) + "," +
                    escapeCsv(book.getMetadata().getDisplayAuthors()) + "," +
                    escapeCsv(book.getMetadata().getPublisher() != null ? book.getMetadata().getPublisher() : "") + "," +
                    escapeCsv(book.getMetadata().getLanguage() != null ? book.getMetadata().getLanguage() : "") + "," +
                    escapeCsv(sourceFormat) + "," +
                    book.getChapterCount() + "," +
                    book.getImageCount() + "," +
                    book.getTotalWordCount() + "," +
                    book.isCorrupt() + "," +
                    validationIssueCount;

            Files.writeString(outputPath, csv, StandardCharsets.UTF_8);
            log.info("CSV metadata written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("CSV metadata conversion failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns "" for null or empty input. A value containing a comma, double quote or newline is
     * wrapped in quotes, and each inner quote is doubled: a "b", c becomes "a ""b"", c". Any other
     * value is returned unchanged.
     */
    private String escapeCsv(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
