/*
 * Static string helpers: blank checks that ignore surrounding whitespace, and a one-entry map
 * builder.
 */
package com.neusoft.agiledroid.util;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {

    public static boolean isBlank(String str) {
        // Null is checked before trim to avoid a NullPointerException, and trimming makes "  "
        // count as blank.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * A map holding the one given entry.
     */
    public static Map<String, String> stringToMap(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }
}
