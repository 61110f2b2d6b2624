/*
 * Bridges the push SDK's service callback to PushProcessor's static payload hook.
 */
package com.lanbero.gamesdk.plugin.gt;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

/**
 * Named in the manifest; the push SDK hands each pass-through message to it.
 */
public class PushIntentService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // Payload bytes are decoded as UTF-8; the text is dropped if no observer is registered.
        PushProcessor.onPayload(new String(msg.getPayload(), StandardCharsets.UTF_8));
    }
}
