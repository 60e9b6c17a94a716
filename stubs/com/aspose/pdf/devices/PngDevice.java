// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** Renders pages to PNG. */
public class PngDevice extends ImageDevice {
    public PngDevice(Resolution resolution) { super(resolution, "png"); }
}
