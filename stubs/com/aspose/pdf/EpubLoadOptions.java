// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Marks a file given to {@link Document#Document(String, EpubLoadOptions)} as EPUB. */
public class EpubLoadOptions {
}
