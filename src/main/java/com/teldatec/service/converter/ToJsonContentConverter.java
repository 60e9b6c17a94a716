/*
 * Exports a whole book as indented JSON. The converter first builds a tree of insertion-ordered
 * maps with two top-level keys, "metadata" and "chapters", and then has Jackson write that tree to
 * the output file in one call. The metadata part has the same fields as the summary from
 * ToJsonConverter. The chapters part holds the title of each chapter and its content blocks. When
 * a page limit is active, the chapter list is cut short and ends with a notice entry.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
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
 * Converts a Book object to a full JSON representation including all content.
 * This is different from ToJsonConverter which only exports metadata summary.
 */
public class ToJsonContentConverter extends AbstractConverter {

    /**
     * Configured once in the constructor and reused for every conversion. Indentation is on, and
     * any java.time values are written as text instead of numeric timestamps.
     */
    private final ObjectMapper mapper;

    public ToJsonContentConverter() {
        this.mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.JSON);
    }

    @Override
    public String getConverterName() {
        return "ToJsonContentConverter (Jackson)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to JSON (full content): {}", outputPath);
        ensureOutputDirectory(outputPath);

        try {
            // LinkedHashMap is used throughout so the JSON keys come out in the order they are put
            // here.
            LinkedHashMap<String, Object> root = new LinkedHashMap<>();
            
            // Metadata
            LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("title", book.getMetadata().getDisplayTitle());
            metadata.put("authors", book.getMetadata().getDisplayAuthors());
            metadata.put("publisher", book.getMetadata().getPublisher());
            metadata.put("language", book.getMetadata().getLanguage());
            metadata.put("identifier", book.getMetadata().getIdentifier());
            // A null source format is written as the string "Unknown" instead of JSON null.
            metadata.put("sourceFormat", book.getSourceFormat() != null ? 
                    book.getSourceFormat().getDisplayName() : "Unknown");
            metadata.put("chapterCount", book.getChapterCount());
            metadata.put("imageCount", book.getImageCount());
            metadata.put("wordCount", book.getTotalWordCount());
            metadata.put("isCorrupt", book.isCorrupt());
            metadata.put("wasRepaired", book.isWasRepaired());
            metadata.put("requiresOCR", book.isRequiresOCR());
            
            // Validation issues
            if (book.getValidationIssues() != null && !book.getValidationIssues().isEmpty()) {
                List<Map<String, Object>> issues = new ArrayList<>();
                for (ValidationIssue issue : book.getValidationIssues()) {
                    Map<String, Object> issueMap = new LinkedHashMap<>();
                    issueMap.put("severity", issue.getSeverity().toString());
                    issueMap.put("message", issue.getMessage());
                    issues.add(issueMap);
                }
                metadata.put("validationIssues", issues);
            }
            
            // Repair actions
            if (book.getRepairActions() != null && !book.getRepairActions().isEmpty()) {
                // Like the issues, repairActions and warnings appear only when they are non-empty,
                // so readers must treat these keys as optional.
                metadata.put("repairActions", book.getRepairActions());
            }
            
            // Warnings
            if (book.getWarnings() != null && !book.getWarnings().isEmpty()) {
                metadata.put("warnings", book.getWarnings());
            }
            
            root.put("metadata", metadata);

            // Chapters with full content
            List<Map<String, Object>> chapters = new ArrayList<>();
            int chaptersProcessed = 0;
            // Navigation documents are not filtered out here, so they count toward the page limit.
            for (Chapter chapter : book.getChapters()) {
                // The check runs before a chapter is added. With pageLimit 3 and 5 chapters,
                // chapters 1 to 3 are written, and the fourth pass appends a notice and stops.
                // With exactly 3 chapters the loop ends on its own, and no notice is added.
                if (hasPageLimit() && chaptersProcessed >= pageLimit) {
                    // Add notice and stop
                    Map<String, Object> demoNotice = new LinkedHashMap<>();
                    demoNotice.put("demoModeNotice", 
                            "Output limited to " + pageLimit + " chapters in Demo version");
                    chapters.add(demoNotice);
                    break;
                }
                
                Map<String, Object> chapterMap = new LinkedHashMap<>();
                chapterMap.put("title", chapter.getTitle());
                
                List<Map<String, Object>> contentBlocks = new ArrayList<>();
                for (Chapter.ContentBlock block : chapter.getContentBlocks()) {
                    Map<String, Object> blockMap = new LinkedHashMap<>();
                    // The block type is written as its enum name, and content is written even when
                    // null.
                    blockMap.put("type", block.getType().toString());
                    blockMap.put("content", block.getContent());
                    // The listItems and tableRows keys are added only when they hold data, so a
                    // block entry may lack them.
                    if (block.getListItems() != null && !block.getListItems().isEmpty()) {
                        blockMap.put("listItems", block.getListItems());
                    }
                    if (block.getTableRows() != null && !block.getTableRows().isEmpty()) {
                        blockMap.put("tableRows", block.getTableRows());
                    }
                    contentBlocks.add(blockMap);
                }
                chapterMap.put("contentBlocks", contentBlocks);
                chapters.add(chapterMap);
                chaptersProcessed++;
            }
            root.put("chapters", chapters);

            // Jackson's processing exceptions are IOExceptions too, so serialization failures also
            // end up in the ConversionException below.
            mapper.writeValue(outputPath.toFile(), root);
            log.info("JSON (full content) written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("JSON content conversion failed: " + e.getMessage(), e);
        }
    }
}
