package com.teldatec.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Centralized font manager for consistent font usage across the application.
 * Picks the first installed font from a list of candidates, falling back to Dialog.
 */
public final class FontManager {
    
    // Font families
    private static final String FAMILY_SANS = pickBundledFont();   // picks a font that actually exists
    /**
     * These three families are fixed names rather than picked from installed fonts, so on systems
     * without them AWT substitutes its own fallback.
     */
    private static final String FAMILY_MONO = "Consolas";
    private static final String FAMILY_EMOJI = "Segoe UI Emoji";
    private static final String FAMILY_GEORGIA = "Georgia";
    /**
     * This runs the same font search as FAMILY_SANS, so both always resolve to the same family.
     */
    private static final String FAMILY_ARIAL = pickBundledFont();

    // Declared after the font families so they are initialized before the constructor runs
    private static final FontManager instance = new FontManager();
    private final Map<String, Font> fontCache = new HashMap<>();

    /**
     * Returns the first candidate the local graphics environment reports as installed, or "Dialog"
     * if none is. It runs once per call and scans every installed family each time.
     */
    private static String pickBundledFont() {
        // Fall back through the candidates until one is installed.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A set makes each candidate check a constant-time lookup instead of scanning the family
        // array per candidate.
        Set<String> available = new HashSet<>();
        for (String name : ge.getAvailableFontFamilyNames())
            available.add(name);
        // Ordered by most to least desirable
        String[] candidates = {"Noto Sans", "Nirmala UI", "Microsoft YaHei", "Segoe UI", "Dialog"};
        for (String c : candidates) {
            if (available.contains(c))
                return c;
        }
        return "Dialog"; // last resort – Java's guaranteed font
    }
    
    // Font sizes
    private static final int SIZE_SMALL = 13;
    private static final int SIZE_BODY = 13;
    private static final int SIZE_SUBHEADING = 14;
    private static final int SIZE_HEADING = 16;
    private static final int SIZE_METRIC = 32;
    private static final int SIZE_METRIC_LABEL = 10;
    private static final int SIZE_MONO = 12;
    private static final int SIZE_EMOJI_LARGE = 48;
    private static final int SIZE_EMOJI_MEDIUM = 32;
    private static final int SIZE_GEORGIA = 15;
    
    /**
     * Every font is built eagerly here, so get() never has to create fonts lazily.
     */
    private FontManager() {
        initializeFonts();
    }
    
    public static FontManager getInstance() {
        return instance;
    }
    
    private void initializeFonts() {
        // Headings
        register("heading", new Font(FAMILY_SANS, Font.BOLD, SIZE_HEADING));
        register("subheading", new Font(FAMILY_SANS, Font.BOLD, SIZE_SUBHEADING));

        // Body text
        register("body", new Font(FAMILY_SANS, Font.PLAIN, SIZE_BODY));
        register("body.bold", new Font(FAMILY_SANS, Font.BOLD, SIZE_BODY));

        // Small text
        register("small", new Font(FAMILY_SANS, Font.PLAIN, SIZE_SMALL));
        register("small.bold", new Font(FAMILY_SANS, Font.BOLD, SIZE_SMALL));

        // Navigation
        register("nav", new Font(FAMILY_SANS, Font.PLAIN, SIZE_BODY + 1));
        register("nav.bold", new Font(FAMILY_SANS, Font.BOLD, SIZE_BODY + 1));
        register("nav.section", new Font(FAMILY_SANS, Font.BOLD, SIZE_SMALL));

        // Metrics
        register("metric", new Font(FAMILY_SANS, Font.BOLD, SIZE_METRIC));
        register("metric.label", new Font(FAMILY_SANS, Font.BOLD, SIZE_METRIC_LABEL));
        register("metric.small", new Font(FAMILY_SANS, Font.PLAIN, SIZE_BODY));

        // Monospace (logs, code)
        register("mono", new Font(FAMILY_MONO, Font.PLAIN, SIZE_MONO));
        register("mono.bold", new Font(FAMILY_MONO, Font.BOLD, SIZE_MONO));

        // Special
        register("emoji.large", new Font(FAMILY_EMOJI, Font.PLAIN, SIZE_EMOJI_LARGE));
        register("emoji.medium", new Font(FAMILY_EMOJI, Font.PLAIN, SIZE_EMOJI_MEDIUM));
        register("georgia", new Font(FAMILY_GEORGIA, Font.PLAIN, SIZE_GEORGIA));
        register("arial", new Font(FAMILY_ARIAL, Font.PLAIN, SIZE_BODY));
        
        // Icons
        register("icon.large", new Font(FAMILY_SANS, Font.PLAIN, 20));
        register("icon.small", new Font(FAMILY_SANS, Font.PLAIN, 14));
    }
    
    /**
     * A repeated name replaces the earlier entry, so the last registration wins.
     */
    private void register(String name, Font font) {
        fontCache.put(name, font);
    }
    
    /**
     * Get a font by name.
     */
    public Font get(String name) {
        return fontCache.get(name);
    }
    
    // ================================================================
    // Convenience methods for common fonts
    // ================================================================
    
    public Font heading() { return get("heading"); }
    public Font subheading() { return get("subheading"); }
    public Font body() { return get("body"); }
    public Font bodyBold() { return get("body.bold"); }
    public Font small() { return get("small"); }
    public Font smallBold() { return get("small.bold"); }
    public Font nav() { return get("nav"); }
    public Font navBold() { return get("nav.bold"); }
    public Font navSection() { return get("nav.section"); }
    public Font metric() { return get("metric"); }
    public Font metricLabel() { return get("metric.label"); }
    public Font metricSmall() { return get("metric.small"); }
    public Font mono() { return get("mono"); }
    public Font monoBold() { return get("mono.bold"); }
    public Font emojiLarge() { return get("emoji.large"); }
    public Font emojiMedium() { return get("emoji.medium"); }
    public Font georgia() { return get("georgia"); }
    public Font arial() { return get("arial"); }
    public Font iconLarge() { return get("icon.large"); }
    public Font iconSmall() { return get("icon.small"); }
    
    // ================================================================
    // Font utilities
    // ================================================================
    
    /**
     * Derive a new font with different size.
     */
    public Font withSize(Font baseFont, float size) {
        if (baseFont == null) return null;
        return baseFont.deriveFont(size);
    }
    
    /**
     * Derive a new font with different style.
     */
    public Font withStyle(Font baseFont, int style) {
        if (baseFont == null) return null;
        return baseFont.deriveFont(style);
    }

    /**
     * Derive a new font with different style AND size.
     */
    public Font derive(Font baseFont, int style, float size) {
        if (baseFont == null) return null;
        return baseFont.deriveFont(style, size);
    }

    /**
     * Create a custom font with specified style and size.
     */
    public Font custom(String family, int style, int size) {
        return new Font(family, style, size);
    }
    
    /**
     * Scale all registered fonts by a factor.
     */
    public void scaleAll(float scaleFactor) {
        Map<String, Font> scaled = new HashMap<>();
        for (Map.Entry<String, Font> entry : fontCache.entrySet()) {
            Font original = entry.getValue();
            float newSize = original.getSize() * scaleFactor;
            Font scaledFont = original.deriveFont(newSize);
            scaled.put(entry.getKey(), scaledFont);
        }
        // Only keys already in the cache are replaced. Writing into a separate map avoids changing
        // fontCache while iterating over it.
        fontCache.putAll(scaled);
    }
}
