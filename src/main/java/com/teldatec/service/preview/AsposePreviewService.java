package com.teldatec.service.preview;

import com.aspose.words.CssStyleSheetType;
import com.aspose.words.Document;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.SaveFormat;
import com.teldatec.service.converter.EpubOpenSourceConverter;
import com.teldatec.util.AsposeLicenseManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates HTML preview content for documents, images and text files.
 */
public class AsposePreviewService {

    private static final Logger log = LoggerFactory.getLogger(AsposePreviewService.class);

    /** Maximum pages to convert for preview (performance guard). */
    private static final int MAX_PREVIEW_PAGES = 5;

    /** Maximum characters to render when previewing a plain text file. */
    private static final int MAX_TXT_CHARS = 200_000;

    /**
     * Generates HTML preview content for the given file.
     *
     * @param filePath path to the file
     * @return HTML string, or null if the format is unsupported or conversion failed
     */
    public String generatePreviewHtml(Path filePath) {
        String ext = getExtension(filePath).toLowerCase();
        log.debug("Generating preview for: {} ({})", filePath.getFileName(), ext);

        // Licences are applied on every call, before any branch, so the PDF and Words paths below
        // run licensed.
        AsposeLicenseManager.applyAll();

        // Any exception from a renderer, including one rethrown by renderWordsToHtml, is logged at
        // debug level and becomes null. Callers only see null for unsupported formats and failures
        // alike.
        try {
            if ("pdf".equals(ext)) {
                return renderPdfToHtml(filePath);
            }
            if (isImage(ext)) {
                return renderImageToHtml(filePath, ext);
            }
            // txt is checked before isWordsSupported, which also lists "txt", so plain text never
            // reaches Aspose.
            if ("txt".equals(ext) || "text".equals(ext)) {
                return renderTxtToHtml(filePath);
            }
            if (isWordsSupported(ext)) {
                return renderWordsToHtml(filePath);
            }
            return null; // unsupported format
        } catch (Exception e) {
            log.debug("Preview generation failed for {}: {}", filePath.getFileName(), e.getMessage());
            return null;
        }
    }

    /**
     * Render a bitmap image into a styled HTML page.
     * The image is linked by its file: URL, which the preview's HTML pane loads for PNG and JPEG; BMP
     * and TIFF are read with javax.imageio and linked as a temporary PNG copy.
     */
    private String renderImageToHtml(Path filePath, String ext) throws Exception {
        Path shown = filePath;
        if (!"png".equals(ext) && !"jpg".equals(ext) && !"jpeg".equals(ext)) {
            BufferedImage image = ImageIO.read(filePath.toFile());
            if (image == null) throw new IOException("Unreadable image: " + filePath.getFileName());
            shown = Files.createTempFile("preview_", ".png");
            shown.toFile().deleteOnExit();
            ImageIO.write(image, "png", shown.toFile());
        }
        // The file name is escaped because it goes into both element text and the quoted alt
        // attribute.
        String name = escapeHtml(filePath.getFileName().toString());
        return "<!DOCTYPE html><html><head><style>"
                + "body{margin:0;padding:24px;background:#fff;text-align:center;"
                + "font-family:'Segoe UI',sans-serif;}"
                + ".cap{font-size:13px;color:#64748b;margin-bottom:12px;}"
                + "img{max-width:100%;height:auto;border:1px solid #e2e8f0;}"
                + "</style></head><body>"
                + "<div class='cap'>" + name + "</div>"
                + "<img src=\"" + shown.toUri() + "\" alt=\"" + name + "\"/>"
                + "</body></html>";
    }

    /** Render plain text into a styled HTML page with the original text preserved via <pre>. */
    private String renderTxtToHtml(Path filePath) throws Exception {
        String content;
        try {
            content = Files.readString(filePath, StandardCharsets.UTF_8);
        } catch (Exception e) {
            content = Files.readString(filePath, Charset.forName("ISO-8859-1"));
        }

        // The limit counts UTF-16 chars. A cut at 200,000 may split a surrogate pair, and the note
        // is added only when text was actually dropped.
        boolean truncated = content.length() > MAX_TXT_CHARS;
        if (truncated) content = content.substring(0, MAX_TXT_CHARS);

        // Escaping must come after truncation so that no entity like "&amp;" gets cut in half.
        String escaped = escapeHtml(content);
        return "<!DOCTYPE html><html><head><style>"
                + "body{margin:0;padding:24px;background:#fff;font-family:Consolas,'Courier New',monospace;"
                + "font-size:14px;color:#1e293b;line-height:1.6;}"
                + "pre{white-space:pre-wrap;word-wrap:break-word;margin:0;}"
                + ".note{color:#64748b;font-family:'Segoe UI',sans-serif;font-size:12px;margin-top:16px;}"
                + "</style></head><body><pre>"
                + escaped + "</pre>"
                + (truncated ? "<div class='note'>[Preview truncated at " + MAX_TXT_CHARS + " characters]</div>" : "")
                + "</body></html>";
    }

    private boolean isImage(String ext) {
        return "png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
                || "bmp".equals(ext) || "tiff".equals(ext) || "tif".equals(ext);
    }

    private String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private String renderWordsToHtml(Path filePath) throws Exception {
        String ext = getExtension(filePath).toLowerCase();

        // For HTML/HTM files, read directly without Aspose parsing
        if ("html".equals(ext) || "htm".equals(ext)) {
            try {
                log.info("Reading HTML file directly: {}", filePath.getFileName());
                // When the read fails, control falls through to the Aspose path below instead of
                // returning null.
                return Files.readString(filePath, StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.warn("Failed to read HTML: {}", e.getMessage());
            }
        }

        // EPUB: Use open-source converter (no Aspose dependency)
        // Returns null if conversion fails
        if ("epub".equals(ext)) {
            try {
                log.info("Generating preview for EPUB using open-source converter: {}", filePath.getFileName());
                // This path returns null only when the converter throws. Its own null result is
                // passed through as-is.
                return EpubOpenSourceConverter.convertEpubToHtml(filePath);
            } catch (Exception ex) {
                log.warn("EPUB preview generation failed: {}", ex.getMessage());
                return null;
            }
        }

        // For DOCX/DOC files, skip preview - let the parser handle them
        if ("docx".equals(ext) || "doc".equals(ext)) {
            log.debug("DOCX preview will use parser fallback");
            // Returning null here makes generatePreviewHtml report no preview for doc/docx.
            return null; // let parser handle it instead
        }

        // For other document types (RTF, ODT, unreadable HTML), try Aspose with limited pages
        Document doc = null;
        try {
            log.debug("Converting {} to HTML: {}", ext.toUpperCase(), filePath.getFileName());

            doc = new Document(filePath.toString());

            // Extract only first N pages for faster preview
            if (doc.getPageCount() > MAX_PREVIEW_PAGES) {
                // extractPages takes a start index and a count. With MAX_PREVIEW_PAGES = 5, a
                // 12-page file keeps pages 0–4.
                doc = doc.extractPages(0, MAX_PREVIEW_PAGES);
            }

            HtmlSaveOptions opts = new HtmlSaveOptions(SaveFormat.HTML);
            opts.setExportImagesAsBase64(true);
            opts.setCssStyleSheetType(CssStyleSheetType.INLINE);
            // Images go in as base64 and CSS is inline, so the HTML string stands alone with no
            // companion files.
            opts.setExportRelativeFontSize(true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos, opts);
            log.info("Successfully converted {} to HTML", filePath.getFileName());
            return bos.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("Conversion failed for {}: {}", filePath.getFileName(), e.getMessage());
            // The exception is rethrown so the caller turns it into null. The finally block still
            // frees the document first.
            throw e;
        } finally {
            // Always release document resources
            if (doc != null) {
                // A failure during cleanup is swallowed so it cannot hide the result or the
                // original exception.
                try { doc.cleanup(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Aspose PDF pages are 1-based, so this loop runs from 1 to MAX_PREVIEW_PAGES. Both documents
     * are disposed on every path.
     */
    private String renderPdfToHtml(Path filePath) throws Exception {
        com.aspose.pdf.Document pdfDoc = new com.aspose.pdf.Document(filePath.toString());
        try {
            com.aspose.pdf.HtmlSaveOptions opts = new com.aspose.pdf.HtmlSaveOptions();
            opts.setPartsEmbeddingMode(com.aspose.pdf.HtmlSaveOptions.PartsEmbeddingModes.EmbedAllIntoHtml);

            int total = pdfDoc.getPages().size();
            if (total > MAX_PREVIEW_PAGES) {
                // Documents over the limit copy their first 5 pages into a new document, which is
                // then saved instead of the original.
                com.aspose.pdf.Document previewDoc = new com.aspose.pdf.Document();
                try {
                    for (int i = 1; i <= MAX_PREVIEW_PAGES; i++) {
                        previewDoc.getPages().add(pdfDoc.getPages().get_Item(i));
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    previewDoc.save(bos, opts);
                    return bos.toString(StandardCharsets.UTF_8);
                } finally {
                    previewDoc.dispose();
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            pdfDoc.save(bos, opts);
            return bos.toString(StandardCharsets.UTF_8);
        } finally {
            pdfDoc.dispose();
        }
    }

    private boolean isWordsSupported(String ext) {
        return switch (ext) {
            case "doc", "docx", "rtf", "odt", "txt", "epub", "html", "htm" -> true;
            default -> false;
        };
    }

    /**
     * Returns "" when there is no dot. A name like ".txt" gives "txt". Case is left as-is, and
     * callers lowercase it.
     */
    private String getExtension(Path filePath) {
        String name = filePath.getFileName().toString();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex >= 0 ? name.substring(dotIndex + 1) : "";
    }
}
