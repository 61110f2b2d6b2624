/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative. Its view
 * is a plain coloured block; the ad shows once the listener is set, then its time runs out.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class TTSplashAd {

    public interface AdInteractionListener {
        void onAdShow(View view, int type);

        void onAdTimeOver();
    }

    private final View mView;

    TTSplashAd(Context context) {
        mView = new View(context);
        mView.setBackgroundColor(Color.rgb(255, 140, 0));
    }

    public View getSplashView() {
        return mView;
    }

    /**
     * Time runs out right after the show here, while Pangle's splash counts down first.
     */
    public void setSplashInteractionListener(AdInteractionListener listener) {
        TTAdNative.post(() -> {
            listener.onAdShow(mView, 1);
            listener.onAdTimeOver();
        });
    }
}
