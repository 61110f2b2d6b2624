/*
 * Result callback for order calls: a data map on success, an error map on failure.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import java.util.Map;

public interface OrderCallback {
    void success(Map data);

    void fail(Map error);
}
