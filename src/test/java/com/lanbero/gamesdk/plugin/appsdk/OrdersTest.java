/*
 * Exercises AppSDK's order flow against StandInServer, with a visitor logged in before each test.
 * app-pay creates a base order and then a pay order, order-status polls the status endpoint, and
 * aliPay and wxPay chain these steps with their payment step. The login request is cleared in
 * setup, so requestsTo sees only order traffic. After each test PayTask is set to answer unpaid
 * again, so the one test that makes it answer paid cannot affect the others.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends SdkTestSupport {
    /**
     * Common prefix of the order endpoints; requestsTo appends basic, pay or status to it.
     */
    private static final String PAY_HOST = "https://pay-app-server-test.example/pay-app-server/api/v1/order/";

    private StandInServer server;

    /** A logged-in player, as orders need one. */
    @Before
    public void logIn() throws Exception {
        // The server starts before login so that the login request reaches it.
        server = StandInServer.start();
        initAppSdk(1);
        Outcome<UserInfo> login = new Outcome<>();
        AppSDK.visitorLogin(login);
        login.await();
        // Drops the login request from the record, so each test counts only its own order
        // requests.
        server.reset();
    }

    @After
    public void unpaid() {
        // Resets the paid answer that one aliPay test turns on, so every other test sees the
        // cancelled answer.
        PayTask.answerPaidForTest(false);
    }

    private static Map<String, Object> goods(String goodsId) {
        Map<String, Object> params = new HashMap<>();
        params.put("goodsId", goodsId);
        // The same ext value is sent with every order.
        params.put("ext", "e-1");
        return params;
    }

    private List<String> requestsTo(String path) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            // The space after the path is where the URL ends in a recorded line, so only the exact
            // endpoint matches.
            if (request.startsWith("POST " + PAY_HOST + path + " ")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void appPayCreatesTheBaseOrderThenItsPayOrder() {
        Replies replies = listen();
        GameSDK.getInstance().onMessage("app-pay", goods("g-1"));
        Command order = replies.await("app-pay");
        assertEquals(0, order.meta.errCode);
        String orderId = (String) order.extra.get("orderId");
        Map wxPayInfo = (Map) order.extra.get("wxPayInfo");
        // The prepayId is the orderId prefixed with wx, which ties the pay order to the base order
        // that the reply names.
        assertEquals("wx" + orderId, wxPayInfo.get("prepayId"));
        assertEquals("Sign=WXPay", wxPayInfo.get("package"));
        String base = requestsTo("basic").get(0);
        // The base order carries the logged-in user's uniqueId and the game id from initAppSdk.
        assertTrue(base, base.contains("\"uniqueId\":\"" + AppSDK.getUserInfo().uniqueId + "\"") && base.contains("\"gameId\":\"10001\""));
        assertTrue(requestsTo("pay").get(0).contains("\"platType\":\"wxPay\""));
    }

    @Test
    public void appPayFailsAtEachStep() throws Exception {
        Replies replies = listen();
        // An empty goodsId fails before any request is sent. The -30004 reply embeds the inner
        // code -30001 in its message.
        GameSDK.getInstance().onMessage("app-pay", goods(""));
        Command noGoods = replies.await("app-pay");
        assertEquals(-30004, noGoods.meta.errCode);
        assertTrue(noGoods.meta.errMsg.contains("-30001"));
        assertTrue(server.requests().isEmpty());

        // Without a player the base order has no orderId. A new SDK, as after a restart, reads the
        // cleared storage.
        AppSDK.clearUserData();
        setStatic(GameSDK.class, "sInstance", null);
        GameSDK.Prepare(RuntimeEnvironment.getApplication());
        initAppSdk(1);
        replies = listen();
        GameSDK.getInstance().onMessage("app-pay", goods("g-1"));
        Command noOrderId = replies.await("app-pay");
        // -30005 wrapping -30002: the base order came back without an orderId.
        assertEquals(-30005, noOrderId.meta.errCode);
        assertTrue(noOrderId.meta.errMsg.contains("-30002"));

        // With the server down, the same app-pay fails at the base-order step and again answers
        // -30004.
        server.setDown(true);
        GameSDK.getInstance().onMessage("app-pay", goods("g-1"));
        assertEquals(-30004, replies.await("app-pay").meta.errCode);
    }

    @Test
    public void orderStatusPollsUntilPaidOrFourTimes() {
        Replies replies = listen();
        GameSDK.getInstance().onMessage("app-pay", goods("g-1"));
        String orderId = (String) replies.await("app-pay").extra.get("orderId");
        Map<String, Object> status = new HashMap<>();
        status.put("orderId", orderId);
        GameSDK.getInstance().onMessage("order-status", status);
        Command unpaid = replies.await("order-status");
        assertEquals(-30003, unpaid.meta.errCode);
        // An unpaid order is polled four times, and then the call answers -30003.
        assertEquals(4, requestsTo("status").size());

        // The order is marked paid, so the next poll's first request already sees it. That adds
        // just one status request, for five in total.
        server.markPaid(orderId);
        GameSDK.getInstance().onMessage("order-status", status);
        Command paid = replies.await("order-status");
        assertEquals(0, paid.meta.errCode);
        assertEquals(true, paid.extra.get("success"));
        assertEquals(5, requestsTo("status").size());
    }

    @Test
    public void aliPayChainEndsInTheOrderStatusOnceAlipayAnswersPaid() throws Exception {
        Outcome<Map> cancelled = new Outcome<>();
        AppSDK.PayData payData = new AppSDK.PayData();
        payData.goodsId = "g-1";
        // By default PayTask answers cancelled, so the chain stops with -50002 before any status
        // poll.
        AppSDK.aliPay(payData, cancelled);
        assertEquals(-50002, cancelled.await().meta.errCode);
        assertEquals("用户取消", cancelled.meta.errMsg);
        assertTrue(requestsTo("status").isEmpty());

        // The first call's app-pay and ali-pay slots must both be free, or the next aliPay is
        // refused with 1001.
        awaitFreeSlots("app-pay", "ali-pay");
        PayTask.answerPaidForTest(true);
        Outcome<Map> paid = new Outcome<>();
        AppSDK.aliPay(payData, paid);
        // The paid answer leads to status polling. The orderId is known only from the poll
        // request, so the test waits for that request to appear.
        waitFor("a status poll", () -> !requestsTo("status").isEmpty());
        String poll = requestsTo("status").get(0);
        assertTrue(poll, poll.contains("\"platType\":\"aliPay\""));
        // A regex pulls the orderId out of the recorded body text, and marking it paid lets the
        // running poll end in success.
        server.markPaid(poll.replaceAll(".*\"orderId\":\"([^\"]+)\".*", "$1"));
        assertEquals(0, paid.await().meta.errCode);
        assertEquals(true, paid.result.get("success"));
        // Index 1, because the cancelled first call also posted a pay order, at index 0.
        assertTrue(requestsTo("pay").get(1).contains("\"platType\":\"aliPay\""));
    }

    @Test
    public void wxPayChainEndsWithTheMetaOfItsFailedStep() {
        Outcome<Map> outcome = new Outcome<>();
        AppSDK.PayData payData = new AppSDK.PayData();
        payData.goodsId = "g-1";
        AppSDK.wxPay(payData, outcome);
        // The wxPay chain stops at the failed step and passes on that step's meta, with a null
        // result and no status poll.
        assertEquals(-20003, outcome.await().meta.errCode);
        assertNull(outcome.result);
        assertTrue(requestsTo("status").isEmpty());
    }

    /**
     * Building and then destroying an activity of this class is followed by a "leave app" reply
     * for ali-pay.
     */
    public static class H5PayActivity extends Activity {
    }

    @Test
    public void aliPayRefusesAnEmptyOrderAndReportsLeavingAlipaysPage() {
        Replies replies = listen();
        // An empty extra means no orderInfo is given.
        GameSDK.getInstance().onMessage("ali-pay", new HashMap<>());
        Command empty = replies.await("ali-pay");
        assertEquals(-50002, empty.meta.errCode);
        assertEquals("订单信息为空", empty.meta.errMsg);
        // AliProcessor leaves the empty order to the chain as well, which finds no taker.
        assertEquals(-20002, replies.await("ali-pay").meta.errCode);

        // With orderInfo given, PayTask answers cancelled first, and destroying the H5PayActivity
        // then produces a second reply.
        GameSDK.getInstance().onMessage("ali-pay", new HashMap<>(java.util.Collections.singletonMap("orderInfo", "app_id=1")));
        assertEquals("用户取消", replies.await("ali-pay").meta.errMsg);
        Robolectric.buildActivity(H5PayActivity.class).setup().destroy();
        Command left = replies.await("ali-pay");
        assertEquals(-50002, left.meta.errCode);
        assertEquals("leave app", left.meta.errMsg);
    }
}
