/*
 * Tests the WeChat plugin end to end under Robolectric. Each test starts a StandInServer and calls
 * initAppSdk. It then drives actions in one of two ways: through GameSDK.onMessage, with replies
 * caught by listen(), or through AppSDK calls answered into Outcome objects. WeChatHost plays the
 * WeChat app, and the tests check error codes, the extras WeChat would receive and the requests
 * the server recorded. The order is always to install WeChat, then call initWechat, then act,
 * because the plugin reads WeChat's presence and the registered appID from those steps.
 */
package com.lanbero.gamesdk.plugin.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.UserInfo;
import com.selbeza.cysgj.wxapi.WXEntryActivity;
import com.selbeza.cysgj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends SdkTestSupport {
    private StandInServer server;

    /**
     * The server is up before initAppSdk runs, so any request made during init already has
     * somewhere to go.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        initAppSdk(1);
    }

    /**
     * A complete order. The failure test blanks its sign value to get a pay request that is
     * refused.
     */
    private static final String PAY_INFO = "{\"app_id\":\"wx-app\",\"partnerId\":\"p-1\",\"prepayId\":\"wx1\","
            + "\"nonce_str\":\"n-1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"SIGN\"}";

    /**
     * payInfo is spliced in unquoted, so it must itself be a JSON object.
     */
    private static void sendPay(String payInfo) {
        GameSDK.getInstance().onMessage("{\"action\":\"wx-pay\",\"extra\":" + payInfo + "}");
    }

    /**
     * Collects the content of each app-registration broadcast the OpenSDK sent, so a test can
     * count how often initWechat registered.
     */
    private static List<String> registrations() {
        List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Matched by suffix, because the full action string carries a prefix before this name.
            if (intent.getAction().endsWith("ACTION_HANDLE_APP_REGISTER")) {
                found.add(intent.getStringExtra("_mmessage_content"));
            }
        }
        return found;
    }

    @Test
    public void actionsWaitForInitAndTheAppIsRegisteredOnce() {
        Replies replies = listen();
        GameSDK.getInstance().onMessage("wx-isinstalled", null);
        // Before wx-init, an isinstalled query gets -20007, while pay and text share get -20003.
        assertEquals(-20007, replies.await("wx-isinstalled").meta.errCode);
        // Pay and text share answer the missing init once, under their own action.
        GameSDK.getInstance().onMessage("wx-pay", null);
        assertEquals(-20003, replies.await("wx-pay").meta.errCode);
        GameSDK.getInstance().onMessage("wx-share-text", null);
        assertEquals(-20003, replies.await("wx-share-text").meta.errCode);
        // An empty rest() shows that each action got exactly one reply, with no duplicates.
        assertTrue(replies.rest().toString(), replies.rest().isEmpty());

        GameSDK.getInstance().onMessage("{\"action\":\"wx-init\",\"extra\":{\"appID\":\"wx-first\"}}");
        assertEquals(0, replies.await("wx-init").meta.errCode);
        GameSDK.getInstance().onMessage("wx-isinstalled", null);
        // Init has succeeded, but WeChatHost.install has not run yet, so WeChat is reported
        // missing through both the bridge and AppSDK.
        assertEquals(false, replies.await("wx-isinstalled").extra.get("isInstalled"));
        assertFalse(AppSDK.isWxAppInstalled());
        GameSDK.getInstance().onMessage("wx-getcode", null);
        Command getCode = replies.await("wx-getcode");
        assertEquals(-20003, getCode.meta.errCode);
        assertEquals("未安装微信", getCode.meta.errMsg);

        WeChatHost.install();
        GameSDK.getInstance().onMessage("wx-isinstalled", null);
        assertEquals(true, replies.await("wx-isinstalled").extra.get("isInstalled"));
        assertTrue(AppSDK.isWxAppInstalled());
        // The first appID stays: a later one is not registered.
        AppSDK.initWechat("wx-second");
        GameSDK.getInstance().onMessage("wx-getcode", null);
        // The request carries wx-first even after initWechat("wx-second"), which shows the second
        // init changed nothing.
        assertEquals("weixin://sendreq?appid=wx-first", WeChatHost.lastRequest().getString("_mmessage_content"));
    }

    @Test
    public void wechatLoginSendsTheAuthRequestAndLogsInWithTheCode() throws Exception {
        WeChatHost.install();
        AppSDK.initWechat("wx-app");
        // A single initWechat produces exactly one registration broadcast.
        assertEquals(1, registrations().size());
        Outcome<UserInfo> login = new Outcome<>();
        AppSDK.wechatLogin(login);
        Bundle request = WeChatHost.lastRequest();
        assertEquals("snsapi_userinfo", request.getString("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-7";
        // The entry page forwards the code and finishes itself; the login then completes with
        // platform app-we.
        Activity page = WeChatHost.answer(resp, WXEntryActivity.class);
        assertTrue(page.isFinishing());
        assertEquals("app-we", login.await().result.loginPlatform);
        // The code login is request 0, so nothing earlier in this test reached the server.
        String codeLogin = server.requests().get(0);
        assertTrue(codeLogin, codeLogin.contains("\"code\":\"code-7\"") && codeLogin.contains("\"tp\":\"app-we\""));
    }

    @Test
    public void miniProgramAndSharesReachWeChat() throws Exception {
        WeChatHost.install();
        AppSDK.initWechat("wx-app");
        Outcome<Map> mini = new Outcome<>();
        // The mini program outcome reports 0 as soon as the request is sent, without WeChat
        // answering.
        AppSDK.launchMiniProgram("gh_123", "pages/index", AppSDK.Mini_Program_Type_Release, mini);
        assertEquals(0, mini.await().meta.errCode);

        Outcome<Map> text = new Outcome<>();
        AppSDK.wechatTextShare("hello", 0, text);
        assertEquals(0, text.await().meta.errCode);
        assertEquals("hello", WeChatHost.lastRequest().getString("_wxtextobject_text"));

        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Outcome<Map> image = new Outcome<>();
        AppSDK.wechatImgShare(bitmap, 1, image);
        assertEquals(0, image.await().meta.errCode);
        // The scene argument 1 is passed unchanged into the request's scene extra.
        assertEquals(1, WeChatHost.lastRequest().getInt("_wxapi_sendmessagetowx_req_scene"));

        Outcome<Map> missing = new Outcome<>();
        AppSDK.wechatImgPathShare("/no/such.png", 0, missing);
        // A path that does not exist gets -20005, and no request is sent.
        assertEquals(-20005, missing.await().meta.errCode);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        // An empty file is enough, since this share sends the path and not the image bytes.
        assertTrue(file.createNewFile());
        Outcome<Map> path = new Outcome<>();
        AppSDK.wechatImgPathShare(file.getPath(), 0, path);
        assertEquals(0, path.await().meta.errCode);
        assertEquals(file.getPath(), WeChatHost.lastRequest().getString("_wximageobject_imagePath"));

        Outcome<Map> url = new Outcome<>();
        AppSDK.wechatUrlShare("https://game.example/share", "title", "desc", bitmap, 0, url);
        assertEquals(0, url.await().meta.errCode);
        Bundle shared = WeChatHost.lastRequest();
        assertEquals("https://game.example/share", shared.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("title", shared.getString("_wxobject_title"));

        // Over the bridge, a share that reached WeChat is answered once.
        Replies replies = listen();
        // The same path share sent over the bridge with scene 1 must produce one reply and no
        // second one.
        GameSDK.getInstance().onMessage("{\"action\":\"wx-share-imgpath\",\"extra\":{\"imgPath\":\"" + file.getPath() + "\",\"scene\":1}}");
        assertEquals(0, replies.await("wx-share-imgpath").meta.errCode);
        assertTrue(replies.rest().toString(), replies.rest().isEmpty());
    }

    @Test
    public void wxPayChainPaysThroughWeChatThenChecksTheOrder() throws Exception {
        WeChatHost.install();
        AppSDK.initWechat("wx-app");
        Outcome<UserInfo> login = new Outcome<>();
        AppSDK.visitorLogin(login);
        login.await();
        AppSDK.PayData payData = new AppSDK.PayData();
        payData.goodsId = "g-1";
        Outcome<Map> pay = new Outcome<>();
        AppSDK.wxPay(payData, pay);
        // The WeChat pay request follows the server's third recorded request, so the test waits
        // for that first.
        waitFor("the pay request", () -> server.requests().size() == 3);
        Bundle request = null;
        // The request to WeChat is started from a task posted to the main looper, so the looper is
        // idled until lastRequest finds it.
        while (request == null) {
            shadowOf(Looper.getMainLooper()).idle();
            request = WeChatHost.lastRequest();
        }
        String prepayId = request.getString("_wxapi_payreq_prepayid");
        // The prepay id comes from the server and starts with wxO.
        assertTrue(prepayId, prepayId.startsWith("wxO"));

        // A new PayResp has errCode 0, which the pay page passes on as a successful payment and
        // which starts status polling.
        WeChatHost.answer(new PayResp(), WXPayEntryActivity.class);
        waitFor("a status poll", () -> server.requests().size() == 4);
        // Marking the order paid only after the first poll means the chain must poll again to
        // succeed. substring(2) drops the leading "wx", so "wxO5" would become order "O5".
        server.markPaid(prepayId.substring(2));
        assertEquals(0, pay.await().meta.errCode);
        assertEquals(true, pay.result.get("success"));
    }

    @Test
    public void payFailuresAreAnsweredWithTheirCodes() throws Exception {
        WeChatHost.install();
        AppSDK.initWechat("wx-app");
        Replies replies = listen();
        // With the sign blanked the request is refused: -20009 with that message, and nothing
        // reaches WeChat.
        sendPay(PAY_INFO.replace("SIGN", ""));
        Command refused = replies.await("wx-pay");
        assertEquals(-20009, refused.meta.errCode);
        assertEquals("请求微信支付失败", refused.meta.errMsg);

        sendPay(PAY_INFO);
        assertEquals("wx1", WeChatHost.lastRequest().getString("_wxapi_payreq_prepayid"));
        PayResp cancelled = new PayResp();
        cancelled.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        cancelled.errStr = "cancelled";
        // WeChat's cancel code and text are passed through unchanged as the reply's errCode and
        // errMsg.
        WeChatHost.answer(cancelled, WXPayEntryActivity.class);
        Command answer = replies.await("wx-pay");
        assertEquals(PayResp.ErrCode.ERR_USER_CANCEL, answer.meta.errCode);
        assertEquals("cancelled", answer.meta.errMsg);
    }

    @Test
    public void pendingLoginAndPayAreCancelledTwoSecondsAfterTheGameResumes() {
        WeChatHost.install();
        AppSDK.initWechat("wx-app");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Replies replies = listen();
        GameSDK.getInstance().onMessage("wx-getcode", null);
        // Resuming the game while a WeChat login is pending starts a cancel timer.
        GameSDK.getInstance().onResumeActivity(game);
        // At 1900 ms there is still no reply; the next 200 ms carry the clock past 2000 ms, so the
        // cancel arrives with -20006.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(replies.rest().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Command login = replies.await("wx-getcode");
        assertEquals(-20006, login.meta.errCode);

        sendPay(PAY_INFO);
        GameSDK.getInstance().onResumeActivity(game);
        // Exactly 2 seconds is enough for the pay cancel (-20010), so the timer is no longer than
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-20010, replies.await("wx-pay").meta.errCode);
        assertTrue(replies.rest().toString(), replies.rest().isEmpty());
    }
}
