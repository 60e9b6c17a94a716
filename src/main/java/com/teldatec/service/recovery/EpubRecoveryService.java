/*
 * Salvages what it can from an EPUB whose archive or package may be damaged, filling a partially
 * built Book that the caller passes in. canRecover only checks for a leading ZIP signature.
 * recover then flags the book, reads every readable archive entry into one in-memory map keyed by
 * entry name, and runs that same map through the metadata, chapter, image and stylesheet passes in
 * a fixed order. The passes report progress as repair actions and warnings on the book, and they
 * catch per-entry failures so one bad entry does not stop the rest.
 */
package com.teldatec.service.recovery;

import com.teldatec.model.Book;
import com.teldatec.model.BookImage;
import com.teldatec.model.Chapter;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.parser.EpubParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recovery strategy for corrupted EPUB files.
 * 
 * <p>Progressively tries to salvage content from EPUBs with:</p>
 * <ul>
 *     <li>Broken ZIP structure</li>
 *     <li>Missing OPF package file</li>
 *     <li>Corrupted XHTML chapters</li>
 * </ul>
 */
public class EpubRecoveryService implements RecoveryStrategy {

    private static final Logger log = LoggerFactory.getLogger(EpubRecoveryService.class);

    /**
     * Reads up to the first four bytes and accepts the file only when the first two are the ZIP
     * signature letters P and K. A file shorter than two bytes leaves zeros in the buffer and is
     * rejected, and any I/O error also yields false.
     */
    @Override
    public boolean canRecover(Path filePath) {
        try {
            byte[] magic = new byte[4];
            try (var is = Files.newInputStream(filePath)) {
                is.read(magic);
            }
            return magic[0] == 'P' && magic[1] == 'K'; // ZIP magic bytes
        } catch (IOException e) { return false; }
    }

    /**
     * Mutates and returns the same partialBook. The flags are set before any extraction, so even a
     * total failure comes back marked corrupt, repaired and EPUB_CORRUPT. The title is resolved in
     * priority order: the OPF, then the first .xml entry, then the file name.
     */
    @Override
    public Book recover(Path filePath, Book partialBook) {
        log.warn("Attempting EPUB recovery for: {}", filePath);
        partialBook.setCorrupt(true);
        partialBook.setWasRepaired(true);
        partialBook.setSourceFormat(InputFormat.EPUB_CORRUPT);

        // --- Strategy 1: Record original file size ---
        backupFileInfo(filePath, partialBook);

        // --- Strategy 2: Try to open ZIP with fault tolerance ---
        Map<String, byte[]> recoveredEntries = extractZipEntries(filePath, partialBook);
        // With nothing extracted, no later pass has any input, so the book is marked parsed and
        // returned with only the failure warning.
        if (recoveredEntries.isEmpty()) {
            log.error("No entries could be extracted from {}", filePath);
            partialBook.addWarning("Complete recovery failure — no ZIP entries readable");
            partialBook.setParsed(true);
            return partialBook;
        }

        log.info("Recovered {} entries from corrupt EPUB", recoveredEntries.size());
        partialBook.addRepairAction("Extracted " + recoveredEntries.size() + " ZIP entries");

        // --- Strategy 3: Read metadata from any OPF file ---
        reconstructFromOpf(recoveredEntries, partialBook);

        // --- Strategy 4: Extract chapters from XHTML/HTML entries ---
        extractXhtmlChapters(recoveredEntries, partialBook);

        // --- Strategy 5: Extract images ---
        extractImages(recoveredEntries, partialBook);

        // --- Strategy 6: Extract CSS ---
        extractCss(recoveredEntries, partialBook);

        // --- Strategy 7: Reconstruct title from XML ---
        if (partialBook.getMetadata().getTitle() == null || partialBook.getMetadata().getTitle().isBlank()) {
            // Runs only when the OPF pass left the title null or blank, so a usable OPF title is
            // never overwritten.
            reconstructMetadataFromXml(recoveredEntries, partialBook);
        }

        // --- Fallback title ---
        if (partialBook.getMetadata().getTitle() == null || partialBook.getMetadata().getTitle().isBlank()) {
            String name = filePath.getFileName().toString();
            // Strips only the last extension, so my.book.epub becomes my.book. The check dot > 0
            // keeps a name that starts with a dot, such as .epub, whole.
            int dot = name.lastIndexOf('.');
            partialBook.getMetadata().setTitle(dot > 0 ? name.substring(0, dot) : name);
            partialBook.addRepairAction("Title recovered from filename");
        }

        partialBook.setParsed(true);
        log.info("EPUB recovery completed: {} chapters, {} images recovered",
            partialBook.getChapterCount(), partialBook.getImageCount());
        return partialBook;
    }

    /**
     * Stores the on-disk size in the metadata. If the size cannot be read, the field is left as it
     * was and recovery continues.
     */
    private void backupFileInfo(Path filePath, Book book) {
        try {
            long size = Files.size(filePath);
            book.getMetadata().setFileSizeBytes(size);
        } catch (IOException ignored) {}
    }

    /**
     * Attempts to extract all ZIP entries using multiple strategies.
     */
    private Map<String, byte[]> extractZipEntries(Path filePath, Book book) {
        // LinkedHashMap keeps entries in archive order, and the OPF and XML passes rely on that
        // order when they take the first matching entry.
        Map<String, byte[]> entries = new LinkedHashMap<>();

        // Try standard ZipFile first
        try (ZipFile zip = new ZipFile(filePath.toFile())) {
            var zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // Directory entries carry no content and are not stored.
                if (entry.isDirectory()) continue;
                try (InputStream is = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), is.readAllBytes());
                } catch (Exception e) {
                    book.addWarning("Could not read entry " + entry.getName() + ": " + e.getMessage());
                    log.debug("Skipping unreadable entry: {}", entry.getName());
                }
            }
            book.addRepairAction("ZIP opened successfully with standard reader");
            // Returning here skips the Commons Compress fallback whenever the standard reader
            // opened the archive.
            return entries;
        } catch (ZipException ze) {
            // Both a ZipException and any other IOException fall through to the fallback below;
            // only the log level differs.
            log.warn("Standard ZIP open failed ({}), trying recovery mode", ze.getMessage());
        } catch (IOException e) {
            log.error("IO error opening ZIP: {}", e.getMessage());
        }

        // Fallback: open ZIP with Apache Commons Compress
        try {
            // The fallback writes into the same map, so a name that is already stored is
            // overwritten rather than duplicated.
            var commonsZip = new org.apache.commons.compress.archivers.zip.ZipFile(filePath.toFile());
            var zipEntries = commonsZip.getEntries();
            while (zipEntries.hasMoreElements()) {
                ZipArchiveEntry entry = zipEntries.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream is = commonsZip.getInputStream(entry)) {
                    entries.put(entry.getName(), is.readAllBytes());
                } catch (Exception e) {
                    book.addWarning("Commons ZIP: could not read " + entry.getName());
                }
            }
            commonsZip.close();
            book.addRepairAction("ZIP opened in Commons Compress recovery mode");
        } catch (Exception e) {
            // When this reader fails too, the returned map may be empty, which makes recover stop
            // early.
            log.error("Commons Compress ZIP open also failed: {}", e.getMessage());
            book.addWarning("All ZIP recovery methods failed: " + e.getMessage());
        }

        return entries;
    }

    /**
     * Uses only the first entry whose name ends with .opf, in archive order. In the selectors,
     * dc|title matches tags written with the dc prefix and title matches unprefixed ones, and
     * whichever comes first in the document is taken. Each creator element is passed to addAuthor.
     * The title is set even when the element's text is blank, and recover checks for that
     * afterwards. Any parse failure becomes a warning.
     */
    private void reconstructFromOpf(Map<String, byte[]> entries, Book book) {
        // Find any .opf file
        entries.entrySet().stream()
            .filter(e -> e.getKey().endsWith(".opf"))
            .findFirst()
            .ifPresent(e -> {
                try {
                    String xml = new String(e.getValue(), StandardCharsets.UTF_8);
                    Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
                    // Extract title
                    var titleEl = doc.selectFirst("dc|title, title");
                    if (titleEl != null) book.getMetadata().setTitle(titleEl.text());
                    // Extract authors
                    doc.select("dc|creator, creator").forEach(el ->
                        book.getMetadata().addAuthor(el.text()));
                    // Extract publisher
                    var pubEl = doc.selectFirst("dc|publisher, publisher");
                    if (pubEl != null) book.getMetadata().setPublisher(pubEl.text());
                    // Extract language
                    var langEl = doc.selectFirst("dc|language, language");
                    if (langEl != null) book.getMetadata().setLanguage(langEl.text());
                    book.addRepairAction("OPF metadata recovered from " + e.getKey());
                } catch (Exception ex) {
                    book.addWarning("OPF reconstruction failed: " + ex.getMessage());
                }
            });
    }

    /**
     * Names are matched case-insensitively against .xhtml, .html and .htm. Chapters are added in
     * plain string order of entry name, so ch10.xhtml sorts before ch2.xhtml. Bytes are decoded as
     * UTF-8 regardless of any encoding the file declares.
     */
    private void extractXhtmlChapters(Map<String, byte[]> entries, Book book) {
        // Collect XHTML/HTML entries, ordered by entry name
        var htmlEntries = entries.entrySet().stream()
            .filter(e -> {
                String n = e.getKey().toLowerCase();
                return n.endsWith(".xhtml") || n.endsWith(".html") || n.endsWith(".htm");
            })
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .toList();

        for (var entry : htmlEntries) {
            try {
                String html = new String(entry.getValue(), StandardCharsets.UTF_8);
                Document doc = Jsoup.parse(html);

                // The title falls back from the document title to the first h1 or h2 in document
                // order, and then to a name derived from the entry path.
                String title = doc.title();
                if (title == null || title.isBlank()) {
                    var h1 = doc.selectFirst("h1, h2");
                    title = h1 != null ? h1.text() : filenameToTitle(entry.getKey());
                }

                String href = entry.getKey();
                Chapter chapter = new Chapter(href, title, href);
                chapter.setRawHtml(html);
                // Body text is empty when jsoup returns no body.
                chapter.setPlainText(doc.body() != null ? doc.body().text() : "");
                EpubParser.extractContentBlocks(doc, chapter);
                book.addChapter(chapter);
            } catch (Exception e) {
                book.addWarning("Could not parse chapter " + entry.getKey() + ": " + e.getMessage());
            }
        }

        // The count is the number of matching entries, including any that failed to parse above.
        if (!htmlEntries.isEmpty()) {
            book.addRepairAction("Recovered " + htmlEntries.size() + " chapters from raw XHTML/HTML entries");
        }
    }

    /**
     * The type is chosen only from the lower-cased extension, never from the file content. For
     * example, photo.JPG becomes image/jpeg, while the image keeps its original-case name. Entries
     * with any other extension are ignored. The entry's byte array is passed to the image as its
     * data.
     */
    private void extractImages(Map<String, byte[]> entries, Book book) {
        int count = 0;
        for (var entry : entries.entrySet()) {
            String key = entry.getKey().toLowerCase();
            String mimeType = null;
            if (key.endsWith(".jpg") || key.endsWith(".jpeg")) { mimeType = "image/jpeg"; }
            else if (key.endsWith(".png"))  { mimeType = "image/png"; }
            else if (key.endsWith(".gif"))  { mimeType = "image/gif"; }
            else if (key.endsWith(".svg"))  { mimeType = "image/svg+xml"; }
            else if (key.endsWith(".webp")) { mimeType = "image/webp"; }

            if (mimeType != null) {
                var image = new BookImage(entry.getKey(), entry.getKey(), mimeType);
                image.setData(entry.getValue());
                image.setSizeBytes(entry.getValue().length);
                book.addImage(image);
                count++;
            }
        }
        if (count > 0) book.addRepairAction("Recovered " + count + " images");
    }

    /**
     * Each entry ending in .css, in any letter case, is decoded as UTF-8 and added under its entry
     * name. No repair action is recorded for stylesheets.
     */
    private void extractCss(Map<String, byte[]> entries, Book book) {
        entries.entrySet().stream()
            .filter(e -> e.getKey().toLowerCase().endsWith(".css"))
            .forEach(e -> {
                String css = new String(e.getValue(), StandardCharsets.UTF_8);
                book.addCssFile(e.getKey(), css);
            });
    }

    /**
     * Looks only at the first entry ending in .xml, in archive order, and takes the first title or
     * dc:title element whose text is not blank. Parse errors are swallowed, which leaves the title
     * unset for the file-name fallback in recover.
     */
    private void reconstructMetadataFromXml(Map<String, byte[]> entries, Book book) {
        // Try to find any XML metadata
        entries.entrySet().stream()
            .filter(e -> e.getKey().toLowerCase().endsWith(".xml"))
            .findFirst()
            .ifPresent(e -> {
                try {
                    String xml = new String(e.getValue(), StandardCharsets.UTF_8);
                    Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
                    var titleEl = doc.selectFirst("title, dc|title");
                    if (titleEl != null && !titleEl.text().isBlank()) {
                        book.getMetadata().setTitle(titleEl.text());
                        book.addRepairAction("Title reconstructed from XML: " + e.getKey());
                    }
                } catch (Exception ignored) {}
            });
    }

    /**
     * Drops the directories and the last extension, then turns hyphens and underscores into
     * spaces. For example, OEBPS/Text/chapter_01-intro.xhtml gives chapter 01 intro.
     */
    private String filenameToTitle(String href) {
        String name = href.contains("/") ? href.substring(href.lastIndexOf('/') + 1) : href;
        int dot = name.lastIndexOf('.');
        name = dot > 0 ? name.substring(0, dot) : name;
        return name.replace('-', ' ').replace('_', ' ');
    }
}
