/*
 * Typed callback that gets one operation's result together with the reply's meta.
 */
package com.lanbero.gamesdk;

import com.lanbero.gamesdk.common.Command;

/**
 * meta carries the outcome: errCode 0 on success.
 */
public interface CompletionHandler<T> {
    void completed(T result, Command.CommandMeta meta);
}
