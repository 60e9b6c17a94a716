package com.teldatec.service.ocr;

import com.teldatec.model.Book;

import java.awt.image.BufferedImage;

/**
 * Interface for OCR services.
 */
public interface OCRService {

    /**
     * Run OCR on all pages of the book's source PDF.
     */
    void runOCR(Book book);

    /**
     * Extract text from a rendered page image.
     *
     * @param image the page image
     * @return extracted text
     */
    String extractTextFromImage(BufferedImage image);

    /**
     * Returning false lets a caller skip OCR; implementations still return safely when called
     * anyway.
     */
    boolean isAvailable();

    /**
     * Human-readable engine label.
     */
    String getEngineName();
}
