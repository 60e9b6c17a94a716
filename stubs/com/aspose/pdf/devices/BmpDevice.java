// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** Renders pages to BMP. */
public class BmpDevice extends ImageDevice {
    public BmpDevice(Resolution resolution) { super(resolution, "bmp"); }
}
