// Stand-in for the Aspose.PDF library: a small own implementation written for this project.
package com.aspose.pdf;

import java.io.InputStream;

/**
 * Licence entry point. The stand-in grants nothing: every call fails, so the library stays in
 * evaluation mode, as the real one does without a valid licence file.
 */
public class License {

    /** Always throws: no licence can be applied to the stand-in. */
    public void setLicense(String licenseName) throws Exception {
        throw new IllegalStateException("Aspose.PDF stand-in: licence '" + licenseName
                + "' not applied, running in evaluation mode");
    }

    /** Always throws: no licence can be applied to the stand-in. */
    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException("Aspose.PDF stand-in: licence not applied, running in evaluation mode");
    }
}
