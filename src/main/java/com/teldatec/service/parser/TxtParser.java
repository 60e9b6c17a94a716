/*
 * Reads a text file as UTF-8, or as ISO-8859-1 if that fails, and records which one was used. It
 * then walks the lines: consecutive non-blank lines join into one paragraph, blank lines flush it,
 * and header-like lines close the current chapter and open a new one. Each chapter keeps paragraph
 * blocks and a plainText built from those paragraphs. A file that yields no paragraph and no
 * header still gets one chapter holding the raw text. Only an IOException is caught, marking the
 * book corrupt with a warning.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Parses plain text files.
 * Detects chapter headers, paragraphs, and basic structure.
 */
public class TxtParser extends AbstractParser {

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.TXT);
    }

    @Override
    public boolean canParse(Path filePath) {
        return "txt".equals(getExtension(filePath)) || "text".equals(getExtension(filePath));
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing TXT: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.TXT);

        try {
            // The encoding the text was read with is recorded on the book.
            String content = readWithCharsetDetection(filePath, book);

            // Split into chapters at detected chapter headers
            String[] lines = content.split("\r?\n");
            // A chapter is added to the book only when a header replaces it or the loop ends, so
            // getChapterCount below counts finished chapters only.
            Chapter currentChapter = null;
            StringBuilder paragraphBuffer = new StringBuilder();

            for (String line : lines) {
                if (line.isBlank()) {
                    if (paragraphBuffer.length() > 0) {
                        String para = paragraphBuffer.toString().trim();
                        if (currentChapter == null) {
                            // A paragraph before any header opens "ch-1", titled by the first
                            // non-empty line shorter than 100 characters, usually that paragraph's
                            // own first line.
                            currentChapter = new Chapter("ch-1", guessTitle(lines), "ch-1");
                            currentChapter.setPlainText("");
                        }
                        currentChapter.addContentBlock(new Chapter.ContentBlock(
                                Chapter.ContentBlock.BlockType.PARAGRAPH, para));
                        // Each flushed paragraph is added both as a block and to plainText.
                        currentChapter.setPlainText(currentChapter.getPlainText() + para + "\n\n");
                        paragraphBuffer.setLength(0);
                    }
                } else if (isChapterHeader(line)) {
                    if (paragraphBuffer.length() > 0) {
                        String para = paragraphBuffer.toString().trim();
                        if (currentChapter == null) {
                            // This path is taken when a header directly follows text with no blank
                            // line between. For "Intro\nChapter 1", "Intro" lands in "ch-0" titled
                            // "Content", which is added, so the header's chapter becomes "ch-2".
                            currentChapter = new Chapter("ch-0", "Content", "ch-0");
                            currentChapter.setPlainText("");
                        }
                        currentChapter.addContentBlock(new Chapter.ContentBlock(
                                Chapter.ContentBlock.BlockType.PARAGRAPH, para));
                        currentChapter.setPlainText(currentChapter.getPlainText() + para + "\n\n");
                        paragraphBuffer.setLength(0);
                    }
                    // This is null when the header is the first text in the file, so nothing empty
                    // is added.
                    if (currentChapter != null) {
                        book.addChapter(currentChapter);
                    }
                    // With two chapters already added, idx is 3 and the new chapter is "ch-3".
                    int idx = book.getChapterCount() + 1;
                    currentChapter = new Chapter("ch-" + idx, line.trim(), "ch-" + idx);
                    currentChapter.setPlainText("");
                    // The header becomes a HEADING_1 block but is not appended to plainText.
                    currentChapter.addContentBlock(new Chapter.ContentBlock(
                            Chapter.ContentBlock.BlockType.HEADING_1, line.trim()));
                } else {
                    // The trailing space joins wrapped lines ("Hello\nworld" becomes "Hello
                    // world"), and the trim at flush drops the last space.
                    paragraphBuffer.append(line).append(" ");
                }
            }

            // Flush remaining
            if (paragraphBuffer.length() > 0) {
                // This catches a final paragraph not followed by a blank line, which the loop
                // never flushed.
                String para = paragraphBuffer.toString().trim();
                if (currentChapter == null) {
                    currentChapter = new Chapter("ch-1", "Content", "ch-1");
                    currentChapter.setPlainText("");
                }
                currentChapter.addContentBlock(new Chapter.ContentBlock(
                        Chapter.ContentBlock.BlockType.PARAGRAPH, para));
                currentChapter.setPlainText(currentChapter.getPlainText() + para + "\n\n");
            }
            if (currentChapter != null) {
                book.addChapter(currentChapter);
            }

            // If no chapters were detected, create one from the whole text
            if (book.getChapters().isEmpty()) {
                // Reached for an empty or all-blank file; this chapter has the raw content but no
                // blocks.
                Chapter single = new Chapter("content", "Content", "content");
                single.setPlainText(content);
                book.addChapter(single);
            }

        } catch (IOException e) {
            log.error("Failed to parse TXT {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning("TXT parse error: " + e.getMessage());
        }

        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }

    /**
     * Invalid UTF-8 makes Files.readString throw, and the catch rereads as ISO-8859-1, which maps
     * every byte. An IOException from that second read goes to parse's catch.
     */
    private String readWithCharsetDetection(Path filePath, Book book) throws IOException {
        // Try UTF-8 first, then fall back to ISO-8859-1
        try {
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            book.getMetadata().setEncoding("UTF-8");
            return content;
        } catch (Exception e) {
            String content = Files.readString(filePath, Charset.forName("ISO-8859-1"));
            book.getMetadata().setEncoding("ISO-8859-1");
            return content;
        }
    }

    /**
     * The three patterns must match the whole trimmed line. By operator precedence the
     * 80-character limit applies only to the numeric pattern, so "3. Morning" is a header but a
     * numbered line of 80 or more characters is not. "1 apple" fails because a capital letter must
     * follow the number.
     */
    private boolean isChapterHeader(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return false;
        // Detect patterns like "Chapter 1", "Part II", "Section 3", "I. Title", "1. Title", "Book 1".
        // Only the keyword ignores case; the number is digits or upper-case numerals ending at a
        // word boundary, so "Part company" or "book covers" is prose.
        return trimmed.matches("(?i:chapter|part|section|book)\\s+[\\dIVXLCDM]+\\b.*")
                || trimmed.matches("[IVX]+\\.?\\s+[A-Z].*")
                || trimmed.matches("\\d+\\.?\\s+[A-Z].*") && trimmed.length() < 80;
    }

    /**
     * This scans the whole file, not just the current paragraph, and returns "Untitled" only when
     * every line is blank or at least 100 characters long.
     */
    private String guessTitle(String[] lines) {
        // Use the first non-empty short line as the title
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && trimmed.length() < 100) {
                return trimmed;
            }
        }
        return "Untitled";
    }
}
