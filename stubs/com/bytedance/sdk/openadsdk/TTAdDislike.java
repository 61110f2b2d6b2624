/*
 * Stand-in for ByteDance's Pangle ad SDK (an ad service, not rebuilt): see TTAdNative. The local
 * banner has no dislike button, so the callback is never called.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
