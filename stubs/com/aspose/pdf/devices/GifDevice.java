// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** Renders pages to GIF. */
public class GifDevice extends ImageDevice {
    public GifDevice(Resolution resolution) { super(resolution, "gif"); }
}
