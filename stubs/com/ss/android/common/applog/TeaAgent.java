/*
 * Stand-in for ByteDance's AppLog tracking SDK (not served by any registry). It sends nothing: it
 * records each call it is given, in order, and hands out an install id once initialised, so that a
 * run or a test can read them.
 */
package com.ss.android.common.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TeaAgent {
    private static final List<String> sRecords = new ArrayList<>();
    private static String sInstallId;

    public static synchronized void init(TeaConfig config) {
        record("init aid=" + config.aid + " appName=" + config.appName + " channel=" + config.channel);
        // A random UUID per init here, while AppLog's install id comes from its servers.
        sInstallId = UUID.randomUUID().toString();
    }

    /**
     * Empty here, while AppLog's setDebug turns on its debug logging.
     */
    public static void setDebug(boolean debug) {
    }

    public static synchronized String getInstallId() {
        return sInstallId;
    }

    public static void onResume(Context context) {
        record("onResume");
    }

    public static void onPause(Context context) {
        record("onPause");
    }

    public static void setUserUniqueID(String id) {
        record("userUniqueID " + id);
    }

    public static synchronized void record(String entry) {
        sRecords.add(entry);
    }

    /** Everything recorded so far, oldest first. */
    public static synchronized List<String> records() {
        return new ArrayList<>(sRecords);
    }
}
