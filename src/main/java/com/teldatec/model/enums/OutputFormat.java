/*
 * Lists the formats a conversion can write, each with a file extension and an English label, and
 * groups them as image, report, extraction or document formats. Labels shown to users come from
 * the language bundle through a key built per constant, while getExtension returns the stored
 * suffix, which is empty for the two folder outputs.
 */
package com.teldatec.model.enums;

import com.teldatec.ui.Lang;

public enum OutputFormat {
    // Document formats
    PDF("pdf", "PDF"),
    PDF_SEARCHABLE("pdf", "Searchable PDF"),
    DOCX("docx", "Microsoft Word DOCX"),
    DOC("doc", "Microsoft Word DOC"),
    TXT("txt", "Plain Text"),
    HTML("html", "HTML"),
    XHTML("xhtml", "XHTML"),
    XML("xml", "XML"),
    MARKDOWN("md", "Markdown"),
    RTF("rtf", "Rich Text Format"),
    ODT("odt", "OpenDocument Text"),

    // EPUB
    EPUB2("epub", "EPUB 2"),
    EPUB3("epub", "EPUB 3"),
    EPUB_ACCESSIBLE("epub", "Accessible EPUB"),

    // E-book formats
    MOBI("mobi", "MOBI"),
    AZW3("azw3", "AZW3"),
    FB2("fb2", "FictionBook 2"),

    // Image formats
    JPEG("jpg", "JPEG Images"),
    PNG("png", "PNG Images"),
    TIFF("tiff", "TIFF Images"),
    BMP("bmp", "BMP Images"),
    SVG("svg", "SVG"),
    GIF("gif", "GIF Images"),

    // Reports
    CSV_METADATA("csv", "CSV Metadata Report"),
    JSON_METADATA("json", "JSON Metadata Report"),
    JSON("json", "JSON (Full Content)"),

    // Extracted content
    EXTRACTED_IMAGES("", "Extracted Images Folder"),
    EXTRACTED_CSS("", "Extracted CSS Folder"),
    PLAIN_TEXT_ARCHIVE("zip", "Plain Text Archive");

    private final String extension;
    private final String displayName;

    OutputFormat(String extension, String displayName) {
        this.extension = extension;
        this.displayName = displayName;
    }

    public String getExtension() { return extension; }
    public String getDisplayName() { return displayName; }

    /** Returns the translated display name from the language bundle. */
    public String getTranslatedDisplayName() {
        return Lang.get("fmt." + getTranslationKey());
    }

    /**
     * The switch has no default, so it must name every constant: adding a constant without a case
     * fails to compile. Some constants share a key, so PDF and PDF_SEARCHABLE both show the "pdf"
     * text and HTML and XHTML the "html" text, and the three extraction outputs all get the bare
     * key "fmt.".
     */
    private String getTranslationKey() {
        return switch (this) {
            case PDF, PDF_SEARCHABLE -> "pdf";
            case DOCX -> "docx";
            case DOC -> "doc";
            case TXT -> "txt";
            case HTML, XHTML -> "html";
            case XML -> "xml";
            case MARKDOWN -> "markdown";
            case RTF -> "rtf";
            case ODT -> "odt";
            case EPUB2 -> "epub2";
            case EPUB3 -> "epub3";
            case EPUB_ACCESSIBLE -> "epub";
            case MOBI -> "mobi";
            case AZW3 -> "azw3";
            case FB2 -> "fb2";
            case JPEG -> "jpeg";
            case PNG -> "png";
            case TIFF -> "tiff";
            case BMP -> "bmp";
            case SVG -> "svg";
            case GIF -> "gif";
            case CSV_METADATA -> "csv_report";
            case JSON_METADATA -> "json_report";
            case JSON -> "json";
            case EXTRACTED_IMAGES, EXTRACTED_CSS, PLAIN_TEXT_ARCHIVE -> "";
        };
    }

    public boolean isImageFormat() {
        return this == JPEG || this == PNG || this == TIFF || this == BMP || this == GIF || this == SVG;
    }

    /**
     * Defined by exclusion, so every constant outside the image, report and extraction groups
     * counts, including the EPUB and e-book formats.
     */
    public boolean isDocumentFormat() {
        return !isImageFormat() && !isReportFormat() && !isExtractionFormat();
    }

    public boolean isReportFormat() {
        return this == CSV_METADATA || this == JSON_METADATA || this == JSON;
    }

    public boolean isExtractionFormat() {
        return this == EXTRACTED_IMAGES || this == EXTRACTED_CSS || this == PLAIN_TEXT_ARCHIVE;
    }
}
