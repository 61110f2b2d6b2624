/*
 * Drives AppSDK's account flows against a StandInServer started before each test, which records
 * every request as a text line beginning with its method and URL. The tests cover visitor login
 * and how it persists across a rebuilt GameSDK, and token login with its error codes. They also
 * cover the ask-then-force flow when a code login belongs to another user, the empty IMEI without
 * the phone permission, and how a failing server shows up in both completion handlers and bridge
 * replies.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.DeviceUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends SdkTestSupport {
    /**
     * Login path on the account host; token login posts to this path with /token appended.
     */
    private static final String LOGIN = "/ucenter-app-server/api/v1/login";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so recorded requests are indexed from zero within that test.
        server = StandInServer.start();
    }

    private static String deviceId() {
        // Reads the device id AppSDK caches, so the test compares against the same value that was
        // posted.
        return DeviceUtils.getCacheDeviceID(RuntimeEnvironment.getApplication());
    }

    @Test
    public void visitorLoginPostsTheDeviceAndKeepsTheUserAcrossARestart() throws Exception {
        // env 0 posts to the host without -test, as the prefix check below shows; env 1 uses the
        // -test host.
        initAppSdk(0);
        Outcome<UserInfo> login = new Outcome<>();
        AppSDK.visitorLogin(login);
        UserInfo user = login.await().result;
        assertEquals(0, login.meta.errCode);
        assertEquals("app-visitor", user.loginPlatform);
        String request = server.requests().get(0);
        // The trailing space ends the URL in the recorded line, so a longer path such as the
        // /token one would not match.
        assertTrue(request, request.startsWith("POST https://ucenter-app-server.lanbero.com" + LOGIN + " "));
        // Each JSON fragment is matched as text, so the order of fields in the body does not
        // matter but spacing does.
        for (String part : new String[]{"\"gameId\":\"10001\"", "\"tp\":\"app-visitor\"", "\"channel\":\"taptap\"", "\"deviceId\":\"" + deviceId() + "\""}) {
            assertTrue(request, request.contains(part));
        }
        assertEquals(user.uniqueId, AppSDK.getUserInfo().uniqueId);

        // A restart: a new SDK reads the user back from storage.
        setStatic(GameSDK.class, "sInstance", null);
        // With the singleton nulled, Prepare builds a new GameSDK as after a restart. The user
        // must therefore come back from storage rather than from memory.
        GameSDK.Prepare(RuntimeEnvironment.getApplication());
        initAppSdk(0);
        assertEquals(user.uniqueId, AppSDK.getUserInfo().uniqueId);
    }

    @Test
    public void tokenLoginNeedsAStoredTokenAndTakesTheServersDeviceId() throws Exception {
        initAppSdk(1);
        Outcome<UserInfo> noToken = new Outcome<>();
        AppSDK.tryLogin(noToken);
        // With no token stored, tryLogin answers -10002 without sending any request.
        assertEquals(-10002, noToken.await().meta.errCode);
        assertTrue(server.requests().isEmpty());

        Outcome<UserInfo> visitor = new Outcome<>();
        AppSDK.visitorLogin(visitor);
        String visitorId = visitor.await().result.uniqueId;
        String loggedInDevice = deviceId();
        // The local device id is changed before the token login. Afterwards the cached id is the
        // one from login again, so the token login writes the server's device id over the local
        // one.
        DeviceUtils.setDeviceID(RuntimeEnvironment.getApplication(), "another-device");
        Outcome<UserInfo> token = new Outcome<>();
        AppSDK.tryLogin(token);
        assertEquals(visitorId, token.await().result.uniqueId);
        // Index 1, because the visitor login was request 0.
        assertTrue(server.requests().get(1).startsWith("POST https://ucenter-app-server-test.lanbero.com" + LOGIN + "/token "));
        assertEquals(loggedInDevice, deviceId());
    }

    @Test
    public void aTokenTheServerNeverIssuedNeedsLogin() {
        initAppSdk(1);
        // Writes a token directly into storage under the token key, without any login having
        // issued it.
        new com.lanbero.gamesdk.common.StorageHelper(null, RuntimeEnvironment.getApplication())
                .setStorage(Consts.STORAGE_KEY_TOKEN, new java.util.HashMap<>(java.util.Collections.singletonMap("token", "forged")));
        Outcome<UserInfo> token = new Outcome<>();
        AppSDK.tryLogin(token);
        assertEquals(-10001, token.await().meta.errCode);
        assertEquals("need login", token.meta.errMsg);
    }

    @Test
    public void codeLoginOfAnotherUserAsksBeforeSwitching() {
        initAppSdk(1);
        Outcome<UserInfo> visitor = new Outcome<>();
        AppSDK.visitorLogin(visitor);
        String visitorId = visitor.await().result.uniqueId;

        Replies replies = listen();
        // A code login for the app-we platform while a visitor is logged in.
        GameSDK.getInstance().onMessage("{\"action\":\"user-codelogin\",\"extra\":{\"code\":\"c-1\",\"tp\":\"app-we\"}}");
        Command taken = replies.await("user-codelogin");
        // -10003 means the other account was found but not switched to. The reply carries its
        // uniqueId and platform, while getUserInfo still returns the visitor.
        assertEquals(-10003, taken.meta.errCode);
        String otherId = (String) taken.extra.get("uniqueId");
        assertEquals("app-we", taken.extra.get("loginPlatform"));
        assertEquals(visitorId, AppSDK.getUserInfo().uniqueId);

        // The same code again, with forceSwitchUser set. This time the switch happens and the
        // current user becomes the other account.
        GameSDK.getInstance().onMessage("{\"action\":\"user-codelogin\",\"extra\":{\"code\":\"c-1\",\"tp\":\"app-we\",\"forceSwitchUser\":true}}");
        Command switched = replies.await("user-codelogin");
        assertEquals(0, switched.meta.errCode);
        assertEquals(otherId, switched.extra.get("uniqueId"));
        assertEquals(otherId, AppSDK.getUserInfo().uniqueId);
    }

    @Test
    public void imeiIsEmptyWithoutThePhonePermission() {
        initAppSdk(1);
        // A full activity with no phone permission granted, which leaves getIMEI with the empty
        // string.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSDK.bindActivity(activity);
        assertEquals("", AppSDK.getIMEI());
    }

    @Test
    public void aFailingRequestIsAnsweredWithItsError() {
        initAppSdk(1);
        // With the server down, each request is closed without an answer, which requests() records
        // as "(closed unanswered)".
        server.setDown(true);
        Outcome<UserInfo> visitor = new Outcome<>();
        AppSDK.visitorLogin(visitor);
        assertEquals(-10001, visitor.await().meta.errCode);
        // The handler's message wraps the failure and contains errMsg= in its text.
        assertTrue(visitor.meta.errMsg, visitor.meta.errMsg.contains("errMsg="));

        Replies replies = listen();
        // This onMessage overload takes the action and the extra map directly instead of a JSON
        // string.
        GameSDK.getInstance().onMessage("user-codelogin", new java.util.HashMap(java.util.Collections.singletonMap("code", "c-2")));
        Command code = replies.await("user-codelogin");
        assertEquals(-10001, code.meta.errCode);
        // The bridge reply carries the underlying I/O error text instead.
        assertTrue(code.meta.errMsg, code.meta.errMsg.contains("Unexpected end of file"));
        assertEquals(Arrays.asList("(closed unanswered)", "(closed unanswered)"), server.requests());
    }
}
