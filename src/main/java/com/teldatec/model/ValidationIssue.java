package com.teldatec.model;

/**
 * One finding of a validation run: its severity, category, code, message and location.
 */
public class ValidationIssue {

    /** How serious an issue is; ERROR and FATAL count as errors of the book. */
    public enum Severity { INFO, WARNING, ERROR, FATAL }

    /** Which part of the book an issue concerns. */
    public enum Category { METADATA, SPINE, TOC, IMAGE, CSS, STRUCTURE, ACCESSIBILITY }

    /**
     * Any field may be null, since neither constructor checks its arguments.
     */
    private Severity severity;
    private Category category;
    private String code;
    private String message;
    private String location;

    /**
     * Leaves all fields null, and with no setters such an issue stays empty.
     */
    public ValidationIssue() {}

    /**
     * There are no setters, so an issue cannot change after construction.
     */
    public ValidationIssue(Severity severity, Category category, String code, String message, String location) {
        this.severity = severity;
        this.category = category;
        this.code = code;
        this.message = message;
        this.location = location;
    }

    /**
     * No factory exists for FATAL; that severity needs the full constructor.
     */
    public static ValidationIssue error(Category category, String code, String message, String location) {
        return new ValidationIssue(Severity.ERROR, category, code, message, location);
    }

    public static ValidationIssue warning(Category category, String code, String message, String location) {
        return new ValidationIssue(Severity.WARNING, category, code, message, location);
    }

    public static ValidationIssue info(Category category, String code, String message, String location) {
        return new ValidationIssue(Severity.INFO, category, code, message, location);
    }

    public Severity getSeverity() { return severity; }
    public Category getCategory() { return category; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
    public String getLocation() { return location; }
}
