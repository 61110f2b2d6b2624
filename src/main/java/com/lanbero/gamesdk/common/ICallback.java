/*
 * Untyped completion callback carrying either a result or an error command.
 */
package com.lanbero.gamesdk.common;

/**
 * error is null on success.
 */
public interface ICallback {
    void onCompleted(Object result, Command error);
}
