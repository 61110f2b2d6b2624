/*
 * Stand-in for the Egret native runtime (a game engine, not served by any registry). It renders
 * nothing: it keeps what the app gives it (config, game url, external interfaces) and what the app
 * sends to the game, so that a caller can play the game's side with callFromGame.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    private static EgretNativeAndroid sLast;

    public final Config config = new Config();

    private final Context mContext;
    private final Map<String, INativePlayer.INativeInterface> mInterfaces = new LinkedHashMap<>();
    private final List<String> mSent = new ArrayList<>();
    private FrameLayout mRoot;
    private String mGameUrl;
    private String mState = "created";

    public EgretNativeAndroid(Context context) {
        mContext = context;
        sLast = this;
    }

    /** The engine the app created last. */
    public static EgretNativeAndroid last() {
        return sLast;
    }

    /**
     * Always true here whatever the device, while Egret checks the device's OpenGL ES support.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        mInterfaces.put(name, callback);
    }

    public synchronized void callExternalInterface(String name, String message) {
        mSent.add(name + ":" + message);
    }

    /**
     * Only stores the url here, while Egret loads and runs the game from it.
     */
    public boolean initialize(String gameUrl) {
        mGameUrl = gameUrl;
        mState = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (mRoot == null) {
            // An empty layout here, while Egret renders the game into its root layout.
            mRoot = new FrameLayout(mContext);
        }
        return mRoot;
    }

    public void pause() {
        mState = "paused";
    }

    public void resume() {
        mState = "running";
    }

    public void exitGame() {
        mState = "exited";
    }

    /** Plays the game's side: calls the interface the app registered under name. */
    public void callFromGame(String name, String message) {
        INativePlayer.INativeInterface callback = mInterfaces.get(name);
        if (callback == null) {
            throw new IllegalStateException("no external interface " + name);
        }
        callback.callback(message);
    }

    /** What the app sent to the game, each as "name:message", oldest first. */
    public synchronized List<String> sent() {
        return new ArrayList<>(mSent);
    }

    public List<String> interfaceNames() {
        return new ArrayList<>(mInterfaces.keySet());
    }

    public String gameUrl() {
        return mGameUrl;
    }

    public String state() {
        return mState;
    }
}
