/*
 * Formats a map as text with its toString; a null map gives "null".
 */
package cn.galvilio.icdevicemanager.common;

import java.util.Map;

public class ICCommon {
    public static String convertDictToString(Map<String, Object> dict) {
        return String.valueOf(dict);
    }
}
