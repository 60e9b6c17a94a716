// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Break kinds for {@link DocumentBuilder#insertBreak}. */
public final class BreakType {
    private BreakType() { }
    /** Ends the current section; the next one starts on a new page. */
    public static final int SECTION_BREAK_NEW_PAGE = 2;
}
