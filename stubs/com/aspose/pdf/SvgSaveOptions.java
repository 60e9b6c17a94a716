// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Saves a document as one SVG image holding all its pages. */
public class SvgSaveOptions extends SaveOptions {
}
