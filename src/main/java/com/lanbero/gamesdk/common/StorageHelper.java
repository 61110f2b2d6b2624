/*
 * Serialises maps to JSON strings, each under its own key, in one private preferences file, and
 * reads them back as HashMaps.
 */
package com.lanbero.gamesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Keeps maps as JSON in one preferences file. Android shares a preferences file by name within
 * the process, so every instance sees the same data.
 */
public class StorageHelper {
    private static final String PREFS_FILE = "__app_sdk_storage";

    private final SharedPreferences mPrefs;

    public StorageHelper(GameSDKConfig config, Context context) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new mutable map on each call, or null when nothing readable is stored.
     */
    public Map getStorage(String key) {
        String json = mPrefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Stored JSON that is not a JSON object fails here and is logged, and the caller sees
            // null, just as for a missing key.
            return new ObjectMapper().readValue(json, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setStorage(String key, Map value) {
        try {
            // apply commits to memory at once and to disk later; a map that cannot be serialised
            // is logged and the old value is kept.
            mPrefs.edit().putString(key, new ObjectMapper().writeValueAsString(value)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearStorage(String key, Context context) {
        mPrefs.edit().remove(key).apply();
    }
}
