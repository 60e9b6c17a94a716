package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.ocr.OCRService;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Parses image files (JPEG, PNG, BMP, TIFF); their text is read by OCR, one chapter per frame.
 */
public class ImageParser extends AbstractParser {

    private static final Set<String> EXTENSIONS = Set.of("jpg", "jpeg", "png", "bmp", "tif", "tiff");

    private final OCRService ocrService;

    /**
     * @param ocrService reads the text of each image
     */
    public ImageParser(OCRService ocrService) {
        this.ocrService = ocrService;
    }

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.JPEG, InputFormat.JPG, InputFormat.PNG, InputFormat.BMP, InputFormat.TIFF);
    }

    @Override
    public boolean canParse(Path filePath) {
        // Goes by extension only; the content is not checked until parse.
        return EXTENSIONS.contains(getExtension(filePath));
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing image: {}", filePath);
        Book book = createBookShell(filePath);
        // "jpg" gives JPEG and "tif" gives TIFF.
        book.setSourceFormat(InputFormat.fromExtension(getExtension(filePath)));
        book.setRequiresOCR(true);
        // This only warns. Each frame still goes through ocr(), which turns an engine failure into
        // a warning and empty text.
        if (!ocrService.isAvailable()) {
            book.addWarning("OCR requested but Tesseract is not available. Install Tesseract and configure its path.");
        }

        try (ImageInputStream iis = ImageIO.createImageInputStream(filePath.toFile())) {
            // ImageIO returns null when it cannot open a stream for the file.
            Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            // This is thrown into the catch below, so an unreadable image gives a corrupt book
            // rather than an exception.
            if (readers == null || !readers.hasNext()) throw new IllegalStateException("unreadable image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                // TIFF files can hold several frames; each is read as a page.
                int frames = reader.getNumImages(true);
                // The page count is the frame count, even for frames that yield no text.
                book.getMetadata().setPageCount(frames);
                for (int i = 0; i < frames; i++) {
                    String text = ocr(reader.read(i), book).trim();
                    // Frames without text add no chapter. Chapters keep their 1-based frame
                    // number, so frames 1 and 3 with text give ocr-page-1 and ocr-page-3.
                    if (text.isEmpty()) continue;
                    book.addChapter(pageChapter("ocr-page-", i + 1, text));
                }
            } finally {
                // Released even when a frame fails to read; the stream itself is closed by the
                // outer try.
                reader.dispose();
            }
        } catch (Exception e) {
            // A failure on a later frame keeps the chapters already added but marks the whole book
            // corrupt.
            log.error("Failed to parse image {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning("Image parse error: " + e.getMessage());
        }

        // Runs on every path, so a corrupt book still gets fallback metadata.
        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }

    private String ocr(BufferedImage image, Book book) {
        // The OCR engine is shared and not thread-safe.
        synchronized (ocrService) {
            try {
                return ocrService.extractTextFromImage(image);
            } catch (RuntimeException | LinkageError e) {
                // A missing tessdata folder or Tesseract library leaves the image without text.
                log.warn("OCR failed: {}", e.getMessage());
                book.addWarning("OCR failed: " + e.getMessage());
                return "";
            }
        }
    }
}
