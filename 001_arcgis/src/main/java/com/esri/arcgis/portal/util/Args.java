package com.esri.arcgis.portal.util;

/**
 * Provides a common set of argument checks
 */
public class Args {

    /** Exception messages, stored encoded and decoded once at class load. */
    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            // each character is XOR-ed with a key cycling over five values
            for (; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 63;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }

    /**
     * Checks a string for null or empty
     *
     * @param value
     *            the string to check
     */
    public static void checkForNullAndEmpty(String value)
            throws NullPointerException {
        if (value == null || value.isEmpty()) {
            throw new NullPointerException(messages[2]);
        }
    }

    /**
     * Checks a string for null or empty
     *
     * @param name
     *            the parameter name
     * @param value
     *            the string to check
     */
    public static void checkForNullAndEmpty(String name, String value)
            throws NullPointerException {
        if (value == null || value.isEmpty()) {
            throw new NullPointerException(messages[0] + name + messages[1]);
        }
    }

    /**
     * Checks the provided arguments for null.
     *
     * @param objects
     *            the objects to check
     */
    public static void checkForNull(Object... objects)
            throws NullPointerException {
        for (Object o : objects) {
            if (null == o) {
                throw new NullPointerException(messages[5]);
            }
        }
    }

    /**
     * Checks an object for null
     *
     * @param name
     *            the parameter name
     * @param value
     *            the object to check
     */
    public static void checkForNull(String name, Object value)
            throws NullPointerException {
        if (null == value) {
            throw new NullPointerException(messages[3] + name + messages[4]);
        }
    }
}
