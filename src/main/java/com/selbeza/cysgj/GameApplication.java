/*
 * Starts GameSDK with the application context at process start, before any activity is created.
 */
package com.selbeza.cysgj;

import android.app.Application;

import com.lanbero.gamesdk.GameSDK;

public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GameSDK.Prepare(this);
    }
}
