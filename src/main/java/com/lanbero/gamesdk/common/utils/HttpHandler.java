/*
 * Result callback for HTTP posts: a data map on success, an error map on failure.
 */
package com.lanbero.gamesdk.common.utils;

import java.util.Map;

public interface HttpHandler {
    void success(Map data);

    void fail(Map error);
}
