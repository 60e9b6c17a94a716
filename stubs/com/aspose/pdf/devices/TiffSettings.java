// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf.devices;

/** TIFF output settings; the stand-in always writes LZW-compressed RGB frames. */
public class TiffSettings {
}
