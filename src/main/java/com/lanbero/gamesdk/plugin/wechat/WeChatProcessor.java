/*
 * Bridges game-SDK commands to the WeChat OpenSDK. `digest` routes each "wx-" action to a handler
 * that checks that the `IWXAPI` was registered and that WeChat is installed, sends a request, and
 * replies through a proxy with a success or error command. Registration happens once, either from
 * the config in `register` or from a "wx-init" command. Login and payment finish later: their
 * handlers set pending flags, `digestRespCmd` clears a flag when the response command comes back
 * and forwards it, and `onResume` schedules a check that reports a cancellation if a flag is still
 * set 2 seconds after the activity returns. `syncDigest` answers only the installed check
 * synchronously.
 */
package com.lanbero.gamesdk.plugin.wechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WeChatProcessor extends BaseCommandProcessor {
    /**
     * Lock held by the delayed cancellation task while it reads and clears the pending flags.
     */
    private Object mLocker = new Object();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the processor; `onResume` schedules its timeout here.
     */
    private Handler mHandler = new Handler();
    /**
     * True from an accepted authorization send until `digestRespCmd` or the `onResume` timeout
     * clears it.
     */
    private boolean mGetCodeRequested;
    /**
     * Set only after a payment `sendReq` returns true; cleared by `digestRespCmd` or the timeout.
     */
    private boolean mPayRequested;
    /**
     * Null until `register` succeeds; most handlers check it first and reply with the "please init
     * first" error.
     */
    private IWXAPI wxAPI;
    /**
     * Last proxy passed to `digest`; `sendCommand` falls back to it when given null, as the
     * timeout task does.
     */
    private ICommandProxy mProxy;
    private WeChatShare weChatShare;
    /**
     * The ID that was registered, passed along with image shares.
     */
    private String appID;

    public WeChatProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        // Goes through the private overload, so an empty config ID leaves the API unregistered.
        register(config.WeChatAppID);
    }

    @Override
    public void onResume(Activity activity) {
        Log.d("WechatProcessor", "onResume mGetCodeRequested=" + mGetCodeRequested + " mPayRequested=" + mPayRequested);
        // With nothing pending there is no request to time out.
        if (!mGetCodeRequested && !mPayRequested)
            return;

        // If no response arrived shortly after returning, treat the request as cancelled
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                synchronized (mLocker) {
                    // Login is checked first; if both flags are set, one run reports only the
                    // login cancellation and leaves the pay flag set.
                    if (mGetCodeRequested) {
                        sendCommand(CommandUtil.buildError("wx-getcode", -20006, "用户已取消授权"), null);
                        mGetCodeRequested = false;
                    } else if (mPayRequested) {
                        sendCommand(CommandUtil.buildError("wx-pay", -20010, ""), null);
                        mPayRequested = false;
                    }
                }

            }
        }, 2000);

    }

    @Override
    public boolean digest(Command command, ICommandProxy proxy) {
        // Stored before dispatch so replies sent later, with a null proxy, still reach the caller.
        mProxy = proxy;
        switch (command.action) {
            case "wx-init":
                return handleInit(command.extra, proxy);
            case "wx-getcode":
                return handleGetCode(command.extra, proxy);
            case "wx-isinstalled":
                return handleIsInstalledWXApp(command.extra, proxy);
            case "wx-jump-miniprogram":
                return handleJumpWXMiniProgram(command.extra, proxy);
            case "wx-pay":
                return handleWXPay(command.extra, proxy);
            case "wx-share-text":
                return handleWXShareText(command.extra, proxy);
            case "wx-share-img":
                return handleWXShareImg(command.extra, proxy);
            case "wx-share-url":
                return handleWXShareUrl(command.extra, proxy);
            case "wx-share-imgpath":
                return handleWXShareImgPath(command.extra, proxy);
        }

        // False tells the caller that this processor did not handle the action.
        return false;
    }

    @Override
    public ProcessorResult syncDigest(Command command) {
        ProcessorResult result = new ProcessorResult();
        switch (command.action) {
            // Only the installed check has a synchronous form; the result is also false when the
            // API is unregistered or the check throws.
            case "wx-isinstalled":
                result.handle = true;
                result.result = isInstalledWXApp(command.extra);
                break;
            default:
                result.handle = false;
                break;
        }
        return result;
    }

    @Override
    public boolean digestRespCmd(Command command, ICommandProxy proxy) {
        switch (command.action) {
            case "wx-getcode":
                mGetCodeRequested = false;
                // The login response is rebuilt as a fresh "wx-getcode" command carrying only its
                // extra map, while the payment response is forwarded unchanged.
                command = CommandUtil.build("wx-getcode", command.extra);
                sendCommand(command, proxy);
                return true;
            case "wx-pay":
                mPayRequested = false;
                sendCommand(command, proxy);
                return true;
        }
        return false;
    }

    private void register(String appID) {
        // Runs once: after `wxAPI` exists, later IDs are ignored, even different ones; a null or
        // empty ID does nothing.
        if (wxAPI == null && !TextUtils.isEmpty(appID)) {
            Log.d("Wechat", "mContex " + mContext);
            // The factory gets a null app ID and signature checking off; the ID is supplied by
            // `registerApp` on the next line.
            this.wxAPI = WXAPIFactory.createWXAPI(mContext, null, false);
            this.wxAPI.registerApp(appID);
            // The share helper wraps this same API instance.
            this.weChatShare = new WeChatShare(wxAPI);
            this.appID = appID;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean handleInit(Map params, ICommandProxy proxy) {
        // An empty ID still reports success but leaves `wxAPI` null, so later commands get the
        // init error. A non-String `appID`, or a null params map, throws and is reported through
        // `sendUnInitError`.
        try {
            register((String) params.get("appID"));
            sendCommand(CommandUtil.buildSuccess("wx-init"), proxy);
        } catch (Exception e) {
            e.printStackTrace();
            sendUnInitError("wx-init", proxy);
        }
        return true;
    }


    @SuppressWarnings("unchecked")
    private boolean handleGetCode(Map params, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-getcode", proxy);
            return true;
        }

        //判断是否有安装微信客户端
        try {
            // Checked before the flag is set, so no pending state is left when WeChat is absent.
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-getcode", -20003, "未安装微信"), proxy);
                return true;
            }

            // Set before sending so that `onResume`, after the switch to WeChat, sees it; it is
            // reset if `sendReq` refuses the request.
            mGetCodeRequested = true;
            final SendAuth.Req req = new SendAuth.Req();
            // The scope asks for user-info authorization; the state is a fixed string.
            req.scope = "snsapi_userinfo";
            req.state = "selbeza";
            if (!wxAPI.sendReq(req)) {
                mGetCodeRequested = false;
                sendCommand(CommandUtil.buildError("wx-getcode", -20003, "请求微信授权失败"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-getcode", -20003, e.getMessage()), proxy);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean isInstalledWXApp(Map params) {
        // Unlike the command form, a missing init is reported simply as false, with no error.
        if (wxAPI == null) {
            return false;
        }
        try {
            return wxAPI.isWXAppInstalled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    @SuppressWarnings("unchecked")
    private boolean handleIsInstalledWXApp(Map params, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-isinstalled", proxy);
            return true;
        }
        try {
            boolean result = wxAPI.isWXAppInstalled();
            // The reply carries a map such as {"isInstalled": true} instead of a success or error
            // result.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("isInstalled", result);
            sendCommand(CommandUtil.build("wx-isinstalled", map), proxy);
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-isinstalled", -20003, e.getMessage()), proxy);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean handleJumpWXMiniProgram(Map params, ICommandProxy proxy) {
        if (this.wxAPI == null) {
            sendUnInitError("wx-jump-miniprogram", proxy);
            return true;
        }
        try {
            if (!this.wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, "please install wechat app first!"), proxy);
                return true;
            }
            // Reads the keys "wechatID", "path" and "type". A missing "type" makes `intValue()`
            // throw, and the catch reports it with -20005 and the exception's message.
            String userName = (String) params.get("wechatID");
            String path = (String) params.get("path");
            Number type = (Number) params.get("type");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = path; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = type.intValue();// 可选打开 开发版，体验版和正式版
            boolean isSuccess = this.wxAPI.sendReq(req);
            if (isSuccess) {
                sendCommand(CommandUtil.buildSuccess("wx-jump-miniprogram"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, "jump wx miniprogram fail"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, e.getMessage()), proxy);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean handleWXPay(Map params, ICommandProxy proxy) {
        // Same null check as the other handlers, but it replies with -20003 and an init-failed
        // message instead of -20007.
        if (!checkValid(proxy)) {
            sendCommand(CommandUtil.buildError("wx-pay", -20003, "微信初始化失败"), proxy);
            return true;
        }

        try {
            if (wxAPI.isWXAppInstalled()) {
                PayReq payReq = new PayReq();
                // Each field is cast to String. A value of another type throws ClassCastException,
                // and the catch reports it as -20009.
                payReq.appId = (String) params.get("app_id");
                payReq.partnerId = (String) params.get("partnerId");
                payReq.prepayId = (String) params.get("prepayId");
                payReq.nonceStr = (String) params.get("nonce_str");
                payReq.timeStamp = (String) params.get("timestamp");
                payReq.packageValue = (String) params.get("package");
                payReq.sign = (String) params.get("sign");
                payReq.extData = "app data"; // optional

                boolean result = wxAPI.sendReq(payReq);
                if (!result) {
                    sendCommand(CommandUtil.buildError("wx-pay", -20009, "请求微信支付失败"), proxy);
                } else {
                    // Only an accepted send marks the payment as pending. No success is sent here;
                    // the outcome arrives later through `digestRespCmd` or the `onResume` timeout.
                    mPayRequested = true;
                }
            } else {
                sendCommand(CommandUtil.buildError("wx-pay", -20003, "未安装微信"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            // Guarantees a non-empty message when the exception carries none.
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "调取错误";
            }
            sendCommand(CommandUtil.buildError("wx-pay", -20009, errorMsg), proxy);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean handleWXShareText(Map params, ICommandProxy proxy) {
        if (!checkValid(proxy)) {
            sendCommand(CommandUtil.buildError("wx-share-text", -20003, "微信初始化失败"), proxy);
            return true;
        }

        try {
            if (wxAPI.isWXAppInstalled()) {
                // Values are read through SafeMap with a default for each key; the scene defaults
                // to 0.
                String text = SafeMap.transformTo(params, "text", "");
                int scene = SafeMap.transformTo(params, "scene", 0);
                boolean result = weChatShare.shareText(text, scene);
                // The rejection and not-installed paths return false after sending their error,
                // while the exception path returns true.
                if (!result) {
                    sendCommand(CommandUtil.buildError("wx-share-text", -20005, "jump wx miniprogram fail"), proxy);
                    return false;
                }
                sendCommand(CommandUtil.buildSuccess("wx-share-text"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-text", -20003, "未安装微信"), proxy);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-text", -20005, e.getMessage()), proxy);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean handleWXShareImg(Map params, ICommandProxy proxy) {
        if (this.wxAPI == null) {
            sendUnInitError("wx-share-img", proxy);
            return true;
        }

        try {
            if (wxAPI.isWXAppInstalled()) {
                // The bitmap must already be in the params as an object; a null one is rejected
                // before any share call.
                Bitmap bitmap = SafeMap.transformTo(params, "bitmap", null);
                if (bitmap == null) {
                    sendCommand(CommandUtil.buildError("wx-share-img", -20003, "图片不能为空"), proxy);
                    return false;
                }
                int scene = SafeMap.transformTo(params, "scene", 0);
                // Passes the registered app ID together with the image and scene.
                boolean result = weChatShare.shareImage(bitmap, scene, appID);
                if (result) {
                    sendCommand(CommandUtil.buildSuccess("wx-share-img"), proxy);
                    return true;
                }
                sendCommand(CommandUtil.buildError("wx-share-img", -20005, "jump wx miniprogram fail"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-img", -20003, "未安装微信"), proxy);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-img", -20005, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handleWXShareImgPath(Map params, ICommandProxy proxy) {
        if (this.wxAPI == null) {
            sendUnInitError("wx-share-imgpath", proxy);
            return true;
        }
        try {
            if (this.wxAPI.isWXAppInstalled()) {
                String imgPath = SafeMap.transformTo(params, "imgPath", "");
                int scene = SafeMap.transformTo(params, "scene", 0);
                // With the empty default, a missing "imgPath" becomes `new File("")`, which does
                // not exist, so it is reported as a missing resource.
                File file = new File(imgPath);
                if (!file.exists()) {
                    sendCommand(CommandUtil.buildError("wx-share-imgpath", -20005, "图片路径资源不存在"), proxy);
                    return false;
                }
                // The path form of `shareImage` is called only after the file is confirmed to
                // exist.
                boolean result = weChatShare.shareImage(imgPath, scene, appID);
                if (result) {
                    sendCommand(CommandUtil.buildSuccess("wx-share-imgpath"), proxy);
                    return true;
                }
                sendCommand(CommandUtil.buildError("wx-share-imgpath", -20005, "jump wx miniprogram fail"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-imgpath", -20003, "未安装微信"), proxy);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-imgpath", -20005, e.getMessage()), proxy);
        }
        return true;
    }


    @SuppressWarnings("unchecked")
    private boolean handleWXShareUrl(Map params, ICommandProxy proxy) {
        if (this.wxAPI == null) {
            sendUnInitError("wx-share-url", proxy);
            return true;
        }

        try {
            if (wxAPI.isWXAppInstalled()) {
                // A URL share needs a thumbnail bitmap; without one it fails before reading the
                // other fields.
                Bitmap bitmap = SafeMap.transformTo(params, "bitmap", null);
                if (bitmap == null) {
                    sendCommand(CommandUtil.buildError("wx-share-url", -20003, "图片不能为空"), proxy);
                    return false;
                }
                int scene = SafeMap.transformTo(params, "scene", 0);
                // The URL, title and description default to empty strings.
                String url = SafeMap.transformTo(params, "url", "");
                String title = SafeMap.transformTo(params, "title", "");
                String description = SafeMap.transformTo(params, "description", "");
                boolean result = weChatShare.shareUrl(url, title, description, bitmap, scene);
                if (result) {
                    sendCommand(CommandUtil.buildSuccess("wx-share-url"), proxy);
                    return true;
                }
                sendCommand(CommandUtil.buildError("wx-share-url", -20005, "jump wx miniprogram fail"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-url", -20003, "未安装微信"), proxy);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-url", -20005, e.getMessage()), proxy);
        }
        return true;
    }


    /**
     * True exactly when `register` has created the API.
     */
    private boolean checkValid(ICommandProxy proxy) {
        if (this.wxAPI == null) {
            return false;
        }
        return true;
    }

    private void sendUnInitError(String action, ICommandProxy proxy) {
        // The shared uninitialised reply: code -20007 with the given action.
        sendCommand(CommandUtil.buildError(action, -20007, "please init first"), proxy);
    }

    private void sendCommand(Command command, ICommandProxy proxy) {
        // A null proxy falls back to `mProxy`; if that is also null, the command is dropped
        // without notice.
        if (proxy == null) {
            proxy = mProxy;
        }

        if (proxy != null) {
            proxy.sendCommand(command);
        }
    }
}
