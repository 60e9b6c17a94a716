/*
 * Runs a fixed series of structural checks over a parsed Book and reports each problem as a
 * ValidationIssue with a category, a code and a location. Every check appends to one shared list.
 * validate then marks the book validated and also appends the whole list to the list returned by
 * getValidationIssues. Severity is error for a missing title or for no content at all, info for
 * empty stylesheets and empty chapters, and warning for everything else.
 */
package com.teldatec.service.validation;

import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.ValidationIssue;
import com.teldatec.model.enums.EPUBVersion;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpubValidationService implements ValidationStrategy {

    private static final Logger log = LoggerFactory.getLogger(EpubValidationService.class);

    @Override
    public String getValidatorName() { return "EPUB Structural Validator"; }

    /**
     * Check order only affects the order of issues in the returned list, because no check reads
     * another check's results.
     */
    @Override
    public List<ValidationIssue> validate(Book book) {
        List<ValidationIssue> issues = new ArrayList<>();
        log.info("Validating EPUB structure for: {}", book.getMetadata().getTitle());

        // --- Metadata validation ---
        validateMetadata(book, issues);

        // --- Structure validation ---
        validateSpine(book, issues);
        validateImages(book, issues);
        validateTOC(book, issues);
        validateCss(book, issues);

        // --- Chapter validation ---
        validateChapters(book, issues);

        book.setValidated(true);
        book.getValidationIssues().addAll(issues);
        log.info("Validation complete: {} issues found", issues.size());
        return issues;
    }

    /**
     * The language format is checked only when a language is present, so a missing tag gives
     * META-002 and never META-003 as well. A null EPUB version counts the same as UNKNOWN.
     */
    private void validateMetadata(Book book, List<ValidationIssue> issues) {
        BookMetadata meta = book.getMetadata();

        if (meta.getTitle() == null || meta.getTitle().isBlank()) {
            issues.add(ValidationIssue.error(ValidationIssue.Category.METADATA, "META-001",
                "Missing or empty dc:title", "OPF metadata"));
        }

        if (meta.getLanguage() == null || meta.getLanguage().isBlank()) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.METADATA, "META-002",
                "Missing dc:language", "OPF metadata"));
        } else if (!isValidLanguageTag(meta.getLanguage())) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.METADATA, "META-003",
                "Invalid language tag: " + meta.getLanguage(), "OPF metadata"));
        }

        if (meta.getIdentifier() == null || meta.getIdentifier().isBlank()) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.METADATA, "META-004",
                "Missing dc:identifier (ISBN/UUID)", "OPF metadata"));
        }

        if (meta.getAuthors().isEmpty()) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.METADATA, "META-005",
                "Missing dc:creator (author)", "OPF metadata"));
        }

        if (meta.getEpubVersion() == null || meta.getEpubVersion() == EPUBVersion.UNKNOWN) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.METADATA, "META-006",
                "EPUB version could not be determined", "OPF package"));
        }
    }

    /**
     * An empty spine is an error only when no chapters were parsed either, so a book with chapters
     * but no spine passes this part. Each spine entry must equal some chapter href exactly,
     * including letter case, and every unmatched entry gets its own SPINE-002 warning.
     */
    private void validateSpine(Book book, List<ValidationIssue> issues) {
        if (book.getSpine().isEmpty() && book.getChapters().isEmpty()) {
            issues.add(ValidationIssue.error(ValidationIssue.Category.SPINE, "SPINE-001",
                "EPUB spine is empty — no readable content", "OPF spine"));
        }

        // Check for spine items without corresponding chapters
        for (String spineItem : book.getSpine()) {
            boolean found = book.getChapters().stream()
                .anyMatch(c -> spineItem.equals(c.getHref()));
            if (!found) {
                issues.add(ValidationIssue.warning(ValidationIssue.Category.SPINE, "SPINE-002",
                    "Spine item not found in parsed chapters: " + spineItem, spineItem));
            }
        }
    }

    /**
     * Besides reporting, this sets the image's missing-alt-text flag. It only ever sets the flag
     * to true and never clears it. A single image can receive both ACC-001 and IMG-001.
     */
    private void validateImages(Book book, List<ValidationIssue> issues) {
        for (var image : book.getImages().values()) {
            if (image.getAltText() == null || image.getAltText().isBlank()) {
                image.setHasMissingAltText(true);
                issues.add(ValidationIssue.warning(ValidationIssue.Category.ACCESSIBILITY, "ACC-001",
                    "Image missing alt text: " + image.getHref(), image.getHref()));
            }
            if (image.getMimeType() == null || image.getMimeType().isBlank()) {
                issues.add(ValidationIssue.warning(ValidationIssue.Category.IMAGE, "IMG-001",
                    "Image missing media-type: " + image.getHref(), image.getHref()));
            }
        }
    }

    private void validateTOC(Book book, List<ValidationIssue> issues) {
        if (book.getTableOfContents().isEmpty()) {
            issues.add(ValidationIssue.warning(ValidationIssue.Category.TOC, "TOC-001",
                "Table of contents is empty or missing", "NCX/nav"));
        }
    }

    /**
     * A null or whitespace-only stylesheet is reported as info, not as a warning.
     */
    private void validateCss(Book book, List<ValidationIssue> issues) {
        for (var css : book.getCssFiles().entrySet()) {
            if (css.getValue() == null || css.getValue().isBlank()) {
                issues.add(ValidationIssue.info(ValidationIssue.Category.CSS, "CSS-001",
                    "Empty CSS file: " + css.getKey(), css.getKey()));
            }
        }
    }

    /**
     * Navigation documents are exempt. Any other chapter with null or blank plain text gets
     * CHAP-001.
     */
    private void validateChapters(Book book, List<ValidationIssue> issues) {
        for (var chapter : book.getChapters()) {
            if ((chapter.getPlainText() == null || chapter.getPlainText().isBlank())
                    && !chapter.isNavigationDocument()) {
                issues.add(ValidationIssue.info(ValidationIssue.Category.STRUCTURE, "CHAP-001",
                    "Chapter appears empty: " + chapter.getTitle(), chapter.getHref()));
            }
        }
    }

    /**
     * The whole string must match: a lowercase language of two or three letters, an optional
     * uppercase region of two or three letters, then any number of hyphenated alphanumeric parts.
     * For example, en, en-US and zh-Hant pass, while EN and en_US fail.
     */
    private boolean isValidLanguageTag(String lang) {
        return lang.matches("[a-z]{2,3}(-[A-Z]{2,3})?(-[a-zA-Z0-9]+)*");
    }
}
