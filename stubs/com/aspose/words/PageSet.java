// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** A set of 0-based page indexes to render. */
public class PageSet {
    final int[] pages;

    public PageSet(int... pages) { this.pages = pages.clone(); }
}
