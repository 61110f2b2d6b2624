/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /**
     * Asks for nothing here; Pangle's version requests any missing permissions.
     */
    public void requestPermissionIfNecessary(Context context) {
    }
}
