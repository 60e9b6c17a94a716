/*
 * Writes a metadata-only JSON summary of a book: the title, authors, publisher, language,
 * identifier, source format, counts and status flags. The optional lists of issues, repair actions
 * and warnings are included only when they are non-empty. The summary is built as one
 * insertion-ordered map, and the reused Jackson mapper writes it, indented, to the output file.
 * Any IOException, including a Jackson serialization failure, is wrapped in a ConversionException.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.ValidationIssue;
import com.teldatec.model.enums.OutputFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts book metadata to a JSON summary (Jackson).
 */
public class ToJsonConverter extends AbstractConverter {

    /**
     * Set up once in the constructor: output is indented, and any java.time values are written as
     * text instead of numeric timestamps.
     */
    private final ObjectMapper mapper;

    public ToJsonConverter() {
        this.mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.JSON_METADATA);
    }

    @Override
    public String getConverterName() {
        return "ToJsonConverter (Jackson)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to JSON metadata: {}", outputPath);
        ensureOutputDirectory(outputPath);

        try {
            // An insertion-ordered map keeps the JSON keys in the order they are put below.
            LinkedHashMap<String, Object> summary = new LinkedHashMap<>();
            summary.put("title", book.getMetadata().getDisplayTitle());
            summary.put("authors", book.getMetadata().getDisplayAuthors());
            // The publisher, language and identifier are put as they are, so a missing value shows
            // up as JSON null rather than being left out.
            summary.put("publisher", book.getMetadata().getPublisher());
            summary.put("language", book.getMetadata().getLanguage());
            summary.put("identifier", book.getMetadata().getIdentifier());
            // Only the source format is replaced with "Unknown" when it is null.
            summary.put("sourceFormat", book.getSourceFormat() != null ? 
                    book.getSourceFormat().getDisplayName() : "Unknown");
            summary.put("chapterCount", book.getChapterCount());
            summary.put("imageCount", book.getImageCount());
            summary.put("wordCount", book.getTotalWordCount());
            summary.put("isCorrupt", book.isCorrupt());
            summary.put("wasRepaired", book.isWasRepaired());
            summary.put("requiresOCR", book.isRequiresOCR());
            
            // A null or empty issue list leaves out the validationIssues key altogether. Each
            // issue is reduced to its severity's string form and its message.
            if (book.getValidationIssues() != null && !book.getValidationIssues().isEmpty()) {
                List<Map<String, Object>> issues = new ArrayList<>();
                for (ValidationIssue issue : book.getValidationIssues()) {
                    Map<String, Object> issueMap = new LinkedHashMap<>();
                    issueMap.put("severity", issue.getSeverity().toString());
                    issueMap.put("message", issue.getMessage());
                    issues.add(issueMap);
                }
                summary.put("validationIssues", issues);
            }
            
            // repairActions and warnings are handed to Jackson as they are, so their JSON form
            // depends on their element types.
            if (book.getRepairActions() != null && !book.getRepairActions().isEmpty()) {
                summary.put("repairActions", book.getRepairActions());
            }
            
            if (book.getWarnings() != null && !book.getWarnings().isEmpty()) {
                summary.put("warnings", book.getWarnings());
            }

            mapper.writeValue(outputPath.toFile(), summary);
            log.info("JSON metadata written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("JSON metadata conversion failed: " + e.getMessage(), e);
        }
    }
}
