// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's own page layout: a fixed-pitch font (advance 0.6 em) at 11 pt for body text and
 * 13-18 pt bold for headings, greedy word wrap, images scaled down to fit the text area (taken
 * at 96 dpi), every section and page break starting a new page.
 */
final class PageLayout {
    static final float CHAR_WIDTH = 0.6f;
    static final float BODY_SIZE = 11f;

    /** A laid-out text line or image; y is the distance of its top from the page top, in points. */
    static final class Item {
        final Block block;
        final String text;
        final float x, y, width, height, fontSize;

        Item(Block block, String text, float x, float y, float width, float height, float fontSize) {
            this.block = block;
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.fontSize = fontSize;
        }

        boolean bold() { return block.level > 0; }

        BufferedImage image() { return block.image; }
    }

    /** One page and what is on it. */
    static final class Page {
        final Section section;
        final float width, height;
        final List<Item> items = new ArrayList<>();

        Page(Section section) {
            this.section = section;
            this.width = (float) section.pageSetup.pageWidth;
            this.height = (float) section.pageSetup.pageHeight;
        }
    }

    private PageLayout() { }

    static float fontSize(int level) {
        return level <= 0 ? BODY_SIZE : Math.max(13f, 20f - 2f * level);
    }

    /**
     * Page splits follow only this fixed-pitch model with greedy wrap. Aspose.Words measures real
     * font metrics, so the same content can break onto different pages there.
     */
    static List<Page> layout(Document doc) {
        List<Page> pages = new ArrayList<>();
        for (Section section : doc.sections) {
            PageSetup ps = section.pageSetup;
            float left = (float) ps.leftMargin;
            float top = (float) ps.topMargin;
            float textWidth = (float) Math.max(36, ps.pageWidth - ps.leftMargin - ps.rightMargin);
            float bottom = (float) Math.max(top + 36, ps.pageHeight - ps.bottomMargin);
            Page page = new Page(section);
            pages.add(page);
            float y = top;
            for (Block block : section.blocks) {
                if (block.kind == Block.Kind.PAGE_BREAK) {
                    page = new Page(section);
                    pages.add(page);
                    y = top;
                } else if (block.kind == Block.Kind.IMAGE) {
                    float w = block.image.getWidth() * 0.75f;
                    float h = block.image.getHeight() * 0.75f;
                    float scale = Math.min(1f, Math.min(textWidth / w, (bottom - top) / h));
                    w *= scale;
                    h *= scale;
                    if (y + h > bottom && !page.items.isEmpty()) {
                        page = new Page(section);
                        pages.add(page);
                        y = top;
                    }
                    page.items.add(new Item(block, null, left, y, w, h, 0));
                    y += h + 6;
                } else {
                    float size = fontSize(block.level);
                    float lineHeight = size * 1.3f;
                    int perLine = Math.max(1, (int) (textWidth / (size * CHAR_WIDTH)));
                    for (String line : wrap(block.text, perLine)) {
                        if (y + lineHeight > bottom && !page.items.isEmpty()) {
                            page = new Page(section);
                            pages.add(page);
                            y = top;
                        }
                        page.items.add(new Item(block, line, left, y, line.length() * size * CHAR_WIDTH, lineHeight, size));
                        y += lineHeight;
                    }
                    y += size * 0.6f;
                }
            }
        }
        return pages;
    }

    /** Greedy word wrap to at most {@code perLine} characters; over-long words are cut. */
    static List<String> wrap(String text, int perLine) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\\R")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.trim().split("\\s+")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (!word.isEmpty()) {
                    line.append(line.length() > 0 ? " " : "").append(word);
                }
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }
        return lines;
    }
}
