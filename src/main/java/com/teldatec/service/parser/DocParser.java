/*
 * Reads a legacy binary Word document into a book with a single chapter. Document properties fill
 * the title, author and description, then each non-empty paragraph becomes a paragraph block, in
 * order. Any failure marks the book corrupt and adds a warning, yet the book still gets fallback
 * metadata, is flagged parsed and is returned.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

/**
 * Parser for legacy Microsoft Word .doc format using Apache POI HWPF.
 */
public class DocParser extends AbstractParser {

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.DOC);
    }

    @Override
    public boolean canParse(Path filePath) {
        String ext = getExtension(filePath);
        // The extension alone is enough. Otherwise the file must begin with the OLE compound
        // document signature, so any OLE compound file is accepted.
        if ("doc".equals(ext)) return true;
        // Check OLE compound document magic bytes: D0 CF 11 E0
        byte[] magic = readMagicBytes(filePath, 4);
        return magic.length >= 4
            && magic[0] == (byte) 0xD0
            && magic[1] == (byte) 0xCF
            && magic[2] == (byte) 0x11
            && magic[3] == (byte) 0xE0;
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing legacy DOC: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.DOC);

        try (InputStream is = Files.newInputStream(filePath);
             HWPFDocument doc = new HWPFDocument(is)) {

            BookMetadata meta = book.getMetadata();

            // Extract summary information (OLE properties)
            SummaryInformation si = doc.getSummaryInformation();
            if (si != null) {
                // A missing title becomes an empty string here. applyFallbackMetadata later
                // replaces it with the file name minus its last extension; for example,
                // notes.v2.doc gives notes.v2.
                meta.setTitle(safe(si.getTitle()));
                if (si.getAuthor() != null) meta.addAuthor(safe(si.getAuthor()));
                meta.setDescription(safe(si.getComments()));
            }

            // Extract text content
            WordExtractor extractor = new WordExtractor(doc);
            String[] paragraphs = extractor.getParagraphText();

            Chapter currentChapter = new Chapter("content", "Content", "content");
            StringBuilder chapterText = new StringBuilder();

            for (String para : paragraphs) {
                String cleanPara = para.trim();
                // Whitespace-only paragraphs add neither a block nor a line of plain text.
                if (cleanPara.isEmpty()) continue;

                Chapter.ContentBlock block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.PARAGRAPH, cleanPara);
                currentChapter.addContentBlock(block);
                chapterText.append(cleanPara).append("\n");
            }

            currentChapter.setPlainText(chapterText.toString());
            book.addChapter(currentChapter);

        } catch (Exception e) {
            log.error("Failed to parse legacy DOC {}: {}", filePath, e.getMessage());
            // If the failure comes before addChapter, the book ends up with no chapters.
            book.setCorrupt(true);
            book.addWarning("DOC parse error: " + e.getMessage());
        }

        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }
}
