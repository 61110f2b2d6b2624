/*
 * Wraps the 个推 PushManager. initPush starts the service and names PushIntentService as the
 * receiver, and the tag and alias calls pass through and report the SDK's answer. A successful
 * alias bind is saved in storage, so register must run before the alias calls, since it creates
 * that storage. Pass-through payloads arrive through the static onPayload and reach the one
 * registered observer.
 */
package com.lanbero.gamesdk.plugin.gt;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.IOberver;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.plugin.appsdk.Consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 个推: push start-up, tags, alias, and the pass-through messages that PushIntentService hands on.
 */
public class PushProcessor extends BaseCommandProcessor {
    private static final String TAG = "PushProcessor";

    /**
     * Static, because Android creates PushIntentService on its own and it has no way to the chain.
     */
    private static IOberver sObserver;
    private StorageHelper storager;

    public PushProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        storager = new StorageHelper(config, mContext);
    }

    public void initPush() {
        PushManager.getInstance().initialize(mContext);
        PushManager.getInstance().registerPushIntentService(mContext, PushIntentService.class);
    }

    public void registerPenetratePush(IOberver observer) {
        // A new observer replaces any earlier one; the field is static, so the last registration
        // from any instance wins.
        sObserver = observer;
    }

    public void unregisterPenetratePush() {
        sObserver = null;
    }

    /**
     * The push SDK answers 0 on success, else an error code that the callback gets as errCode.
     */
    public void setPushTages(String[] tags, ICallback callback) {
        // One Tag per name, in the same order; tags must not be null.
        Tag[] tagArray = new Tag[tags.length];
        for (int i = 0; i < tags.length; i++) {
            tagArray[i] = new Tag();
            tagArray[i].setName(tags[i]);
        }
        // The current time serves as the call's serial number, so each call sends a new one.
        int code = PushManager.getInstance().setTag(mContext, tagArray, String.valueOf(System.currentTimeMillis()));
        Log.d(TAG, "setTag " + code);
        if (code == 0) {
            callback.onCompleted(code, null);
        } else {
            callback.onCompleted(null, CommandUtil.buildError("setPushTag", code, "设置标签失败"));
        }
    }

    public boolean bindPushAlias(String alias) {
        boolean ok = PushManager.getInstance().bindAlias(mContext, alias);
        if (ok) {
            Map<String, String> stored = new HashMap<>();
            stored.put("alias", alias);
            // Saved as a one-entry map from alias to the value, and only after the SDK accepts the
            // bind.
            storager.setStorage(Consts.STORAGE_KEY_PUSH_ALIAS, stored);
        }
        return ok;
    }

    public boolean unbindPushAlias(String alias, boolean isSelf) {
        boolean ok = PushManager.getInstance().unBindAlias(mContext, alias, isSelf);
        if (ok) {
            // Cleared only when the unbind is accepted, so a failed unbind keeps the stored alias.
            storager.clearStorage(Consts.STORAGE_KEY_PUSH_ALIAS, mContext);
        }
        return ok;
    }

    static void onPayload(String payload) {
        // Read once, so an unregister between the check and the call cannot make it null.
        IOberver observer = sObserver;
        Log.d(TAG, "payload " + payload + " observer " + (observer != null));
        if (observer != null) {
            observer.update(payload);
        }
    }
}
