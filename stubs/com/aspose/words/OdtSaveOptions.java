// Stand-in for the Aspose.Words library: a small own implementation written for this project.
package com.aspose.words;

/** Options for ODT output. */
public class OdtSaveOptions extends SaveOptions {
    public OdtSaveOptions() { super(SaveFormat.ODT); }
}
