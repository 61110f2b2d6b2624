/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative. There is no
 * ad manager until init has run with an app id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdSdk {
    private static TTAdManager sManager;

    /**
     * Only appId is read here, while Pangle's init also uses the context and the rest of the
     * config.
     */
    public static synchronized void init(Context context, TTAdConfig config) {
        if (!TextUtils.isEmpty(config.appId)) {
            sManager = new TTAdManager();
        }
    }

    public static synchronized TTAdManager getAdManager() {
        return sManager;
    }
}
