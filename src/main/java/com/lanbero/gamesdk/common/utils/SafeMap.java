/*
 * Reads a map entry, returning the default when the value is absent or null, with an unchecked
 * cast to the default's type.
 */
package com.lanbero.gamesdk.common.utils;

import java.util.Map;

public class SafeMap {

    public static <T> T transformTo(Map map, String field, T defVal) {
        T val = defVal;
        if (map.get(field) != null) val = (T) map.get(field);
        return val;
    }
}
