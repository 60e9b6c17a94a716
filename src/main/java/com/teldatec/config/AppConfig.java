/*
 * Keeps the user's preferences in memory with built-in defaults and stores them as one flat JSON
 * object in settings.json through a Jackson ObjectMapper. load reads that object into a map and
 * copies each known key into its field only when the value has the expected JSON type; with no
 * file yet, it writes the defaults instead. save turns the fields back into a map and rewrites the
 * whole file, and resetToDefaults reassigns fields and then saves. Setters change memory only, so
 * callers must call save to persist, and read or write failures are logged rather than thrown.
 */
package com.teldatec.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent application configuration.
 * Stores user preferences as JSON in settings.json inside the config directory.
 */
public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);
    /**
     * Resolved once when the class initialises, so every AppConfig instance reads and writes the
     * same settings.json.
     */
    private static final String CONFIG_DIR = AllData.getConfigPath();
    private static final String CONFIG_FILE = CONFIG_DIR + File.separator + "settings.json";

    // UI preferences
    private boolean darkMode = false;

    // Conversion defaults
    private boolean autoRepair = true;
    private boolean autoValidate = true;
    private boolean resumeOnStartup = true;

    // Threading
    private int threadCount = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    // Paths
    private String tempDirectory = System.getProperty("java.io.tmpdir") + File.separator + "teldatec";
    private String outputDirectory = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "EbookOutput";
    private String calibrePath = "";
    private String tesseractPath = "";

    // history retention
    private int historyRetentionDays = AllData.HISTORY_RETENTION_DAYS;

    // max in memory file size
    private long maxInMemoryFileSizeMb = 512;

    // default output format
    private String defaultOutputFormat = "EPUB3";

    // job timeout
    private int jobTimeoutMinutes = 30;

    // app version
    private String appVersion = AllData.APP_VERSION;

    private String language = "en";


    /**
     * One mapper per instance, configured in the constructor and reused by load and save.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public AppConfig() {
        // Makes save write the JSON with line breaks and indentation instead of on one line.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.findAndRegisterModules();
    }

    /**
     * Needed because readValue with the raw Map.class yields an untyped map.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        Path configFile = Path.of(CONFIG_FILE);
        // On first run the defaults already in the fields are written out so a file exists next
        // time, and nothing is read.
        if (!Files.exists(configFile)) {
            log.info("No config file found, using defaults");
            save();
            return;
        }

        try {
            // Jackson turns the JSON object into a map of Boolean, Integer or Long, Double and
            // String values; a top-level value that is not an object makes readValue throw into
            // the catch below.
            Map<String, Object> settings = mapper.readValue(configFile.toFile(), Map.class);

            // Each key falls back to the field's current value when absent or of the wrong JSON
            // type, so "threadCount": "4" (a string) leaves the count unchanged while
            // "threadCount": 4 sets it.
            darkMode     = getBool(settings, "darkMode", darkMode);
            autoRepair   = getBool(settings, "autoRepair", autoRepair);
            autoValidate = getBool(settings, "autoValidate", autoValidate);
            resumeOnStartup = getBool(settings, "resumeOnStartup", resumeOnStartup);
            threadCount  = getInt(settings, "threadCount", threadCount);
            tempDirectory = getString(settings, "tempDirectory", tempDirectory);
            outputDirectory = getString(settings, "outputDirectory", outputDirectory);
            calibrePath  = getString(settings, "calibrePath", calibrePath);
            tesseractPath = getString(settings, "tesseractPath", tesseractPath);
            historyRetentionDays = getInt(settings, "historyRetentionDays", historyRetentionDays);
            maxInMemoryFileSizeMb = getLong(settings, "maxInMemoryFileSizeMb", maxInMemoryFileSizeMb);
            defaultOutputFormat = getString(settings, "defaultOutputFormat", defaultOutputFormat);
            jobTimeoutMinutes = getInt(settings, "jobTimeoutMinutes", jobTimeoutMinutes);
            language     = getString(settings, "language", language);

            log.info("Configuration loaded from {}", configFile);
        } catch (IOException e) {
            // The map is read in full before any assignment, so on this path no field has changed
            // and the file is left as it is.
            log.warn("Failed to load config, using defaults: {}", e.getMessage());
        }
    }

    /**
     * Saves configuration to disk.
     */
    public void save() {
        try {
            // Creates the directory and any missing parents, and does nothing when it already
            // exists, which the first run depends on.
            Files.createDirectories(Path.of(CONFIG_DIR));

            Map<String, Object> settings = new HashMap<>();
            settings.put("darkMode", darkMode);
            settings.put("autoRepair", autoRepair);
            settings.put("autoValidate", autoValidate);
            settings.put("resumeOnStartup", resumeOnStartup);
            settings.put("threadCount", threadCount);
            settings.put("tempDirectory", tempDirectory);
            settings.put("outputDirectory", outputDirectory);
            settings.put("calibrePath", calibrePath);
            settings.put("tesseractPath", tesseractPath);
            settings.put("historyRetentionDays", historyRetentionDays);
            settings.put("maxInMemoryFileSizeMb", maxInMemoryFileSizeMb);
            settings.put("defaultOutputFormat", defaultOutputFormat);
            settings.put("jobTimeoutMinutes", jobTimeoutMinutes);
            settings.put("language", language);
            // Written on every save but not read by load, so the file always records
            // AllData.APP_VERSION.
            settings.put("appVersion", appVersion);

            // Replaces the whole file; keys in it that this class does not write are dropped.
            mapper.writeValue(Path.of(CONFIG_FILE).toFile(), settings);
            log.debug("Configuration saved to {}", CONFIG_FILE);

        } catch (IOException e) {
            // The caller is not told of the failure, and the in-memory values stay as they were.
            log.error("Failed to save config: {}", e.getMessage());
        }
    }

    /**
     * Resets all settings to defaults.
     */
    public void resetToDefaults() {
        darkMode = false;
        autoRepair = true;
        autoValidate = true;
        resumeOnStartup = true;
        // Half the available processors, but at least 2: 8 processors give 4, and 3 processors
        // give 1, which is raised to 2.
        threadCount = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        tempDirectory = System.getProperty("java.io.tmpdir") + "/teldatec";
        outputDirectory = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "EbookOutput";
        calibrePath = "";
        tesseractPath = "";
        historyRetentionDays = AllData.HISTORY_RETENTION_DAYS;
        maxInMemoryFileSizeMb = 512;
        defaultOutputFormat = "EPUB3";
        jobTimeoutMinutes = 30;
        save();
    }

    public Path getDataDirectory() {
        return Path.of(CONFIG_DIR);
    }

    // --- Getters & Setters ---

    public boolean isDarkMode() { return darkMode; }
    /**
     * Like every setter here it changes memory only; nothing reaches disk until save runs.
     */
    public void setDarkMode(boolean dm) { this.darkMode = dm; }

    public boolean isAutoRepair() { return autoRepair; }
    public void setAutoRepair(boolean v) { this.autoRepair = v; }

    public boolean isAutoValidate() { return autoValidate; }
    public void setAutoValidate(boolean v) { this.autoValidate = v; }

    public boolean isResumeOnStartup() { return resumeOnStartup; }
    public void setResumeOnStartup(boolean v) { this.resumeOnStartup = v; }

    public int getThreadCount() { return threadCount; }
    public void setThreadCount(int v) { this.threadCount = v; }

    public String getTempDirectory() { return tempDirectory; }
    public void setTempDirectory(String v) { this.tempDirectory = v; }

    public String getOutputDirectory() { return outputDirectory; }
    public void setOutputDirectory(String v) { this.outputDirectory = v; }

    public String getCalibrePath() { return calibrePath; }
    public void setCalibrePath(String v) { this.calibrePath = v; }

    public String getTesseractPath() { return tesseractPath; }
    public void setTesseractPath(String v) { this.tesseractPath = v; }

    public int getHistoryRetentionDays() { return historyRetentionDays; }
    public void setHistoryRetentionDays(int v) { this.historyRetentionDays = v; }

    public long getMaxInMemoryFileSizeMb() { return maxInMemoryFileSizeMb; }
    public void setMaxInMemoryFileSizeMb(long v) { this.maxInMemoryFileSizeMb = v; }

    public String getDefaultOutputFormat() { return defaultOutputFormat; }
    public void setDefaultOutputFormat(String v) { this.defaultOutputFormat = v; }

    public int getJobTimeoutMinutes() { return jobTimeoutMinutes; }
    public void setJobTimeoutMinutes(int v) { this.jobTimeoutMinutes = v; }

    public String getLanguage() { return language; }
    public void setLanguage(String v) { this.language = v;  }

    public String getAppVersion() { return appVersion; }

    // --- Helpers ---

    private boolean getBool(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        // Only a real JSON boolean counts; the string "true" or the number 1 falls back to def.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    private int getInt(Map<String, Object> m, String key, int def) {
        Object v = m.get(key);
        // Any JSON number is accepted and narrowed: 3.7 becomes 3, and a Long beyond int range
        // keeps only its low 32 bits, so 4294967297 becomes 1.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private long getLong(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        // Accepts any Number because Jackson returns Integer for small values such as 512, which a
        // Long-only check would reject.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    private String getString(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        // Only a JSON string is taken; an explicit null or a number keeps def.
        return v instanceof String ? (String) v : def;
    }
}
