// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

/** Base of the save option classes; the option class picks the output format. */
public abstract class SaveOptions {
}
