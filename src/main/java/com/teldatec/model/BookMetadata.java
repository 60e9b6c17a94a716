/*
 * Collects a book's descriptive metadata in a mutable bean. The add methods drop null or blank
 * entries, and the display getters give fallback text. The author and subject lists start empty,
 * and their setters copy the given list, so these fields are never null.
 */
package com.teldatec.model;

import com.teldatec.model.enums.EPUBVersion;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptive metadata of a book: Dublin Core fields plus a few facts about the source file.
 */
public class BookMetadata {

    private String title;
    /**
     * A null argument to setAuthors throws NullPointerException before the field is touched, so
     * the field keeps its old list.
     */
    private List<String> authors = new ArrayList<>();
    private String publisher;
    private String language;
    private String description;
    private String identifier;
    private String identifierType;
    private LocalDate publicationDate;
    private List<String> subjects = new ArrayList<>();
    private String coverImagePath;
    private EPUBVersion epubVersion;
    private String opfPath;
    private String ncxPath;
    private String encoding;
    private String mimeType;
    private int pageCount;
    private long fileSizeBytes;

    /**
     * Null and blank names are dropped, so "  " adds nothing; setAuthors does not filter this way.
     */
    public void addAuthor(String author) {
        if (author != null && !author.isBlank()) authors.add(author);
    }

    public void addSubject(String subject) {
        if (subject != null && !subject.isBlank()) subjects.add(subject);
    }

    /** @return the title, or "Untitled" when there is none */
    public String getDisplayTitle() {
        // A blank title counts as none, so "  " gives "Untitled", while " Dune " is returned
        // untrimmed.
        return title != null && !title.isBlank() ? title : "Untitled";
    }

    /** @return the authors joined with commas, or "Unknown Author" when there are none */
    public String getDisplayAuthors() {
        // Only the list's emptiness is checked: ["A", "B"] gives "A, B", and a blank entry stored
        // through setAuthors would still be joined.
        return authors.isEmpty() ? "Unknown Author" : String.join(", ", authors);
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    /**
     * Returns the live list, so adding through it skips the blank filter of addAuthor.
     */
    public List<String> getAuthors() { return authors; }
    /**
     * Copies the argument, so later changes to the caller's list do not reach this object.
     */
    public void setAuthors(List<String> authors) { this.authors = new ArrayList<>(authors); }

    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public String getIdentifierType() { return identifierType; }
    public void setIdentifierType(String identifierType) { this.identifierType = identifierType; }

    public LocalDate getPublicationDate() { return publicationDate; }
    public void setPublicationDate(LocalDate publicationDate) { this.publicationDate = publicationDate; }

    /**
     * Like getAuthors, this is the live list, so adding through it bypasses addSubject's blank
     * filter.
     */
    public List<String> getSubjects() { return subjects; }
    /**
     * Copies like setAuthors; null throws NullPointerException.
     */
    public void setSubjects(List<String> subjects) { this.subjects = new ArrayList<>(subjects); }

    public String getCoverImagePath() { return coverImagePath; }
    public void setCoverImagePath(String coverImagePath) { this.coverImagePath = coverImagePath; }

    public EPUBVersion getEpubVersion() { return epubVersion; }
    public void setEpubVersion(EPUBVersion epubVersion) { this.epubVersion = epubVersion; }

    public String getOpfPath() { return opfPath; }
    public void setOpfPath(String opfPath) { this.opfPath = opfPath; }

    public String getNcxPath() { return ncxPath; }
    public void setNcxPath(String ncxPath) { this.ncxPath = ncxPath; }

    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public int getPageCount() { return pageCount; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    public long getFileSizeBytes() { return fileSizeBytes; }
    public void setFileSizeBytes(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
