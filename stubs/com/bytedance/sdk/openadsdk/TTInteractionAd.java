/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTInteractionAd {

    public interface AdInteractionListener {
        void onAdShow();

        void onAdDismiss();
    }

    private AdInteractionListener mListener;

    public void setAdInteractionListener(AdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Shows and dismisses at once here, while Pangle's ad stays until the user closes it.
     */
    public void showInteractionAd(Activity activity) {
        TTAdNative.post(() -> {
            mListener.onAdShow();
            mListener.onAdDismiss();
        });
    }
}
