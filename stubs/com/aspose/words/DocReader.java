// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

/**
 * Reads the input formats into a {@link Document}, detecting the format from the content:
 * DOCX (POI), DOC (POI HWPF), RTF (Swing RTF kit, text only), ODT and EPUB (zip + jsoup),
 * HTML/XHTML and XML (jsoup), PDF (PDFBox text and page images, one page break per page),
 * PNG/JPEG/GIF/BMP/TIFF (ImageIO, one section per frame) and anything else as plain
 * text/Markdown (blank lines split paragraphs, leading '#' marks headings).
 */
final class DocReader {
    private static final Pattern HEADING_STYLE = Pattern.compile("(?i)heading\\s*([1-6])");
    private static final Pattern MD_IMAGE = Pattern.compile("!\\[[^]]*]\\(([^)\\s]+)[^)]*\\)");

    private DocReader() { }

    static void read(Document doc, byte[] data, int loadFormat, Path baseDir) throws Exception {
        if (loadFormat == LoadFormat.HTML) {
            readHtml(doc, decode(data), fileResolver(baseDir));
        } else if (startsWith(data, "PK")) {
            readZip(doc, data);
        } else if (data.length > 4 && (data[0] & 0xFF) == 0xD0 && (data[1] & 0xFF) == 0xCF) {
            readDoc(doc, data);
        } else if (startsWith(data, "{\\rtf")) {
            readRtf(doc, data);
        } else if (startsWith(data, "%PDF")) {
            readPdf(doc, data);
        } else if (isImage(data)) {
            readImages(doc, data);
        } else {
            String text = decode(data);
            String head = text.stripLeading().toLowerCase();
            if (head.startsWith("<")) {
                if (head.contains("<html") || head.contains("<body") || head.startsWith("<!doctype html")) {
                    readHtml(doc, text, fileResolver(baseDir));
                } else {
                    readXml(doc, text);
                }
            } else {
                readText(doc, text, fileResolver(baseDir));
            }
        }
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isImage(byte[] d) {
        return d.length > 4 && ((d[0] & 0xFF) == 0x89 && d[1] == 'P' || (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8
                || startsWith(d, "GIF8") || startsWith(d, "II*") && d[3] == 0 || startsWith(d, "MM") && d[2] == 0 && d[3] == 42
                || startsWith(d, "BM") && d.length > 10 && d[6] == 0 && d[7] == 0 && d[8] == 0 && d[9] == 0);
    }

    /** UTF-8 (BOM skipped), falling back to windows-1252 for other bytes. */
    static String decode(byte[] data) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("windows-1252"));
        }
    }

    static BufferedImage image(byte[] bytes) {
        try {
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /** Resolves image sources: data URIs, and local files relative to the document's folder. */
    private static Function<String, byte[]> fileResolver(Path baseDir) {
        return src -> {
            if (baseDir == null || src.contains(":")) {
                return null;
            }
            try {
                return Files.readAllBytes(baseDir.resolve(URLDecoder.decode(src, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return null;
            }
        };
    }

    private static void addImage(Document doc, String src, Function<String, byte[]> resolver) {
        byte[] bytes;
        if (src.startsWith("data:") && src.contains(",")) {
            try {
                bytes = Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
        } else {
            bytes = resolver.apply(src);
        }
        BufferedImage image = image(bytes);
        if (image != null) {
            doc.add(Block.image(image));
        }
    }

    private static void addParagraph(Document doc, String text, int level) {
        String t = text.replace('\u00A0', ' ').strip();
        if (!t.isEmpty()) {
            doc.add(Block.paragraph(t, level));
        }
    }

    // ── HTML / XML ────────────────────────────────────────────────

    static void readHtml(Document doc, String html, Function<String, byte[]> resolver) {
        org.jsoup.nodes.Document page = Jsoup.parse(html);
        walk(doc, page.body(), resolver);
    }

    /** Block elements become paragraphs, h1-h6 headings, img images; inline text is gathered. */
    private static void walk(Document doc, Element parent, Function<String, byte[]> resolver) {
        StringBuilder inline = new StringBuilder();
        for (Node node : parent.childNodes()) {
            if (node instanceof TextNode t) {
                inline.append(t.text());
            } else if (node instanceof Element e) {
                String name = e.normalName();
                if (name.equals("script") || name.equals("style") || name.equals("head")) {
                    continue;
                }
                boolean heading = name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1));
                if (heading) {
                    addParagraph(doc, inline.toString(), 0);
                    inline.setLength(0);
                    addParagraph(doc, e.text(), Math.min(6, name.charAt(1) - '0'));
                } else if (name.equals("img")) {
                    addParagraph(doc, inline.toString(), 0);
                    inline.setLength(0);
                    addImage(doc, e.attr("src"), resolver);
                } else if (name.equals("br")) {
                    inline.append(' ');
                } else if (e.isBlock() || !e.select("img").isEmpty()) {
                    addParagraph(doc, inline.toString(), 0);
                    inline.setLength(0);
                    walk(doc, e, resolver);
                } else {
                    inline.append(e.text());
                }
            }
        }
        addParagraph(doc, inline.toString(), 0);
    }

    /** Every element with text of its own gives one paragraph. */
    private static void readXml(Document doc, String xml) {
        // Any XML, Word's Flat OPC and WordML included, gives only one unformatted paragraph per
        // element that has text of its own here; Aspose.Words reads those Word XML formats as full
        // documents.
        for (Element e : Jsoup.parse(xml, "", Parser.xmlParser()).getAllElements()) {
            addParagraph(doc, e.ownText(), 0);
        }
    }

    // ── Zip based: DOCX, EPUB, ODT ────────────────────────────────

    private static void readZip(Document doc, byte[] data) throws Exception {
        Map<String, byte[]> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.put(e.getName(), in.readAllBytes());
            }
        }
        if (zip.containsKey("word/document.xml")) {
            readDocx(doc, data);
        } else if (zip.containsKey("META-INF/container.xml")) {
            readEpub(doc, zip);
        } else if (zip.containsKey("content.xml")) {
            readOdt(doc, zip);
        } else {
            throw new IOException("Unsupported zip-based document");
        }
    }

    private static void readDocx(Document doc, byte[] data) throws IOException {
        try (XWPFDocument x = new XWPFDocument(new ByteArrayInputStream(data))) {
            for (IBodyElement element : x.getBodyElements()) {
                if (element instanceof XWPFParagraph p) {
                    if (p.isPageBreak()) {
                        doc.add(Block.pageBreak());
                    }
                    Matcher m = HEADING_STYLE.matcher(p.getStyle() == null ? "" : p.getStyle());
                    int level = m.find() ? Integer.parseInt(m.group(1)) : 0;
                    StringBuilder text = new StringBuilder();
                    for (XWPFRun run : p.getRuns()) {
                        for (CTBr br : run.getCTR().getBrList()) {
                            if (br.getType() == STBrType.PAGE) {
                                addParagraph(doc, text.toString(), level);
                                text.setLength(0);
                                doc.add(Block.pageBreak());
                            }
                        }
                        text.append(run.text());
                        // Embedded pictures are added as separate blocks ahead of the paragraph
                        // text, which is added after the loop, so an inline image moves before its
                        // paragraph; Aspose.Words keeps inline images at their place in the text.
                        for (XWPFPicture pic : run.getEmbeddedPictures()) {
                            BufferedImage image = image(pic.getPictureData().getData());
                            if (image != null) {
                                doc.add(Block.image(image));
                            }
                        }
                    }
                    addParagraph(doc, text.toString(), level);
                } else if (element instanceof XWPFTable t) {
                    // Tables are flattened in this stub to one plain paragraph per row, with the
                    // cell texts joined by " | "; Aspose.Words keeps them as tables with their
                    // cells and formatting.
                    for (XWPFTableRow row : t.getRows()) {
                        StringBuilder line = new StringBuilder();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            line.append(line.length() > 0 ? " | " : "").append(cell.getText());
                        }
                        addParagraph(doc, line.toString(), 0);
                    }
                }
            }
        }
    }

    /** Spine documents in order, a page break between them; images come from the zip. */
    private static void readEpub(Document doc, Map<String, byte[]> zip) throws IOException {
        String container = new String(zip.get("META-INF/container.xml"), StandardCharsets.UTF_8);
        String opfPath = Jsoup.parse(container, "", Parser.xmlParser()).select("rootfile").attr("full-path");
        byte[] opfBytes = zip.get(opfPath);
        if (opfBytes == null) {
            throw new IOException("EPUB package document not found: " + opfPath);
        }
        org.jsoup.nodes.Document opf = Jsoup.parse(decode(opfBytes), "", Parser.xmlParser());
        Map<String, String> manifest = new HashMap<>();
        for (Element item : opf.select("manifest > item")) {
            manifest.put(item.attr("id"), item.attr("href"));
        }
        boolean first = true;
        for (Element ref : opf.select("spine > itemref")) {
            String href = manifest.get(ref.attr("idref"));
            String chapterPath = href == null ? null : zipResolve(opfPath, href);
            if (chapterPath == null || !zip.containsKey(chapterPath)) {
                continue;
            }
            if (!first) {
                doc.add(Block.pageBreak());
            }
            first = false;
            readHtml(doc, decode(zip.get(chapterPath)),
                    src -> src.contains(":") ? null : zip.get(zipResolve(chapterPath, src)));
        }
    }

    /** Resolves {@code href} against the folder of the zip entry {@code from}. */
    private static String zipResolve(String from, String href) {
        String h = URLDecoder.decode(href.replace("+", "%2B"), StandardCharsets.UTF_8);
        int hash = h.indexOf('#');
        if (hash >= 0) {
            h = h.substring(0, hash);
        }
        int slash = from.lastIndexOf('/');
        String joined = (slash >= 0 ? from.substring(0, slash + 1) : "") + h;
        java.util.Deque<String> parts = new java.util.ArrayDeque<>();
        for (String part : joined.split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }

    private static void readOdt(Document doc, Map<String, byte[]> zip) {
        org.jsoup.nodes.Document content = Jsoup.parse(decode(zip.get("content.xml")), "", Parser.xmlParser());
        for (Element e : content.getAllElements()) {
            switch (e.tagName()) {
                case "text:h" -> addParagraph(doc, e.text(), Math.max(1, Math.min(6,
                        parseInt(e.attr("text:outline-level")))));
                case "text:p" -> {
                    if (e.attr("text:style-name").equals("PageBreak")) {
                        doc.add(Block.pageBreak());
                    }
                    addParagraph(doc, e.text(), 0);
                }
                case "draw:image" -> {
                    BufferedImage image = image(zip.get(e.attr("xlink:href")));
                    if (image != null) {
                        doc.add(Block.image(image));
                    }
                }
                default -> { }
            }
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ── Legacy binary, RTF, PDF, images, text ────────────────────

    private static void readDoc(Document doc, byte[] data) throws IOException {
        try (HWPFDocument h = new HWPFDocument(new ByteArrayInputStream(data))) {
            Range range = h.getRange();
            for (int i = 0; i < range.numParagraphs(); i++) {
                org.apache.poi.hwpf.usermodel.Paragraph p = range.getParagraph(i);
                String style = h.getStyleSheet().getStyleDescription(p.getStyleIndex()) == null ? ""
                        : h.getStyleSheet().getStyleDescription(p.getStyleIndex()).getName();
                Matcher m = HEADING_STYLE.matcher(style == null ? "" : style);
                String[] pages = p.text().split("\f", -1);
                for (int k = 0; k < pages.length; k++) {
                    if (k > 0) {
                        doc.add(Block.pageBreak());
                    }
                    addParagraph(doc, pages[k].replaceAll("[\\x00-\\x08\\x0B\\x0E-\\x1F]", " "),
                            m.find(0) ? Integer.parseInt(m.group(1)) : 0);
                }
            }
        }
    }

    private static void readRtf(Document doc, byte[] data) throws Exception {
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document styled = kit.createDefaultDocument();
        // Only the plain text of the RTF is kept, one paragraph per line; Aspose.Words also keeps
        // its formatting, tables and images.
        kit.read(new StringReader(new String(data, StandardCharsets.ISO_8859_1)), styled, 0);
        for (String line : styled.getText(0, styled.getLength()).split("\\R")) {
            addParagraph(doc, line, 0);
        }
    }

    private static void readPdf(Document doc, byte[] data) throws IOException {
        try (PDDocument pdf = Loader.loadPDF(data)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setParagraphEnd("\n\n");
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                if (i > 1) {
                    doc.add(Block.pageBreak());
                }
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                // PDF text comes back here as unformatted paragraphs, and the page's images are
                // all added after its text rather than where they sit on the page; Aspose.Words
                // keeps text formatting and image placement.
                for (String para : stripper.getText(pdf).split("\\n\\s*\\n")) {
                    addParagraph(doc, para.replaceAll("\\s*\\R\\s*", " "), 0);
                }
                PDResources resources = pdf.getPage(i - 1).getResources();
                if (resources != null) {
                    for (COSName name : resources.getXObjectNames()) {
                        if (resources.getXObject(name) instanceof PDImageXObject img) {
                            doc.add(Block.image(img.getImage()));
                        }
                    }
                }
            }
        }
    }

    /** One section per image frame (multi-frame TIFF gives several). */
    private static void readImages(Document doc, byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported image format");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                int count = Math.max(1, reader.getNumImages(true));
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        doc.newSection();
                    }
                    doc.add(Block.image(reader.read(i)));
                }
            } finally {
                reader.dispose();
            }
        }
    }

    /** Plain text or Markdown: blank lines split paragraphs, '#' lines are headings. */
    private static void readText(Document doc, String text, Function<String, byte[]> resolver) {
        StringBuilder para = new StringBuilder();
        for (String line : (text + "\n").split("\\R", -1)) {
            String t = line.strip();
            Matcher img = MD_IMAGE.matcher(t);
            int hashes = 0;
            while (hashes < t.length() && hashes < 7 && t.charAt(hashes) == '#') {
                hashes++;
            }
            boolean heading = hashes >= 1 && hashes <= 6 && t.length() > hashes && t.charAt(hashes) == ' ';
            if (t.isEmpty() || heading || img.matches()) {
                addParagraph(doc, para.toString(), 0);
                para.setLength(0);
                if (heading) {
                    addParagraph(doc, t.substring(hashes), hashes);
                } else if (img.matches()) {
                    addImage(doc, img.group(1), resolver);
                }
            } else {
                para.append(para.length() > 0 ? " " : "").append(t);
            }
        }
    }
}
