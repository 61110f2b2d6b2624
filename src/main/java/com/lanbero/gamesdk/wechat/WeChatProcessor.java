/*
 * Handles WeChat commands from the game through one IWXAPI. digest routes four "wx-" actions to
 * their handlers, and digestRespCmd forwards the later "wx-getcode" result back through the proxy.
 * "wx-init" must succeed first, because it creates wxAPI through register; the other three
 * handlers answer error 20001 while wxAPI is null. Each handler replies through the proxy and
 * returns true to mark the command as consumed, and unknown actions return false.
 */
package com.lanbero.gamesdk.wechat;

import android.content.Context;

import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WeChatProcessor implements ICommandProcessor {

    private Context context;
    /**
     * Null until register succeeds. It is reset to null when registration is refused, so a failed
     * init can be retried.
     */
    private IWXAPI wxAPI;

    public WeChatProcessor(Context ctx) {
        context = ctx;
    }

    /**
     * Runs until a registration succeeds. After that, later calls return true without registering
     * again, even with a different appID.
     */
    public boolean register(String appID) {
        if (wxAPI != null)
            return true;

        // Creates the API with a null app ID and signature checking off, then registers the real
        // appID.
        wxAPI = WXAPIFactory.createWXAPI(context, null, false);
        if (wxAPI.registerApp(appID))
            return true;

        wxAPI = null;
        return false;
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        boolean result = false;

        switch (cmd.action) {
            case "wx-init":
                result = handleInit(cmd.extra, proxy);
                break;
            case "wx-getcode":
                result = handleGetCode(cmd.extra, proxy);
                break;
            case "wx-isinstalled":
                result = handleIsInstalledWXApp(cmd.extra, proxy);
                break;
            case "wx-jump-miniprogram":
                result = handleJumpWXMiniProgram(cmd.extra, proxy);
                break;
            default:
                break;
        }

        return result;
    }


    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        boolean result = false;

        switch (cmd.action) {
            case "wx-getcode":
                // The response's extra is passed on unchanged under "wx-getcode". This is how the
                // login result reaches the caller after handleGetCode's request.
                sendCommand(CommandUtil.build("wx-getcode", cmd.extra), proxy);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * Reports success once the app is registered. A refused registration, a null extra or a
     * non-String appID is answered with error 20001.
     */
    private boolean handleInit(Map extra, ICommandProxy proxy) {
        try {
            String appID = (String) extra.get("appID");
            if (register(appID)) {
                sendCommand(CommandUtil.buildSuccess("wx-init"), proxy);
            } else {
                sendUnInitError("wx-init", proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendUnInitError("wx-init", proxy);
        }

        return true;
    }

    /**
     * Starts WeChat login with scope "snsapi_userinfo" and the fixed state "sdkstate". When
     * sendReq succeeds nothing is sent here; the result arrives later as a "wx-getcode" response
     * handled by digestRespCmd. A refused request replies with error 20005.
     */
    private boolean handleGetCode(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-getcode", proxy);
            return true;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "sdkstate";

        if (!wxAPI.sendReq(req)) {
            sendCommand(CommandUtil.buildError("wx-getcode",
                    20005, "request wx auth fail"), proxy);
        }
        return true;
    }

    private boolean handleIsInstalledWXApp(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-isinstalled", proxy);
            return true;
        }

        try {
            // Replies with a map holding "isInstalled" as true or false. A thrown exception
            // replies with error 20003 and its message.
            boolean result = wxAPI.isWXAppInstalled();
            Map data = new HashMap();
            data.put("isInstalled", result);
            sendCommand(CommandUtil.build("wx-isinstalled", data), proxy);
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-isinstalled",
                    20003, e.getMessage()), proxy);
        }

        return true;
    }

    private boolean handleJumpWXMiniProgram(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-jump-miniprogram", proxy);
            return true;
        }

        try {
            // Any of these can throw: a null extra, a missing "type", or a wrongly typed value.
            // Each case is answered with error 20005 carrying the exception message.
            String wechatID = (String) extra.get("wechatID");
            String path = (String) extra.get("path");
            Number minitype = (Number) extra.get("type");

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wechatID;                   // 小程序原始id
            req.path = path;                        // 拉起小程序页面的可带参路径
            req.miniprogramType = minitype.intValue();
            boolean result = wxAPI.sendReq(req);

            // True from sendReq replies success, and false replies error 20005.
            if (result) {
                sendCommand(CommandUtil.buildSuccess("wx-jump-miniprogram"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-jump-miniprogram",
                        20005, "jump wx miniprogram fail"), proxy);
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-jump-miniprogram",
                    20005, e.getMessage()), proxy);
        }

        return true;
    }

    /**
     * Shared reply for actions that need wxAPI before "wx-init" has succeeded.
     */
    private void sendUnInitError(String action, ICommandProxy proxy) {
        sendCommand(CommandUtil.buildError(action,
                20001, "please init first"), proxy);
    }

    private void sendCommand(Command cmd, ICommandProxy proxy) {
        proxy.sendCommand(cmd);
    }
}
