// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Renders one page (PDFBox renderer) and writes it with ImageIO. */
public abstract class ImageDevice {
    private final Resolution resolution;
    private final String formatName;

    ImageDevice(Resolution resolution, String formatName) {
        this.resolution = resolution;
        this.formatName = formatName;
    }

    /** Renders {@code page} into {@code output}. */
    public void process(com.aspose.pdf.Page page, OutputStream output) throws IOException {
        if (!ImageIO.write(page.renderImage(resolution.dpi), formatName, output)) {
            throw new IOException("No ImageIO writer for " + formatName);
        }
    }
}
