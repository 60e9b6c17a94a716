/*
 * Node in a tree of table-of-contents entries, each pointing at an href with an optional fragment
 * and carrying a play order and nesting depth. addChild is the one place that keeps parent links
 * and depth consistent; the setters store values without touching related nodes.
 */
package com.teldatec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of Contents entry node.
 * Supports hierarchical (nested) TOC structures.
 */
public class TOCEntry {

    private String id;
    private String title;
    private String href;
    private String fragmentId;      // anchor within page
    private int playOrder;
    /**
     * Stays 0 for a root, and addChild sets a child to its parent's depth plus 1 only at the
     * moment it is added, so trees must be built top-down: B under root A gets 1 and C under B
     * gets 2, but if A is later added under another node, A becomes 1 while B and C keep 1 and 2.
     */
    private int depth;              // nesting depth
    private TOCEntry parent;
    private List<TOCEntry> children = new ArrayList<>();

    public TOCEntry() {}

    public TOCEntry(String title, String href) {
        this.title = title;
        this.href = href;
    }

    public void addChild(TOCEntry child) {
        child.setParent(this);
        child.setDepth(this.depth + 1);
        children.add(child);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    // --- Getters and Setters ---

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getFragmentId() {
        return fragmentId;
    }

    public void setFragmentId(String fragmentId) {
        this.fragmentId = fragmentId;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public TOCEntry getParent() {
        return parent;
    }

    public void setParent(TOCEntry parent) {
        this.parent = parent;
    }

    public List<TOCEntry> getChildren() {
        return children;
    }

    public void setChildren(List<TOCEntry> children) {
        // Stores the list as given without setting the children's parent or depth.
        this.children = children;
    }

    @Override
    public String toString() {
        return "TOCEntry{title='" + title + "', href='" + href + "', depth=" + depth + "}";
    }
}
