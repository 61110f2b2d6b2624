/*
 * Narrow view of the SDK: its config and a way to inject replies.
 */
package com.lanbero.gamesdk.common;

/**
 * What code outside the processor chain may use of the SDK, reached through Global.
 */
public interface ISDK {
    GameSDKConfig config();

    void onRespMessage(Command cmd);
}
