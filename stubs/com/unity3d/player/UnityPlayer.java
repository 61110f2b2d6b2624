/*
 * Stand-in for Unity's player (a game engine, not served by any registry). UnitySendMessage keeps
 * each message as "object.method:message" so that a caller can read what the game was sent.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String> sMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        sMessages.add(gameObject + "." + method + ":" + message);
    }

    public static synchronized List<String> sentMessages() {
        return new ArrayList<>(sMessages);
    }
}
