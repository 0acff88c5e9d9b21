// Stand-in for the maker's framework string helper: the members the project calls.
package com.quaralia.core.utils.string;

public class StringUtil {
    /** Removes every trailing occurrence of suffix, e.g. trimEnd("a,b,,", ",") gives "a,b". */
    public static String trimEnd(String value, String suffix) {
        if (value == null || suffix == null || suffix.isEmpty()) {
            return value;
        }
        while (value.endsWith(suffix)) {
            value = value.substring(0, value.length() - suffix.length());
        }
        return value;
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String toUpperCase(String value) {
        return value == null ? null : value.toUpperCase();
    }
}
