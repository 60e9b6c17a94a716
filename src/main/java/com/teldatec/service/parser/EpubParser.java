/*
 * Turns an EPUB zip archive into a Book by reading, in a fixed order, the OPF package file, its
 * metadata and version, the manifest, the spine, the table of contents, each spine chapter and the
 * image, CSS and font resources. The manifest map built from the OPF is shared by the spine, table
 * of contents, chapter and resource steps, and its hrefs are already prefixed with the OPF's
 * directory, so they are archive paths. When no OPF can be found or read, or the archive cannot be
 * opened, the half-filled book is marked corrupt and handed to the recovery service, whose result
 * is returned instead.
 */
package com.teldatec.service.parser;

import com.teldatec.model.Book;
import com.teldatec.model.BookImage;
import com.teldatec.model.BookMetadata;
import com.teldatec.model.Chapter;
import com.teldatec.model.TOCEntry;
import com.teldatec.model.enums.EPUBVersion;
import com.teldatec.model.enums.InputFormat;
import com.teldatec.service.recovery.EpubRecoveryService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses EPUB 2 and EPUB 3 files including corrupt/fixed variants.
 * Reads OPF manifest, spine, metadata, table of contents, and chapters.
 */
public class EpubParser extends AbstractParser {

    private static final Logger log = LoggerFactory.getLogger(EpubParser.class);

    private static final String CONTAINER_XML = "META-INF/container.xml";
    /**
     * Expected exact content of the "mimetype" entry after trimming.
     */
    private static final String MIME_EPUB = "application/epub+zip";

    /**
     * Receives the partially built book whenever the OPF cannot be located or read, or the archive
     * cannot be opened.
     */
    private final EpubRecoveryService recoveryService;

    public EpubParser(EpubRecoveryService recoveryService) {
        this.recoveryService = recoveryService;
    }

    @Override
    public Set<InputFormat> getSupportedFormats() {
        // Corrupt and fixed-layout variants are listed so the same parser is chosen for them;
        // parse itself only ever sets EPUB2 or EPUB3 as the source format.
        return Set.of(InputFormat.EPUB2, InputFormat.EPUB3,
                      InputFormat.EPUB_FIXED, InputFormat.EPUB_CORRUPT);
    }

    @Override
    public boolean canParse(Path filePath) {
        if (!isZipFile(filePath)) return false;
        String ext = getExtension(filePath);
        // A non-zip file was already rejected, so an .epub name alone is accepted without opening
        // the archive.
        if ("epub".equals(ext)) return true;

        // Check mimetype entry for files without an .epub extension
        try (ZipFile zip = new ZipFile(filePath.toFile())) {
            ZipEntry mimeEntry = zip.getEntry("mimetype");
            if (mimeEntry != null) {
                String mime = new String(
                    zip.getInputStream(mimeEntry).readAllBytes(), StandardCharsets.UTF_8).trim();
                return MIME_EPUB.equals(mime);
            }
        } catch (IOException e) {
            // not a readable zip
        }
        return false;
    }

    @Override
    public Book parse(Path filePath) {
        log.info("Parsing EPUB: {}", filePath);
        Book book = createBookShell(filePath);
        book.setSourceFormat(InputFormat.EPUB3); // may be overridden by parseOpfVersion

        try (ZipFile zip = new ZipFile(filePath.toFile())) {
            String opfPath = findOpfPath(zip, book);
            if (opfPath == null) {
                log.warn("Could not locate OPF in {}, attempting recovery", filePath);
                book.setCorrupt(true);
                return recoveryService.recover(filePath, book);
            }

            Document opfDoc = parseXmlEntry(zip, opfPath);
            if (opfDoc == null) {
                book.setCorrupt(true);
                return recoveryService.recover(filePath, book);
            }

            // The directory part keeps its trailing slash so manifest hrefs can be prefixed
            // directly: "OEBPS/content.opf" gives "OEBPS/", while "content.opf" gives "".
            String opfDir = opfPath.contains("/")
                ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

            // Metadata must be read before registerResources runs, because the cover meta stores a
            // manifest id that is later matched against manifest items and replaced by the image's
            // href.
            parseOpfMetadata(opfDoc, book);
            parseOpfVersion(opfDoc, book);

            // Build manifest: id → ManifestItem
            Map<String, ManifestItem> manifest = parseManifest(opfDoc, opfDir);

            // Parse spine order
            List<String> spine = parseSpine(opfDoc, manifest);
            book.setSpine(spine);
            book.getMetadata().setOpfPath(opfPath);

            // Parse TOC
            parseTOC(zip, opfDoc, manifest, opfDir, book);

            // Parse chapters from spine
            for (String itemHref : spine) {
                // Chapters are added in spine order, so the book's chapter order follows the
                // reading order rather than the manifest order.
                loadChapter(zip, itemHref, manifest, book);
            }

            // Register resources (images, CSS, fonts)
            registerResources(zip, manifest, book);

        } catch (IOException e) {
            // Only failures that surface as IOException from this block reach here; the helper
            // methods catch and log their own read errors.
            log.error("Failed to open EPUB archive {}: {}", filePath, e.getMessage());
            book.setCorrupt(true);
            book.addWarning("Archive open failed: " + e.getMessage());
            return recoveryService.recover(filePath, book);
        }

        // Reached only on the normal path; every recovery branch returns before fallback metadata
        // is applied or the book is marked parsed.
        applyFallbackMetadata(book, filePath);
        book.setParsed(true);
        log.info("EPUB parsed successfully: {} chapters, {} images",
            book.getChapterCount(), book.getImageCount());
        return book;
    }

    // ── OPF Discovery ──────────────────────────────────────────────────────

    private String findOpfPath(ZipFile zip, Book book) {
        // Try container.xml first
        ZipEntry containerEntry = zip.getEntry(CONTAINER_XML);
        // Without container.xml the book keeps a warning but parsing continues with whatever OPF
        // the scan finds.
        if (containerEntry == null) {
            book.addWarning("Missing " + CONTAINER_XML);
            return scanForOpf(zip);
        }
        try {
            String xml = readEntry(zip, containerEntry);
            Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
            Element rootfile = doc.selectFirst(
                "rootfile[media-type=application/oebps-package+xml]");
            if (rootfile != null) {
                // A matching rootfile without a full-path attribute yields an empty string, not
                // null, so the scan fallback is not tried in that case.
                return rootfile.attr("full-path");
            }
            // non-standard rootfile
            rootfile = doc.selectFirst("rootfile");
            if (rootfile != null) return rootfile.attr("full-path");
        } catch (Exception e) {
            log.warn("Could not parse container.xml: {}", e.getMessage());
        }
        return scanForOpf(zip);
    }

    /** Fallback: scan zip for any .opf file */
    private String scanForOpf(ZipFile zip) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // The match is case-sensitive and the first hit in archive order wins, so an archive
            // with several OPF files uses whichever comes first.
            if (entry.getName().endsWith(".opf")) {
                log.info("Found OPF by scan: {}", entry.getName());
                return entry.getName();
            }
        }
        return null;
    }

    // ── OPF Parsing ────────────────────────────────────────────────────────

    private void parseOpfVersion(Document opfDoc, Book book) {
        Element packageEl = opfDoc.selectFirst("package");
        // With no package element the version stays unset and the source format keeps the EPUB3
        // default from parse.
        if (packageEl != null) {
            String version = packageEl.attr("version");
            EPUBVersion epubVersion = EPUBVersion.fromString(version);
            book.getMetadata().setEpubVersion(epubVersion);
            book.setSourceFormat(epubVersion == EPUBVersion.EPUB2
                ? InputFormat.EPUB2 : InputFormat.EPUB3);
        }
    }

    private void parseOpfMetadata(Document opfDoc, Book book) {
        BookMetadata meta = book.getMetadata();
        Element metaEl = opfDoc.selectFirst("metadata");
        if (metaEl == null) {
            book.addWarning("OPF missing <metadata> element");
            return;
        }

        // Title
        Element titleEl = metaEl.selectFirst("dc|title, [property=dcterms:title]");
        if (titleEl == null) titleEl = metaEl.selectFirst("title");
        if (titleEl != null) meta.setTitle(safe(titleEl.text()));

        // Authors
        metaEl.select("dc|creator, creator").forEach(el ->
            meta.addAuthor(safe(el.text())));

        // Publisher
        Element pub = metaEl.selectFirst("dc|publisher, publisher");
        if (pub != null) meta.setPublisher(safe(pub.text()));

        // Language
        Element lang = metaEl.selectFirst("dc|language, language");
        if (lang != null) meta.setLanguage(safe(lang.text()));

        // Description
        Element desc = metaEl.selectFirst("dc|description, description");
        if (desc != null) meta.setDescription(safe(desc.text()));

        // Identifier
        Element id = metaEl.selectFirst("dc|identifier, identifier");
        if (id != null) {
            meta.setIdentifier(safe(id.text()));
            String scheme = id.attr("opf:scheme");
            // The scheme is lowercased, so "ISBN" and "isbn" are stored alike.
            if (!scheme.isBlank()) meta.setIdentifierType(scheme.toLowerCase());
        }

        // Publication date
        Element date = metaEl.selectFirst("dc|date, date");
        if (date != null) {
            try {
                String dateStr = safe(date.text());
                // Only an ISO date prefix is used: "2011-05-03T10:00Z" becomes 2011-05-03, "2011"
                // is too short and skipped, and "May 3, 2011" fails to parse and is ignored.
                if (dateStr.length() >= 10) {
                    meta.setPublicationDate(LocalDate.parse(dateStr.substring(0, 10)));
                }
            } catch (Exception ignored) {}
        }

        // Subjects
        metaEl.select("dc|subject, subject").forEach(el ->
            meta.addSubject(safe(el.text())));

        // Cover image
        Element coverMeta = metaEl.selectFirst("meta[name=cover]");
        if (coverMeta != null) {
            // This stores the manifest id named by the meta, which registerResources later swaps
            // for the image's archive path.
            meta.setCoverImagePath(coverMeta.attr("content"));
        }
    }

    private Map<String, ManifestItem> parseManifest(Document opfDoc, String opfDir) {
        // Insertion order follows the OPF; a repeated id replaces the earlier item but keeps the
        // first item's position.
        Map<String, ManifestItem> manifest = new LinkedHashMap<>();
        Elements items = opfDoc.select("manifest > item");
        for (Element item : items) {
            String id = item.attr("id");
            String href = opfDir + item.attr("href");
            String mediaType = item.attr("media-type");
            String properties = item.attr("properties");
            ManifestItem mi = new ManifestItem(id, href, mediaType, properties);
            manifest.put(id, mi);
        }
        return manifest;
    }

    private List<String> parseSpine(Document opfDoc, Map<String, ManifestItem> manifest) {
        List<String> spine = new ArrayList<>();
        Elements itemrefs = opfDoc.select("spine > itemref");
        for (Element itemref : itemrefs) {
            String idref = itemref.attr("idref");
            ManifestItem item = manifest.get(idref);
            // Itemrefs whose idref is missing from the manifest are dropped silently, while a
            // repeated idref is added again.
            if (item != null) {
                spine.add(item.href);
            }
        }
        return spine;
    }

    // ── TOC Parsing ─────────────────────────────────────────────────────────

    private void parseTOC(ZipFile zip, Document opfDoc, Map<String, ManifestItem> manifest,
                          String opfDir, Book book) {
        // EPUB3: nav document
        ManifestItem navItem = manifest.values().stream()
            .filter(i -> i.properties.contains("nav"))
            .findFirst().orElse(null);
        // The nav document is preferred, and when one exists the NCX is never read.
        if (navItem != null) {
            parseNavDocument(zip, navItem.href, book);
            return;
        }

        // EPUB2 fallback: NCX
        Element spineEl = opfDoc.selectFirst("spine[toc]");
        // When the spine names a toc id that is not in the manifest, no table of contents is built
        // and the media-type search below is not tried.
        if (spineEl != null) {
            String ncxId = spineEl.attr("toc");
            ManifestItem ncxItem = manifest.get(ncxId);
            if (ncxItem != null) {
                parseNcx(zip, ncxItem.href, book);
            }
        } else {
            // Look for an NCX item in the manifest
            manifest.values().stream()
                .filter(i -> i.mediaType.contains("ncx"))
                .findFirst()
                .ifPresent(i -> parseNcx(zip, i.href, book));
        }
    }

    private void parseNavDocument(ZipFile zip, String href, Book book) {
        // Unlike chapters and resources, the nav href is looked up exactly, without the
        // URL-decoded retry in findEntry.
        ZipEntry entry = zip.getEntry(href);
        if (entry == null) return;
        try {
            String html = readEntry(zip, entry);
            Document doc = Jsoup.parse(html);
            // Find <nav epub:type="toc">, wherever it stands among the document's navs; the first
            // nav is used only when none is marked as the table of contents.
            Element nav = doc.selectFirst("nav[epub:type=toc], nav[role=doc-toc]");
            if (nav == null) nav = doc.selectFirst("nav");
            if (nav == null) return;
            // Only the first ol under the chosen nav is read, and top-level entries start at depth
            // 0.
            parseNavOl(nav.selectFirst("ol"), null, 0, book);
        } catch (Exception e) {
            log.warn("Failed to parse nav document {}: {}", href, e.getMessage());
        }
    }

    private void parseNavOl(Element ol, TOCEntry parent, int depth, Book book) {
        if (ol == null) return;
        for (Element li : ol.children()) {
            // The search covers all descendants, so an li whose own label has no anchor takes the
            // first anchor from its nested list instead.
            Element a = li.selectFirst("a");
            if (a == null) continue;
            TOCEntry entry = new TOCEntry(a.text(), a.attr("href"));
            entry.setDepth(depth);
            if (parent == null) {
                book.addTOCEntry(entry);
            } else {
                parent.addChild(entry);
            }
            // The first nested ol becomes this entry's children, one depth level deeper.
            Element childOl = li.selectFirst("ol");
            if (childOl != null) {
                parseNavOl(childOl, entry, depth + 1, book);
            }
        }
    }

    private void parseNcx(ZipFile zip, String href, Book book) {
        ZipEntry entry = zip.getEntry(href);
        if (entry == null) return;
        try {
            String xml = readEntry(zip, entry);
            Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
            // The NCX path is recorded before any navPoint is read, so it is kept even if the map
            // is empty.
            book.getMetadata().setNcxPath(href);
            // Only top-level navPoints start the recursion; nested ones are reached through
            // parseNavPoint.
            Elements navPoints = doc.select("navMap > navPoint");
            for (Element np : navPoints) {
                parseNavPoint(np, null, 0, book);
            }
        } catch (Exception e) {
            log.warn("Failed to parse NCX {}: {}", href, e.getMessage());
        }
    }

    private void parseNavPoint(Element navPoint, TOCEntry parent, int depth, Book book) {
        String label = "";
        // The search covers descendants in document order, so a navPoint without its own label
        // takes the first label of a nested child.
        Element labelEl = navPoint.selectFirst("navLabel > text");
        if (labelEl != null) label = labelEl.text();

        String src = "";
        Element content = navPoint.selectFirst("content[src]");
        if (content != null) src = content.attr("src");

        TOCEntry entry = new TOCEntry(label, src);
        entry.setDepth(depth);
        try {
            // A missing or non-numeric playOrder parses as an error and the play order is left
            // unset.
            entry.setPlayOrder(Integer.parseInt(navPoint.attr("playOrder")));
        } catch (NumberFormatException ignored) {}

        if (parent == null) {
            book.addTOCEntry(entry);
        } else {
            parent.addChild(entry);
        }

        // The child combinator limits recursion to direct children, so deeper navPoints are not
        // visited twice.
        for (Element child : navPoint.select("> navPoint")) {
            parseNavPoint(child, entry, depth + 1, book);
        }
    }

    // ── Chapter Loading ─────────────────────────────────────────────────────

    private void loadChapter(ZipFile zip, String href, Map<String, ManifestItem> manifest, Book book) {
        // A spine item absent from the archive is skipped with a warning rather than failing the
        // whole parse.
        ZipEntry entry = findEntry(zip, href);
        if (entry == null) {
            book.addWarning("Spine item not found in archive: " + href);
            return;
        }

        // Find manifest item for this href
        ManifestItem item = manifest.values().stream()
            .filter(i -> i.href.equals(href))
            .findFirst().orElse(null);
        boolean isNav = item != null && item.properties.contains("nav");

        try {
            String html = readEntry(zip, entry);
            Document doc = Jsoup.parse(html);

            // The title comes from the HTML title first, then the first h1 or h2, then the file
            // name.
            String title = doc.title();
            if (title == null || title.isBlank()) {
                Element h1 = doc.selectFirst("h1, h2");
                title = h1 != null ? h1.text() : extractFilenameTitle(href);
            }

            Chapter chapter = new Chapter(href, title, href);
            chapter.setRawHtml(html);
            chapter.setNavigationDocument(isNav);
            chapter.setPlainText(doc.body() != null ? doc.body().text() : "");
            extractContentBlocks(doc, chapter);
            book.addChapter(chapter);

        } catch (Exception e) {
            log.warn("Failed to load chapter {}: {}", href, e.getMessage());
            book.addWarning("Chapter load failed: " + href);
        }
    }

    /** Adds a block to the chapter for each direct child of the document's body. */
    public static void extractContentBlocks(Document doc, Chapter chapter) {
        if (doc.body() == null) return;
        // Only direct children of body become blocks, so content wrapped in a single div falls to
        // the default case and becomes one paragraph holding all its text.
        for (Element el : doc.body().children()) {
            Chapter.ContentBlock block = htmlElementToBlock(el);
            if (block != null) chapter.addContentBlock(block);
        }
    }

    private static Chapter.ContentBlock htmlElementToBlock(Element el) {
        // Lowercasing lets upper-case tag names from XHTML sources hit the same cases.
        String tag = el.tagName().toLowerCase();
        Chapter.ContentBlock block;
        switch (tag) {
            case "h1":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_1, el.text()); break;
            case "h2":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_2, el.text()); break;
            case "h3":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_3, el.text()); break;
            case "h4":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_4, el.text()); break;
            case "h5":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_5, el.text()); break;
            case "h6":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HEADING_6, el.text()); break;
            case "p":    block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.PARAGRAPH, el.text()); break;
            case "blockquote": block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.BLOCKQUOTE, el.text()); break;
            case "pre": case "code": block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.CODE_BLOCK, el.text()); break;
            case "hr":   block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.HORIZONTAL_RULE, ""); break;
            case "ul":   block = buildListBlock(el, Chapter.ContentBlock.BlockType.UNORDERED_LIST); break;
            case "ol":   block = buildListBlock(el, Chapter.ContentBlock.BlockType.ORDERED_LIST); break;
            case "table": block = buildTableBlock(el); break;
            default:
                // Elements with no text, such as an empty div or an image-only wrapper, produce no
                // block and are dropped.
                block = el.text().isBlank() ? null
                    : new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.PARAGRAPH, el.text());
                break;
        }
        return block;
    }

    private static Chapter.ContentBlock buildListBlock(Element el, Chapter.ContentBlock.BlockType type) {
        Chapter.ContentBlock block = new Chapter.ContentBlock(type, "");
        List<String> items = new ArrayList<>();
        // Nested li elements are included as well, so a list item with a sub-list contributes its
        // own text including the inner text, followed by each inner item separately.
        el.select("li").forEach(li -> items.add(li.text()));
        block.setListItems(items);
        return block;
    }

    private static Chapter.ContentBlock buildTableBlock(Element el) {
        Chapter.ContentBlock block = new Chapter.ContentBlock(Chapter.ContentBlock.BlockType.TABLE, "");
        List<List<String>> rows = new ArrayList<>();
        el.select("tr").forEach(tr -> {
            List<String> cells = new ArrayList<>();
            // Rows of nested tables are collected too, and rows without td or th cells are
            // skipped.
            tr.select("td, th").forEach(cell -> cells.add(cell.text()));
            if (!cells.isEmpty()) rows.add(cells);
        });
        block.setTableRows(rows);
        return block;
    }

    // ── Resources ──────────────────────────────────────────────────────────

    private void registerResources(ZipFile zip, Map<String, ManifestItem> manifest, Book book) {
        for (ManifestItem item : manifest.values()) {
            if (item.mediaType.startsWith("image/")) {
                BookImage image = new BookImage(item.id, item.href, item.mediaType);
                // The cover meta value is compared as an id here; once matched, the path is
                // replaced with the href, so later items are compared against that href.
                if (item.id.equals(book.getMetadata().getCoverImagePath())
                        || item.properties.contains("cover-image")) {
                    image.setCoverImage(true);
                    book.getMetadata().setCoverImagePath(item.href);
                }
                book.addImage(image);
            } else if (item.mediaType.equals("text/css")) {
                ZipEntry entry = findEntry(zip, item.href);
                if (entry != null) {
                    try { book.addCssFile(item.href, readEntry(zip, entry)); }
                    catch (IOException ignored) {}
                }
            } else if (item.mediaType.contains("font")
                    || item.href.matches(".*\\.(ttf|otf|woff2?)$")) {
                ZipEntry entry = findEntry(zip, item.href);
                if (entry != null) {
                    try { book.addFont(item.href, zip.getInputStream(entry).readAllBytes()); }
                    catch (IOException ignored) {}
                }
            }
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private Document parseXmlEntry(ZipFile zip, String path) {
        ZipEntry entry = zip.getEntry(path);
        // A null result makes parse treat the OPF as unreadable and hand the book to recovery.
        if (entry == null) return null;
        try {
            String xml = readEntry(zip, entry);
            return Jsoup.parse(xml, "", Parser.xmlParser());
        } catch (IOException e) {
            log.warn("Failed to parse XML entry {}: {}", path, e.getMessage());
            return null;
        }
    }

    private String readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream is = zip.getInputStream(entry)) {
            // Every entry is decoded as UTF-8, whatever encoding the document itself declares.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private ZipEntry findEntry(ZipFile zip, String href) {
        ZipEntry entry = zip.getEntry(href);
        if (entry != null) return entry;
        // try URL-decoded variant
        try {
            // This lets hrefs such as "chapter%201.xhtml" find "chapter 1.xhtml"; the decoder also
            // turns '+' into a space.
            String decoded = URLDecoder.decode(href, StandardCharsets.UTF_8);
            return zip.getEntry(decoded);
        } catch (Exception e) {
            // A malformed percent sequence makes the decoder throw, which is treated as not found.
            return null;
        }
    }

    private String extractFilenameTitle(String href) {
        // Example: "OEBPS/text/chapter-01_intro.xhtml" gives "chapter 01 intro".
        String name = href.contains("/") ? href.substring(href.lastIndexOf('/') + 1) : href;
        int dot = name.lastIndexOf('.');
        // Requiring the dot past index 0 keeps names like ".hidden" whole.
        name = dot > 0 ? name.substring(0, dot) : name;
        return name.replace('-', ' ').replace('_', ' ');
    }

    // ── Inner types ─────────────────────────────────────────────────────────

    private static class ManifestItem {
        final String id;
        final String href;
        final String mediaType;
        final String properties;

        ManifestItem(String id, String href, String mediaType, String properties) {
            this.id = id;
            this.href = href;
            // Defaulting to empty strings lets callers use contains, startsWith and equals on
            // these fields without null checks.
            this.mediaType = mediaType != null ? mediaType : "";
            this.properties = properties != null ? properties : "";
        }
    }
}
