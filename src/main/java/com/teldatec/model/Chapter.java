/*
 * Models one part of a parsed book as a mutable bean: its identity and position, its raw and
 * plain-text forms, and an ordered list of content blocks filled through addContentBlock. Each
 * ContentBlock carries a kind plus optional text, list items and table rows, all null until set.
 */
package com.teldatec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One chapter (spine document, section or page) of a parsed book, holding its content blocks.
 */
public class Chapter {

    private String id;
    private String title;
    private String href;
    /**
     * Set by the caller; nothing here keeps it unique or in step with the chapter's place in any
     * list.
     */
    private int order;
    private String rawHtml;
    private String plainText;
    private boolean navigationDocument;
    /**
     * Starts empty and cannot become null through the setter, which copies; blocks keep the order
     * they were added in.
     */
    private List<ContentBlock> contentBlocks = new ArrayList<>();

    public Chapter() {}

    public Chapter(String id, String title, String href) {
        this.id = id;
        this.title = title;
        this.href = href;
    }

    /**
     * Appends to the end, so the block list follows the order of calls; null is not rejected.
     */
    public void addContentBlock(ContentBlock block) {
        contentBlocks.add(block);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public String getRawHtml() { return rawHtml; }
    public void setRawHtml(String rawHtml) { this.rawHtml = rawHtml; }

    public String getPlainText() { return plainText; }
    public void setPlainText(String plainText) { this.plainText = plainText; }

    public boolean isNavigationDocument() { return navigationDocument; }
    public void setNavigationDocument(boolean navigationDocument) { this.navigationDocument = navigationDocument; }

    public List<ContentBlock> getContentBlocks() { return contentBlocks; }
    /**
     * Copies the given list, so later edits by the caller do not reach the chapter; null throws
     * NullPointerException.
     */
    public void setContentBlocks(List<ContentBlock> contentBlocks) { this.contentBlocks = new ArrayList<>(contentBlocks); }

    /**
     * One structural block of a chapter: a heading, paragraph, list, table and so on.
     */
    public static class ContentBlock {

        /** Kinds of block a parser can produce. */
        public enum BlockType {
            HEADING_1, HEADING_2, HEADING_3, HEADING_4, HEADING_5, HEADING_6,
            PARAGRAPH, BLOCKQUOTE, CODE_BLOCK, HORIZONTAL_RULE,
            ORDERED_LIST, UNORDERED_LIST, TABLE
        }

        private BlockType type;
        private String content;
        /**
         * Null by default and set by reference rather than copied, unlike the chapter's block
         * list.
         */
        private List<String> listItems;
        /**
         * Stored as given, without copying; null until set.
         */
        private List<List<String>> tableRows;

        public ContentBlock() {}

        public ContentBlock(BlockType type, String content) {
            this.type = type;
            this.content = content;
        }

        public BlockType getType() { return type; }
        public void setType(BlockType type) { this.type = type; }

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }

        public List<String> getListItems() { return listItems; }
        public void setListItems(List<String> listItems) { this.listItems = listItems; }

        public List<List<String>> getTableRows() { return tableRows; }
        public void setTableRows(List<List<String>> tableRows) { this.tableRows = tableRows; }
    }
}
