// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** Renders pages to JPEG. */
public class JpegDevice extends ImageDevice {
    public JpegDevice(Resolution resolution) { super(resolution, "jpeg"); }
}
