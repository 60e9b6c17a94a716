package com.teldatec.service.parser;

import com.teldatec.service.ocr.OCRService;
import com.teldatec.service.ocr.TesseractOCRService;
import com.teldatec.service.recovery.EpubRecoveryService;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Picks the parser for an input file.
 */
public class ParserFactory {

    /**
     * Tried in this order; the ZIP- and magic-byte based parsers come before the ones that go by
     * extension alone.
     */
    private final List<ParserStrategy> parsers;

    /**
     * @param recoveryService recovery used by the EPUB parser for damaged books
     */
    public ParserFactory(EpubRecoveryService recoveryService) {
        // TESSDATA_PREFIX names the tessdata folder; unset, the OCR service uses its own default.
        String tessdata = System.getenv("TESSDATA_PREFIX");
        OCRService ocrService = new TesseractOCRService(tessdata != null ? tessdata : "");
        // One OCR instance is shared by the PDF and image parsers, so their locks on it let only
        // one OCR run at a time across both. PdfParser also checks content, so it gets a PDF with
        // another extension before any parser that goes by extension alone.
        this.parsers = List.of(
                new EpubParser(recoveryService),
                new DocxParser(),
                new DocParser(),
                new PdfParser(ocrService),
                new RtfParser(),
                new TxtParser(),
                new MarkupParser(),
                new ImageParser(ocrService));
    }

    /**
     * @param filePath the input file
     * @return the first parser that accepts the file, or empty when none does
     */
    public Optional<ParserStrategy> getParser(Path filePath) {
        // The parser instances are built once and reused for every file this factory is asked
        // about.
        return parsers.stream().filter(p -> p.canParse(filePath)).findFirst();
    }
}
