/*
 * Robolectric tests of the SDK core through AppSDK and GameSDK. They cover config from game-init,
 * device-id storage and clearing, the loading overlay, back-press answers across the chain and
 * lifecycle fan-out. They also cover the refusal of a second call for a pending action and the
 * dropping of malformed JSON. Replies are collected with the Replies and Outcome helpers and
 * awaited by action.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.lanbero.gamesdk.common.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends SdkTestSupport {

    @Test
    public void gameInitOverTheBridgeAppliesItsConfigSoThePluginsRegister() {
        // No device record exists before any start-up in a fresh test.
        assertFalse(AppSDK.isHaveRecord());
        // NotAField has no matching config field and is ignored instead of failing the conversion.
        Replies replies = initOverBridge("{\"GameID\":\"g1\",\"env\":2,\"channel\":\"c1\",\"NotAField\":1}");
        assertEquals("g1", GameSDK.getInstance().gameConfig().GameID);
        // RequestTimeout was not sent, so it keeps the default that a new config has.
        assertEquals(10000, GameSDK.getInstance().gameConfig().RequestTimeout);
        assertTrue(AppSDK.isHaveRecord());
        // UserProcessor has its storage only once registered.
        GameSDK.getInstance().onMessage("user-tokenlogin", null);
        assertEquals(-10002, replies.await("user-tokenlogin").meta.errCode);
        // Game-init itself sends no reply, so this is the only one.
        assertTrue(replies.rest().isEmpty());
    }

    @Test
    public void appSdkInitializeMakesTheDeviceIdAndSetsItsOwnConfig() {
        assertFalse(AppSDK.isHaveRecord());
        initAppSdk(1);
        // These values come from AppSDK's own config, not from any extra.
        assertEquals("10001", GameSDK.getInstance().gameConfig().GameID);
        assertEquals("taptap", GameSDK.getInstance().gameConfig().channel);
        assertTrue(AppSDK.isHaveRecord());
    }

    @Test
    public void deviceIdIsSetCheckedAndClearedWithTheUserData() {
        initAppSdk(1);
        Replies replies = listen();
        // The id goes over the bridge as JSON, the way a game would send it.
        GameSDK.getInstance().onMessage("{\"action\":\"set_deviceid\",\"extra\":{\"deviceId\":\"dev-1\"}}");
        assertEquals(0, replies.await("set_deviceid").meta.errCode);
        // The synchronous check now answers TRUE because a cached id exists.
        assertEquals(Boolean.TRUE, GameSDK.getInstance().onSyncMessage("check_device_records", null));
        assertEquals("dev-1", DeviceUtils.getCacheDeviceID(RuntimeEnvironment.getApplication()));

        StorageHelper storage = new StorageHelper(GameSDK.getInstance().gameConfig(), RuntimeEnvironment.getApplication());
        storage.setStorage(Consts.STORAGE_KEY_USERINFO, Collections.singletonMap("uniqueId", "U1"));
        storage.setStorage(Consts.STORAGE_KEY_TOKEN, Collections.singletonMap("token", "t"));
        // clearUserData also clears the device record, so isHaveRecord turns false, and it removes
        // both stored maps.
        AppSDK.clearUserData();
        assertFalse(AppSDK.isHaveRecord());
        assertNull(storage.getStorage(Consts.STORAGE_KEY_USERINFO));
        assertNull(storage.getStorage(Consts.STORAGE_KEY_TOKEN));
    }

    @Test
    public void loadingIsShownAndHiddenOverTheBoundActivity() {
        Replies replies = listen();
        // With no activity bound, the show is consumed quietly: no overlay and no reply.
        AppSDK.showLoading();
        assertTrue(replies.rest().isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        AppSDK.bindActivity(activity);
        AppSDK.showLoading();
        // Drains the main looper, so any posted UI work has run before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children + 1, decor.getChildCount());
        // The overlay is the newest child of the decor view and holds the ProgressBar.
        assertTrue(((FrameLayout) decor.getChildAt(children)).getChildAt(0) instanceof ProgressBar);

        Outcome<Map> outcome = new Outcome<>();
        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
        // Completing the hide handler removes the overlay and passes the same meta object on to
        // the wrapped handler.
        new HideLoadingCompletionHandler(outcome).completed(null, meta);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(children, decor.getChildCount());
        assertSame(meta, outcome.meta);
    }

    @Test
    public void backPressIsTrueOnceEveryProcessorSaysSoAndFalseAtTheFirstFalse() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        BackPressedSink sink = answers::add;
        AppSDK.onBackPressed(sink);
        // With only the built-in answers every processor says true, and the caller gets one
        // combined answer.
        assertEquals(Arrays.asList(true), answers);

        // A processor that says false is put at index 1; the caller still gets exactly one answer,
        // now false.
        chain(GameSDK.getInstance()).add(1, new BaseCommandProcessor(RuntimeEnvironment.getApplication()) {
            @Override
            public void bindBackPressed(BackPressedSink sink) {
                sink.onCompleted(false);
            }
        });
        answers.clear();
        AppSDK.onBackPressed(sink);
        assertEquals(Arrays.asList(false), answers);
    }

    @Test
    public void lifecycleReachesEveryProcessorAndSyncCallsAnswer() throws Exception {
        List<String> calls = new ArrayList<>();
        List<BaseCommandProcessor> procs = chain(GameSDK.getInstance());
        // Appended last, it records the lifecycle calls it receives, in order.
        procs.add(new BaseCommandProcessor(RuntimeEnvironment.getApplication()) {
            @Override
            public void onResume(Activity activity) {
                calls.add("resume");
            }

            @Override
            public void onPause(Activity activity) {
                calls.add("pause");
            }

            @Override
            public void unbindActivity() {
                calls.add("unbind");
            }
        });
        // The activity is built without running its lifecycle; the SDK calls below drive the
        // processors directly.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppSDK.bindActivity(activity);
        AppSDK.resume(activity);
        AppSDK.pause(activity);
        AppSDK.unbindActivity();
        assertEquals(Arrays.asList("resume", "pause", "unbind"), calls);

        // A sync action that no processor handles yields null.
        assertNull(GameSDK.getInstance().onSyncMessage("no-such-action", null));
        assertEquals("1.1.4", AppSDK.sdkVersion());
        Map adProcessors = (Map) getField(GameSDK.getInstance(), "adProcessors");
        // Only the WX_AD_PROCESSOR entry is registered as an ad processor.
        assertEquals(Collections.singleton(GameSDK.WX_AD_PROCESSOR), adProcessors.keySet());
        // For the list 1, 2, 0 the call picks 0.
        assertEquals(0, GameSDK.getInstance().currentAdType(new int[]{1, 2, 0}));
    }

    @Test
    public void aSecondCallForAPendingActionIsRefusedUntilTheReplyFreesIt() throws Exception {
        // HTTP calls during this test go to the local server started here.
        StandInServer.start();
        initAppSdk(1);
        Outcome<UserInfo> first = new Outcome<>();
        Outcome<UserInfo> second = new Outcome<>();
        AppSDK.visitorLogin(first);
        // Issued while the first login is still pending, so it is refused at once with errCode
        // 1001.
        AppSDK.visitorLogin(second);
        assertEquals(1001, second.meta.errCode);
        assertEquals(0, first.await().meta.errCode);

        // Waits until the first reply releases the slot for user-visitorlogin.
        awaitFreeSlots("user-visitorlogin");
        Outcome<UserInfo> third = new Outcome<>();
        AppSDK.visitorLogin(third);
        // A repeat visitor login on the same device returns the same uniqueId.
        assertEquals(first.result.uniqueId, third.await().result.uniqueId);
    }

    @Test
    public void malformedJsonIsDropped() {
        Replies replies = listen();
        // Truncated JSON that cannot be parsed.
        GameSDK.getInstance().onMessage("{\"action\":");
        shadowOf(Looper.getMainLooper()).idle();
        // A parsing failure sends nothing back, not even an error reply.
        assertTrue(replies.rest().isEmpty());
    }
}
