// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

import java.util.Iterator;
import java.util.List;

/** The sections of a {@link Document}. */
public class SectionCollection implements Iterable<Section> {
    private final List<Section> sections;

    SectionCollection(List<Section> sections) { this.sections = sections; }

    public int getCount() { return sections.size(); }

    @Override
    public Iterator<Section> iterator() { return sections.iterator(); }
}
