// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * A line of text drawn onto a page with PDFBox, as real page text (so it can be extracted).
 * Centred alignments place its middle at the page centre, otherwise it starts 36 pt from the
 * lower left corner; it is rotated about that point.
 */
public class TextStamp {
    private final String value;
    private final TextState textState = new TextState();
    private boolean background;
    private int horizontalAlignment = HorizontalAlignment.None;
    private int verticalAlignment = VerticalAlignment.None;
    private double rotateAngle;
    private double opacity = 1;

    public TextStamp(String value) { this.value = value; }

    /** True draws the stamp behind the page content, false on top. */
    public void setBackground(boolean background) { this.background = background; }

    public void setHorizontalAlignment(int alignment) { this.horizontalAlignment = alignment; }

    public void setVerticalAlignment(int alignment) { this.verticalAlignment = alignment; }

    /** Counter-clockwise rotation in degrees. */
    public void setRotateAngle(double angle) { this.rotateAngle = angle; }

    public void setOpacity(double opacity) { this.opacity = opacity; }

    public TextState getTextState() { return textState; }

    void put(PDDocument pdf, PDPage page) throws IOException {
        PDFont font = textState.font != null ? textState.font.pdFont()
                : new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        StringBuilder text = new StringBuilder();
        value.codePoints().forEach(cp -> {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
                text.append(c);
            } catch (Exception e) {
                text.append('?');
            }
        });
        float size = textState.fontSize;
        float width = font.getStringWidth(text.toString()) / 1000f * size;
        PDRectangle box = page.getCropBox();
        double a = Math.toRadians(rotateAngle);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float x;
        float y;
        if (horizontalAlignment == HorizontalAlignment.Center) {
            x = box.getLowerLeftX() + box.getWidth() / 2 - cos * width / 2;
            y = box.getLowerLeftY() + box.getHeight() / 2 - sin * width / 2;
        } else {
            x = box.getLowerLeftX() + 36;
            y = box.getLowerLeftY() + box.getHeight() / 2;
        }
        if (verticalAlignment == VerticalAlignment.Center) {
            x += sin * size / 3;
            y -= cos * size / 3;
        } else {
            y = box.getLowerLeftY() + 36;
        }
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant((float) opacity);
        try (PDPageContentStream cs = new PDPageContentStream(pdf, page,
                background ? PDPageContentStream.AppendMode.PREPEND : PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.setGraphicsStateParameters(state);
            cs.setNonStrokingColor(textState.foregroundColor != null ? textState.foregroundColor.awt : java.awt.Color.BLACK);
            // ActualText lets text extraction return the rotated line as one piece of text.
            COSDictionary actual = new COSDictionary();
            actual.setString(COSName.ACTUAL_TEXT, text.toString());
            cs.beginMarkedContent(COSName.getPDFName("Span"), PDPropertyList.create(actual));
            cs.beginText();
            cs.setFont(font, size);
            cs.setTextMatrix(new Matrix(cos, sin, -sin, cos, x, y));
            cs.showText(text.toString());
            cs.endText();
            cs.endMarkedContent();
        }
    }
}
