package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.ocr.OCRService;

import java.nio.file.Path;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Parses PDF files with PDFBox. A PDF without a text layer is marked scanned and read by OCR.
 */
public class PdfParser extends AbstractParser {

    private final OCRService ocrService;

    /**
     * @param ocrService reads the pages of PDFs that carry no text
     */
    public PdfParser(OCRService ocrService) {
        this.ocrService = ocrService;
    }

    @Override
    public Set<InputFormat> getSupportedFormats() {
        return Set.of(InputFormat.PDF, InputFormat.PDF_SCANNED);
    }

    @Override
    public boolean canParse(Path filePath) {
        // The content check also takes a PDF with another or no extension.
        return "pdf".equals(getExtension(filePath)) || isPdfFile(filePath);
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing PDF: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.PDF);

        // Errors while loading or reading are caught below and mark the book corrupt.
        try (PDDocument pdf = Loader.loadPDF(filePath.toFile())) {
            BookMetadata meta = book.getMetadata();
            PDDocumentInformation info = pdf.getDocumentInformation();
            meta.setTitle(safe(info.getTitle()));
            if (info.getAuthor() != null && !info.getAuthor().isBlank()) meta.addAuthor(safe(info.getAuthor()));
            meta.setDescription(safe(info.getSubject()));
            // The page count comes from the PDF, even when some pages yield no text.
            meta.setPageCount(pdf.getNumberOfPages());

            PDFTextStripper stripper = new PDFTextStripper();
            // A blank line after each detected paragraph lets the page text be split like TXT.
            stripper.setParagraphEnd(stripper.getLineSeparator());
            // PDFBox pages are 1-based and the range is inclusive, so each pass extracts exactly
            // one page.
            for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(pdf).trim();
                // Pages without text add no chapter, as in OCR.
                if (text.isEmpty()) continue;
                // Chapters keep their PDF page number, so pages without text leave gaps in the
                // numbering.
                book.addChapter(pageChapter("page-", page, text));
            }
        } catch (Exception e) {
            // A failure on a later page keeps the earlier chapters; the corrupt flag then also
            // stops the OCR pass below.
            log.error("Failed to parse PDF {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning("PDF parse error: " + e.getMessage());
        }

        // A readable PDF without any text layer is taken as scanned and its pages are OCR'd.
        if (!book.isCorrupt() && book.getChapters().isEmpty()) {
            book.setSourceFormat(InputFormat.PDF_SCANNED);
            book.setRequiresOCR(true);
            runOcr(book);
        }

        // Runs after OCR and on every path, including corrupt books.
        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        return book;
    }

    private void runOcr(Book book) {
        // The OCR engine is shared and not thread-safe, so one page set is read at a time.
        synchronized (ocrService) {
            try {
                ocrService.runOCR(book);
            } catch (LinkageError e) {
                // The Tesseract native library is missing.
                log.warn("OCR unavailable: {}", e.getMessage());
                book.addWarning("OCR failed: Tesseract is not installed (" + e.getMessage() + ")");
            }
        }
    }
}
