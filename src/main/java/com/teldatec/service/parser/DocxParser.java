/*
 * Turns a Word OOXML document into a book whose chapters are split at level 1 to 3 headings. Core
 * properties fill the metadata first. Body elements are then walked in order: paragraphs are
 * mapped to block types by their style, and tables become lists of rows. All of these go into one
 * current chapter, which is handed to the book when the next heading begins. Images are collected
 * from the whole package after the text, not placed at their positions in the chapters. A parse
 * failure marks the book corrupt but still returns it with fallback metadata.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.BookImage;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for Microsoft Word .docx (OOXML) format using Apache POI.
 */
public class DocxParser extends AbstractParser {

    /**
     * Static logger for this class; it hides the per-instance log inherited from AbstractParser.
     */
    private static final Logger log = LoggerFactory.getLogger(DocxParser.class);

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.DOCX);
    }

    @Override
    public boolean canParse(Path filePath) {
        String ext = getExtension(filePath);
        // Both conditions must hold: a ZIP file with another extension is rejected, and so is a
        // .docx file that is not a ZIP.
        return "docx".equals(ext) && isZipFile(filePath);
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing DOCX: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.DOCX);

        try (InputStream is = Files.newInputStream(filePath);
             XWPFDocument doc = new XWPFDocument(is)) {

            // Extract core properties
            POIXMLProperties.CoreProperties coreProps = doc.getProperties().getCoreProperties();
            BookMetadata meta = book.getMetadata();

            // A missing title becomes "", and the chapter-1 title below then falls back to
            // "Content".
            meta.setTitle(safe(coreProps.getTitle()));
            if (coreProps.getCreator() != null) meta.addAuthor(safe(coreProps.getCreator()));
            meta.setDescription(safe(coreProps.getDescription()));
            if (coreProps.getKeywords() != null) {
                // Keywords are split on commas and semicolons and empty pieces are dropped, so "a,
                // b;;c" adds the subjects a, b and c.
                Arrays.stream(coreProps.getKeywords().split("[,;]"))
                    .map(String::trim).filter(s -> !s.isEmpty())
                    .forEach(meta::addSubject);
            }

            // Parse body elements
            Chapter currentChapter = null;

            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph para) {
                    String text = para.getText().trim();
                    // Empty paragraphs are skipped before the style check, so an empty heading
                    // starts no chapter.
                    if (text.isEmpty()) continue;

                    // Detect heading styles
                    String styleName = para.getStyle();
                    Chapter.ContentBlock.BlockType blockType = styleToBlockType(styleName, para);

                    // Only headings 1 to 3 split chapters; a heading 4 to 6 stays inside the
                    // current chapter as a block.
                    if (isHeadingBlock(blockType)) {
                        // Start a new chapter at headings
                        if (currentChapter != null) book.addChapter(currentChapter);
                        // The heading text becomes the chapter title and is not stored as a block.
                        // The id is computed after the previous chapter was added, so ids run in
                        // sequence: text before the first heading creates chapter-1, and that
                        // heading then opens chapter-2.
                        currentChapter = new Chapter(
                            "chapter-" + (book.getChapterCount() + 1),
                            text,
                            "chapter-" + (book.getChapterCount() + 1)
                        );
                        currentChapter.setPlainText("");
                    } else {
                        if (currentChapter == null) {
                            // Text before any heading goes into a default chapter named after the
                            // document title, or Content when the title is empty.
                            currentChapter = new Chapter("chapter-1",
                                !meta.getTitle().isEmpty() ? meta.getTitle() : "Content",
                                "chapter-1");
                            currentChapter.setPlainText("");
                        }
                        // Store paragraph with style info
                        Chapter.ContentBlock block = new Chapter.ContentBlock(blockType, text);
                        currentChapter.addContentBlock(block);

                        // Append to plain text
                        currentChapter.setPlainText(
                            currentChapter.getPlainText() + text + "\n");
                    }

                } else if (element instanceof XWPFTable table) {
                    if (currentChapter == null) {
                        // A table that comes before any text or heading opens a default chapter
                        // titled Content, not the document title, and later paragraphs join that
                        // chapter.
                        currentChapter = new Chapter("chapter-1", "Content", "chapter-1");
                        currentChapter.setPlainText("");
                    }
                    // Store table as a table block
                    Chapter.ContentBlock tableBlock = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.TABLE, "");
                    List<List<String>> rows = new ArrayList<>();
                    for (XWPFTableRow row : table.getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            cells.add(cell.getText());
                        }
                        // Rows whose cells are all blank are dropped, and table text is not added
                        // to the chapter's plain text.
                        boolean hasContent = cells.stream().anyMatch(c -> !c.isBlank());
                        if (hasContent) rows.add(cells);
                    }
                    tableBlock.setTableRows(rows);
                    currentChapter.addContentBlock(tableBlock);
                }
            }

            // Hands over the last open chapter, since no following heading added it.
            if (currentChapter != null) book.addChapter(currentChapter);

            // Extract images
            extractDocxImages(doc, book);

        } catch (IOException | RuntimeException e) {
            // POI reports a ZIP that is not a valid or whole Word package with unchecked
            // exceptions.
            log.error("Failed to parse DOCX {}: {}", filePath, e.getMessage());
            // Chapters added before the failure stay in the book; the chapter still being built is
            // lost.
            book.setCorrupt(true);
            book.addWarning("DOCX parse error: " + e.getMessage());
        }

        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }

    private Chapter.ContentBlock.BlockType styleToBlockType(String style, XWPFParagraph para) {
        if (style == null) {
            // Check for list items
            if (para.getNumID() != null) return Chapter.ContentBlock.BlockType.UNORDERED_LIST;
            return Chapter.ContentBlock.BlockType.PARAGRAPH;
        }
        // Matching ignores case and works by substring, and the first test that matches wins, so a
        // style name containing both quote and code maps to BLOCKQUOTE.
        String s = style.toLowerCase();
        if (s.contains("heading1") || s.equals("h1")) return Chapter.ContentBlock.BlockType.HEADING_1;
        if (s.contains("heading2") || s.equals("h2")) return Chapter.ContentBlock.BlockType.HEADING_2;
        if (s.contains("heading3") || s.equals("h3")) return Chapter.ContentBlock.BlockType.HEADING_3;
        if (s.contains("heading4") || s.equals("h4")) return Chapter.ContentBlock.BlockType.HEADING_4;
        if (s.contains("heading5") || s.equals("h5")) return Chapter.ContentBlock.BlockType.HEADING_5;
        if (s.contains("heading6") || s.equals("h6")) return Chapter.ContentBlock.BlockType.HEADING_6;
        if (s.contains("quote") || s.contains("block")) return Chapter.ContentBlock.BlockType.BLOCKQUOTE;
        if (s.contains("code") || s.contains("pre")) return Chapter.ContentBlock.BlockType.CODE_BLOCK;
        return Chapter.ContentBlock.BlockType.PARAGRAPH;
    }

    private boolean isHeadingBlock(Chapter.ContentBlock.BlockType type) {
        return type == Chapter.ContentBlock.BlockType.HEADING_1
            || type == Chapter.ContentBlock.BlockType.HEADING_2
            || type == Chapter.ContentBlock.BlockType.HEADING_3;
    }

    private void extractDocxImages(XWPFDocument doc, Book book) {
        List<XWPFPictureData> pictures = doc.getAllPictures();
        for (int i = 0; i < pictures.size(); i++) {
            XWPFPictureData pic = pictures.get(i);
            // Ids are zero-based in package order (img-0, img-1, and so on), unlike the one-based
            // chapter ids. The content type comes from the image's package part.
            BookImage image = new BookImage("img-" + i, pic.getFileName(), pic.getPackagePart().getContentType());
            image.setData(pic.getData());
            image.setSizeBytes(pic.getData().length);
            book.addImage(image);
        }
    }
}
