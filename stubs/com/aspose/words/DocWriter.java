// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Writes a {@link Document}. Formats with pages (PDF, PNG, JPEG, GIF, BMP, TIFF, SVG) draw the
 * {@link PageLayout} and the watermark diagonally across each page. Flowing formats write the
 * blocks in order, sections separated by page breaks, the watermark as a first paragraph:
 * DOCX (POI), ODT and EPUB 3 (plain zips built here), HTML, Markdown. DOC is a stand-in: the
 * legacy binary format cannot be written with the libraries at hand, so RTF is written instead
 * (Word opens it; this stand-in reads it back).
 */
final class DocWriter {
    /** Text width used to size images in flowing formats (Letter with 1 inch margins). */
    private static final double FLOW_WIDTH = 468;

    private DocWriter() { }

    static void write(Document doc, SaveOptions options, OutputStream out, Path path) throws Exception {
        int format = options.getSaveFormat();
        boolean base64 = path == null || options instanceof HtmlSaveOptions h && h.exportImagesAsBase64;
        Function<BufferedImage, String> imageSrc = base64 ? DocWriter::dataUri : besideFile(path);
        switch (format) {
            case SaveFormat.DOCX -> writeDocx(flowBlocks(doc), out);
            case SaveFormat.DOC -> out.write(rtf(flowBlocks(doc)).getBytes(StandardCharsets.US_ASCII));
            case SaveFormat.ODT -> writeOdt(flowBlocks(doc), out);
            case SaveFormat.EPUB -> writeEpub(flowBlocks(doc), out);
            case SaveFormat.HTML -> out.write(html(flowBlocks(doc), imageSrc).getBytes(StandardCharsets.UTF_8));
            case SaveFormat.MARKDOWN -> out.write(markdown(flowBlocks(doc), imageSrc).getBytes(StandardCharsets.UTF_8));
            case SaveFormat.PDF -> {
                try (PDDocument pdf = toPdf(doc)) {
                    pdf.save(out);
                }
            }
            case SaveFormat.SVG -> out.write(svg(doc, options instanceof ImageSaveOptions o ? o.pageSet : null)
                    .getBytes(StandardCharsets.UTF_8));
            case SaveFormat.PNG, SaveFormat.JPEG, SaveFormat.GIF, SaveFormat.BMP, SaveFormat.TIFF ->
                    writeImages(doc, options instanceof ImageSaveOptions o ? o : new ImageSaveOptions(format), out);
            default -> throw new IllegalArgumentException("Unsupported save format: " + format);
        }
    }

    /** Blocks of all sections, page breaks between sections, the watermark paragraph first. */
    private static List<Block> flowBlocks(Document doc) {
        List<Block> blocks = new ArrayList<>();
        if (doc.watermarkText() != null) {
            blocks.add(Block.paragraph(doc.watermarkText(), 0));
        }
        for (int i = 0; i < doc.sections.size(); i++) {
            if (i > 0) {
                blocks.add(Block.pageBreak());
            }
            blocks.addAll(doc.sections.get(i).blocks);
        }
        return blocks;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static String dataUri(BufferedImage image) {
        try {
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(image));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes images beside {@code path} as {@code <name>.001.png}, ... and returns their names. */
    private static Function<BufferedImage, String> besideFile(Path path) {
        String stem = path.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        int[] count = {0};
        return image -> {
            String name = String.format("%s.%03d.png", stem, ++count[0]);
            try {
                Files.write(path.resolveSibling(name), png(image));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return name;
        };
    }

    /** Image size in points for flowing formats: 96 dpi, scaled down to the text width. */
    private static double[] flowSize(BufferedImage image) {
        double w = image.getWidth() * 0.75;
        double h = image.getHeight() * 0.75;
        double scale = Math.min(1, FLOW_WIDTH / w);
        return new double[] {w * scale, h * scale};
    }

    static String xml(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? ' ' : c);
            }
        }
        return b.toString();
    }

    private static String title(List<Block> blocks) {
        for (Block b : blocks) {
            if (b.kind == Block.Kind.PARAGRAPH && b.level > 0) {
                return b.text;
            }
        }
        return "Document";
    }

    // ── Flowing formats ───────────────────────────────────────────

    private static void writeDocx(List<Block> blocks, OutputStream out) throws Exception {
        try (XWPFDocument x = new XWPFDocument()) {
            boolean pageBreak = false;
            int images = 0;
            for (Block b : blocks) {
                if (b.kind == Block.Kind.PAGE_BREAK) {
                    pageBreak = true;
                    continue;
                }
                XWPFParagraph p = x.createParagraph();
                p.setPageBreak(pageBreak);
                pageBreak = false;
                XWPFRun run = p.createRun();
                if (b.kind == Block.Kind.IMAGE) {
                    double[] size = flowSize(b.image);
                    run.addPicture(new ByteArrayInputStream(png(b.image)), XWPFDocument.PICTURE_TYPE_PNG,
                            "image" + (++images) + ".png", Units.toEMU(size[0]), Units.toEMU(size[1]));
                } else {
                    if (b.level > 0) {
                        p.setStyle("Heading" + b.level);
                        run.setBold(true);
                        run.setFontSize(PageLayout.fontSize(b.level));
                    }
                    run.setText(b.text);
                }
            }
            x.write(out);
        }
    }

    /** The stand-in for DOC output: RTF 1.x with headings, page breaks and PNG pictures. */
    private static String rtf(List<Block> blocks) throws IOException {
        StringBuilder s = new StringBuilder("{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0 Times New Roman;}}\\uc1\n");
        for (Block b : blocks) {
            switch (b.kind) {
                case PAGE_BREAK -> s.append("\\page\n");
                case IMAGE -> {
                    double[] size = flowSize(b.image);
                    s.append("{\\pard{\\*\\shppict{\\pict\\pngblip\\picw").append(b.image.getWidth())
                            .append("\\pich").append(b.image.getHeight())
                            .append("\\picwgoal").append(Math.round(size[0] * 20))
                            .append("\\pichgoal").append(Math.round(size[1] * 20)).append('\n');
                    byte[] png = png(b.image);
                    for (int i = 0; i < png.length; i++) {
                        s.append(String.format("%02x", png[i] & 0xFF)).append(i % 64 == 63 ? "\n" : "");
                    }
                    s.append("}}\\par}\n");
                }
                default -> {
                    s.append("{\\pard");
                    if (b.level > 0) {
                        s.append("\\b\\fs").append(Math.round(PageLayout.fontSize(b.level) * 2));
                    }
                    s.append(' ');
                    for (char c : b.text.toCharArray()) {
                        if (c == '\\' || c == '{' || c == '}') {
                            s.append('\\').append(c);
                        } else if (c == '\n') {
                            s.append("\\line ");
                        } else if (c > 127) {
                            s.append("\\u").append((int) (short) c).append('?');
                        } else if (c >= 0x20) {
                            s.append(c);
                        }
                    }
                    s.append("\\par}\n");
                }
            }
        }
        return s.append('}').toString();
    }

    /** XHTML body markup for the blocks (used by HTML and EPUB). */
    private static String xhtmlBody(List<Block> blocks, Function<BufferedImage, String> imageSrc) {
        StringBuilder s = new StringBuilder();
        for (Block b : blocks) {
            switch (b.kind) {
                case PAGE_BREAK -> s.append("<div style=\"page-break-before:always\"></div>\n");
                case IMAGE -> {
                    double[] size = flowSize(b.image);
                    s.append("<p><img src=\"").append(imageSrc.apply(b.image)).append("\" alt=\"\" width=\"")
                            .append(Math.round(size[0] / 0.75)).append("\"/></p>\n");
                }
                default -> {
                    String tag = b.level > 0 ? "h" + b.level : "p";
                    s.append('<').append(tag).append('>').append(xml(b.text)).append("</").append(tag).append(">\n");
                }
            }
        }
        return s.toString();
    }

    private static String html(List<Block> blocks, Function<BufferedImage, String> imageSrc) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>" + xml(title(blocks))
                + "</title></head>\n<body>\n" + xhtmlBody(blocks, imageSrc) + "</body></html>\n";
    }

    private static String markdown(List<Block> blocks, Function<BufferedImage, String> imageSrc) {
        StringBuilder s = new StringBuilder();
        for (Block b : blocks) {
            switch (b.kind) {
                case PAGE_BREAK -> { }
                case IMAGE -> s.append("![](").append(imageSrc.apply(b.image)).append(")\n\n");
                default -> s.append(b.level > 0 ? "#".repeat(b.level) + " " : "").append(b.text).append("\n\n");
            }
        }
        return s.toString();
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data, boolean stored) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** EPUB 3: one XHTML chapter per page-break-separated run of blocks, images as PNG files. */
    private static void writeEpub(List<Block> blocks, OutputStream out) throws IOException {
        List<List<Block>> chapters = new ArrayList<>();
        chapters.add(new ArrayList<>());
        for (Block b : blocks) {
            if (b.kind == Block.Kind.PAGE_BREAK) {
                chapters.add(new ArrayList<>());
            } else {
                chapters.get(chapters.size() - 1).add(b);
            }
        }
        String title = xml(title(blocks));
        StringBuilder manifest = new StringBuilder(
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n");
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            putEntry(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII), true);
            putEntry(zip, "META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>\n").getBytes(StandardCharsets.UTF_8), false);
            int[] images = {0};
            Map<String, BufferedImage> imageFiles = new java.util.LinkedHashMap<>();
            for (int c = 0; c < chapters.size(); c++) {
                String name = "chapter" + (c + 1) + ".xhtml";
                String body = xhtmlBody(chapters.get(c), image -> {
                    String file = "images/image" + (++images[0]) + ".png";
                    imageFiles.put(file, image);
                    return file;
                });
                putEntry(zip, "OEBPS/" + name, xhtml(title, body).getBytes(StandardCharsets.UTF_8), false);
                manifest.append("<item id=\"c").append(c + 1).append("\" href=\"").append(name)
                        .append("\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("<itemref idref=\"c").append(c + 1).append("\"/>");
                nav.append("<li><a href=\"").append(name).append("\">").append(c + 1).append("</a></li>");
            }
            int id = 0;
            for (Map.Entry<String, BufferedImage> f : imageFiles.entrySet()) {
                putEntry(zip, "OEBPS/" + f.getKey(), png(f.getValue()), false);
                manifest.append("<item id=\"img").append(++id).append("\" href=\"").append(f.getKey())
                        .append("\" media-type=\"image/png\"/>\n");
            }
            putEntry(zip, "OEBPS/nav.xhtml", xhtml(title, "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav>")
                    .getBytes(StandardCharsets.UTF_8), false);
            putEntry(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">\n"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"uid\">urn:uuid:" + UUID.randomUUID() + "</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:language>en</dc:language>"
                    + "<meta property=\"dcterms:modified\">" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
                    + "</meta></metadata>\n<manifest>\n" + manifest + "</manifest>\n<spine>" + spine
                    + "</spine>\n</package>\n").getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><meta charset=\"UTF-8\"/><title>" + title + "</title></head>\n<body>\n" + body
                + "</body></html>\n";
    }

    /** ODT (ODF 1.2): content.xml with headings, paragraphs, page breaks and embedded PNGs. */
    private static void writeOdt(List<Block> blocks, OutputStream out) throws IOException {
        StringBuilder body = new StringBuilder();
        StringBuilder manifest = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            putEntry(zip, "mimetype", "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII), true);
            int images = 0;
            for (Block b : blocks) {
                switch (b.kind) {
                    case PAGE_BREAK -> body.append("<text:p text:style-name=\"PageBreak\"/>\n");
                    case IMAGE -> {
                        String name = "Pictures/image" + (++images) + ".png";
                        putEntry(zip, name, png(b.image), false);
                        manifest.append("<manifest:file-entry manifest:full-path=\"").append(name)
                                .append("\" manifest:media-type=\"image/png\"/>\n");
                        double[] size = flowSize(b.image);
                        body.append("<text:p><draw:frame draw:name=\"image").append(images)
                                .append("\" text:anchor-type=\"as-char\" svg:width=\"").append(size[0])
                                .append("pt\" svg:height=\"").append(size[1]).append("pt\"><draw:image xlink:href=\"")
                                .append(name).append("\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/>")
                                .append("</draw:frame></text:p>\n");
                    }
                    default -> body.append(b.level > 0
                            ? "<text:h text:outline-level=\"" + b.level + "\">" + xml(b.text) + "</text:h>\n"
                            : "<text:p>" + xml(b.text) + "</text:p>\n");
                }
            }
            putEntry(zip, "content.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
                    + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                    + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
                    + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
                    + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\">\n"
                    + "<office:automatic-styles><style:style style:name=\"PageBreak\" style:family=\"paragraph\">"
                    + "<style:paragraph-properties fo:break-before=\"page\"/></style:style></office:automatic-styles>\n"
                    + "<office:body><office:text>\n" + body + "</office:text></office:body></office:document-content>\n")
                    .getBytes(StandardCharsets.UTF_8), false);
            putEntry(zip, "META-INF/manifest.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\""
                    + " manifest:version=\"1.2\">\n"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\""
                    + " manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>\n"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>\n"
                    + manifest + "</manifest:manifest>\n").getBytes(StandardCharsets.UTF_8), false);
        }
    }

    // ── Formats with pages ────────────────────────────────────────

    /** A monospaced font: DejaVu Sans Mono when installed (wide Unicode cover), else Courier. */
    private static PDFont font(PDDocument pdf, boolean bold) throws IOException {
        // Aspose.Words draws each run in the font its formatting names. Here every text item on
        // the page formats, bold or not, gets one monospaced face, and only this fixed file path
        // is checked before falling back to the built-in Courier.
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono" + (bold ? "-Bold" : "") + ".ttf");
        if (ttf.isFile()) {
            return PDType0Font.load(pdf, ttf);
        }
        return new PDType1Font(bold ? Standard14Fonts.FontName.COURIER_BOLD : Standard14Fonts.FontName.COURIER);
    }

    /** The text with every character the font cannot show replaced by '?'. */
    static String encodable(PDFont font, String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String c = Character.isISOControl(cp) ? " " : new String(Character.toChars(cp));
            try {
                font.encode(c);
                b.append(c);
            } catch (Exception e) {
                b.append('?');
            }
        });
        return b.toString();
    }

    /** Draws the pages with PDFBox; the watermark goes on top of each page. */
    static PDDocument toPdf(Document doc) throws IOException {
        PDDocument pdf = new PDDocument();
        try {
            PDFont regular = font(pdf, false);
            PDFont bold = font(pdf, true);
            Map<BufferedImage, PDImageXObject> images = new IdentityHashMap<>();
            for (PageLayout.Page page : PageLayout.layout(doc)) {
                PDPage p = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, p)) {
                    for (PageLayout.Item item : page.items) {
                        float top = page.height - item.y;
                        if (item.image() != null) {
                            PDImageXObject x = images.get(item.image());
                            if (x == null) {
                                x = LosslessFactory.createFromImage(pdf, item.image());
                                images.put(item.image(), x);
                            }
                            cs.drawImage(x, item.x, top - item.height, item.width, item.height);
                        } else {
                            PDFont f = item.bold() ? bold : regular;
                            cs.beginText();
                            cs.setFont(f, item.fontSize);
                            cs.newLineAtOffset(item.x, top - item.fontSize);
                            cs.showText(encodable(f, item.text));
                            cs.endText();
                        }
                    }
                    if (doc.watermarkText() != null) {
                        drawWatermark(doc, cs, page);
                    }
                }
            }
            return pdf;
        } catch (IOException | RuntimeException e) {
            pdf.close();
            throw e;
        }
    }

    private static float watermarkSize(Document doc, PageLayout.Page page) {
        float size = doc.watermarkOptions().fontSize;
        return size > 0 ? size : Math.min(72f, page.width / (doc.watermarkText().length() * 0.6f));
    }

    private static double watermarkAngle(Document doc) {
        return doc.watermarkOptions().layout == WatermarkLayout.DIAGONAL ? 45 : 0;
    }

    private static void drawWatermark(Document doc, PDPageContentStream cs, PageLayout.Page page) throws IOException {
        // The PDF watermark is always drawn in Helvetica Bold, so the watermark options'
        // fontFamily is ignored here, though the SVG branch below does use it. Aspose.Words
        // renders a text watermark in the font family set in its options.
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        String text = encodable(font, doc.watermarkText());
        float size = watermarkSize(doc, page);
        float width = font.getStringWidth(text) / 1000f * size;
        double a = Math.toRadians(watermarkAngle(doc));
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float cx = page.width / 2 - cos * width / 2 + sin * size / 3;
        float cy = page.height / 2 - sin * width / 2 - cos * size / 3;
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        // Opacity is fixed at one half for every watermark, and the watermark options are not
        // asked whether it should be semitransparent. Aspose.Words makes a text watermark
        // semitransparent only while that option is on, which is its default.
        state.setNonStrokingAlphaConstant(0.5f);
        cs.saveGraphicsState();
        cs.setGraphicsStateParameters(state);
        cs.setNonStrokingColor(doc.watermarkOptions().color);
        // ActualText lets text extraction return the rotated line as one piece of text.
        COSDictionary actual = new COSDictionary();
        actual.setString(COSName.ACTUAL_TEXT, text);
        cs.beginMarkedContent(COSName.getPDFName("Span"), PDPropertyList.create(actual));
        cs.beginText();
        cs.setFont(font, size);
        cs.setTextMatrix(new Matrix(cos, sin, -sin, cos, cx, cy));
        cs.showText(text);
        cs.endText();
        cs.endMarkedContent();
        cs.restoreGraphicsState();
    }

    /** PNG/JPEG/GIF/BMP: the first page of the page set; TIFF: every page of it as frames. */
    private static void writeImages(Document doc, ImageSaveOptions options, OutputStream out) throws IOException {
        try (PDDocument pdf = toPdf(doc)) {
            int[] pages = options.pageSet != null ? options.pageSet.pages
                    : java.util.stream.IntStream.range(0, pdf.getNumberOfPages()).toArray();
            for (int index : pages) {
                if (index < 0 || index >= pdf.getNumberOfPages()) {
                    throw new IllegalArgumentException("Page index out of range: " + index);
                }
            }
            PDFRenderer renderer = new PDFRenderer(pdf);
            List<BufferedImage> images = new ArrayList<>();
            int format = options.getSaveFormat();
            for (int index : format == SaveFormat.TIFF ? pages : new int[] {pages[0]}) {
                images.add(renderer.renderImageWithDPI(index, options.resolution, ImageType.RGB));
            }
            String name = switch (format) {
                case SaveFormat.PNG -> "png";
                case SaveFormat.GIF -> "gif";
                case SaveFormat.BMP -> "bmp";
                case SaveFormat.TIFF -> "tiff";
                default -> "jpeg";
            };
            writeFrames(images, name, out);
        }
    }

    /** Writes one or more frames with ImageIO (several only for TIFF, LZW-compressed). */
    static void writeFrames(List<BufferedImage> images, String formatName, OutputStream out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if ("tiff".equals(formatName)) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("LZW");
                writer.prepareWriteSequence(null);
                for (BufferedImage image : images) {
                    writer.writeToSequence(new IIOImage(image, null, null), param);
                }
                writer.endWriteSequence();
            } else {
                writer.write(null, new IIOImage(images.get(0), null, null), param);
            }
        } finally {
            writer.dispose();
        }
    }

    /**
     * One SVG with every page stacked top to bottom (only the first page of a page set, when one is
     * given), text as text, images as data URIs.
     */
    private static String svg(Document doc, PageSet pageSet) {
        List<PageLayout.Page> pages = PageLayout.layout(doc);
        if (pageSet != null) {
            int index = pageSet.pages[0];
            if (index < 0 || index >= pages.size()) {
                throw new IllegalArgumentException("Page index out of range: " + index);
            }
            pages = List.of(pages.get(index));
        }
        float width = 0;
        float height = 0;
        for (PageLayout.Page p : pages) {
            width = Math.max(width, p.width);
            height += p.height;
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + width + "pt\" height=\"" + height
                + "pt\" viewBox=\"0 0 " + width + " " + height + "\">\n");
        float offset = 0;
        for (PageLayout.Page page : pages) {
            s.append("<g transform=\"translate(0 ").append(offset).append(")\"><rect width=\"").append(page.width)
                    .append("\" height=\"").append(page.height).append("\" fill=\"white\" stroke=\"#cccccc\"/>\n");
            for (PageLayout.Item item : page.items) {
                if (item.image() != null) {
                    s.append("<image x=\"").append(item.x).append("\" y=\"").append(item.y).append("\" width=\"")
                            .append(item.width).append("\" height=\"").append(item.height).append("\" xlink:href=\"")
                            .append(dataUri(item.image())).append("\"/>\n");
                } else {
                    s.append("<text x=\"").append(item.x).append("\" y=\"").append(item.y + item.fontSize)
                            .append("\" font-family=\"Courier New, monospace\" font-size=\"").append(item.fontSize)
                            .append(item.bold() ? "\" font-weight=\"bold" : "").append("\" xml:space=\"preserve\">")
                            .append(xml(item.text)).append("</text>\n");
                }
            }
            if (doc.watermarkText() != null) {
                Color c = doc.watermarkOptions().color;
                float cx = page.width / 2;
                float cy = page.height / 2;
                s.append("<text x=\"").append(cx).append("\" y=\"").append(cy).append("\" text-anchor=\"middle\"")
                        .append(" dominant-baseline=\"middle\" font-family=\"").append(xml(doc.watermarkOptions().fontFamily))
                        .append("\" font-weight=\"bold\" font-size=\"").append(watermarkSize(doc, page))
                        .append(String.format("\" fill=\"#%02x%02x%02x\"", c.getRed(), c.getGreen(), c.getBlue()))
                        .append(" fill-opacity=\"0.5\" transform=\"rotate(").append(-watermarkAngle(doc)).append(' ')
                        .append(cx).append(' ').append(cy).append(")\">").append(xml(doc.watermarkText())).append("</text>\n");
            }
            s.append("</g>\n");
            offset += page.height;
        }
        return s.append("</svg>\n").toString();
    }
}
