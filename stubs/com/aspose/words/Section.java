// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/** A run of content sharing one {@link PageSetup}; each section starts on a new page. */
public class Section {
    final PageSetup pageSetup;
    final List<Block> blocks = new ArrayList<>();

    Section(PageSetup pageSetup) { this.pageSetup = pageSetup; }

    public PageSetup getPageSetup() { return pageSetup; }
}
