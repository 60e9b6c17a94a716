/*
 * Reads a markup file as UTF-8 and turns it into a flat list of content blocks in reading order,
 * using one of three readers chosen by extension: jsoup's HTML parser for HTML, XHTML and any
 * other format, jsoup's XML parser for XML, and a line-by-line state machine for Markdown. The
 * shared chapter step then cuts that list at level 1 and 2 headings, so each reader only has to
 * yield blocks.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.Chapter.ContentBlock;
import com.teldatec.model.Chapter.ContentBlock.BlockType;
import com.teldatec.model.enums.InputFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Parses text markup: HTML and XHTML (jsoup), XML (jsoup's XML parser) and Markdown.
 * Level 1 and 2 headings start a new chapter.
 */
public class MarkupParser extends AbstractParser {

    /** HTML elements read as content blocks; ones nested inside another are read with it. */
    private static final String HTML_BLOCKS = "h1, h2, h3, h4, h5, h6, p, pre, blockquote, ul, ol, table";
    /**
     * One to six hashes, then whitespace and the text, with optional closing hashes dropped: "##
     * Intro ##" gives level 2 and "Intro", while "#Intro" without a space is not a heading.
     */
    private static final Pattern MD_HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    /**
     * Group 2 is set only for numbered items, which is how the list type is told: "3) Tea" gives
     * an ordered item "Tea", and "- Tea" gives an unordered one.
     */
    private static final Pattern MD_LIST_ITEM = Pattern.compile("^\\s*([-*+]|(\\d+)[.)])\\s+(.*)$");

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.HTML, InputFormat.XHTML, InputFormat.XML, InputFormat.MARKDOWN);
    }

    @Override
    public boolean canParse(Path filePath) {
        return formatOf(filePath) != InputFormat.UNKNOWN;
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing markup: {}", filePath);
        Book book = createBookShell(filePath);
        InputFormat format = formatOf(filePath);
        book.setSourceFormat(format);

        try {
            // Invalid UTF-8 makes readString throw an IOException, which marks the book corrupt
            // below; the encoding is recorded only after a successful read.
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            book.getMetadata().setEncoding("UTF-8");
            List<ContentBlock> blocks = switch (format) {
                case MARKDOWN -> markdownBlocks(content);
                case XML -> xmlBlocks(book, Jsoup.parse(content, "", Parser.xmlParser()));
                default -> htmlBlocks(book, Jsoup.parse(content));
            };
            addChapters(book, blocks);
        } catch (IOException e) {
            log.error("Failed to parse markup {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning(format.getDisplayName() + " parse error: " + e.getMessage());
        }

        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }

    private InputFormat formatOf(Path filePath) {
        return switch (getExtension(filePath)) {
            case "html", "htm" -> InputFormat.HTML;
            case "xhtml" -> InputFormat.XHTML;
            case "xml" -> InputFormat.XML;
            case "md", "markdown" -> InputFormat.MARKDOWN;
            default -> InputFormat.UNKNOWN;
        };
    }

    private List<ContentBlock> htmlBlocks(Book book, Document doc) {
        book.getMetadata().setTitle(safe(doc.title()));
        Element author = doc.selectFirst("meta[name=author]");
        if (author != null && !author.attr("content").isBlank()) book.getMetadata().addAuthor(safe(author.attr("content")));
        // Empty when the html element has no lang attribute, which leaves the language unset.
        String lang = doc.select("html").attr("lang");
        if (!lang.isBlank()) book.getMetadata().setLanguage(lang);

        List<ContentBlock> blocks = new ArrayList<>();
        for (Element el : doc.body().select(HTML_BLOCKS)) {
            // select also returns nested matches, in document order; skipping any element that has
            // a block ancestor keeps each text once, so a p inside a blockquote is read only as
            // part of the blockquote's text.
            if (el.parents().is(HTML_BLOCKS)) continue;
            String tag = el.normalName();
            switch (tag) {
                case "ul", "ol" -> {
                    ContentBlock list = new ContentBlock(tag.equals("ul") ? BlockType.UNORDERED_LIST : BlockType.ORDERED_LIST, "");
                    // Only direct li children become items, with a nested list's text folded into
                    // its parent item; jsoup's eachText leaves out items that have no text.
                    list.setListItems(el.select("> li").eachText());
                    blocks.add(list);
                }
                case "table" -> {
                    ContentBlock table = new ContentBlock(BlockType.TABLE, "");
                    List<List<String>> rows = new ArrayList<>();
                    // One row for each tr anywhere under the table, header and body alike, each
                    // holding the texts of its direct th and td cells.
                    for (Element tr : el.select("tr")) rows.add(tr.select("> th, > td").eachText());
                    table.setTableRows(rows);
                    blocks.add(table);
                }
                // wholeText keeps the line breaks and indentation that text() would collapse.
                case "pre" -> blocks.add(new ContentBlock(BlockType.CODE_BLOCK, el.wholeText().strip()));
                case "blockquote" -> blocks.add(new ContentBlock(BlockType.BLOCKQUOTE, el.text()));
                case "p" -> blocks.add(new ContentBlock(BlockType.PARAGRAPH, el.text()));
                // Only h1 to h6 reach here, so the tag's second character is the level: h3 gives
                // HEADING_3.
                default -> blocks.add(new ContentBlock(BlockType.valueOf("HEADING_" + tag.charAt(1)), el.text()));
            }
        }
        // Text written straight into the body, without any block element, is kept as one paragraph.
        if (blocks.isEmpty() && !doc.body().text().isBlank()) {
            blocks.add(new ContentBlock(BlockType.PARAGRAPH, doc.body().text()));
        }
        return blocks;
    }

    /** Every element that holds text but no child elements gives one paragraph. */
    private List<ContentBlock> xmlBlocks(Book book, Document doc) {
        // The first title element anywhere in the tree; it is also read below as a paragraph.
        Element title = doc.selectFirst("title");
        if (title != null) book.getMetadata().setTitle(safe(title.text()));
        List<ContentBlock> blocks = new ArrayList<>();
        for (Element el : doc.getAllElements()) {
            // Only leaves give blocks, so <a><b>x</b><c>y</c></a> gives paragraphs x and y and
            // nothing for a. Every block is a paragraph, so an XML file ends up in a single
            // chapter titled Content.
            if (el.children().isEmpty() && !el.text().isBlank()) {
                blocks.add(new ContentBlock(BlockType.PARAGRAPH, el.text()));
            }
        }
        return blocks;
    }

    /** Reads ATX headings, fenced code, list items and paragraphs; inline markup is stripped. */
    private List<ContentBlock> markdownBlocks(String content) {
        List<ContentBlock> blocks = new ArrayList<>();
        StringBuilder para = new StringBuilder();
        StringBuilder code = null;
        ContentBlock list = null;
        // State across lines: para gathers the current paragraph, code is non-null only inside a
        // fence, and list is the list block still open for more items.
        for (String line : content.split("\r?\n")) {
            // Any line starting with three backticks toggles the fence, so text after the
            // backticks is ignored; opening a fence ends the paragraph and the list in progress.
            if (line.strip().startsWith("```")) {
                if (code == null) {
                    flushParagraph(blocks, para);
                    list = null;
                    code = new StringBuilder();
                } else {
                    blocks.add(new ContentBlock(BlockType.CODE_BLOCK, code.toString().stripTrailing()));
                    code = null;
                }
                continue;
            }
            // Inside a fence, lines are kept verbatim, so headings and list marks there are not
            // parsed.
            if (code != null) {
                code.append(line).append("\n");
                continue;
            }
            Matcher heading = MD_HEADING.matcher(line);
            Matcher item = MD_LIST_ITEM.matcher(line);
            // Plain lines join with single spaces into one paragraph until a blank line, heading
            // or list item ends it: "a" then "b" gives "a b".
            if (line.isBlank() || heading.matches() || item.matches()) {
                flushParagraph(blocks, para);
            }
            if (heading.matches()) {
                list = null;
                blocks.add(new ContentBlock(BlockType.valueOf("HEADING_" + heading.group(1).length()),
                        inline(heading.group(2))));
            } else if (item.matches()) {
                BlockType type = item.group(2) != null ? BlockType.ORDERED_LIST : BlockType.UNORDERED_LIST;
                // A blank or plain line closes the open list, and so does a change of marker kind:
                // "- a" then "1. b" gives two lists.
                if (list == null || list.getType() != type) {
                    list = new ContentBlock(type, "");
                    list.setListItems(new ArrayList<>());
                    blocks.add(list);
                }
                list.getListItems().add(inline(item.group(3)));
            } else if (line.isBlank()) {
                list = null;
            } else {
                list = null;
                para.append(line.strip()).append(" ");
            }
        }
        // A fence still open at the end keeps its lines.
        if (code != null) blocks.add(new ContentBlock(BlockType.CODE_BLOCK, code.toString().stripTrailing()));
        flushParagraph(blocks, para);
        return blocks;
    }

    private void flushParagraph(List<ContentBlock> blocks, StringBuilder para) {
        if (para.length() > 0) {
            String text = para.toString().trim();
            // Quote lines were joined with spaces, so each > that starts the text or follows
            // whitespace is removed: "> a" and "> b" give the quote "a b".
            blocks.add(text.startsWith(">")
                    ? new ContentBlock(BlockType.BLOCKQUOTE, inline(text.replaceAll("(^|\\s)>\\s?", "$1").trim()))
                    : new ContentBlock(BlockType.PARAGRAPH, inline(text)));
            para.setLength(0);
        }
    }

    /** Drops emphasis and code marks and keeps only the text of links and images. */
    private String inline(String text) {
        // Links and images keep their bracket text, then bold marks and backticks are removed
        // while single * or _ emphasis stays: "See [docs](url) **now**" gives "See docs now".
        return text.replaceAll("!?\\[([^\\]]*)\\]\\([^)]*\\)", "$1").replaceAll("\\*\\*|__|`", "");
    }

    /** Splits the blocks into chapters at level 1 and 2 headings and fills each chapter's plain text. */
    private void addChapters(Book book, List<ContentBlock> blocks) {
        Chapter chapter = null;
        StringBuilder text = new StringBuilder();
        for (ContentBlock block : blocks) {
            boolean startsChapter = block.getType() == BlockType.HEADING_1 || block.getType() == BlockType.HEADING_2;
            // The first block always opens a chapter, titled with its text if it is a level 1 or 2
            // heading and "Content" otherwise; each later such heading first closes the open
            // chapter.
            if (chapter == null || startsChapter) {
                if (chapter != null) {
                    chapter.setPlainText(text.toString());
                    book.addChapter(chapter);
                    text.setLength(0);
                }
                // The chapter count grows as each chapter is added, before the next id is made,
                // giving chapter-1, chapter-2 and so on.
                String id = "chapter-" + (book.getChapterCount() + 1);
                chapter = new Chapter(id, startsChapter ? block.getContent() : "Content", id);
            }
            chapter.addContentBlock(block);
            // List and table blocks carry empty content, so they add only their items, one per
            // line, or their rows joined with " | ".
            if (!block.getContent().isBlank()) text.append(block.getContent()).append("\n\n");
            if (block.getListItems() != null) block.getListItems().forEach(i -> text.append(i).append("\n"));
            if (block.getTableRows() != null) block.getTableRows().forEach(r -> text.append(String.join(" | ", r)).append("\n"));
        }
        // With no blocks at all, the book gets no chapter.
        if (chapter != null) {
            chapter.setPlainText(text.toString());
            book.addChapter(chapter);
        }
    }
}
