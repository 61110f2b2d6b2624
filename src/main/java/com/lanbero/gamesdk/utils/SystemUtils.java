/*
 * Fills a new DisplayMetrics from the activity's default display and returns it.
 */
package com.lanbero.gamesdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class SystemUtils {

    public static DisplayMetrics getWindowMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
