/*
 * Stand-in for the Getui (个推) push SDK, a push service that no registry serves. It does the
 * service's part plainly, on this device: it keeps the client's tags and alias, and deliver hands
 * a pass-through payload to the registered intent service, as the push server would.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
    public static final int TAG_OK = 0;
    public static final int TAG_NOT_INITIALIZED = 1;
    public static final int TAG_EMPTY = 2;

    private static final PushManager sInstance = new PushManager();

    private boolean mInitialized;
    private Class<? extends GTIntentService> mService;
    private final List<String> mTags = new ArrayList<>();
    private String mAlias;

    public static PushManager getInstance() {
        return sInstance;
    }

    /**
     * Only sets a flag here, while Getui's initialize starts its push service.
     */
    public synchronized void initialize(Context context) {
        mInitialized = true;
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        mService = service;
    }

    /** Replaces the client's tags; answers TAG_OK or the reason it refused. */
    public synchronized int setTag(Context context, Tag[] tags, String sn) {
        if (!mInitialized) {
            return TAG_NOT_INITIALIZED;
        }
        if (tags == null || tags.length == 0) {
            return TAG_EMPTY;
        }
        mTags.clear();
        for (Tag tag : tags) {
            if (TextUtils.isEmpty(tag.getName())) {
                return TAG_EMPTY;
            }
            mTags.add(tag.getName());
        }
        return TAG_OK;
    }

    /**
     * Answers at once here, while Getui's answer only says the request was sent and the result
     * comes later.
     */
    public synchronized boolean bindAlias(Context context, String alias) {
        if (!mInitialized || TextUtils.isEmpty(alias)) {
            return false;
        }
        mAlias = alias;
        return true;
    }

    /** Only the alias this client holds can be unbound. */
    public synchronized boolean unBindAlias(Context context, String alias, boolean isSelf) {
        // isSelf is ignored here, while in Getui false unbinds the alias from every client that
        // holds it.
        if (!mInitialized || mAlias == null || !mAlias.equals(alias)) {
            return false;
        }
        mAlias = null;
        return true;
    }

    public synchronized List<String> tags() {
        return new ArrayList<>(mTags);
    }

    public synchronized String alias() {
        return mAlias;
    }

    /** The push server's side: starts the registered service with the payload. */
    public synchronized boolean deliver(Context context, byte[] payload) {
        if (!mInitialized || mService == null) {
            return false;
        }
        context.startService(new Intent(context, mService).putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
        return true;
    }
}
