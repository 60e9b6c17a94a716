// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Renders every page of a document into one multi-frame, LZW-compressed TIFF. */
public class TiffDevice {
    private final Resolution resolution;

    /**
     * The settings argument is ignored in this stub, which always writes LZW-compressed RGB
     * frames; Aspose.PDF applies the compression and colour depth of the TiffSettings given.
     */
    public TiffDevice(Resolution resolution, TiffSettings settings) { this.resolution = resolution; }

    public void process(com.aspose.pdf.Document document, OutputStream output) throws IOException {
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 1; i <= document.getPages().size(); i++) {
            frames.add(document.getPages().get_Item(i).renderImage(resolution.dpi));
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("LZW");
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                writer.writeToSequence(new IIOImage(frame, null, null), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
