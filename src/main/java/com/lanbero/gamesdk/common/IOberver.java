/*
 * Observer contract for push payloads; PushProcessor keeps at most one.
 */
package com.lanbero.gamesdk.common;

/**
 * Receives the payload of each pass-through push message.
 */
public interface IOberver {
    void update(String payload);
}
