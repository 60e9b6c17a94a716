// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A word-processing document: sections of paragraphs, images and page breaks. Pages are the
 * stand-in's own plain layout (see {@link PageLayout}): a fixed-pitch font wrapped to the page
 * width. Loads DOCX, DOC, RTF, ODT, HTML/XHTML, EPUB, PDF, plain text/Markdown, XML and
 * PNG/JPEG/GIF/BMP/TIFF images, detected from the content.
 */
public class Document {
    final List<Section> sections = new ArrayList<>();
    private final Watermark watermark = new Watermark();

    /** Creates an empty document with one Letter-sized section. */
    public Document() {
        sections.add(new Section(new PageSetup()));
    }

    /** Loads a document from a file. */
    public Document(String fileName) throws Exception {
        this();
        Path path = Path.of(fileName);
        DocReader.read(this, Files.readAllBytes(path), LoadFormat.AUTO, path.toAbsolutePath().getParent());
    }

    /** Loads a document from a stream, detecting its format. */
    public Document(InputStream stream) throws Exception {
        this(stream, new LoadOptions());
    }

    /** Loads a document from a stream with the given options. */
    public Document(InputStream stream, LoadOptions loadOptions) throws Exception {
        this();
        DocReader.read(this, stream.readAllBytes(), loadOptions.getLoadFormat(), null);
    }

    Section lastSection() {
        return sections.get(sections.size() - 1);
    }

    void newSection() {
        sections.add(new Section(lastSection().pageSetup.copy()));
    }

    void add(Block block) {
        lastSection().blocks.add(block);
    }

    /** Number of pages in the stand-in's layout. */
    public int getPageCount() throws Exception {
        return PageLayout.layout(this).size();
    }

    /**
     * Copies the pages from {@code index} (0-based) for {@code count} pages into a new document.
     * Paragraphs cut by a page boundary keep only their lines on the copied pages.
     */
    public Document extractPages(int index, int count) throws Exception {
        List<PageLayout.Page> pages = PageLayout.layout(this);
        Document out = new Document();
        out.sections.clear();
        out.watermark.text = watermark.text;
        out.watermark.options = watermark.options;
        Section previousSection = null;
        for (int p = index; p < Math.min(pages.size(), index + count); p++) {
            PageLayout.Page page = pages.get(p);
            if (page.section != previousSection) {
                out.sections.add(new Section(page.section.pageSetup.copy()));
                previousSection = page.section;
            } else {
                out.add(Block.pageBreak());
            }
            Block current = null;
            StringBuilder text = new StringBuilder();
            for (PageLayout.Item item : page.items) {
                if (item.block != current && current != null && current.kind == Block.Kind.PARAGRAPH) {
                    out.add(Block.paragraph(text.toString(), current.level));
                    text.setLength(0);
                }
                if (item.block.kind == Block.Kind.IMAGE) {
                    out.add(item.block);
                } else {
                    // The wrapped lines of each paragraph are joined with single spaces, so its
                    // line breaks and runs of whitespace are lost. Aspose.Words keeps the
                    // paragraph text as it was.
                    text.append(text.length() > 0 ? " " : "").append(item.text);
                }
                current = item.block;
            }
            if (current != null && current.kind == Block.Kind.PARAGRAPH) {
                out.add(Block.paragraph(text.toString(), current.level));
            }
        }
        if (out.sections.isEmpty()) {
            out.sections.add(new Section(new PageSetup()));
        }
        return out;
    }

    public SectionCollection getSections() {
        return new SectionCollection(sections);
    }

    public Watermark getWatermark() {
        return watermark;
    }

    /** Saves to a file in the given {@link SaveFormat}. */
    public void save(String fileName, int saveFormat) throws Exception {
        save(fileName, options(saveFormat));
    }

    /** Saves to a file; HTML and Markdown images are written beside it unless embedded. */
    public void save(String fileName, SaveOptions saveOptions) throws Exception {
        Path path = Path.of(fileName);
        try (OutputStream out = Files.newOutputStream(path)) {
            DocWriter.write(this, saveOptions, out, path);
        }
    }

    /** Saves to a stream in the given {@link SaveFormat}. */
    public void save(OutputStream stream, int saveFormat) throws Exception {
        save(stream, options(saveFormat));
    }

    /** Saves to a stream; HTML and Markdown images are embedded as data URIs. */
    public void save(OutputStream stream, SaveOptions saveOptions) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DocWriter.write(this, saveOptions, buffer, null);
        buffer.writeTo(stream);
    }

    /** Nothing to tidy in the stand-in's model (it keeps no styles or lists). */
    public void cleanup() {
        // no unused styles or lists exist in this model
    }

    private static SaveOptions options(int saveFormat) {
        return switch (saveFormat) {
            case SaveFormat.PNG, SaveFormat.JPEG, SaveFormat.GIF, SaveFormat.BMP, SaveFormat.TIFF, SaveFormat.SVG ->
                    new ImageSaveOptions(saveFormat);
            case SaveFormat.ODT -> new OdtSaveOptions();
            default -> new SaveOptions(saveFormat) { };
        };
    }

    /** The watermark text, or null when none is set. */
    String watermarkText() {
        return watermark.text == null || watermark.text.isBlank() ? null : watermark.text;
    }

    TextWatermarkOptions watermarkOptions() {
        return watermark.options;
    }
}
