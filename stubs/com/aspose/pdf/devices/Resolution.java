// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** Rendering resolution in dots per inch. */
public class Resolution {
    final int dpi;

    public Resolution(int dpi) { this.dpi = dpi; }
}
