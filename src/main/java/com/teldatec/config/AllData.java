/*
 * Holds the application's fixed settings as static members: a brand table, OS-dependent product
 * names and links, version text, trial settings, window sizes, file names, feature flags,
 * endpoints and license-tier limits. The Brand enum carries one set of company, activation, guide,
 * EULA and home links per constant, and CURRENT_BRAND picks the set that every brand getter reads.
 * When the class loads, its static initializer matches the lower-cased os.name property against
 * windows, mac and linux, and fills four shared static fields with the product name, tagline,
 * download link and activation link for the chosen brand. Other getters read the enum directly,
 * some asking OsDetector on each call which link fits the running system. The path helpers build
 * per-brand folder and file locations from the user's home directory and OS-specific environment
 * variables.
 */
package com.teldatec.config;

import java.io.File;

/**
 * AllData — Central application configuration.
 *
 * Brand-specific values (company name, URLs, product names, trial rules)
 * are defined here.
 *
 * Usage:  AllData.getAppName()
 *
 * ── REBRANDING CHECKLIST ─────────────────────────────────────────────────
 *  1. Change  CURRENT_BRAND  enum value
 *  2. Change  APP_VERSION   for each release
 *  3. Set     TRIAL_PAGE_LIMIT
 *  4. Compile → brand switches to chosen option's values
 * ─────────────────────────────────────────────────────────────────────────
 */
public class AllData {

    // =========================================================================
    // BRAND SELECTOR  —  Change this to switch brand  
    // =========================================================================

    public enum Brand {

        /**
         * Each constant passes ten strings by position, in the constructor's order: company name,
         * email, order prefix, Windows, Mac and Linux activation links, guide, EULA, home and Mac
         * home links. All ten are String, so two swapped arguments still compile and only show up
         * as a wrong value at run time; the trailing comments label only some positions.
         */
        ARYSON(
            "Bluefin Labs",                                      // companyName
            "sales@bluefin.example",
            "ARYEPUBCONORD",                                     // orderTfValue
            "https://www.orders.example/activation-tool/bluefin-epub-converter-software-activation.php?",
            "https://www.orders.example/activation-tool/bluefin-mac-epub-converter-activation.php?",
            "",                                
            "https://www.bluefin.example/epub-converter/how-it-works.html",
            "https://www.bluefin.example/pdf/Eula%20for%20Bluefin.pdf",
            "https://www.bluefin.example/",
            "https://www.bluefin.example/"
        ),

        DRS(
            "Redwood Works",
            "sales@redwood.example",
            "DRSEPUBCONORD",
            "https://quillsoft.orders.example/activation-tool/redwood-epub-converter-activation.php?",
            "https://quillsoft.orders.example/activation-tool/redwood-mac-epub-converter-activation.php?",
            "",             
            "https://www.redwood-files.example/epub-converter/how-it-works.php",
            "https://www.redwood-files.example/pdf-file/eula.pdf",
            "https://www.redwood.example/",
            "https://www.redwood.example/"
        ),

        /**
         * CURRENT_BRAND selects this constant, so these are the values the brand getters return as
         * the code stands; its macHomeUrl is a product page while homeUrl is the site root, so
         * getHomeUrl gives different links on Mac and elsewhere.
         */
        CIGATI(
            "Copperleaf Apps",
            "support@copperleaf.example",
            "CIGEPUBCONORD",
            "https://www.orders.example/activation-tool/copperleaf-epub-converter-activation.php?",
            "https://www.orders.example/activation-tool/copperleaf-epub-to-pdf-converter-for-mac-activation.php?",
            "",            
            "https://www.copperleaf.example/epub-to-pdf-converter/how-it-works.html",
            "https://www.copperleaf.example/pdf/eula.pdf",
            "https://www.copperleaf.example/",
            "https://www.copperleaf.example/epub-to-pdf-converter/"
        ),

        SYSINFO(
            "QUILLSOFT",
            "support@quillsoft.example",
            "SYSEPUBCONORD",
            "https://quillsoft.orders.example/activation-tool/quillsoft-epub-converter-activation.php?",
            "https://quillsoft.orders.example/activation-tool/quillsoft-mac-epub-converter-activation.php?",
            "",            
            "https://www.quillsoft.example/software-guide/epub-file-converter.html",
            "https://www.quillsoft.example/Quillsoft-EULA.pdf",
            "https://www.quillsoft.example/",
            "https://www.quillsoft.example/"
        ),

        /**
         * The semicolon ends the constant list. A new brand goes before it and also needs its own
         * case in initializeOSSpecificBranding, or it gets the generic names from the default
         * branch.
         */
        MACSONIK(
            "Tidewell",
            "support@tidewell.example",
            "MACEPUBCONORD",
            "https://tidewell.orders.example/activation-tool/tidewell-epub-converter-for-windows-activation.php?",
            "https://tidewell.orders.example/activation-tool/tidewell-epub-converter-activation.php?",
            "",             
            "https://www.tidewell.example/epub-converter/guide.php",
            "https://www.tidewell.example/pdf/eula.pdf",
            "https://www.tidewell.example/",
            "https://www.tidewell.example/"
        );

        /**
         * These fields are public and final, set once by the constructor, and read off
         * CURRENT_BRAND by the getters below.
         */
        public final String companyName;
        public final String companyEmail;
        public final String orderPrefix;
        /**
         * Read by getActivationServerUrl when OsDetector reports neither Mac nor Linux.
         * initializeOSSpecificBranding repeats the same Windows and Mac links as literals, so a
         * changed link must be edited in both places to keep getOsActivationUrl and
         * getActivationServerUrl in step.
         */
        public final String windowsActivationUrl;
        public final String macActivationUrl;
        /**
         * Every constant passes an empty string here, so on Linux getActivationServerUrl returns
         * an empty string whichever brand is selected.
         */
        public final String linuxActivationUrl;
        public final String softwareGuideUrl;
        public final String eulaUrl;
        public final String homeUrl;
        /**
         * Returned by getHomeUrl only on Mac; every other system gets homeUrl.
         */
        public final String macHomeUrl;

        /**
         * Enum constructors are implicitly private, so only the constant list above creates Brand
         * values; each argument is stored as given, with no check for null or empty text.
         */
        Brand(String companyName,
              String companyEmail,
              String orderPrefix,
              String windowsActivationUrl,
              String macActivationUrl,
              String linuxActivationUrl,
              String softwareGuideUrl,
              String eulaUrl,
              String homeUrl,
              String macHomeUrl) {
            this.companyName        = companyName;
            this.companyEmail        = companyEmail;
            this.orderPrefix            = orderPrefix;
            this.windowsActivationUrl = windowsActivationUrl;
            this.macActivationUrl    = macActivationUrl;
            this.linuxActivationUrl        = linuxActivationUrl;
            this.softwareGuideUrl   = softwareGuideUrl;
            this.eulaUrl            = eulaUrl;
            this.homeUrl            = homeUrl;
            this.macHomeUrl        = macHomeUrl;
        }
    }

    // ── CHANGE THIS ONE LINE TO SWITCH BRAND ──────────────────────────────
    public static final Brand CURRENT_BRAND = Brand.CIGATI;
    // ──────────────────────────────────────────────────────────────────────

    // =========================================================================
    // DERIVED FROM CURRENT BRAND
    // =========================================================================

    public static String osAppName;
    /**
     * Like osAppName, the tagline, download and activation fields are written only by
     * initializeOSSpecificBranding; on Linux and on unrecognized systems the download and
     * activation fields become empty strings.
     */
    public static String osTagline;
    public static String osDownloadUrl;
    public static String osActivationUrl;

    static {
        // Runs once, when the class is first used. It must stay after the CURRENT_BRAND
        // declaration: static initializers run in source order, and moving this block above it
        // would switch on a still-null field and throw a NullPointerException.
        initializeOSSpecificBranding();
    }

    public static String getAppName() {
        // Reads the value set by the static initializer rather than detecting the OS again, so the
        // name reflects the os.name seen at class load.
        return osAppName;  // Always return OS-specific app name
    }

    public static String getCompanyName() {
        return CURRENT_BRAND.companyName;  // Return from Brand enum
    }

    public static String getCompanyEmail() {
        return CURRENT_BRAND.companyEmail;  // Return from Brand enum
    }

    public static String getTagline() {
        return osTagline;  // Always return OS-specific tagline
    }

    public static String getActivationServerUrl() {
        // Unlike the name fields, this asks OsDetector on every call. Mac is tested before Linux,
        // and anything that is neither, Windows included, gets the Windows link; on Linux the
        // result is the empty linuxActivationUrl.
        if (com.teldatec.util.OsDetector.isMac()) return CURRENT_BRAND.macActivationUrl;
        if (com.teldatec.util.OsDetector.isLinux()) return CURRENT_BRAND.linuxActivationUrl;
        return CURRENT_BRAND.windowsActivationUrl;
    }

    public static String getSoftwareGuideUrl() {
        return CURRENT_BRAND.softwareGuideUrl;  // Return from Brand enum
    }

    /**
     * Returns the download link chosen at class load, which is an empty string on Linux and on
     * systems whose os.name contains none of windows, mac or linux.
     */
    public static String getUpdateUrl() { return osDownloadUrl; }  // Always return OS-specific update URL
    public static String getEulaSoftware() {
        return CURRENT_BRAND.eulaUrl;  // Return from Brand enum
    }

    public static String getHomeUrl() {
        // Only Mac gets macHomeUrl; Windows, Linux and other systems share homeUrl.
        if (com.teldatec.util.OsDetector.isMac()) return CURRENT_BRAND.macHomeUrl;
        return CURRENT_BRAND.homeUrl;  // Return from Brand enum
    }
    public static String getOrderTfValue() {
        // The order prefix is the third constructor argument of the selected constant.
        return CURRENT_BRAND.orderPrefix;  // Return from Brand enum
    }

    // =========================================================================
    //  OS-SPECIFIC BRANDING — app names based on Brand + OS
    // =========================================================================

    private static void initializeOSSpecificBranding() {
        // Lower-casing makes the contains checks case-insensitive, so a value such as "Mac OS X"
        // becomes "mac os x" and matches the mac test. The tests run in the order windows, mac,
        // linux, so a name containing more than one of those words takes the first match.
        String os = System.getProperty("os.name").toLowerCase();

        // Every branch of every case assigns all four fields, so none is left null after loading;
        // the final else of each case reuses that brand's Windows name and tagline but leaves both
        // links empty.
        switch (CURRENT_BRAND) {
            case ARYSON:
                if (os.contains("windows")) {
                    osAppName = "Bluefin EPUB Converter Tool";
                    osTagline = "Best Software to Convert EPUB File to Multiple File Formats";
                    osDownloadUrl = "https://www.bluefin.example/demo-version/Bluefin-EPUB-Converter.exe";
                    osActivationUrl = "https://www.orders.example/activation-tool/bluefin-epub-converter-software-activation.php?";
                } else if (os.contains("mac")) {
                    osAppName = "Bluefin Mac EPUB to PDF Converter";
                    osTagline = "Convert EPUB Files to PDF, DOC, and Other Formats on Mac";
                    osDownloadUrl = "https://www.bluefin.example/demo-version/Bluefin-EPUB-Converter.dmg";
                    osActivationUrl = "https://www.orders.example/activation-tool/bluefin-mac-epub-converter-activation.php?";
                } else if (os.contains("linux")) {
                    // The Linux branch of each brand sets empty download and activation links, so
                    // getUpdateUrl and getOsActivationUrl return empty strings there.
                    osAppName = "Bluefin EPUB Converter for Linux";
                    osTagline = "Convert EPUB Files to Multiple Formats on Linux";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                } else {
                    osAppName = "Bluefin EPUB Converter Tool";
                    osTagline = "Best Software to Convert EPUB File to Multiple File Formats";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                }
                break;

            case DRS:
                if (os.contains("windows")) {
                    osAppName = "Redwood Works EPUB Converter";
                    osTagline = "Best EPUB Converter to Convert EPUB Files to PDF & More";
                    osDownloadUrl = "https://www.redwood-files.example/demo/Redwood-EPUB-Converter_win.exe";
                    osActivationUrl = "https://quillsoft.orders.example/activation-tool/redwood-epub-converter-activation.php?";
                } else if (os.contains("mac")) {
                    osAppName = "Redwood Works Mac EPUB Converter";
                    osTagline = "Best EPUB Converter to Convert EPUB Files to PDF & More";
                    osDownloadUrl = "https://www.redwood-files.example/demo/Redwood-EPUB-Converter-mac.dmg";
                    osActivationUrl = "https://quillsoft.orders.example/activation-tool/redwood-mac-epub-converter-activation.php?";
                } else if (os.contains("linux")) {
                    osAppName = "Redwood Works EPUB Converter for Linux";
                    osTagline = "Convert EPUB Files to Multiple Formats on Linux";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                } else {
                    osAppName = "Redwood Works EPUB Converter";
                    osTagline = "Best EPUB Converter to Convert EPUB Files to PDF & More";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                }
                break;

            case CIGATI:
                if (os.contains("windows")) {
                    osAppName = "Copperleaf EPUB to PDF Converter";
                    osTagline = "Best Software to Convert eBook EPUB Files to PDF and Other Formats";
                    osDownloadUrl = "https://www.copperleaf.example/demo-version/copperleaf-epub-converter-win.exe";
                    osActivationUrl = "https://www.orders.example/activation-tool/copperleaf-epub-converter-activation.php?";
                } else if (os.contains("mac")) {
                    osAppName = "Copperleaf EPUB to PDF Converter for Mac";
                    osTagline = "Best Software to Convert eBook EPUB Files to PDF and Other Formats";
                    osDownloadUrl = "https://www.copperleaf.example/demo-version/copperleaf-epub-converter-mac.dmg";
                    osActivationUrl = "https://www.orders.example/activation-tool/copperleaf-epub-to-pdf-converter-for-mac-activation.php?";
                } else if (os.contains("linux")) {
                    osAppName = "Copperleaf EPUB to PDF Converter for Linux";
                    osTagline = "Convert EPUB to PDF and Other Formats on Linux";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                } else {
                    osAppName = "Copperleaf EPUB to PDF Converter";
                    osTagline = "Best Software to Convert eBook EPUB Files to PDF and Other Formats";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                }
                break;

            case SYSINFO:
                if (os.contains("windows")) {
                    osAppName = "Quillsoft EPUB Converter";
                    osTagline = "Easily Convert eBook (EPUB) Files to Other File Formats";
                    osDownloadUrl = "https://www.quillsoft.example/demo-version/Quillsoft-EPUB-Converter-win.exe";
                    osActivationUrl = "https://quillsoft.orders.example/activation-tool/quillsoft-epub-converter-activation.php?";
                } else if (os.contains("mac")) {
                    osAppName = "Quillsoft Mac EPUB Converter";
                    osTagline = "Easily Convert eBook (EPUB) Files to Other File Formats on Mac";
                    osDownloadUrl = "https://www.quillsoft.example/demo-version/Quillsoft-Mac-EPUB-Converter.dmg";
                    osActivationUrl = "https://quillsoft.orders.example/activation-tool/quillsoft-mac-epub-converter-activation.php?";
                } else if (os.contains("linux")) {
                    osAppName = "Quillsoft EPUB Converter for Linux";
                    osTagline = "Convert EPUB Files to Multiple Formats on Linux";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                } else {
                    osAppName = "Quillsoft EPUB Converter";
                    osTagline = "Easily Convert eBook (EPUB) Files to Other File Formats";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                }
                break;

            case MACSONIK:
                if (os.contains("windows")) {
                    osAppName = "Tidewell EPUB Converter For Windows";
                    osTagline = "Best Tool Converter EPUB files into PDF, DOC, and other multiple File Formats";
                    osDownloadUrl = "https://www.tidewell.example/dl/tidewell-epub-converter-win.exe";
                    osActivationUrl = "https://tidewell.orders.example/activation-tool/tidewell-epub-converter-for-windows-activation.php?";
                } else if (os.contains("mac")) {
                    osAppName = "Tidewell EPUB Converter";
                    osTagline = "Best Tool Converter EPUB files into PDF, DOC, and other multiple File Formats";
                    osDownloadUrl = "https://www.tidewell.example/dl/Tidewell-EPUB-Converter.dmg";
                    osActivationUrl = "https://tidewell.orders.example/activation-tool/tidewell-epub-converter-activation.php?";
                } else if (os.contains("linux")) {
                    osAppName = "Tidewell EPUB Converter for Linux";
                    osTagline = "Convert EPUB Files to Multiple Formats on Linux";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                } else {
                    osAppName = "Tidewell EPUB Converter For Windows";
                    osTagline = "Best Tool Converter EPUB files into PDF, DOC, and other multiple File Formats";
                    osDownloadUrl = "";
                    osActivationUrl = "";
                }
                break;

            // Reached only by a Brand constant with no case above; it gives generic wording and
            // empty links.
            default:
                // Fallback
                osAppName = "EPUB Converter";
                osTagline = "Convert EPUB Files to Multiple Formats";
                osDownloadUrl = "";
                osActivationUrl = "";
                break;
        }
    }

    // Getters for OS-specific branding
    public static String getOsAppName() { return osAppName; }
    /**
     * getOsTagline and getOsDownloadUrl return the same shared fields as getTagline and
     * getUpdateUrl.
     */
    public static String getOsTagline() { return osTagline; }
    public static String getOsDownloadUrl() { return osDownloadUrl; }
    /**
     * The only reader of osActivationUrl in this class; getActivationServerUrl instead picks from
     * the Brand enum through OsDetector, and for Windows and Mac both yield the same link as the
     * data stands.
     */
    public static String getOsActivationUrl() { return osActivationUrl; }

    public static String getAppWindowTitle() {
        // The window title is the OS-specific app name alone, without the version that
        // getFullAppName adds.
        return getAppName();
    }

    /**
     * Joins the name and APP_VERSION with " v"; for a name N and version 26.5 the result is "N
     * v26.5". APP_VERSION is declared further down, but as a constant String it is already set
     * when this runs.
     */
    public static String getFullAppName() {
        // Includes version
        return getAppName() + " v" + APP_VERSION;
    }

    /**
     * Returns copyright info dynamically based on selected Brand Company Name
     */
    public static String getCopyrightText() {
        return "© " + COPYRIGHT_YEAR + " " + getCompanyName() + ". All rights reserved.";
    }

    public static String getAboutText() {
        return getFullAppName() + "\n" +
                getTagline() + "\n" +
                "\n" + getCopyrightText();
    }

    // =========================================================================
    // VERSION & BUILD  
    // =========================================================================

    public static final String APP_VERSION  = "26.5";
    /**
     * APP_BUILD, COMPANY_WEBSITE and the other constants from here on are plain literals and do
     * not follow CURRENT_BRAND, unlike the Brand fields.
     */
    public static final String APP_BUILD    = "STABLE";
    public static final String COMPANY_WEBSITE = "https://www.bluefin.example";
    public static final String COPYRIGHT_YEAR  = "2026";

    // =========================================================================
    // TRIAL / DEMO CONFIGURATION  
    // =========================================================================

    /** How many pages the user can convert in trial mode */
    public static final int     TRIAL_PAGE_LIMIT       = 2;

    /** Allow trial usage? */
    public static final boolean TRIAL_MODE_ENABLED      = true;

    /** Show watermark on trial output */
    public static final boolean DEMO_WATERMARK_ENABLED  = true;

    /** Watermark text */
    public static final String  DEMO_WATERMARK_TEXT     = "Bluefin";

    // ========================
    // SUPPORT & RESOURCES
    // ========================
    // Live chat support messenger URL (same across all brands)
    public static final String chatSupport = "http://messenger.providesupport.com/messenger/YOUR_PROVIDESUPPORT_ACCOUNT_ID.html";

    // Support Resources Links
    public static final String LINK_1_URL = "https://www.bluefin.example/";
    /**
     * Link entries come in groups of four sharing a LINK_n_ prefix: URL, label, icon emoji and
     * description text.
     */
    public static final String LINK_1_LABEL = "Home";
    public static final String LINK_1_ICON = "📚";
    public static final String LINK_1_DESCRIPTION = "Browse complete guides and API documentation";

    public static final String LINK_2_URL = "https://pricing.bluefin.example";
    public static final String LINK_2_LABEL = "Pricing Plans";
    public static final String LINK_2_ICON = "💰";
    public static final String LINK_2_DESCRIPTION = "View all licensing options and pricing";

    /**
     * Holds the same value as chatSupport, so the two must be changed together.
     */
    public static final String LINK_3_URL = "http://messenger.providesupport.com/messenger/YOUR_PROVIDESUPPORT_ACCOUNT_ID.html";
    public static final String LINK_3_LABEL = "Get Support";
    public static final String LINK_3_ICON = "💬";
    public static final String LINK_3_DESCRIPTION = "Contact support via live messenger";


    // =========================================================================
    // APPLICATION DEFAULTS
    // =========================================================================

    /** Default number of conversion threads */
    public static final int     DEFAULT_THREAD_COUNT    = 4;

    /** History retention period in days */
    public static final int     HISTORY_RETENTION_DAYS  = 90;

    /** Maximum memory usage threshold (MB) */
    public static final long    MAX_MEMORY_MB           = 512;

    /** Default dark mode */
    public static final boolean DARK_MODE_DEFAULT       = false;

    /** Auto-repair corrupt EPUBs by default */
    public static final boolean AUTO_REPAIR_DEFAULT     = true;

    /** Auto-validate after conversion */
    public static final boolean AUTO_VALIDATE_DEFAULT   = true;

    /** Resume interrupted conversions on startup */
    public static final boolean RESUME_ON_STARTUP       = true;

    // =========================================================================
    // WINDOW & UI
    // =========================================================================

    public static final int     WINDOW_MIN_WIDTH       = 1200;
    public static final int     WINDOW_MIN_HEIGHT      = 720;
    public static final int     WINDOW_PREF_WIDTH      = 1440;
    public static final int     WINDOW_PREF_HEIGHT     = 900;
    public static final int     SPLASH_WIDTH            = 900;
    public static final int     SPLASH_HEIGHT           = 720;
    public static final boolean SHOW_SPLASH_ON_STARTUP = true;

    // =========================================================================
    // FILE & PATH CONFIGURATION
    // =========================================================================

    public static final String CONFIG_FOLDER     = "teldatec";
    /**
     * CONFIG_FOLDER names the folder under the OS config root, and getConfigPath adds the brand
     * folder beneath it.
     */
    public static final String CONFIG_FILE        = "settings.json";
    /**
     * DATABASE_FILE, LICENSE_FILE_NAME and CRASH_REPORT_DIR are appended to getConfigPath by the
     * path helpers near the end of the class.
     */
    public static final String DATABASE_FILE      = "teldatec.db";
    public static final String LICENSE_FILE_NAME   = "license.key";
    public static final String CRASH_REPORT_DIR    = "crashes";
    public static final String LOG_CONFIG_FILE      = "logback.xml";
    /**
     * Holds the name of an environment variable, not a directory path.
     */
    public static final String LOG_DIR_ENV           = "LOG_DIR";

    // =========================================================================
    // FEATURE FLAGS  
    // =========================================================================

    public static final boolean ENABLE_TELEMETRY           = false;
    public static final boolean ENABLE_AUTO_UPDATE_CHECK   = true;
    public static final boolean ENABLE_CRASH_REPORTING     = true;
    public static final boolean ENABLE_FEEDBACK            = true;
    public static final boolean ENABLE_PDF_OCR             = true;
    public static final boolean ENABLE_BATCH_PROCESSING    = true;
    public static final int     MAX_BATCH_SIZE              = 100;

    // =========================================================================
    // ENDPOINTS
    // =========================================================================

    public static final String UPDATE_CHECK_URL  = "https://api.bluefin.example/version/check";
    public static final String TELEMETRY_URL    = "https://telemetry.bluefin.example/track";
    public static final String FEEDBACK_URL     = "https://feedback.bluefin.example/submit";

    // =========================================================================
    // LICENSING TIERS
    // =========================================================================

    public static final int SINGLE_LICENSE_MAX_CONVERSIONS  = 1;
    public static final int SINGLE_LICENSE_MAX_THREADS      = 1;
    public static final int ADMIN_LICENSE_MAX_CONVERSIONS   = 10;
    public static final int ADMIN_LICENSE_MAX_THREADS       = 4;
    public static final int TECHNICAL_LICENSE_MAX_CONVERSIONS = 50;
    public static final int TECHNICAL_LICENSE_MAX_THREADS   = 8;
    public static final int ENTERPRISE_LICENSE_MAX_CONVERSIONS = -1;
    public static final int ENTERPRISE_LICENSE_MAX_THREADS     = -1;

    // =========================================================================
    // HELPER METHODS
    // =========================================================================

    public static boolean isTrialModeAllowed() {
        // Returns the compile-time flag unchanged, so trial availability changes only by editing
        // TRIAL_MODE_ENABLED and rebuilding.
        return TRIAL_MODE_ENABLED;
    }

    public static int getTrialPageLimit() {
        // With TRIAL_PAGE_LIMIT at 2, every caller receives 2.
        return TRIAL_PAGE_LIMIT;
    }

    public static String getConfigPath() {
        // user.home anchors the fallbacks below, so without the environment variables the paths
        // land in the current user's home folder.
        String home = System.getProperty("user.home");
        // name() gives the constant exactly as declared, here lower-cased for the folder; renaming
        // a constant therefore moves the folder, and files stored under the old name are no longer
        // found.
        String brandFolder = CURRENT_BRAND.name().toLowerCase();
        String osConfigPath;

        // The Windows, Mac and Linux tests go through OsDetector, not the os.name check used for
        // the names, and are repeated on each call.
        if (com.teldatec.util.OsDetector.isWindows()) {
            String appData = System.getenv("APPDATA");
            if (appData == null) appData = home + File.separator + "AppData" + File.separator + "Local";
            osConfigPath = appData + File.separator + CONFIG_FOLDER;
        } else if (com.teldatec.util.OsDetector.isMac()) {
            // Mac uses ~/Library/Application Support/teldatec, with no environment variable
            // consulted.
            osConfigPath = home + File.separator + "Library" + File.separator
                         + "Application Support" + File.separator + CONFIG_FOLDER;
        } else if (com.teldatec.util.OsDetector.isLinux()) {
            String xdgConfig = System.getenv("XDG_CONFIG_HOME");
            // An unset or empty XDG_CONFIG_HOME falls back to ~/.config, for example
            // /home/u/.config/teldatec/cigati.
            if (xdgConfig == null || xdgConfig.isEmpty()) xdgConfig = home + File.separator + ".config";
            osConfigPath = xdgConfig + File.separator + CONFIG_FOLDER;
        } else {
            // Any other system gets a plain folder in the home directory, for example
            // /home/u/teldatec/<brand>.
            osConfigPath = home + File.separator + CONFIG_FOLDER;
        }

        // Brand-specific subfolder: the brand constant's name in lower case
        return osConfigPath + File.separator + brandFolder;
    }

    public static String getLicenseFilePath() {
        // Each path helper calls getConfigPath again, so the environment variables are reread on
        // every call; these helpers only build strings and do not create folders or files.
        return getConfigPath() + File.separator + LICENSE_FILE_NAME;
    }

    public static String getLogsPath() {
        // The logs folder name is a literal here, while the database, license and crash names come
        // from constants.
        return getConfigPath() + File.separator + "logs";
    }

    public static String getDatabasePath() {
        return getConfigPath() + File.separator + DATABASE_FILE;
    }

    public static String getCrashReportPath() {
        return getConfigPath() + File.separator + CRASH_REPORT_DIR;
    }

    /**
     * Returns the language-specific software guide URL.
     */
    public static String getLanguageSpecificGuideUrl(String langCode) {
        // Starts from the brand's guide link, which is the same on every OS.
        String baseUrl = getSoftwareGuideUrl();
        // Append a lang parameter for supported languages
        return switch (langCode) {
            // Matching is exact and case-sensitive: "es" gives base + "?lang=es", while "ES", "fr"
            // or "" fall to the default and get the plain base; a null code makes the String
            // switch throw a NullPointerException.
            case "es" -> baseUrl + "?lang=es";
            case "pt" -> baseUrl + "?lang=pt";
            case "ru" -> baseUrl + "?lang=ru";
            case "zh" -> baseUrl + "?lang=zh";
            // "en" is listed on its own but returns the same base link as the default.
            case "en" -> baseUrl;
            default   -> baseUrl;
        };
    }

}
