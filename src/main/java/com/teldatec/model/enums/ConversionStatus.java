/*
 * Defines the stages a conversion job passes through, each with a label for display, and sorts
 * them into groups: isTerminal picks the five end states and isActive the five working stages, so
 * QUEUED and PAUSED fall into neither.
 */
package com.teldatec.model.enums;

/**
 * Lifecycle status of a conversion job.
 */
public enum ConversionStatus {
    QUEUED("Queued"),
    PARSING("Parsing"),
    VALIDATING("Validating"),
    REPAIRING("Repairing"),
    CONVERTING("Converting"),
    EXPORTING("Exporting"),
    COMPLETED("Completed"),
    COMPLETED_WITH_WARNINGS("Completed & Enhanced"),
    FAILED("Failed"),
    CANCELLED("Cancelled"),
    PAUSED("Paused"),
    SKIPPED("Skipped");

    private final String displayName;

    ConversionStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * JobRepository.updateStatus uses this to decide whether to stamp completed_at.
     */
    public boolean isTerminal() {
        return this == COMPLETED
            || this == COMPLETED_WITH_WARNINGS
            || this == FAILED
            || this == CANCELLED
            || this == SKIPPED;
    }

    public boolean isActive() {
        return this == PARSING
            || this == VALIDATING
            || this == REPAIRING
            || this == CONVERTING
            || this == EXPORTING;
    }
}
