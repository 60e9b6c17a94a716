/*
 * Serializes a book to indented XML with Jackson's XmlMapper, so the element structure follows
 * whatever Jackson finds on the Book object graph. When a page limit is active and the book has
 * more chapters than allowed, a separate Book is built and serialized in its place. That copy
 * keeps the original's source file, source format and metadata, holds only the first pageLimit
 * chapters, and ends with a notice chapter. The book passed in is never changed.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.OutputFormat;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Converts a Book object to XML format (Jackson XmlMapper).
 * The XML represents the full book object graph using Jackson's XML serialization.
 */
public class ToXmlConverter extends AbstractConverter {

    /**
     * Built once in the constructor with indentation on and java.time values written as text
     * rather than timestamps.
     */
    private final XmlMapper mapper;

    public ToXmlConverter() {
        this.mapper = new XmlMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        // Register JSR310 module for Java 8 date/time types
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.XML);
    }

    @Override
    public String getConverterName() {
        return "ToXmlConverter (Jackson XML)";
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to XML: {}", outputPath);
        ensureOutputDirectory(outputPath);

        try {
            // Create export book with limited chapters if demo mode
            Book exportBook = book;
            // The test is strictly greater-than: with pageLimit 3, a 3-chapter book is serialized
            // as it is, while a 4-chapter book gets 3 chapters plus the notice. Navigation
            // documents count here, unlike in the Markdown converter.
            if (hasPageLimit() && book.getChapters().size() > pageLimit) {
                // Only the source file, source format, metadata and chapters are set on the copy;
                // every other property keeps whatever the Book constructor gives it.
                exportBook = new Book(book.getSourceFile(), book.getSourceFormat());
                exportBook.setMetadata(book.getMetadata());
                
                // Limit chapters
                List<Chapter> limitedChapters = new ArrayList<>(
                        book.getChapters().subList(0, pageLimit));
                
                // Add demo notice chapter
                Chapter notice = new Chapter();
                notice.setTitle("Demo Version Notice");
                Chapter.ContentBlock block = new Chapter.ContentBlock(
                        Chapter.ContentBlock.BlockType.PARAGRAPH,
                        "Output limited to " + pageLimit + " chapters in Demo version");
                // The notice chapter holds one paragraph block in a List.of list, which cannot be
                // modified.
                notice.setContentBlocks(List.of(block));
                limitedChapters.add(notice);
                
                exportBook.setChapters(limitedChapters);
            }

            // Jackson processing errors are IOExceptions, so they are wrapped below along with
            // file errors.
            mapper.writeValue(outputPath.toFile(), exportBook);
            log.info("XML written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("XML conversion failed: " + e.getMessage(), e);
        }
    }
}
