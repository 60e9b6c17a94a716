/*
 * Feeds one file of each input kind through ParserFactory.getParser and the parser it returns,
 * checking the source format and file that every parsed book reports, along with the text and
 * structure it extracts. All files go under one folder made once before the tests run. Besides
 * text PDF, HTML, Markdown, XML and plain text, the tests cover scanned PDFs and images read by
 * OCR, a file type with no parser, and OCR pages that fail for lack of language data. A zip named
 * .docx that holds no Word parts is also covered.
 */
package com.teldatec.service.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatec.TestFiles;
import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.ocr.TesseractOCRService;
import com.teldatec.service.recovery.EpubRecoveryService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each input kind goes through ParserFactory as the queue uses it. OCR cases need Tesseract with English data. */
class ParserFactoryTest {

    private static final Path DIR = Path.of("target", "parser-test");
    private final ParserFactory factory = new ParserFactory(new EpubRecoveryService());

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(DIR);
    }

    /**
     * orElseThrow fails the test when no parser claims the file; the two assertions after it apply
     * to every kind.
     */
    private Book parse(Path file, InputFormat expected) {
        Book book = factory.getParser(file).orElseThrow().parse(file);
        assertEquals(expected, book.getSourceFormat());
        assertEquals(file, book.getSourceFile());
        return book;
    }

    private static String text(Book book) {
        // Chapter texts are joined with newlines, so a phrase split across two chapters would not
        // match.
        return book.getChapters().stream().map(Chapter::getPlainText).collect(Collectors.joining("\n"));
    }

    private static Path write(String name, String content) throws Exception {
        // Files.writeString encodes in UTF-8 and returns the path, so a call can feed parse
        // directly.
        return Files.writeString(DIR.resolve(name), content);
    }

    @Test
    void textPdf() throws Exception {
        Path file = TestFiles.pdf(DIR.resolve("text.pdf"), "Hello from a text layer");
        Book book = parse(file, InputFormat.PDF);
        assertTrue(text(book).contains("Hello from a text layer"));
        // The whole text layer lands unchanged in the first block of the first chapter, and the
        // single page is counted.
        assertEquals("Hello from a text layer", book.getChapters().get(0).getContentBlocks().get(0).getContent());
        assertEquals(1, book.getMetadata().getPageCount());
    }

    @Test
    void scannedPdfIsReadByOcr() throws Exception {
        Path file = TestFiles.scannedPdf(DIR.resolve("scanned.pdf"), "SCANNED PAGE");
        Book book = parse(file, InputFormat.PDF_SCANNED);
        assertTrue(book.isRequiresOCR());
        // The supplier builds the message only on failure, adding the warnings to show why OCR
        // missed the text.
        assertTrue(text(book).contains("SCANNED PAGE"), () -> text(book) + book.getWarnings());
    }

    @Test
    void imageIsReadByOcr() throws Exception {
        Path file = DIR.resolve("picture.png");
        ImageIO.write(TestFiles.textImage("HELLO IMAGE"), "png", file.toFile());
        Book book = parse(file, InputFormat.PNG);
        assertTrue(text(book).contains("HELLO IMAGE"), () -> text(book) + book.getWarnings());
    }

    @Test
    void markup() throws Exception {
        Book html = parse(write("page.html", "<html><head><title>Web</title></head><body><h1>Intro</h1>"
                + "<p>Hello <b>html</b></p><ul><li>one</li><li>two</li></ul></body></html>"), InputFormat.HTML);
        assertEquals("Web", html.getMetadata().getTitle());
        assertEquals("Intro", html.getChapters().get(0).getTitle());
        // Inline bold is merged into its sentence, giving "Hello html", and list items are kept as
        // text.
        assertTrue(text(html).contains("Hello html") && text(html).contains("two"));

        Book md = parse(write("notes.md", "# Notes\n\nSome **bold**\ntext.\n\n- a\n- b\n\n## Next\n\nMore"),
                InputFormat.MARKDOWN);
        // The # and ## headings each open a chapter, so two chapters result, and the first block
        // is the level-one heading.
        assertEquals(2, md.getChapterCount());
        assertEquals(Chapter.ContentBlock.BlockType.HEADING_1, md.getChapters().get(0).getContentBlocks().get(0).getType());
        // "Some **bold**" followed by "text." on the next line becomes "Some bold text.": the
        // emphasis marks are dropped and the single line break turns into a space.
        assertTrue(text(md).contains("Some bold text.") && text(md).contains("More"));

        Book xml = parse(write("data.xml", "<?xml version=\"1.0\"?><book><title>Data</title><para>Hello xml</para></book>"),
                InputFormat.XML);
        assertEquals("Data", xml.getMetadata().getTitle());
        assertTrue(text(xml).contains("Hello xml"));
    }

    @Test
    void unsupportedFileHasNoParser() throws Exception {
        // A .json file gets an empty Optional instead of an exception.
        assertTrue(factory.getParser(write("data.json", "{}")).isEmpty());
    }

    @Test
    void failedOcrPagesAreWarnedAndNotCountedAsRead() throws Exception {
        // An empty data folder leaves Tesseract without language data, so both pages of the PDF
        // fail.
        Path noLanguageData = Files.createDirectories(DIR.resolve("empty-tessdata"));
        Book book = new Book();
        book.setSourceFile(TestFiles.scannedPdf(DIR.resolve("unread.pdf"), "ONE", "TWO"));

        new TesseractOCRService(noLanguageData.toString()).runOCR(book);

        // Each failed page adds one warning starting "OCR failed on page", and the repair action
        // counts only pages that were read, here 0.
        assertEquals(2, book.getWarnings().stream().filter(w -> w.startsWith("OCR failed on page")).count(),
                book.getWarnings().toString());
        assertEquals(List.of("OCR performed on 0 pages using Tesseract"), book.getRepairActions());
    }

    @Test
    void zipNamedDocxThatIsNoWordPackageIsMarkedCorrupt() throws Exception {
        Path file = DIR.resolve("not-word.docx");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("hello.txt"));
            zip.write("not a document".getBytes());
            zip.closeEntry();
        }

        // The book still reports DOCX; the missing Word parts show up as corruption and a parse
        // warning rather than as a thrown error.
        Book book = parse(file, InputFormat.DOCX);

        assertTrue(book.isCorrupt());
        assertTrue(book.getWarnings().stream().anyMatch(w -> w.startsWith("DOCX parse error")), book.getWarnings().toString());
    }

    @Test
    void textChaptersKeepEveryParagraphAndProseStartingWithPartIsNoHeader() throws Exception {
        // Two "Chapter N" lines head the chapters; the first chapter has two paragraphs split by a
        // blank line, and the second has a paragraph wrapped across lines whose first word is
        // "Part".
        Book book = parse(write("story.txt", "Chapter 1\nThe first paragraph.\n\nThe last paragraph of one.\n"
                + "Chapter 2\nPart company with them,\nbook covers and all.\n\nThe end."), InputFormat.TXT);

        assertEquals(List.of("Chapter 1", "Chapter 2"), book.getChapters().stream().map(Chapter::getTitle).toList());
        assertTrue(book.getChapters().get(0).getPlainText().contains("The last paragraph of one."),
                book.getChapters().get(0).getPlainText());
        // The wrapped lines are joined with a space, and the line starting with "Part" stays
        // inside the paragraph instead of opening a chapter.
        assertTrue(book.getChapters().get(1).getPlainText().contains("Part company with them, book covers and all.")
                && book.getChapters().get(1).getPlainText().contains("The end."), book.getChapters().get(1).getPlainText());
    }
}
