/*
 * Checks that AppSDK's tracking calls reach AppLog, read through TeaAgent.records(), a growing
 * list of text lines. mSeen marks how far that list has been read, so newRecords returns only the
 * lines added since its last call. The install id is cleared before each test because resume and
 * pause are recorded only once tracking has one.
 */
package com.lanbero.gamesdk.plugin.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.AppSDKTrackConfig;
import com.lanbero.gamesdk.common.StorageHelper;
import com.ss.android.common.applog.TeaAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SdkTestSupport {
    private int mSeen;

    /** AppLog starts without an install id in each test. */
    @Before
    public void freshAppLog() throws Exception {
        // TeaAgent's statics outlive each test just like the SDK's, so the install id is reset
        // here, as the shared @After does not touch it.
        setStatic(TeaAgent.class, "sInstallId", null);
        // Records from earlier tests stay in the list; counting them now skips them.
        mSeen = TeaAgent.records().size();
        initAppSdk(1);
    }

    private List<String> newRecords() {
        List<String> records = TeaAgent.records();
        // subList is a view over the shared list; the caller compares it right away, before
        // anything more is recorded.
        List<String> fresh = records.subList(mSeen, records.size());
        mSeen = records.size();
        return fresh;
    }

    private static void initTrack() {
        AppSDKTrackConfig config = new AppSDKTrackConfig();
        config.TTTrackID = "6001";
        config.TTAppName = "game";
        AppSDK.initTrack(config);
    }

    @Test
    public void eventsReachAppLogWithTheLoggedInUserWhereTheCallLeavesItOut() {
        initTrack();
        // initTrack writes a single init record that carries the track id and app name.
        assertEquals(Arrays.asList("init aid=6001 appName=game channel=selbeza"), newRecords());

        Map<String, String> user = new HashMap<>();
        user.put("uniqueId", "U7");
        user.put("loginPlatform", "app-we");
        // The register call passes no fields, so its record takes the method from the stored
        // user's loginPlatform, and the userUniqueID line carries the stored uniqueId.
        new StorageHelper(null, RuntimeEnvironment.getApplication()).setStorage(Consts.STORAGE_KEY_USERINFO, user);
        AppSDK.trackRegister(new AppSDK.UserTrackData());
        AppSDK.UserTrackData given = new AppSDK.UserTrackData();
        given.uniqueId = "u-9";
        given.method = "phone";
        // Fields given in the call win over storage: the login is recorded with u-9 and phone.
        AppSDK.trackLogin(given);
        AppSDK.PurchasTrackData purchase = new AppSDK.PurchasTrackData();
        purchase.contentType = "gem";
        purchase.contentName = "gems";
        purchase.contentID = "g-1";
        purchase.contentNumber = 2;
        purchase.amount = 6;
        // The purchase record shows the quantity as x2 and the amount as 6 CNY.
        AppSDK.trackPurchase(purchase);
        assertEquals(Arrays.asList("userUniqueID U7", "register method=app-we success=true",
                "userUniqueID u-9", "login method=phone success=true",
                "purchase gem gems g-1 x2 android 6 CNY success=true"), newRecords());

        Replies replies = listen();
        // The same login tracking is reachable over the bridge as tt-track-login and answers
        // errCode 0.
        GameSDK.getInstance().onMessage("{\"action\":\"tt-track-login\",\"extra\":{\"uniqueId\":\"u-1\",\"method\":\"m\"}}");
        assertEquals(0, replies.await("tt-track-login").meta.errCode);
    }

    @Test
    public void resumeAndPauseReachAppLogOnceItHasAnInstallId() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // There is no install id before initTrack, so these two calls produce no records.
        AppSDK.resume(activity);
        AppSDK.pause(activity);
        initTrack();
        // Discards the init record, so only the lifecycle lines are compared.
        newRecords();
        AppSDK.pause(activity);
        AppSDK.resume(activity);
        AppSDK.pause(activity);
        // Of pause, resume, pause, pause, only onResume and the pause right after it are recorded.
        // A pause without a preceding resume is dropped.
        AppSDK.pause(activity);
        assertEquals(Arrays.asList("onResume", "onPause"), newRecords());
    }
}
