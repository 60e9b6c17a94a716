/*
 * Renders a book as one UTF-8 HTML page, with the escaped title used as both page title and top
 * heading and each chapter wrapped in a section by the inherited renderer. The page is built in
 * memory and written in one call.
 */
package com.teldatec.service.converter;

import com.teldatec.exception.ConversionException;
import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.OutputFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Converts a Book object to one HTML page, chapter by chapter.
 */
public class ToHtmlConverter extends AbstractConverter {

    @Override
    public Set<OutputFormat> getSupportedOutputFormats() {
        return Set.of(OutputFormat.HTML, OutputFormat.XHTML);
    }

    @Override
    public void convert(Book book, Path outputPath) {
        log.info("Converting to HTML: {}", outputPath);
        ensureOutputDirectory(outputPath);
        String title = escapeHtml(meta(book).getDisplayTitle());
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/><title>")
                .append(title).append("</title></head>\n<body>\n<h1>").append(title).append("</h1>\n");
        int chaptersProcessed = 0;
        for (Chapter chapter : book.getChapters()) {
            // As in the plain-text output, the page limit counts chapters here.
            if (hasPageLimit() && chaptersProcessed >= pageLimit) {
                // Checked before each chapter, so the notice shows only when chapters remain: a
                // limit of 2 over 5 chapters gives two sections and the notice, while over exactly
                // 2 chapters it gives no notice.
                sb.append("<p>[Demo Version: Output limited to ").append(pageLimit).append(" sections]</p>\n");
                break;
            }
            sb.append("<section>\n").append(chapterToHtml(chapter)).append("</section>\n");
            chaptersProcessed++;
            // Percent of all chapters, counting those past the limit: the third of four reports
            // 75.
            reportProgress(chaptersProcessed * 100 / book.getChapters().size());
        }
        sb.append("</body></html>\n");
        try {
            Files.writeString(outputPath, sb.toString(), StandardCharsets.UTF_8);
            log.info("HTML written to: {}", outputPath);
        } catch (IOException e) {
            // An I/O failure surfaces as an unchecked ConversionException that keeps the cause.
            throw new ConversionException("HTML conversion failed: " + e.getMessage(), e);
        }
    }
}
