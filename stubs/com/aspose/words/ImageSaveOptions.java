// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Options for rendering pages to PNG, JPEG, GIF, BMP, TIFF or SVG. */
public class ImageSaveOptions extends SaveOptions {
    float resolution = 96f;
    PageSet pageSet;

    public ImageSaveOptions(int saveFormat) { super(saveFormat); }

    /** Rendering resolution in dots per inch. */
    public void setResolution(float resolution) { this.resolution = resolution; }

    /**
     * Pages to render; PNG/JPEG/GIF/BMP/SVG render the first page of it (without it PNG/JPEG/GIF/BMP
     * the first page and SVG all pages), TIFF all of it.
     */
    public void setPageSet(PageSet pageSet) { this.pageSet = pageSet; }
}
