/*
 * Lists source formats with a file extension and display label, and maps a file extension to a
 * format the converter accepts. fromExtension first picks a candidate by extension, then filters
 * it through isSupported, so only constants in that list can come out of it; many constants, such
 * as MOBI or CBZ, are never produced by it.
 */
package com.teldatec.model.enums;

/**
 * Source formats known to the converter.
 */
public enum InputFormat {
    EPUB2("epub", "EPUB 2"),
    EPUB3("epub", "EPUB 3"),
    EPUB_FIXED("epub", "Fixed-Layout EPUB"),
    EPUB_CORRUPT("epub", "Corrupt EPUB"),
    PDF("pdf", "PDF"),
    PDF_SCANNED("pdf", "Scanned PDF"),
    DOC("doc", "Microsoft Word DOC"),
    DOCX("docx", "Microsoft Word DOCX"),
    TXT("txt", "Plain Text"),
    HTML("html", "HTML"),
    XHTML("xhtml", "XHTML"),
    XML("xml", "XML"),
    MARKDOWN("md", "Markdown"),
    RTF("rtf", "Rich Text Format"),
    ODT("odt", "OpenDocument Text"),
    MOBI("mobi", "Mobipocket MOBI"),
    AZW3("azw3", "Amazon AZW3"),
    FB2("fb2", "FictionBook FB2"),
    CHM("chm", "Compiled HTML Help"),
    CBZ("cbz", "Comic Book ZIP"),
    CBR("cbr", "Comic Book RAR"),
    ZIP("zip", "ZIP Archive"),
    JPG("jpg", "JPEG Image"),
    JPEG("jpeg", "JPEG Image"),
    PNG("png", "PNG Image"),
    TIFF("tiff", "TIFF Image"),
    BMP("bmp", "BMP Image"),
    IMAGE_COLLECTION("", "Image Collection"),
    UNKNOWN("", "Unknown");

    private final String extension;
    private final String displayName;

    InputFormat(String extension, String displayName) {
        this.extension = extension;
        this.displayName = displayName;
    }

    public String getExtension() { return extension; }
    public String getDisplayName() { return displayName; }

    public static InputFormat fromExtension(String ext) {
        if (ext == null) return UNKNOWN;
        // Lowercases, trims and strips every dot, so ".HTM " becomes "htm" and gives HTML, while
        // "tar.gz" becomes "targz" and gives UNKNOWN.
        String lower = ext.toLowerCase().trim().replace(".", "");
        InputFormat format = switch (lower) {
            // A plain "epub" extension always maps to EPUB3, and both jpg and jpeg map to JPEG, so
            // the JPG constant never comes from here.
            case "epub" -> EPUB3;
            case "pdf" -> PDF;
            case "docx" -> DOCX;
            case "doc" -> DOC;
            case "txt" -> TXT;
            case "html", "htm" -> HTML;
            case "jpg", "jpeg" -> JPEG;
            case "png" -> PNG;
            case "bmp" -> BMP;
            case "tiff", "tif" -> TIFF;
            case "md", "markdown" -> MARKDOWN;
            case "xml" -> XML;
            case "json" -> UNKNOWN;
            default -> UNKNOWN;
        };
        return isSupported(format) ? format : UNKNOWN;
    }

    public boolean isImageFormat() {
        return this == JPG || this == JPEG || this == PNG || this == TIFF || this == BMP;
    }

    /**
     * Several constants share an extension, so this list, not the extension, decides what counts
     * as supported; UNKNOWN is not in it.
     */
    public static boolean isSupported(InputFormat fmt) {
        return fmt == PDF || fmt == DOCX || fmt == DOC
                || fmt == TXT || fmt == HTML
                || fmt == JPEG || fmt == PNG || fmt == BMP || fmt == TIFF
                || fmt == EPUB3 || fmt == EPUB2
                || fmt == MARKDOWN || fmt == XML;
    }
}
