/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onVideoComplete();

        void onAdClose();
    }

    private FullScreenVideoAdInteractionListener mListener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * No video plays here: show, complete and close fire at once, unlike Pangle's player.
     */
    public void showFullScreenVideoAd(Activity activity) {
        TTAdNative.post(() -> {
            mListener.onAdShow();
            mListener.onVideoComplete();
            mListener.onAdClose();
        });
    }
}
