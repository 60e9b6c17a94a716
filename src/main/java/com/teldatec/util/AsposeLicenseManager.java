package com.teldatec.util;

import com.teldatec.config.AllData;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the Aspose.Words and Aspose.PDF licences once, from a licence file in the config folder.
 * Without that file the libraries stay in evaluation mode.
 */
public final class AsposeLicenseManager {

    private static final Logger log = LoggerFactory.getLogger(AsposeLicenseManager.class);

    /** Name of the Aspose licence file looked for in {@link AllData#getConfigPath()}. */
    public static final String LICENSE_FILE_NAME = "Aspose.Total.Java.lic";

    private static boolean applied;

    private AsposeLicenseManager() {}

    /**
     * Applies both licences on the first call; later calls do nothing.
     */
    public static synchronized void applyAll() {
        if (applied) return;
        // Set before the file check, so a missing file or a failed licence is not tried again on
        // later calls. Adding the file needs a restart.
        applied = true;
        File licenseFile = new File(AllData.getConfigPath(), LICENSE_FILE_NAME);
        if (!licenseFile.isFile()) {
            log.info("[Aspose] No licence file at {}; running in evaluation mode", licenseFile);
            return;
        }
        try {
            new com.aspose.words.License().setLicense(licenseFile.getPath());
            // If this call throws, the Words licence from the line above has already been set.
            new com.aspose.pdf.License().setLicense(licenseFile.getPath());
            log.info("[Aspose] Licences applied from {}", licenseFile);
        } catch (Exception e) {
            log.warn("[Aspose] Licence not applied ({}); running in evaluation mode", e.getMessage());
        }
    }
}
