// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Options for loading a {@link Document} from a stream. */
public class LoadOptions {
    private int loadFormat = LoadFormat.AUTO;

    public int getLoadFormat() { return loadFormat; }

    /** Forces the input format instead of detecting it from the content. */
    public void setLoadFormat(int loadFormat) { this.loadFormat = loadFormat; }
}
