/*
 * Implements OCR with Tesseract. The constructor configures the engine once and records whether
 * that worked, and the OCR calls check that flag first. runOCR opens the book's source PDF,
 * renders each page to an image at 300 DPI and passes it through extractTextFromImage. Each page
 * that yields text is added as its own chapter. Failures go onto the book as warnings instead of
 * being thrown, either per page or for the whole document, and a repair action records how many
 * pages went through.
 */
package com.teldatec.service.ocr;

import com.teldatec.model.Book;
import com.teldatec.model.Chapter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR service using Tesseract.
 */
public class TesseractOCRService implements OCRService {

    private static final Logger log = LoggerFactory.getLogger(TesseractOCRService.class);

    private final Tesseract tesseract;
    private final String tessdataPath;
    /**
     * Set only by initTesseract. While it is false, the OCR calls return early without touching
     * the engine.
     */
    private boolean available = false;

    public TesseractOCRService(String tessdataPath) {
        this.tessdataPath = tessdataPath;
        this.tesseract = new Tesseract();
        initTesseract();
    }

    private void initTesseract() {
        try {
            // An empty path falls back to the system tessdata directory. A null path throws
            // NullPointerException here, and the catch below turns that into an unavailable
            // engine.
            tesseract.setDatapath(tessdataPath.isEmpty() ? "/usr/share/tessdata" : tessdataPath);
            tesseract.setLanguage("eng");
            tesseract.setPageSegMode(1);  // Automatic page segmentation with OSD
            tesseract.setOcrEngineMode(1); // Neural nets LSTM engine
            // Reached only if every setter above returned normally.
            available = true;
            log.info("Tesseract OCR initialized successfully");
        } catch (Exception e) {
            log.warn("Tesseract initialization failed: {}. OCR will be unavailable.", e.getMessage());
            available = false;
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getEngineName() {
        return "Tesseract OCR";
    }

    @Override
    public String extractTextFromImage(BufferedImage image) {
        // Returns empty text instead of throwing, so a caller sees the page as blank. runOCR
        // checks availability before it gets here, so this branch only matters for direct callers.
        if (!available) return "";
        try {
            return tesseract.doOCR(image);
        } catch (TesseractException e) {
            log.warn("OCR failed on image: {}", e.getMessage());
            // Passed on unchecked, so the caller records the failure instead of taking it for an
            // image without text.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void runOCR(Book book) {
        if (!available) {
            book.addWarning("OCR requested but Tesseract is not available. Install Tesseract and configure its path.");
            return;
        }

        Path sourceFile = book.getSourceFile();
        // With no source file there is nothing to render, and the book gets neither a warning nor
        // a repair action.
        if (sourceFile == null) return;

        log.info("Running OCR on: {}", sourceFile);

        try (PDDocument pdf = Loader.loadPDF(sourceFile.toFile())) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            int pageCount = pdf.getNumberOfPages();
            int failedPages = 0;

            for (int i = 0; i < pageCount; i++) {
                try {
                    // Page indexes are zero-based here, while chapter ids and messages use i + 1,
                    // so the first page becomes chapter ocr-page-1.
                    BufferedImage pageImage = renderer.renderImageWithDPI(i, 300);
                    String text = extractTextFromImage(pageImage);
                    // A blank page adds no chapter but still counts as processed in the repair
                    // action.
                    if (text != null && !text.isBlank()) {
                        // Store the OCR text as a chapter-level content
                        Chapter chapter = new Chapter("ocr-page-" + (i + 1),
                            "Page " + (i + 1),
                            "ocr-page-" + (i + 1));
                        chapter.setPlainText(text.trim());
                        chapter.addContentBlock(new com.teldatec.model.Chapter.ContentBlock(
                            com.teldatec.model.Chapter.ContentBlock.BlockType.PARAGRAPH,
                            text.trim()));
                        book.addChapter(chapter);
                    }
                    log.debug("OCR page {}/{} complete", i + 1, pageCount);
                } catch (Exception e) {
                    // Also catches rendering errors and the IllegalStateException from
                    // extractTextFromImage, so one bad page does not stop the remaining pages.
                    failedPages++;
                    log.warn("OCR failed on page {}: {}", i + 1, e.getMessage());
                    book.addWarning("OCR failed on page " + (i + 1) + ": " + e.getMessage());
                }
            }

            // Counts blank pages but not the failed ones, which have their own warnings.
            book.addRepairAction("OCR performed on " + (pageCount - failedPages) + " pages using Tesseract");

        } catch (IOException e) {
            // A load failure lands here before any page is processed, so the book gets this
            // warning and no repair action.
            log.error("Failed to render PDF for OCR: {}", e.getMessage());
            book.addWarning("OCR failed: " + e.getMessage());
        }
    }
}
