/*
 * Builds small EPUB archives with TestFiles and runs them through EpubParser, which uses a
 * recovery service for damaged ones, and through EpubValidationService. The cases cover title,
 * author, language and chapter text read from a well-formed book with no validation errors, issue
 * codes for an empty title and a malformed language, and a repaired book that still keeps its
 * title and text. A table of contents must come from the toc navigation even when a landmarks
 * navigation comes first.
 */
package com.teldatec.service.parser;

import com.teldatec.TestFiles;
import com.teldatec.model.Book;
import com.teldatec.model.TOCEntry;
import com.teldatec.model.ValidationIssue;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.recovery.EpubRecoveryService;
import com.teldatec.service.validation.EpubValidationService;
import org.junit.jupiter.api.Test;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EpubParserTest {

    private final EpubParser parser = new EpubParser(new EpubRecoveryService());
    private final EpubValidationService validator = new EpubValidationService();

    @Test
    void parsesChaptersAndMetadata() throws Exception {
        // The fifth argument is true here and false in the damaged case; the trailing strings are
        // the chapter texts.
        Path epub = TestFiles.epub(TestFiles.dir("epub").resolve("book.epub"), "My Book", "en", true,
                "First chapter text.", "Second chapter text.");
        assertTrue(parser.canParse(epub));

        Book book = parser.parse(epub);

        assertEquals("My Book", book.getMetadata().getTitle());
        // No author is passed in, so "Test Author" comes from TestFiles itself.
        assertEquals(List.of("Test Author"), book.getMetadata().getAuthors());
        assertEquals("en", book.getMetadata().getLanguage());
        assertEquals(InputFormat.EPUB3, book.getSourceFormat());
        assertFalse(book.isCorrupt());
        // Chapter texts are concatenated without separators, so each sentence only has to appear
        // somewhere.
        String text = book.getChapters().stream().map(c -> c.getPlainText()).reduce("", String::concat);
        assertTrue(text.contains("First chapter text.") && text.contains("Second chapter text."), text);
        assertTrue(validator.validate(book).stream().noneMatch(i -> i.getSeverity() == ValidationIssue.Severity.ERROR));
    }

    @Test
    void validationReportsMissingTitleAndBadLanguage() throws Exception {
        Path epub = TestFiles.epub(TestFiles.dir("epub").resolve("bad.epub"), null, "english!", true, "Text.");
        Book book = parser.parse(epub);
        // The parser falls back to the file name; an empty title is what the validator flags.
        book.getMetadata().setTitle("");

        // Only the codes are compared, so the wording and order of issues may change without
        // breaking the test.
        List<String> codes = validator.validate(book).stream().map(ValidationIssue::getCode).toList();

        assertTrue(codes.contains("META-001"), codes.toString());
        assertTrue(codes.contains("META-003"), codes.toString());
        assertTrue(book.hasErrors());
    }

    @Test
    void repairsEpubWhosePackageFileIsMissing() throws Exception {
        Path epub = TestFiles.epub(TestFiles.dir("epub").resolve("damaged.epub"), "Lost Title", "en", false,
                "Recovered words.");

        Book book = parser.parse(epub);

        // With the flag false the parser must repair the book: it reports the repair, the
        // corrupt-EPUB format and at least one repair action, yet still finds the title and the
        // text.
        assertTrue(book.isWasRepaired());
        assertEquals(InputFormat.EPUB_CORRUPT, book.getSourceFormat());
        assertEquals("Lost Title", book.getMetadata().getTitle());
        assertTrue(book.getChapters().stream().anyMatch(c -> c.getPlainText() != null
                && c.getPlainText().contains("Recovered words.")));
        assertFalse(book.getRepairActions().isEmpty());
    }

    @Test
    void tableOfContentsComesFromTheTocNavWhenLandmarksComeFirst() throws Exception {
        Path epub = TestFiles.epub(TestFiles.dir("epub").resolve("landmarks.epub"), "Navs", "en", true,
                "One.", "Two.");
        // Opening the archive as a zip file system lets nav.xhtml be rewritten in place, and
        // closing it writes the change back before parsing.
        try (FileSystem zip = FileSystems.newFileSystem(epub)) {
            Files.writeString(zip.getPath("OEBPS/nav.xhtml"), "<html xmlns=\"http://www.w3.org/1999/xhtml\" "
                    + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head><body>"
                    + "<nav epub:type=\"landmarks\"><ol><li><a href=\"ch1.xhtml\">Start</a></li></ol></nav>"
                    + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">First</a></li>"
                    + "<li><a href=\"ch2.xhtml\">Second</a></li></ol></nav></body></html>");
        }

        Book book = parser.parse(epub);

        // Only the two toc entries may appear; the landmarks entry "Start" must not.
        assertEquals(List.of("First", "Second"), book.getTableOfContents().stream().map(TOCEntry::getTitle).toList());
    }
}
