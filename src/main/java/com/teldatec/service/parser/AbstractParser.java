package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for parsers with shared utility methods.
 */
public abstract class AbstractParser implements ParserStrategy {

    /**
     * Uses getClass(), so log lines name the concrete parser subclass.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** Detect real MIME type using Apache Tika. */
    protected String detectMimeType(Path filePath) {
        try {
            Tika tika = new Tika();
            return tika.detect(filePath.toFile());
        } catch (IOException e) {
            log.warn("Could not detect MIME type for {}: {}", filePath, e.getMessage());
            // Falls back to the generic binary type so callers always get a non-null string.
            return "application/octet-stream";
        }
    }

    /** Read the first N bytes of a file (magic bytes). */
    protected byte[] readMagicBytes(Path filePath, int count) {
        try {
            byte[] buf = new byte[count];
            try (InputStream is = Files.newInputStream(filePath)) {
                // A single read may return fewer bytes than requested even before end of file;
                // callers get whatever this call returned.
                int read = is.read(buf);
                if (read < 0) {
                    // Empty file: nothing was read
                    return new byte[0];
                }
                // Trims the buffer so the length shows how many bytes are real, e.g. a 2-byte file
                // asked for 4 returns length 2.
                if (read < count) {
                    byte[] result = new byte[read];
                    System.arraycopy(buf, 0, result, 0, read);
                    return result;
                }
                return buf;
            }
        } catch (IOException e) {
            log.warn("Could not read magic bytes from {}: {}", filePath, e.getMessage());
            // An unreadable file looks the same as an empty one, so every magic-byte check fails.
            return new byte[0];
        }
    }

    /** Check if a file starts with the ZIP magic bytes. */
    protected boolean isZipFile(Path filePath) {
        byte[] magic = readMagicBytes(filePath, 4);
        // Checks the 4-byte local file header that starts ZIP containers such as DOCX.
        return magic.length >= 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
    }

    /** Check if a file starts with the PDF magic bytes. */
    protected boolean isPdfFile(Path filePath) {
        // Five bytes are requested, but only the first four, "%PDF", are compared.
        byte[] magic = readMagicBytes(filePath, 5);
        return magic.length >= 4 && magic[0] == '%' && magic[1] == 'P' && magic[2] == 'D' && magic[3] == 'F';
    }

    /** Safe extension from file path. */
    protected String getExtension(Path filePath) {
        String name = filePath.getFileName().toString();
        int idx = name.lastIndexOf('.');
        // A trailing dot or no dot gives "", e.g. "book." and "README" both return "", "a.DOCX"
        // returns "docx".
        return (idx >= 0 && idx != name.length() - 1) ? name.substring(idx + 1).toLowerCase() : "";
    }

    /** Create a Book object with basic file info filled in. */
    protected Book createBookShell(Path filePath) {
        Book book = new Book();
        book.setSourceFile(filePath);
        try {
            book.getMetadata().setFileSizeBytes(java.nio.file.Files.size(filePath));
        } catch (IOException ignored) {}
        return book;
    }

    /**
     * Builds the chapter of one page of text (a PDF text layer or OCR output): the text is its plain
     * text, and each blank-line separated run becomes a paragraph with its line breaks joined.
     */
    protected Chapter pageChapter(String idPrefix, int page, String text) {
        Chapter chapter = new Chapter(idPrefix + page, "Page " + page, idPrefix + page);
        chapter.setPlainText(text);
        for (String para : text.split("\\r?\\n\\s*\\r?\\n")) {
            if (!para.isBlank()) {
                chapter.addContentBlock(new Chapter.ContentBlock(
                        Chapter.ContentBlock.BlockType.PARAGRAPH, para.trim().replaceAll("\\s*\\r?\\n\\s*", " ")));
            }
        }
        return chapter;
    }

    /** Safe string extraction (never returns null). */
    protected String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /** Apply a sensible fallback title if metadata is empty. */
    protected void applyFallbackMetadata(Book book, Path filePath) {
        BookMetadata meta = book.getMetadata();
        if (meta.getTitle() == null || meta.getTitle().isBlank()) {
            String name = filePath.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // Uses the file name without its extension; dot > 0 keeps names like ".hidden" whole.
            meta.setTitle(dot > 0 ? name.substring(0, dot) : name);
        }
        // Only null is replaced; an empty language string is kept.
        if (meta.getLanguage() == null) {
            meta.setLanguage("en");
        }
    }
}
