package com.teldatec.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the user-visible texts by key from the English bundle
 * {@code /i18n/messages_en.properties} (UTF-8). Placeholders such as {@code {0}} are returned
 * as-is; callers fill them with {@code String.replace}.
 */
public final class Lang {

    private static final Logger log = LoggerFactory.getLogger(Lang.class);

    private static final String BUNDLE = "/i18n/messages_en.properties";
    /**
     * Loaded once, when the class initialises. A missing or unreadable bundle leaves it empty, and
     * every key then gets the readable fallback.
     */
    private static final Properties TEXTS = load();
    /** Keys already reported as missing, so each is logged once. */
    private static final Set<String> missingReported = ConcurrentHashMap.newKeySet();

    private Lang() {}

    /**
     * Returns the text for a key. A missing or blank entry is logged once and replaced by a
     * readable form of the key's last part (e.g. "queue.clear_history" gives "Clear history"), so
     * no blank or raw key reaches the screen.
     */
    public static String get(String key) {
        // A null key is treated as missing.
        String text = key != null ? TEXTS.getProperty(key) : null;
        if (text != null && !text.isBlank()) {
            return text;
        }
        // The concurrent set cannot hold null, so a null key is stored as the text "null".
        if (missingReported.add(String.valueOf(key))) {
            log.warn("[Lang] No text for key '{}'", key);
        }
        return readable(key);
    }

    private static String readable(String key) {
        if (key == null || key.isBlank()) {
            return "?";
        }
        String k = key.strip();
        // Trailing dots are removed so "menu.file." reads as "File".
        while (k.endsWith(".")) {
            k = k.substring(0, k.length() - 1);
        }
        String last = k.substring(k.lastIndexOf('.') + 1).replace('_', ' ').strip();
        if (last.isEmpty()) {
            // Used when the last part is blank: "x._" gives "X._" and "..." stays "...".
            last = k.isEmpty() ? key.strip() : k;
        }
        // last is never empty here because the key is not blank; only the first letter is raised:
        // "clear_history" gives "Clear history".
        return last.substring(0, 1).toUpperCase(Locale.ROOT) + last.substring(1);
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = Lang.class.getResourceAsStream(BUNDLE)) {
            if (in == null) {
                log.error("[Lang] Text bundle {} not found on the classpath", BUNDLE);
            } else {
                // Properties.load on a bare stream would read ISO-8859-1; the reader makes the
                // bundle UTF-8.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            log.error("[Lang] Could not read text bundle {}: {}", BUNDLE, e.getMessage());
        }
        return p;
    }
}
