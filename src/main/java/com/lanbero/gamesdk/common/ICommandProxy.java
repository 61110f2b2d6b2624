/*
 * Declares sending either a structured Command or a raw string message.
 */
package com.lanbero.gamesdk.common;

public interface ICommandProxy {
    void sendCommand(Command cmd);
    void sendMsg(String msg);
}
