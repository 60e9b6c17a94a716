package com.teldatec.service.converter;

import com.teldatec.model.Book;
import com.teldatec.model.Chapter;
import com.teldatec.service.parser.EpubParser;
import com.teldatec.service.recovery.EpubRecoveryService;

import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Builds an HTML preview of an EPUB without Aspose: the chapters of its reading order joined into one page.
 */
public final class EpubOpenSourceConverter {

    /**
     * Only static use; no instances.
     */
    private EpubOpenSourceConverter() {}

    /**
     * @param epubPath the EPUB file
     * @return one HTML page holding the body of every chapter in spine order
     */
    public static String convertEpubToHtml(Path epubPath) {
        // Each call builds its own parser and recovery service, so calls share no state.
        Book book = new EpubParser(new EpubRecoveryService()).parse(epubPath);
        // The charset meta is declared here because the chapter fragments bring no head of their
        // own.
        Document page = Jsoup.parse("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/></head><body></body></html>");
        page.title(book.getMetadata().getDisplayTitle());
        for (Chapter chapter : book.getChapters()) {
            // The navigation document is skipped so the table of contents is not repeated in the
            // page.
            if (chapter.isNavigationDocument() || chapter.getRawHtml() == null) continue;
            // Only the chapter's body content is copied, one section each; its own head and title
            // are dropped.
            page.body().appendElement("section").html(Jsoup.parse(chapter.getRawHtml()).body().html());
        }
        return page.outerHtml();
    }
}
