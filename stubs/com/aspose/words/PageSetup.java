// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Page size and margins of a {@link Section}, in points. Defaults: Letter with 1 inch margins. */
public class PageSetup {
    double pageWidth = 612;
    double pageHeight = 792;
    double leftMargin = 72;
    double rightMargin = 72;
    double topMargin = 72;
    double bottomMargin = 72;
    double headerDistance = 36;
    double footerDistance = 36;

    PageSetup copy() {
        PageSetup p = new PageSetup();
        p.pageWidth = pageWidth;
        p.pageHeight = pageHeight;
        p.leftMargin = leftMargin;
        p.rightMargin = rightMargin;
        p.topMargin = topMargin;
        p.bottomMargin = bottomMargin;
        p.headerDistance = headerDistance;
        p.footerDistance = footerDistance;
        return p;
    }

    public void setLeftMargin(double value) { leftMargin = value; }

    public void setRightMargin(double value) { rightMargin = value; }

    public void setTopMargin(double value) { topMargin = value; }

    public void setBottomMargin(double value) { bottomMargin = value; }

    /** Recorded only: the stand-in draws no headers. */
    public void setHeaderDistance(double value) { headerDistance = value; }

    /** Recorded only: the stand-in draws no footers. */
    public void setFooterDistance(double value) { footerDistance = value; }
}
