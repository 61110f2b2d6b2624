/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative. Its view
 * is a plain coloured block that reports itself shown once the listener is set.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class TTBannerAd {

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    private final View mView;

    TTBannerAd(Context context) {
        mView = new View(context);
        mView.setBackgroundColor(Color.rgb(30, 144, 255));
    }

    public View getBannerView() {
        return mView;
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        TTAdNative.post(() -> listener.onAdShow(mView, 1));
    }

    /**
     * Empty here, so no dislike icon appears and the callback never runs, unlike Pangle's banner.
     */
    public void setShowDislikeIcon(TTAdDislike.DislikeInteractionCallback callback) {
    }
}
