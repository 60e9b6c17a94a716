/*
 * Supplies the shared machinery that format converters build on: page limiting and demo
 * watermarking for both Aspose.Words and Aspose.PDF documents, progress reporting, and a heartbeat
 * thread for steps that give no progress. It also holds plain-text and HTML rendering of a Book's
 * chapters and a loader that turns a source file into an Aspose.Words document. The setters store
 * pageLimit, demoMode and the progress listener on the instance. The trimming, watermarking,
 * text-building and progress methods read those values later, so the setters must be called before
 * a conversion for them to take effect.
 */
package com.teldatec.service.converter;

import com.aspose.pdf.FontRepository;
import com.aspose.pdf.HorizontalAlignment;
import com.aspose.pdf.TextStamp;
import com.aspose.pdf.TextState;
import com.aspose.pdf.VerticalAlignment;
import com.aspose.words.Document;
import com.aspose.words.TextWatermarkOptions;
import com.aspose.words.WatermarkLayout;
import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all format converters.
 * Provides common utilities: HTML generation, progress reporting,
 * heartbeat threads, and trial-mode helpers.
 */
public abstract class AbstractConverter implements ConverterStrategy {

    /**
     * The logger is named after the runtime subclass because getClass() is used, so one field
     * serves every converter; a subclass that declares its own static log hides this field in its
     * own code.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** Observer for per-page progress during a single conversion. */
    private Consumer<Integer> progressListener;

    /**
     * Hard upper-bound on the number of pages to produce.
     * Set to -1 (default) to produce the full document.
     */
    protected int pageLimit = -1;

    /** When true, a highly visible watermark is burned into every page. */
    protected boolean demoMode = false;

    @Override
    public void setProgressListener(Consumer<Integer> listener) {
        // The stored listener is read by reportProgress, including from the heartbeat thread, so
        // replacing it mid-conversion redirects later ticks.
        this.progressListener = listener;
    }

    @Override
    public void setPageLimit(int pageLimit) {
        // Any value of zero or below disables limiting, because hasPageLimit only tests for a
        // value greater than zero.
        this.pageLimit = pageLimit;
    }

    @Override
    public void setDemoMode(boolean demoMode) {
        // This flag gates both applyWatermark overloads; while it is false they return without
        // touching the document.
        this.demoMode = demoMode;
    }

    /** True when a hard page cap is configured. */
    protected boolean hasPageLimit() { return pageLimit > 0; }

    /**
     * Restricts an Aspose.Words {@link Document} to the first {@link #pageLimit} pages.
     * The restricted pages are extracted into a new document.
     *
     * @param doc the Aspose.Words document to trim
     * @return the restricted document, or the original one if no limit applies or trimming fails
     */
    protected Document applyPageLimit(Document doc) {
        if (hasPageLimit()) {
            try {
                // The limit is clamped to the real page count, so pageLimit 5 on a 12-page
                // document extracts 5 pages, while on a 3-page document it extracts all 3.
                int limit = Math.min(pageLimit, doc.getPageCount());
                // extractPages returns a separate document, so callers must use the return value;
                // the argument keeps its full page set.
                Document limitedDoc = doc.extractPages(0, limit);
                log.info("[Limit] Aspose.Words document restricted to {} pages", limit);
                return limitedDoc;
            } catch (Exception e) {
                // On failure the untrimmed original is returned, so the conversion continues with
                // every page.
                log.warn("[Limit] Failed to apply page limit: {}", e.getMessage());
            }
        }
        return doc;
    }

    /**
     * Burns a diagonal watermark onto every page of an Aspose.Words document.
     * Only runs when {@link #demoMode} is true.
     *
     * @param doc the Aspose.Words document to watermark
     */
    protected void applyWatermark(Document doc) {
        log.debug("[Watermark] applyWatermark(Words) called. demoMode={}, watermarkEnabled={}", demoMode, true);
        // A null document or demo mode being off returns immediately, so callers can invoke this
        // unconditionally.
        if (!demoMode || doc == null) {
            return;
        }
        try {
            TextWatermarkOptions opts = new TextWatermarkOptions();
            opts.setFontFamily("Arial");
            opts.setFontSize(80);
            opts.setColor(Color.DARK_GRAY);
            opts.setLayout(WatermarkLayout.DIAGONAL);
            // The text goes through the document-level watermark with the diagonal layout set
            // above.
            doc.getWatermark().setText("Brightleaf", opts);
            log.info("[Watermark] Applied '{}' to Aspose.Words doc ({} sections)",
                    "Brightleaf", doc.getSections().getCount());
        } catch (Exception e) {
            // Errors are only logged, so a failed watermark still lets the save go ahead without
            // one.
            log.warn("[Watermark] Aspose.Words watermark failed: {}", e.getMessage());
        }
    }

    /**
     * Burns a diagonal watermark onto every page of an Aspose.PDF document.
     * Only runs when {@link #demoMode} is true.
     */
    protected void applyWatermark(com.aspose.pdf.Document pdfDoc) {
        log.debug("[Watermark] applyWatermark(PDF) called. demoMode={}, watermarkEnabled={}", demoMode, true);
        if (!demoMode || pdfDoc == null) {
            return;
        }
        try {
            int pageCount = pdfDoc.getPages().size();
            log.debug("[Watermark] Applying to Aspose.PDF doc with {} pages", pageCount);
            // An empty PDF has nothing to stamp, so the stamp setup is skipped.
            if (pageCount == 0) {
                return;
            }
            TextStamp stamp = new TextStamp("Brightleaf");
            stamp.setBackground(false);
            stamp.setHorizontalAlignment(HorizontalAlignment.Center);
            stamp.setVerticalAlignment(VerticalAlignment.Center);
            // The stamp is centred on both axes, rotated 45 degrees and drawn at 0.6 opacity over
            // the page content because background is false.
            stamp.setRotateAngle(45);
            stamp.setOpacity(0.6);

            TextState ts = stamp.getTextState();
            ts.setFontSize(90f);
            ts.setForegroundColor(com.aspose.pdf.Color.getDarkGray());
            ts.setHorizontalAlignment(HorizontalAlignment.Center);
            // Font lookup falls back from Arial-Bold to Arial and then to the stamp's default
            // font, so a missing font never aborts the watermark.
            try {
                ts.setFont(FontRepository.findFont("Arial-Bold"));
            } catch (Exception e) {
                try {
                    ts.setFont(FontRepository.findFont("Arial"));
                } catch (Exception e2) {
                    log.debug("[Watermark] Arial font not found, using default");
                }
            }
            // Aspose.PDF page collections are indexed from 1, hence the loop runs from 1 to
            // pageCount inclusive.
            for (int i = 1; i <= pageCount; i++) {
                // The same configured stamp object is added to each page.
                pdfDoc.getPages().get_Item(i).addStamp(stamp);
            }
            log.info("[Watermark] Successfully applied '{}' to {} pages of Aspose.PDF doc", "Brightleaf", pageCount);
        } catch (Exception e) {
            log.warn("[Watermark] Aspose.PDF watermark failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Trims an Aspose.PDF document to the configured page limit.
     */
    protected void applyPageLimit(com.aspose.pdf.Document pdfDoc) {
        // No limit or a null document leaves the PDF unchanged; trimming happens in place, so
        // there is no return value.
        if (!hasPageLimit() || pdfDoc == null) {
            return;
        }
        try {
            int total = pdfDoc.getPages().size();
            if (total > pageLimit) {
                log.info("[Trial] Trimming Aspose.PDF doc {} -> {} pages", total, pageLimit);
                // Pages are deleted from the last one backwards so that the remaining indices
                // never shift; for example, 10 pages with a limit of 3 deletes pages 10 down to 4.
                for (int i = total; i > pageLimit; i--) {
                    pdfDoc.getPages().delete(i);
                }
            }
        } catch (Exception e) {
            // A failure can leave the document partly trimmed; it is only logged.
            log.warn("[Trial] Failed to apply page limit on Aspose.PDF doc: {}", e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Shared helpers — progress, heartbeat, HTML builder, logging
    // ─────────────────────────────────────────────────────────────

    /**
     * Forwards a progress percentage to the registered listener (if any).
     * Safe to call from any converter; swallows listener exceptions.
     *
     * @param percent 0..100
     */
    protected void reportProgress(int percent) {
        if (progressListener != null) {
            // Listener exceptions are caught and logged at debug level, so a faulty observer
            // cannot abort a conversion or kill the heartbeat thread.
            try { progressListener.accept(percent); }
            catch (Exception ignore) { log.debug("Progress listener error: {}", ignore.getMessage()); }
        }
    }

    /** Common entry log for a conversion run. */
    protected void logConversionStart(String inputFormat, String outputFormat, String fileName) {
        log.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.info("▶ CONVERSION STARTED: {} → {}", inputFormat, outputFormat);
        log.info("  File: {}", fileName);
        log.info("  Converter: {}", getConverterName());
        // The timestamp is raw epoch milliseconds, which makes start and end log lines easy to
        // subtract.
        log.info("  Timestamp: {}", System.currentTimeMillis());
        log.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /** Common success log. */
    protected void logConversionComplete(String outputPath) {
        log.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.info("✓ CONVERSION COMPLETED");
        log.info("  Output: {}", outputPath);
        log.info("  Timestamp: {}", System.currentTimeMillis());
        log.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }

    /** Common failure log. */
    protected void logConversionFailure(String inputFormat, String outputFormat, Exception ex) {
        log.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.error("✗ CONVERSION FAILED: {} → {}", inputFormat, outputFormat);
        log.error("  Error: {}", ex.getMessage());
        log.error("  Converter: {}", getConverterName());
        log.error("  Timestamp: {}", System.currentTimeMillis());
        // Passing the exception as the last argument, with no matching placeholder, makes SLF4J
        // print its full stack trace.
        log.error("  Stack Trace:", ex);
        log.error("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }


    /**
     * Starts a daemon heartbeat thread that ticks the {@link #progressListener} from
     * {@code from} to {@code to} every {@code stepMillis}. Cancel by calling the
     * returned runnable when work finishes. Use to surface live progress when the
     * underlying library offers no incremental hook.
     */
    protected Runnable startHeartbeat(int from, int to, long stepMillis) {
        // An empty or reversed range starts no thread and returns a no-op, so callers can always
        // run the returned canceller.
        if (from >= to) {
            return () -> {};
        }
        Thread t = new Thread(() -> {
            int current = from;
            try {
                // The loop stops at to - 1, so the final value is left to the caller; for example,
                // from 0 to 100 with a step of 1000 ms reports 1 through 99, one per second, over
                // about 99 seconds.
                while (!Thread.currentThread().isInterrupted() && current < to - 1) {
                    // The thread sleeps before the first report, so the first tick arrives
                    // stepMillis after the start.
                    Thread.sleep(stepMillis);
                    current++;
                    reportProgress(current);
                }
            } catch (InterruptedException ignore) {
                // Re-setting the interrupt flag keeps the interruption visible; the loop condition
                // also checks it, so the thread exits either way.
                Thread.currentThread().interrupt();
            }
        }, "progress-heartbeat");
        // A daemon thread cannot keep the JVM alive if the canceller is never run.
        t.setDaemon(true);
        t.start();
        return () -> {
            t.interrupt();
            // The canceller waits at most 200 ms for the thread to finish, so one last in-flight
            // report may still reach the listener right after it returns.
            try { t.join(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        };
    }

    /**
     * Ensures the parent directory of {@code outputPath} exists.
     */
    protected void ensureOutputDirectory(Path outputPath) {
        try {
            // A bare file name has no parent, and then the current directory is used as is.
            if (outputPath.getParent() != null) {
                Files.createDirectories(outputPath.getParent());
            }
        } catch (IOException e) {
            // A failure here is only logged; the later save to the same path is where the
            // conversion would actually fail.
            log.warn("Could not create output directory {}: {}", outputPath.getParent(), e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Common helpers
    // ─────────────────────────────────────────────────────────────

    /**
     * Builds a generic plain-text representation of the book.
     */
    protected String buildPlainText(Book book) {
        StringBuilder sb = new StringBuilder();
        BookMetadata meta = book.getMetadata();

        sb.append(meta.getDisplayTitle()).append("\n");
        sb.append(meta.getDisplayAuthors()).append("\n");
        // A 60-character rule of '=' separates the title and author header from the body.
        sb.append("=".repeat(60)).append("\n\n");

        int chaptersProcessed = 0;
        for (Chapter chapter : book.getChapters()) {
            // Here pageLimit caps the number of chapters, not pages; with a limit of 3 and more
            // than 3 chapters, the demo notice is appended after the third chapter and the loop
            // stops.
            if (hasPageLimit() && chaptersProcessed >= pageLimit) {
                sb.append("\n[Demo Version: Output limited to ").append(pageLimit).append(" sections]\n");
                break;
            }
            if (chapter.getTitle() != null && !chapter.getTitle().isBlank()) {
                sb.append(chapter.getTitle()).append("\n");
                // The dash underline matches the title length up to 60, so "Intro" gets five
                // dashes and longer titles get 60.
                sb.append("-".repeat(Math.min(chapter.getTitle().length(), 60))).append("\n\n");
            }
            for (Chapter.ContentBlock block : chapter.getContentBlocks()) {
                appendBlock(sb, block);
            }
            sb.append("\n");
            chaptersProcessed++;
        }
        return sb.toString();
    }

    private void appendBlock(StringBuilder sb, Chapter.ContentBlock block) {
        // A blank content string skips only the text part; list items and table rows in the same
        // block are still written below.
        if (block.getContent() != null && !block.getContent().isBlank()) {
            // Types without their own case, including HEADING_4 to HEADING_6, fall to default and
            // get a single trailing newline instead of a blank line.
            switch (block.getType()) {
                case PARAGRAPH, BLOCKQUOTE -> sb.append(block.getContent()).append("\n\n");
                case HEADING_1, HEADING_2, HEADING_3 -> sb.append("\n## ").append(block.getContent()).append("\n\n");
                case CODE_BLOCK -> sb.append("    ").append(block.getContent()).append("\n\n");
                default -> sb.append(block.getContent()).append("\n");
            }
        }
        if (block.getListItems() != null) {
            for (String item : block.getListItems()) {
                sb.append("  • ").append(item).append("\n");
            }
            sb.append("\n");
        }
        if (block.getTableRows() != null) {
            for (List<String> row : block.getTableRows()) {
                // Table cells are joined with " | " and one row goes on each line, with no padding
                // or header distinction.
                sb.append(String.join(" | ", row)).append("\n");
            }
            sb.append("\n");
        }
    }

    /**
     * Converts a chapter's content blocks to an HTML string.
     */
    protected String chapterToHtml(Chapter chapter) {
        StringBuilder sb = new StringBuilder();
        for (Chapter.ContentBlock block : chapter.getContentBlocks()) {
            sb.append(blockToHtml(block));
        }
        return sb.toString();
    }

    /**
     * Converts a single content block to HTML.
     */
    protected String blockToHtml(Chapter.ContentBlock block) {
        // Null content becomes an empty string; list and table text is escaped separately inside
        // their builders.
        String content = escapeHtml(block.getContent() != null ? block.getContent() : "");
        return switch (block.getType()) {
            case HEADING_1 -> "<h1>" + content + "</h1>\n";
            case HEADING_2 -> "<h2>" + content + "</h2>\n";
            case HEADING_3 -> "<h3>" + content + "</h3>\n";
            case HEADING_4 -> "<h4>" + content + "</h4>\n";
            case HEADING_5 -> "<h5>" + content + "</h5>\n";
            case HEADING_6 -> "<h6>" + content + "</h6>\n";
            case PARAGRAPH -> "<p>" + content + "</p>\n";
            case BLOCKQUOTE -> "<blockquote><p>" + content + "</p></blockquote>\n";
            case CODE_BLOCK -> "<pre><code>" + content + "</code></pre>\n";
            // Horizontal rules ignore any content the block carries.
            case HORIZONTAL_RULE -> "<hr/>\n";
            case UNORDERED_LIST -> buildHtmlList("ul", block.getListItems());
            case ORDERED_LIST -> buildHtmlList("ol", block.getListItems());
            case TABLE -> buildHtmlTable(block.getTableRows());
            // Unlisted block types are rendered as paragraphs, so new types still produce visible
            // output.
            default -> "<p>" + content + "</p>\n";
        };
    }

    private String buildHtmlList(String tag, List<String> items) {
        // A null or empty list yields nothing rather than an empty list element.
        if (items == null || items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("<").append(tag).append(">\n");
        for (String item : items) {
            sb.append("  <li>").append(escapeHtml(item)).append("</li>\n");
        }
        sb.append("</").append(tag).append(">\n");
        return sb.toString();
    }

    private String buildHtmlTable(List<List<String>> rows) {
        if (rows == null || rows.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("<table>\n");
        boolean isFirst = true;
        for (List<String> row : rows) {
            sb.append("<tr>");
            for (String cell : row) {
                // Only the first row uses th cells and every later row uses td, because isFirst is
                // cleared after each row.
                String tag = isFirst ? "th" : "td";
                sb.append("<").append(tag).append(">").append(escapeHtml(cell))
                        .append("</").append(tag).append(">");
            }
            sb.append("</tr>\n");
            isFirst = false;
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Escapes HTML special characters.
     */
    protected String escapeHtml(String text) {
        if (text == null) return "";
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again; for example "<a&b>" becomes "&lt;a&amp;b&gt;". Single quotes are left
        // unchanged.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Returns the book's metadata.
     */
    protected BookMetadata meta(Book book) {
        return book.getMetadata();
    }

    /**
     * Loads a document using Aspose.Words with image-to-document intercept.
     * If the source is a supported image format, it is wrapped into a document.
     * Otherwise, native Aspose.Words loading is used.
     *
     * @param sourcePath Source file path
     * @param srcFormat  Source input format
     * @return Aspose.Words Document
     * @throws Exception if loading fails
     */
    protected com.aspose.words.Document loadAsposeWordsDocument(java.nio.file.Path sourcePath,
                                                                com.teldatec.model.enums.InputFormat srcFormat)
            throws Exception {
        com.aspose.words.Document doc = null;

        // Image sources are built into a new document instead of being parsed; a null format goes
        // to the non-image branch.
        if (srcFormat != null && srcFormat.isImageFormat()) {
            log.info("[Aspose] Loading image as document: {}", sourcePath.getFileName());

            if (srcFormat == com.teldatec.model.enums.InputFormat.TIFF) {
                // Multi-frame TIFFs are read through ImageIO so that each frame can become its own
                // page.
                try (javax.imageio.stream.ImageInputStream iis = javax.imageio.ImageIO.createImageInputStream(sourcePath.toFile())) {
                    java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(iis);
                    if (readers.hasNext()) {
                        javax.imageio.ImageReader reader = readers.next();
                        try {
                            reader.setInput(iis);
                            // Passing true lets the reader scan the whole stream to count frames.
                            int count = reader.getNumImages(true);
                            if (count > 0) {
                                log.info("[Aspose] Detected {} frames in TIFF using ImageIO", count);
                                doc = new com.aspose.words.Document();
                                com.aspose.words.DocumentBuilder builder = new com.aspose.words.DocumentBuilder(doc);
                                for (int i = 0; i < count; i++) {
                                    if (i > 0) {
                                        // A new-page section break goes before every frame except
                                        // the first, so N frames give N sections.
                                        builder.insertBreak(com.aspose.words.BreakType.SECTION_BREAK_NEW_PAGE);
                                    }
                                    java.awt.image.BufferedImage frame = reader.read(i);
                                    builder.insertImage(frame);
                                }
                            }
                        } finally {
                            // The reader is disposed even if reading a frame throws.
                            reader.dispose();
                        }
                    }
                } catch (Exception e) {
                    log.warn("[Aspose] ImageIO TIFF loading failed: {}. Falling back to Aspose native loading.", e.getMessage());
                    // A document holding only the frames read before the failure is dropped.
                    doc = null;
                }
                // Native loading is used when ImageIO has no reader, finds zero frames, or fails.
                if (doc == null) {
                    doc = new com.aspose.words.Document(sourcePath.toString());
                }
            } else {
                // Wrap the image as a single-page document
                doc = new com.aspose.words.Document();
                com.aspose.words.DocumentBuilder builder = new com.aspose.words.DocumentBuilder(doc);
                // Non-TIFF images are inserted once into a single-section document.
                builder.insertImage(sourcePath.toString());
            }
            // Zero margins so image fills the page
            for (com.aspose.words.Section section : doc.getSections()) {
                com.aspose.words.PageSetup ps = section.getPageSetup();
                ps.setLeftMargin(0);
                ps.setRightMargin(0);
                ps.setTopMargin(0);
                ps.setBottomMargin(0);
                ps.setHeaderDistance(0);
                ps.setFooterDistance(0);
            }
        } else {
            try (java.io.InputStream is = Files.newInputStream(sourcePath)) {
                // HTML and XHTML are loaded with an explicit HTML load format; other formats are
                // left to Aspose.Words to detect from the stream.
                if (srcFormat == com.teldatec.model.enums.InputFormat.HTML ||
                    srcFormat == com.teldatec.model.enums.InputFormat.XHTML) {
                    com.aspose.words.LoadOptions loadOptions = new com.aspose.words.LoadOptions();
                    loadOptions.setLoadFormat(com.aspose.words.LoadFormat.HTML);
                    doc = new com.aspose.words.Document(is, loadOptions);
                } else {
                    doc = new com.aspose.words.Document(is);
                }
            }
        }
        // Loading errors outside the TIFF path propagate to the caller through the throws clause.
        return doc;
    }
}
