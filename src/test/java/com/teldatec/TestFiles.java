/*
 * Builds test input files on disk: EPUB archives written entry by entry into a zip, PDFs with a
 * real text layer, and PDFs whose pages hold only pictures of text, meant for OCR. A test usually
 * gets a fresh folder from dir and passes a path inside it to epub, pdf or scannedPdf; each writes
 * the file and returns the same path. textImage renders the pictures for scannedPdf and can also
 * be used on its own. The xhtml and put helpers serve only the EPUB writer.
 */
package com.teldatec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small input files for tests under target/. */
public final class TestFiles {

    private TestFiles() {}

    /** A fresh folder under target/test-files. */
    public static Path dir(String name) throws IOException {
        // The nanoTime suffix gives every call its own folder, so tests that use the same name
        // never see each other's files; createDirectories also creates target/test-files when it
        // is missing.
        Path dir = Path.of("target", "test-files", name + "-" + System.nanoTime());
        return Files.createDirectories(dir);
    }

    /**
     * Writes an EPUB 3 with the given title and language and one chapter per text.
     * With {@code intact} false the container points at a package file that is not there, a damaged EPUB.
     */
    public static Path epub(Path file, String title, String lang, boolean intact, String... chapters)
            throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // The EPUB format expects the mimetype entry to be the first entry in the archive, so
            // it is written before anything else.
            put(zip, "mimetype", "application/epub+zip");
            // With intact false the rootfile names OEBPS/lost.opf, but content.opf is still
            // written below, so the archive holds a package file that the container does not point
            // at.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/" + (intact ? "content" : "lost") + ".opf\" "
                    + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" "
                    + "media-type=\"application/xhtml+xml\" properties=\"nav\"/>");
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            // Chapter i becomes id c(i+1) in file ch(i+1).xhtml, and it is added to the manifest,
            // the spine order and the nav list. For example, two texts give c1/ch1.xhtml and
            // c2/ch2.xhtml. The chapter text is inserted as is, so any markup in it becomes part
            // of the page.
            for (int i = 0; i < chapters.length; i++) {
                String href = "ch" + (i + 1) + ".xhtml";
                manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(href)
                        .append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
                nav.append("<li><a href=\"").append(href).append("\">Chapter ").append(i + 1).append("</a></li>");
                put(zip, "OEBPS/" + href, xhtml("Chapter " + (i + 1),
                        "<h1>Chapter " + (i + 1) + "</h1><p>" + chapters[i] + "</p>"));
            }
            put(zip, "OEBPS/nav.xhtml", xhtml("Contents", "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav>"));
            // A null title leaves out dc:title entirely. The other metadata is fixed except the
            // language, which is inserted as given.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + (title == null ? "" : "<dc:title>" + title + "</dc:title>")
                    + "<dc:creator>Test Author</dc:creator><dc:identifier id=\"id\">urn:uuid:1234</dc:identifier>"
                    + "<dc:language>" + lang + "</dc:language></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        return file;
    }

    /** Writes a one-page PDF whose text layer holds the given line. */
    public static Path pdf(Path file, String line) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                // PDF coordinates are in points from the bottom-left corner; on the default page
                // this puts the text one inch from the left edge, near the top.
                cs.newLineAtOffset(72, 700);
                cs.showText(line);
                cs.endText();
            }
            doc.save(file.toFile());
        }
        return file;
    }

    /** A white picture with the given text in large black letters, for OCR. */
    public static BufferedImage textImage(String text) {
        // The baseline at y 190 leaves room for the 110-point ascent above it and for descenders
        // below it within the 300-pixel height.
        BufferedImage img = new BufferedImage(1400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 110));
        g.drawString(text, 40, 190);
        g.dispose();
        return img;
    }

    /** Writes a PDF without a text layer: one page a text, each a picture of it, so it is read by OCR. */
    public static Path scannedPdf(Path file, String... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // The 1400×300 picture is scaled to 530×114 points, which keeps its aspect
                    // ratio (about 4.65), and it is placed 500 points up the page. The lossless
                    // encoding keeps the letter edges exact for OCR.
                    cs.drawImage(LosslessFactory.createFromImage(doc, textImage(text)), 40, 500, 530, 114);
                }
            }
            doc.save(file.toFile());
        }
        return file;
    }

    private static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // The bytes are written through the zip stream, so they go into the current entry. The
        // stream is not closed here, because the try-with-resources block in epub owns it.
        OutputStream out = zip;
        out.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
