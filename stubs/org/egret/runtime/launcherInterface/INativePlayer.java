/*
 * Stand-in for the Egret native runtime (a game engine, not served by any registry): only the
 * members the app calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String msg);
    }
}
