// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Base of the save option classes; carries the output format. */
public abstract class SaveOptions {
    private int saveFormat;

    protected SaveOptions(int saveFormat) { this.saveFormat = saveFormat; }

    public int getSaveFormat() { return saveFormat; }

    public void setSaveFormat(int saveFormat) { this.saveFormat = saveFormat; }
}
