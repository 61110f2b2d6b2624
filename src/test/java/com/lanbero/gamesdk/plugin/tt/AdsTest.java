/*
 * Tests AppSDK's ad functions with a Robolectric activity bound in setup, whose decor view is
 * where banners and splashes are attached. Most tests call initAd first to set an ad app id.
 * Without that id, or without a bound activity, ad actions are answered with errors. Results are
 * read from completion handlers, bridge replies, the decor view's child count and the messages
 * sent to UnityPlayer.
 */
package com.lanbero.gamesdk.plugin.tt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.AppSDKAdConfig;
import com.lanbero.gamesdk.common.Command;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends SdkTestSupport {
    private Activity activity;
    private ViewGroup decor;

    @Before
    public void bindActivity() {
        initAppSdk(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Comparing the decor view's child count before and after shows what an ad added or
        // removed.
        decor = (ViewGroup) activity.getWindow().getDecorView();
        AppSDK.bindActivity(activity);
    }

    private static void initAd() {
        AppSDKAdConfig config = new AppSDKAdConfig();
        // adType 0, the same value the shared @After writes back.
        config.adType = 0;
        config.adAppId = "5001";
        AppSDK.initAd(config);
    }

    private static Map<String, Object> slot(String slotId) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("slotId", slotId);
        return extra;
    }

    private static String lastUnityMessage() {
        List<String> messages = UnityPlayer.sentMessages();
        // The most recent message UnityPlayer recorded; this fails if none has been sent.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void adActionsWaitForTheAdAppId() {
        Replies replies = listen();
        GameSDK.getInstance().onMessage("tt-ad-interaction", slot("i-1"));
        // Without an ad app id, the action finds no taker and gets -20002.
        assertEquals(-20002, replies.await("tt-ad-interaction").meta.errCode);

        // game-init over the bridge supplies the ad app id as WxAdAppID, after which the action is
        // accepted. With the activity unbound it then fails with the positive code 20001.
        replies = initOverBridge("{\"WxAdAppID\":\"5001\"}");
        AppSDK.unbindActivity();
        GameSDK.getInstance().onMessage("tt-ad-interaction", slot("i-1"));
        assertEquals(20001, replies.await("tt-ad-interaction").meta.errCode);
    }

    @Test
    public void bannerIsShownAtItsBoundsThenHidden() {
        initAd();
        int children = decor.getChildCount();
        Map<String, Number> style = new HashMap<>();
        style.put("left", 10);
        style.put("top", 20);
        style.put("width", 300);
        style.put("height", 50);
        Outcome<Map> shown = new Outcome<>();
        AppSDK.showBannerAd("b-1", style, shown);
        assertEquals(0, shown.await().meta.errCode);
        // The banner is the first child added after the ones counted before.
        FrameLayout banner = (FrameLayout) decor.getChildAt(children);
        // Pixels are dp times densityDpi/160. A top of 20 stays 20 pixels at 160 dpi and becomes
        // 40 at 320 dpi.
        float density = activity.getResources().getDisplayMetrics().densityDpi / 160f;
        assertEquals((int) (20 * density), ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).topMargin);
        assertEquals(1, banner.getChildCount());
        Outcome<Map> shownAgain = new Outcome<>();
        // Showing another slot while a banner is up also succeeds.
        AppSDK.showBannerAd("b-2", style, shownAgain);
        assertEquals(0, shownAgain.await().meta.errCode);

        Outcome<Map> hidden = new Outcome<>();
        AppSDK.hideBannerAd(hidden);
        assertEquals(0, hidden.await().meta.errCode);
        // Hiding removes the banner container, which brings the child count back to where it was.
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void rewardVideoResultReachesUnityAndTheHandler() {
        initAd();
        Outcome<Map> played = new Outcome<>();
        AppSDK.showRewardVideoAd("rv-1", played);
        assertEquals(0, played.await().meta.errCode);
        // The reward result goes to Unity as a NativeCallback message as well as to the handler.
        assertEquals("NativeCallback.OnVideoComplete:true", lastUnityMessage());

        AppSDK.unbindActivity();
        Outcome<Map> unbound = new Outcome<>();
        AppSDK.showRewardVideoAd("rv-1", unbound);
        assertEquals(20001, unbound.await().meta.errCode);
        // Without an activity, the handler gets 20001 and Unity is told false.
        assertEquals("NativeCallback.OnVideoComplete:false", lastUnityMessage());
    }

    @Test
    public void fullScreenVideoTellsWhetherItPlayedToTheEnd() {
        initAd();
        Outcome<Boolean> played = new Outcome<>();
        AppSDK.showFullVideoAd("fv-1", played);
        // The full-screen video reports whether it played to the end through the Boolean result.
        assertEquals(Boolean.TRUE, played.await().result);
    }

    @Test
    public void interactionAdAnswersOnceDismissed() {
        initAd();
        Outcome<Map> dismissed = new Outcome<>();
        AppSDK.showInteractionAd("i-1", dismissed);
        assertEquals(0, dismissed.await().meta.errCode);
    }

    @Test
    public void splashCoversTheActivityUntilItsTimeIsOver() {
        initAd();
        Replies replies = listen();
        int children = decor.getChildCount();
        GameSDK.getInstance().onMessage("tt-ad-splash", slot("s-1"));
        // Exactly one main-looper task runs, after which the splash is attached. The done reply
        // comes later, once the splash's time is over.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(children + 1, decor.getChildCount());
        Command done = replies.await("tt-ad-splash");
        assertEquals(0, done.meta.errCode);
        // The splash view is gone by the time the reply arrives.
        assertEquals(children, decor.getChildCount());
    }
}
