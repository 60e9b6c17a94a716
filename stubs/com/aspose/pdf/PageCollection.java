// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import java.io.IOException;

/** The pages of a {@link Document}; indexes are 1-based. */
public class PageCollection {
    private final Document owner;

    PageCollection(Document owner) { this.owner = owner; }

    public int size() { return owner.pdf.getNumberOfPages(); }

    /** The page at the 1-based {@code index}. */
    public Page get_Item(int index) {
        if (index < 1 || index > size()) {
            throw new IndexOutOfBoundsException("Page " + index + " of " + size());
        }
        return new Page(owner, owner.pdf.getPage(index - 1));
    }

    /**
     * Appends a page. A page of another document is imported and shares that document's
     * resources, so the other document must stay open until this one is saved.
     */
    public void add(Page page) throws IOException {
        if (page.owner == owner) {
            owner.pdf.addPage(page.pdPage);
        } else {
            owner.pdf.importPage(page.pdPage);
        }
    }

    /** Removes the page at the 1-based {@code index}. */
    public void delete(int index) {
        if (index < 1 || index > size()) {
            throw new IndexOutOfBoundsException("Page " + index + " of " + size());
        }
        owner.pdf.removePage(index - 1);
    }
}
