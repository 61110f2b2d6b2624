/*
 * Wraps another CompletionHandler so that AppSDK.hideLoading runs first, and then the wrapped
 * handler receives the same map and meta.
 */
package com.lanbero.gamesdk;

import com.lanbero.gamesdk.common.Command;

import java.util.Map;

final class HideLoadingCompletionHandler implements CompletionHandler<Map> {

    final CompletionHandler completionHandler;

    HideLoadingCompletionHandler(CompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    @Override
    public void completed(Map map, Command.CommandMeta meta) {
        AppSDK.hideLoading();
        completionHandler.completed(map, meta);
    }
}
