/*
 * Posts JSON requests off the calling thread, taking the timeout from the config it was built
 * with.
 */
package com.lanbero.gamesdk.common;

import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.HttpUtils;

import java.util.Map;

/**
 * Posts JSON on a thread of its own, since callers run on the UI thread. The handler is called on
 * that thread.
 */
public class IHttpHelper {
    private final GameSDKConfig mConfig;

    public IHttpHelper(GameSDKConfig config) {
        mConfig = config;
    }

    public void postJSON(final String url, final Map params, final HttpHandler handler) {
        // Starts a new thread for each call with no pooling, and postJSON returns before the
        // request completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.postRequest(url, params, true, mConfig.RequestTimeout, handler);
            }
        }).start();
    }
}
