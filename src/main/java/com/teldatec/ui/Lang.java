package com.teldatec.ui;

/**
 * Placeholder until the text bundle lands.
 */
public final class Lang {
    private Lang() {}

    public static String get(String key) {
        return key;
    }
}
