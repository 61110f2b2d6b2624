/*
 * Process-wide singleton slot for the running SDK. getSDK returns null until setSDK runs, so its
 * callers need the SDK to be started first.
 */
package com.lanbero.gamesdk.common;

/**
 * Holds the running SDK, so that activities the SDK does not create (the WeChat result pages) can
 * hand their results to it.
 */
public class Global {
    private static final Global sInstance = new Global();

    private ISDK mSDK;

    public static Global getInstance() {
        return sInstance;
    }

    public void setSDK(ISDK sdk) {
        mSDK = sdk;
    }

    public ISDK getSDK() {
        return mSDK;
    }
}
