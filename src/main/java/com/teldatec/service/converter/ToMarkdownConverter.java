/*
 * Renders a book as a single Markdown document built in memory and written to disk as UTF-8 at the
 * end. The document starts with YAML front matter, then the title as a level-one heading and the
 * authors in italics. Each chapter that is not a navigation document follows, with a level-two
 * heading when it has a title, its blocks rendered by blockToMarkdown, and a horizontal rule after
 * it. Only the final write is inside the try, so only I/O failures become ConversionException.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.OutputFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Converts a Book object to Markdown format.
 */
public class ToMarkdownConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.MARKDOWN);
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to Markdown: {}", outputPath);
        ensureOutputDirectory(outputPath);

        StringBuilder sb = new StringBuilder();

        // YAML front matter
        sb.append("---\n");
        // Double quotes are escaped as \" so the value stays a valid YAML double-quoted string: a
        // title of A "B" becomes title: "A \"B\"".
        sb.append("title: \"").append(meta(book).getDisplayTitle().replace("\"", "\\\"")).append("\"\n");
        sb.append("author: \"").append(meta(book).getDisplayAuthors().replace("\"", "\\\"")).append("\"\n");
        // Language is written unquoted; publisher is quoted and escaped like title and author.
        if (meta(book).getLanguage() != null) sb.append("lang: ").append(meta(book).getLanguage()).append("\n");
        if (meta(book).getPublisher() != null) sb.append("publisher: \"").append(meta(book).getPublisher().replace("\"", "\\\"")).append("\"\n");
        sb.append("---\n\n");

        // The body heading and the author line use the raw values, without the escaping applied in
        // the front matter.
        sb.append("# ").append(meta(book).getDisplayTitle()).append("\n\n");
        sb.append("*").append(meta(book).getDisplayAuthors()).append("*\n\n");
        sb.append("---\n\n");

        int chaptersProcessed = 0;
        for (Chapter chapter : book.getChapters()) {
            // Navigation documents are skipped before the limit check, so they never use up the
            // chapter count.
            if (chapter.isNavigationDocument()) continue;
            // With pageLimit 2, the third counted chapter triggers the notice section and the loop
            // stops. A book with exactly 2 counted chapters gets no notice.
            if (hasPageLimit() && chaptersProcessed >= pageLimit) {
                sb.append("## Demo Version Notice\n\n");
                sb.append("> Output limited to ").append(pageLimit).append(" chapters in Demo version\n\n");
                break;
            }
            // A null or blank title produces no heading, so the chapter's blocks follow the
            // previous separator directly.
            if (chapter.getTitle() != null && !chapter.getTitle().isBlank()) {
                sb.append("## ").append(chapter.getTitle()).append("\n\n");
            }
            for (Chapter.ContentBlock block : chapter.getContentBlocks()) {
                // The extra newline after each block leaves a blank line between blocks: a
                // paragraph Hi becomes "Hi\n\n".
                sb.append(blockToMarkdown(block)).append("\n");
            }
            sb.append("\n---\n\n");
            chaptersProcessed++;
        }

        try {
            Files.writeString(outputPath, sb.toString(), StandardCharsets.UTF_8);
            log.info("Markdown written to: {}", outputPath);
        } catch (IOException e) {
            throw new ConversionException("Markdown conversion failed: " + e.getMessage(), e);
        }
    }

    /**
     * Null content is treated as an empty string, so no case appends "null".
     */
    private String blockToMarkdown(Chapter.ContentBlock block) {
        String c = block.getContent() != null ? block.getContent() : "";
        return switch (block.getType()) {
            case HEADING_1 -> "# " + c + "\n";
            case HEADING_2 -> "## " + c + "\n";
            case HEADING_3 -> "### " + c + "\n";
            case HEADING_4 -> "#### " + c + "\n";
            case HEADING_5 -> "##### " + c + "\n";
            case HEADING_6 -> "###### " + c + "\n";
            case PARAGRAPH -> c + "\n";
            // Each line of the content gets its own "> " prefix: "a\nb" becomes "> a\n> b\n".
            case BLOCKQUOTE -> "> " + c.replace("\n", "\n> ") + "\n";
            case CODE_BLOCK -> "```\n" + c + "\n```\n";
            case HORIZONTAL_RULE -> "\n---\n";
            case UNORDERED_LIST -> buildMarkdownList(block.getListItems(), false);
            case ORDERED_LIST -> buildMarkdownList(block.getListItems(), true);
            case TABLE -> buildMarkdownTable(block.getTableRows());
            // Any block type not listed above falls back to plain paragraph output.
            default -> c + "\n";
        };
    }

    /**
     * Returns "" for a null list. Ordered lists are numbered from 1: ["x","y"] gives "1. x\n2.
     * y\n", and an unordered list gives "- x\n- y\n".
     */
    private String buildMarkdownList(List<String> items, boolean ordered) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            sb.append(ordered ? (i + 1) + ". " : "- ").append(items.get(i)).append("\n");
        }
        return sb.toString();
    }

    /**
     * The first row is treated as the header. The separator line gets one " --- |" per cell of
     * that row, so ["A","B"] becomes "| A | B |\n| --- | --- |\n". Later rows are joined the same
     * way, but the separator is not repeated.
     */
    private String buildMarkdownTable(List<List<String>> rows) {
        if (rows == null || rows.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        boolean firstRow = true;
        for (List<String> row : rows) {
            sb.append("| ").append(String.join(" | ", row)).append(" |\n");
            if (firstRow) {
                sb.append("|");
                row.forEach(c -> sb.append(" --- |"));
                sb.append("\n");
                firstRow = false;
            }
        }
        return sb.toString();
    }
}
