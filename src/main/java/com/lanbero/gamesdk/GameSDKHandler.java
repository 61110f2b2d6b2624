/*
 * Single sink through which every outgoing SDK reply is delivered as a string.
 */
package com.lanbero.gamesdk;

/**
 * Receives each reply of the SDK as a JSON command.
 */
public interface GameSDKHandler {
    void sendMsg(String msg);
}
