/*
 * Reads an RTF file with the Swing RTF editor kit into a styled document and keeps only its plain
 * text. That text becomes a single chapter whose paragraph blocks are the blank-line-separated
 * runs of the text. A file is accepted by its rtf extension or by a leading "{\rtf" signature. A
 * read or conversion exception marks the book corrupt and adds a warning instead of propagating.
 * Fallback metadata is then applied and the book is marked parsed.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Parses RTF (Rich Text Format) documents using Java's javax.swing RTF capabilities.
 */
public class RtfParser extends AbstractParser {

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.RTF);
    }

    @Override
    public boolean canParse(Path filePath) {
        String ext = getExtension(filePath);
        if ("rtf".equals(ext)) return true;
        byte[] magic = readMagicBytes(filePath, 6);
        // The length check keeps a file shorter than five bytes from being indexed past its array.
        return magic.length >= 5 && magic[0] == '{' && magic[1] == '\\'
                && magic[2] == 'r' && magic[3] == 't' && magic[4] == 'f';
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing RTF: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.RTF);

        try (InputStream is = Files.newInputStream(filePath)) {
            RTFEditorKit rtfKit = new RTFEditorKit();
            DefaultStyledDocument rtfDoc = new DefaultStyledDocument();
            rtfKit.read(is, rtfDoc, 0);
            // Trimming means a document of only whitespace adds no chapter.
            String fullText = rtfDoc.getText(0, rtfDoc.getLength()).trim();

            if (!fullText.isEmpty()) {
                Chapter chapter = new Chapter("content", "Content", "content");
                chapter.setPlainText(fullText);

                // Split into paragraphs
                String[] segments = fullText.split("\\n\\s*\\n");
                // The pattern needs a newline, optional whitespace, then a newline, so "A\n \nB"
                // yields "A" and "B", while "A\nB" stays one block.
                for (String seg : segments) {
                    if (!seg.isBlank()) {
                        chapter.addContentBlock(new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.PARAGRAPH, seg.trim()));
                    }
                }
                book.addChapter(chapter);
            }
        } catch (Exception e) {
            log.error("Failed to parse RTF {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning("RTF parse error: " + e.getMessage());
        }

        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }
}
