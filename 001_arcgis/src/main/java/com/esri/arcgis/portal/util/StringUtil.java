/*
 * Upper- or lowercases strings by fixed rules.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

/**
 * Case normalization that does not depend on the default locale.
 */
public class StringUtil {

    public enum NormalizationType {
        UPPER, LOWER;

        public static boolean b;
    }

    public static final NormalizationType UPPER = NormalizationType.UPPER;
    public static final NormalizationType LOWER = NormalizationType.LOWER;

    public static String normalize(String value, NormalizationType type) {
        if (value == null) return null;
        // With the root locale, "title" always uppercases to TITLE, whereas a Turkish default
        // locale would give a dotted capital I. Null passes through, and a null type lowercases.
        return type == NormalizationType.UPPER ? value.toUpperCase(Locale.ROOT) : value.toLowerCase(Locale.ROOT);
    }
}
