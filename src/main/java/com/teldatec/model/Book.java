/*
 * Holds one parsed ebook in memory: where it came from, its metadata, chapters in reading order,
 * table of contents, resources, spine, and the issues, repairs and warnings recorded while
 * handling it. Parsers fill it through the add methods, and later stages read it back through the
 * getters and the derived queries for cover, errors, counts and words. Getters hand out the stored
 * collections themselves, so edits through them change the book, while setters replace a
 * collection outright. The resource maps are LinkedHashMaps, so iteration follows insertion order.
 */
package com.teldatec.model;

import com.teldatec.model.enums.InputFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Central domain object representing a parsed eBook.
 */
public class Book {

    // Source information
    private Path sourceFile;
    private InputFormat sourceFormat;

    // State flags
    private boolean isCorrupt;
    private boolean wasRepaired;
    private boolean requiresOCR;

    // Metadata
    private BookMetadata metadata = new BookMetadata();

    // Content
    private List<Chapter> chapters = new ArrayList<>();
    private List<TOCEntry> tableOfContents = new ArrayList<>();

    // Resources
    private Map<String, BookImage> images = new LinkedHashMap<>();
    /**
     * CSS is kept as text and fonts as raw bytes, each keyed by the href passed to its add method.
     */
    private Map<String, String> cssFiles = new LinkedHashMap<>();
    private Map<String, byte[]> fonts = new LinkedHashMap<>();
    /**
     * Audio and video have no add method; they are filled through their getters or replaced
     * through their setters.
     */
    private Map<String, byte[]> audioFiles = new LinkedHashMap<>();
    private Map<String, byte[]> videoFiles = new LinkedHashMap<>();

    // Spine order (href list)
    private List<String> spine = new ArrayList<>();

    // Validation and repair tracking
    private List<ValidationIssue> validationIssues = new ArrayList<>();
    private List<String> repairActions = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();

    // Parsing metadata
    private boolean parsed;
    /**
     * These flags and the timing are set only by callers; nothing in this class changes them.
     */
    private boolean validated;
    private long parsingTimeMs;

    /**
     * Leaves sourceFile and sourceFormat null until their setters run.
     */
    public Book() {}

    public Book(Path sourceFile, InputFormat sourceFormat) {
        this.sourceFile = sourceFile;
        this.sourceFormat = sourceFormat;
    }

    // --- Convenience methods ---

    public void addChapter(Chapter chapter) {
        // Order comes from the list size before adding, so the first chapter gets 0 and the third
        // gets 2; chapters added through getChapters() or setChapters get no order from here.
        chapter.setOrder(chapters.size());
        chapters.add(chapter);
    }

    public void addTOCEntry(TOCEntry entry) {
        tableOfContents.add(entry);
    }

    public void addImage(BookImage image) {
        // Keyed by id, or by href when id is null; a second image with the same key replaces the
        // first but keeps the first one's place in iteration order, as LinkedHashMap does.
        images.put(image.getId() != null ? image.getId() : image.getHref(), image);
    }

    public void addCssFile(String href, String content) {
        // A repeated href overwrites the earlier content.
        cssFiles.put(href, content);
    }

    public void addFont(String href, byte[] data) {
        fonts.put(href, data);
    }

    public void addValidationIssue(ValidationIssue issue) {
        validationIssues.add(issue);
    }

    public void addRepairAction(String action) {
        repairActions.add(action);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public Optional<BookImage> getCoverImage() {
        // Returns the first image flagged as cover in insertion order, or an empty Optional when
        // none is.
        return images.values().stream()
                .filter(BookImage::isCoverImage)
                .findFirst();
    }

    public boolean hasErrors() {
        // Only ERROR and FATAL make this true; an empty issue list gives false.
        return validationIssues.stream()
                .anyMatch(i -> i.getSeverity() == ValidationIssue.Severity.ERROR
                        || i.getSeverity() == ValidationIssue.Severity.FATAL);
    }

    public int getChapterCount() {
        return chapters.size();
    }

    public int getImageCount() {
        return images.size();
    }

    /**
     * Words are runs of non-whitespace: "  a b\tc " counts 3; the text is trimmed first, so
     * leading whitespace yields no empty first token.
     */
    public long getTotalWordCount() {
        return chapters.stream()
                .mapToLong(c -> {
                    String text = c.getPlainText();
                    // The blank check matters: a blank text strips to "", and "".split yields one
                    // empty token, which would count as one word.
                    if (text != null && !text.isBlank()) {
                        return text.strip().split("\\s+").length;
                    }
                    return 0L;
                })
                .sum();
    }

    // --- Getters and Setters ---

    public Path getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(Path sourceFile) {
        this.sourceFile = sourceFile;
    }

    public InputFormat getSourceFormat() {
        return sourceFormat;
    }

    public void setSourceFormat(InputFormat sourceFormat) {
        this.sourceFormat = sourceFormat;
    }

    public boolean isCorrupt() {
        return isCorrupt;
    }

    public void setCorrupt(boolean corrupt) {
        isCorrupt = corrupt;
    }

    public boolean isWasRepaired() {
        return wasRepaired;
    }

    public void setWasRepaired(boolean wasRepaired) {
        this.wasRepaired = wasRepaired;
    }

    public boolean isRequiresOCR() {
        return requiresOCR;
    }

    public void setRequiresOCR(boolean requiresOCR) {
        this.requiresOCR = requiresOCR;
    }

    public BookMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(BookMetadata metadata) {
        this.metadata = metadata;
    }

    public List<Chapter> getChapters() {
        // This is the live list, not a copy; adding to it bypasses the ordering done by
        // addChapter.
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        // Replaces the list as given; the chapters' order values are not renumbered.
        this.chapters = chapters;
    }

    public List<TOCEntry> getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(List<TOCEntry> tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    public Map<String, BookImage> getImages() {
        return images;
    }

    public void setImages(Map<String, BookImage> images) {
        this.images = images;
    }

    public Map<String, String> getCssFiles() {
        return cssFiles;
    }

    public void setCssFiles(Map<String, String> cssFiles) {
        this.cssFiles = cssFiles;
    }

    public Map<String, byte[]> getFonts() {
        return fonts;
    }

    public void setFonts(Map<String, byte[]> fonts) {
        this.fonts = fonts;
    }

    public Map<String, byte[]> getAudioFiles() {
        return audioFiles;
    }

    public void setAudioFiles(Map<String, byte[]> audioFiles) {
        this.audioFiles = audioFiles;
    }

    public Map<String, byte[]> getVideoFiles() {
        return videoFiles;
    }

    public void setVideoFiles(Map<String, byte[]> videoFiles) {
        this.videoFiles = videoFiles;
    }

    public List<String> getSpine() {
        return spine;
    }

    public void setSpine(List<String> spine) {
        this.spine = spine;
    }

    public List<ValidationIssue> getValidationIssues() {
        return validationIssues;
    }

    public void setValidationIssues(List<ValidationIssue> validationIssues) {
        this.validationIssues = validationIssues;
    }

    public List<String> getRepairActions() {
        return repairActions;
    }

    public void setRepairActions(List<String> repairActions) {
        this.repairActions = repairActions;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public long getParsingTimeMs() {
        return parsingTimeMs;
    }

    public void setParsingTimeMs(long parsingTimeMs) {
        this.parsingTimeMs = parsingTimeMs;
    }

    @Override
    public String toString() {
        // Reads the title from metadata, so metadata must not be null here; the default instance
        // meets this.
        return "Book{" +
                "title='" + metadata.getTitle() + '\'' +
                ", format=" + sourceFormat +
                ", chapters=" + chapters.size() +
                ", images=" + images.size() +
                '}';
    }
}
