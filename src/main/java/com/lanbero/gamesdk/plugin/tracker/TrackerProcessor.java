/*
 * Feeds TeaAgent. register initialises it once from the config's track id, and onResume and
 * onPause forward the lifecycle only when TeaAgent has an install id, keeping the two calls paired
 * through isResumed. digest maps three track actions to EventUtils calls, and each handled action
 * replies with a success command under its own action name. The event handlers read extra
 * directly, so a missing extra throws.
 */
package com.lanbero.gamesdk.plugin.tracker;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.Logger;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;

import java.util.Map;

/**
 * Forwards tt-track-* commands to TeaAgent and replies through the proxy with a success command
 * for each one handled.
 */
public class TrackerProcessor extends BaseCommandProcessor {

    private static final String TAG = "GameSDK.TrackerProcessor";

    public TrackerProcessor(Context context) {
        super(context);
        // Starts false, so an onPause before any forwarded onResume is skipped.
        isResumed = false;
    }

    /**
     * Set once registration starts, so later register calls do nothing, even with a different id.
     */
    private boolean mRegistered;

    @Override
    public void register(GameSDKConfig config) {
        // An empty track id leaves the flag false, so a later config that has an id still
        // registers.
        if (!mRegistered && !TextUtils.isEmpty(config.TTTrackID)) {
            mRegistered = true;
            registerApp(config.TTTrackID, config.TTAppName);
        }
    }

    public void registerApp(String appId, String appName) {
        // appId must be a decimal integer string, or parseInt throws NumberFormatException before
        // TeaAgent is initialised.
        int iAppId = Integer.parseInt(appId);
        Log.d(TAG, "register TrackerProcessor " + iAppId + ": " + appName + ": "+ mContext);
        // The channel is a fixed string and the aid is the parsed id; the app name is passed as
        // given.
        TeaAgent.init(TeaConfigBuilder.create(mContext)
                .setAppName(appName)
                .setChannel("selbeza")
                .setAid(iAppId)
                .createTeaConfig());
        // Debug mode and the logger level are set as part of every registration.
        TeaAgent.setDebug(true);
        Logger.setLogLevel(0);
    }

    /**
     * True between a forwarded onResume and the next forwarded onPause.
     */
    private boolean isResumed;

    @Override
    public void onResume(Activity a) {
        String installId = TeaAgent.getInstallId();
        // With no install ID yet, resume is skipped and isResumed is left unchanged.
        if (TextUtils.isEmpty(installId)) return;

        Log.d(TAG, "onResume TrackerProcessor " + a);
        TeaAgent.onResume(a);
        isResumed = true;
    }

    @Override
    public void onPause(Activity a) {
        String installId = TeaAgent.getInstallId();
        // Pause is forwarded only after a forwarded resume, so TeaAgent never gets an onPause
        // without a matching onResume.
        if (TextUtils.isEmpty(installId) || !isResumed) return;

        Log.d(TAG, "onPause TrackerProcessor " + a);
        TeaAgent.onPause(a);
        isResumed = false;
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy cmdProxyer) {
        boolean isProcessed = false;

        // Unknown actions return false, leaving the command unhandled here.
        switch (cmd.action) {
            case "tt-track-register":
                isProcessed = handleTrackRegisterEvent(cmd.extra, cmdProxyer);
                break;
            case "tt-track-login":
                isProcessed = handleTrackLoginEvent(cmd.extra, cmdProxyer);
                break;
            case "tt-track-purchase":
                isProcessed = handleTrackPurchaseEvent(cmd.extra, cmdProxyer);
                break;
        }

        return isProcessed;
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy cmdProxyer) {
        // Response commands are never consumed by this processor.
        return false;
    }

    /**
     * Both values are cast to String, so a non-text value under either key throws
     * ClassCastException before any event is sent.
     */
    private boolean handleTrackRegisterEvent(Map extra, ICommandProxy proxy) {

        // extra must be non-null; absent keys are read as null.
        String method = (String) extra.get("method");
        String id = (String) extra.get("uniqueId");

        // 设置userId
        TeaAgent.setUserUniqueID(id);
        // 记录注册事件
        EventUtils.setRegister(method, true);

        // Success is always reported once the event calls return.
        sendCommand(CommandUtil.buildSuccess("tt-track-register"), proxy);
        return true;
    }

    /**
     * Same steps as register: sets the unique id, records the login with the given method and
     * replies with success; non-text values throw on the cast.
     */
    private boolean handleTrackLoginEvent(Map extra, ICommandProxy proxy) {
        String method = (String) extra.get("method");

        String id = (String) extra.get("uniqueId");

        // 设置userId
        TeaAgent.setUserUniqueID(id);

        // 记录登陆
        EventUtils.setLogin(method, true);

        sendCommand(CommandUtil.buildSuccess("tt-track-login"), proxy);
        return true;
    }

    private boolean handleTrackPurchaseEvent(Map extra, ICommandProxy proxy) {

        // The three content fields are cast to String, so a number in any of them throws
        // ClassCastException.
        String contentType = (String) extra.get("contentType");
        String contentName = (String) extra.get("contentName");
        String contentID = (String) extra.get("contentID");
        // contentNumber and amount must be present and Numbers. intValue truncates, so an amount
        // of 9.99 is sent as 9.
        Number contentNumber = (Number) extra.get("contentNumber");
        // Channel and currency are fixed, not read from extra.
        String paymentChannel = "android";
        String currencyType = "CNY";
        Number currencyAmount = (Number) extra.get("amount");

        // 记录支付
        EventUtils.setPurchase(
                contentType, contentName, contentID,
                contentNumber.intValue(), paymentChannel, currencyType,
                true, currencyAmount.intValue());

        // Reached only if every cast and intValue call succeeded, so a bad extra gives an
        // exception and no reply.
        sendCommand(CommandUtil.buildSuccess("tt-track-purchase"), proxy);
        return true;
    }

    /**
     * Single point where replies go to the proxy that came with the command.
     */
    private void sendCommand(Command cmd, ICommandProxy proxy) {
        proxy.sendCommand(cmd);
    }
}
