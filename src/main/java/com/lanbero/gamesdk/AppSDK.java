/*
 * Gives the game static calls for login, WeChat sharing and payment, ads, tracking and push,
 * turning each into an action string and an optional parameter map sent to the GameSDK singleton.
 * Calls that need a reply go through callBack, which parks the caller's CompletionHandler in
 * mHandlerMap under the action name. The handler registered in initialize parses each incoming
 * JSON message into a Command and completes the parked handler. WeChat login and both payment
 * flows chain further callBack calls inside these completions. Ad calls choose their action names
 * from the ad type that initAd stored.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.AppSDKAdConfig;
import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.AppSDKTrackConfig;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.IOberver;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class AppSDK {

    private static Context mContext;

    /**
     * Holds at most one pending handler per action name. A finished action keeps its key with a
     * null value instead of being removed, and callBack treats null the same as absent, so the
     * slot is free again.
     */
    private static Map<String, CompletionHandler> mHandlerMap = new HashMap<>();

    /**
     * Copies the AppSDKConfig fields into a new GameSDKConfig, prepares the GameSDK singleton,
     * sends game-init and applies the config. It then registers the reply handler that every
     * callBack completion in this class relies on.
     */
    public static void initialize(Context context, AppSDKConfig config) {
        mContext = context;
        GameSDKConfig gameSDKConfig = new GameSDKConfig();
        gameSDKConfig.GameID = config.gameID;
        gameSDKConfig.GameVersion = config.gameVersion;
        gameSDKConfig.RequestTimeout = config.requestTimeout;
        gameSDKConfig.env = config.env;
        gameSDKConfig.channel = config.channel;
        GameSDK.Prepare(context);
        GameSDK.getInstance().onMessage("game-init", null);
        GameSDK.getInstance().setConfig(gameSDKConfig);
        GameSDK.getInstance().registerHandler(new GameSDKHandler() {
            @Override
            public void sendMsg(String s) {
                Log.d("Main", "JS s sendMsg" + s);
                // 转化str为command
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson maps the JSON text onto Command, and the action, extra and meta
                    // fields are read from it. A message whose action has no parked handler is
                    // dropped.
                    Command command = mapper.readValue(s, Command.class);
                    CompletionHandler completionHandler = mHandlerMap.get(command.action);
                    if (completionHandler != null) {
                        // The handler runs before its slot is cleared, so a call to callBack with
                        // the same action from inside completed gets the 1001 busy reply. Chained
                        // steps therefore use different action names, as wxPay does with app-pay,
                        // wx-pay and order-status. If completed throws, the put below is skipped
                        // and the action stays busy.
                        completionHandler.completed(command.extra, command.meta);
                        mHandlerMap.put(command.action, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This wrapper, like resume, bindActivity, unbindActivity and onBackPressed, skips the call
     * when getInstance returns null. The other methods call through without that check.
     */
    public static void pause(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onPauseActivity(activity);
        }
    }

    public static void resume(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onResumeActivity(activity);
        }
    }

    public static void bindActivity(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().bindActivity(activity);
        }
    }

    public static void unbindActivity() {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().unbindActivity();
        }
    }

    public static String sdkVersion() {
        GameSDK.getInstance();
        return GameSDK.SDKVERSION;
    }

    /**
     * 是否存在设备记录
     */
    public static boolean isHaveRecord() {
        // Any reply that is not a Boolean, null included, counts as no record.
        Object object = GameSDK.getInstance().onSyncMessage("check_device_records", null);
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return false;
    }

    public static UserInfo getUserInfo() {
        // Returns null when the synchronous reply is not a UserInfo. getIMEI below uses the same
        // instanceof test and returns null for anything but a String.
        Object object = GameSDK.getInstance().onSyncMessage("user-getuserinfo", null);
        if (object instanceof UserInfo) {
            return (UserInfo) object;
        }
        return null;
    }

    @Nullable
    public static String getIMEI() {
        Object object = GameSDK.getInstance().onSyncMessage("user-getIMEI", null);
        return object instanceof String ? (String) object : null;
    }

    /**
     * A null reply map yields a null UserInfo, with the reply's meta passed on unchanged so the
     * caller reads the error from meta. Otherwise UserInfo.transFormToUserInfo converts the map.
     * visitorLogin follows the same path under its own action.
     */
    public static void tryLogin(CompletionHandler<UserInfo> completionHandler) {
        callBack("user-tokenlogin", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map map, Command.CommandMeta meta) {
                if (map == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(map);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void visitorLogin(CompletionHandler<UserInfo> completionHandler) {
        callBack("user-visitorlogin", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map map, Command.CommandMeta meta) {
                if (map == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(map);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    /**
     * Changes only WeChatAppID on the object that gameConfig returns and passes that same object
     * back to setConfig, so the other fields on it are kept.
     */
    public static void initWechat(String wxAppID) {
        GameSDKConfig config = GameSDK.getInstance().gameConfig();
        config.WeChatAppID = wxAppID;
        GameSDK.getInstance().setConfig(config);
    }

    public static boolean isWxAppInstalled() {
        Object object = GameSDK.getInstance().onSyncMessage("wx-isinstalled", null);
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return false;
    }

    /**
     * Runs two parked steps: wx-getcode, then user-codelogin with the returned code and tp set to
     * app-we. A null map at either step ends the chain with a null UserInfo and that step's meta.
     */
    public static void wechatLogin(CompletionHandler<UserInfo> completionHandler) {
        // 先获取微信code，再用code登录
        callBack("wx-getcode", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map map, Command.CommandMeta meta) {
                if (map == null) {
                    Log.d("wechatLogin", "getCode error");
                    completionHandler.completed(null, meta);
                    return;
                }
                // A code value that is not a String throws ClassCastException here. A missing key
                // sends a null code to user-codelogin.
                String code = (String) map.get("code");
                Map params = new HashMap();
                params.put("code", code);
                params.put("tp", "app-we");
                // This call is made from inside the wx-getcode completion, before that slot is
                // cleared. It is accepted only because its action name differs.
                callBack("user-codelogin", params, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map map, Command.CommandMeta meta) {
                        if (map == null) {
                            Log.d("wechatLogin", "login request error");
                            completionHandler.completed(null, meta);
                            return;
                        }
                        UserInfo userInfo = UserInfo.transFormToUserInfo(map);
                        completionHandler.completed(userInfo, meta);
                    }
                });
            }
        });
    }

    /**
     * Source-only marker for the type argument of launchMiniProgram. It lists no allowed values,
     * so the compiler does not restrict callers to the three constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MiniProgramType {
    }

    public static final int Mini_Program_Type_Release = 0;
    public static final int Mini_Program_Type_Test = 1;
    public static final int Mini_Program_Type_Preview = 2;
    /**
     * Sends the id, path and type under the keys wechatID, path and type. The reply map and meta
     * go straight to the caller's handler.
     */
    public static void launchMiniProgram(String wechatId, String path, @MiniProgramType int type, CompletionHandler completionHandler) {
        Map map = new HashMap();
        map.put("wechatID", wechatId);
        map.put("path", path);
        map.put("type", type);
        callBack("wx-jump-miniprogram", map, completionHandler);
    }

    /**
     * The share calls pass scene through unchanged and hand the raw reply to the caller's handler.
     * The image and URL variants put the Bitmap object itself into the parameter map.
     */
    public static void wechatTextShare(String text, int scene, CompletionHandler completionHandler) {
        Map map = new HashMap();
        map.put("text", text);
        map.put("scene", scene);
        callBack("wx-share-text", map, completionHandler);
    }

    public static void wechatImgShare(Bitmap bmp, int scene, CompletionHandler completionHandler) {
        Map map = new HashMap();
        map.put("bitmap", bmp);
        map.put("scene", scene);
        callBack("wx-share-img", map, completionHandler);
    }

    public static void wechatImgPathShare(String imgPath, int scene, CompletionHandler completionHandler) {
        Map map = new HashMap();
        map.put("imgPath", imgPath);
        map.put("scene", scene);
        callBack("wx-share-imgpath", map, completionHandler);
    }

    public static void wechatUrlShare(String url, String title, String desc, Bitmap thumbnail, int scene, CompletionHandler completionHandler) {
        Map map = new HashMap();
        map.put("url", url);
        map.put("title", title);
        map.put("description", desc);
        map.put("bitmap", thumbnail);
        map.put("scene", scene);
        callBack("wx-share-url", map, completionHandler);
    }

    /**
     * Every payment starts with the app-pay action. The caller's params must carry payType to
     * choose the channel.
     */
    private static void createOrder(Map params, CompletionHandler completionHandler) {
        callBack("app-pay", params, completionHandler);
    }

    /**
     * Caller input for a purchase. goodsId and ext are copied as they are into the app-pay
     * parameters.
     */
    public static class PayData {
        public String goodsId;
        public String ext;
    }

    /**
     * Runs three parked steps. app-pay creates the order, wx-pay runs the payment with the
     * wxPayInfo part of the order reply, and order-status is sent the whole order reply. The last
     * step hands completionHandler straight to callBack, so the caller receives the order-status
     * map and meta directly.
     */
    public static void wxPay(PayData payData, final CompletionHandler completionHandler) {
        Map params = new HashMap();
        params.put("goodsId", payData.goodsId);
        params.put("ext", payData.ext);
        params.put("payType", "wxPay");
        createOrder(params, new CompletionHandler<Map>() {
            @Override
            public void completed(final Map orderInfo, Command.CommandMeta meta) {
                Log.d("PAY", "JS payCompletionHandler " + orderInfo +" : "+meta);
                if (orderInfo == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                Map params = new HashMap();
                params = SafeMap.transformTo(orderInfo, "wxPayInfo", params);
                callBack("wx-pay", params, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map map, Command.CommandMeta meta) {
                        Log.d("PAY", "JS checkCompletionHandler " + map +" : "+meta);
                        // A null meta counts as success. Any other errCode except 0 and -20010
                        // stops the flow with a null map. For example, -1 fails here, while 0 and
                        // -20010 both go on to the order-status check.
                        if (meta != null) {
                            if (meta.errCode != 0 && meta.errCode != -20010) {
                                completionHandler.completed(null, meta);
                                return;
                            }
                        }
                        // 需要检查一下订单状态
                        callBack("order-status", orderInfo, completionHandler);
                    }
                });
            }
        });
    }

    /**
     * Follows the same three steps as wxPay, except that the payment step is ali-pay. Its only
     * parameter, orderInfo, is the aliPayInfo string taken from the order reply.
     */
    public static void aliPay(PayData payData, final CompletionHandler completionHandler) {
        Map params = new HashMap();
        params.put("goodsId", payData.goodsId);
        params.put("ext", payData.ext);
        params.put("payType", "aliPay");
        createOrder(params, new CompletionHandler<Map>() {
            @Override
            public void completed(final Map orderMsg, Command.CommandMeta meta) {
                Log.d("PAY", "JS payCompletionHandler " + orderMsg +" : "+meta);
                if (orderMsg == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                String aliPayInfo = SafeMap.transformTo(orderMsg, "aliPayInfo", null);
                Map params = new HashMap();
                params.put("orderInfo", aliPayInfo);
                callBack("ali-pay", params, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map map, Command.CommandMeta meta) {
                        Log.d("PAY", "JS checkCompletionHandler " + map +" : "+meta);
                        // Unlike wxPay, only errCode 0 or a null meta lets the flow continue to
                        // order-status.
                        if (meta != null) {
                            if (meta.errCode != 0) {
                                completionHandler.completed(null, meta);
                                return;
                            }
                        }
                        // 需要检查一下订单状态
                        callBack("order-status", orderMsg, completionHandler);
                    }
                });
            }
        });
    }

    /**
     * 显示/隐藏正在加载图标
     */
    public static void showLoading() {
        // These fire-and-forget messages take no callback slot, so they never get the 1001 busy
        // reply. showFullVideoAd sends them around its request.
        GameSDK.getInstance().onMessage("show_loading", null);
    }

    public static void hideLoading() {
        GameSDK.getInstance().onMessage("hide_loading", null);
    }

    public static void onBackPressed(BackPressedSink sink) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onBackPressed(sink);
        }
    }

    private static AppSDKAdConfig mAppSDKAdConfig;
    /**
     * Ad type recorded by initAd. It starts at 0, so before initAd runs the action lookups below
     * return the tt-ad names.
     */
    private static int currentAdType;

    /**
     * Copies the preload slot ids and the wait time into the config and records adType for later
     * ad calls. It stores adAppId only in the app id field that matches the type. An unmatched
     * type is still recorded; it sets no app id field, and the lookups fall back to their tt-ad
     * defaults.
     */
    public static void initAd(AppSDKAdConfig appSDKAdConfig) {
        GameSDKConfig config = GameSDK.getInstance().gameConfig();
        config.PreloadRVSlotIDs = appSDKAdConfig.preloadRewardVideoSlotIDs;
        config.PreloadFSVSlotIDs = appSDKAdConfig.preloadFullVideoSlotIDs;
        config.VideoAdMaxWaitTime = appSDKAdConfig.videoAdMaxWaitTime;
        currentAdType = appSDKAdConfig.adType;
        // Type 0 sets WxAdAppID, while the lookups map it to tt-ad actions. Types 1 to 5 set GDT,
        // Xiaomi, Vivo, a4399 and Oppo and match the gdt, xiaomi, vivo, 4399 and oppo action
        // names.
        switch (appSDKAdConfig.adType) {
            case 5:
                config.OppoAppID = appSDKAdConfig.adAppId;
                break;
            case 0:
                config.WxAdAppID = appSDKAdConfig.adAppId;
                break;
            case 1:
                config.GDTAppID = appSDKAdConfig.adAppId;
                break;
            case 2:
                config.XiaomiAppID = appSDKAdConfig.adAppId;
                break;
            case 3:
                config.VivoAppID = appSDKAdConfig.adAppId;
                break;
            case 4:
                config.a4399AppID = appSDKAdConfig.adAppId;
                break;
            default:
                break;
        }
        GameSDK.getInstance().setConfig(config);
        mAppSDKAdConfig = appSDKAdConfig;
    }

    public static void showRewardVideoAd(String slotId, final CompletionHandler<Map> completionHandler) {
        Map map = new HashMap();
        map.put("slotId", slotId);
        // The result goes to the Unity object NativeCallback as OnVideoComplete, "true" when the
        // video played without error, and then to completionHandler.
        callBack(getVideoAdActionByType(currentAdType), map, new CompletionHandler<Map>() {
            @Override
            public void completed(Map map, Command.CommandMeta meta) {
                // A null meta sends false, as does any non-zero errCode. The map reaches
                // completionHandler whatever the outcome.
                UnityPlayer.UnitySendMessage("NativeCallback", "OnVideoComplete", String.valueOf(meta != null && meta.errCode == 0));
                completionHandler.completed(map, meta);
            }
        });
    }

    /**
     * Always uses tt-ad-fullscreenvideo, whatever currentAdType holds.
     */
    public static void showFullVideoAd(String slotId, final CompletionHandler<Boolean> completionHandler) {
        Map map = new HashMap();
        map.put("slotId", slotId);
        // The completion hides the indicator on every reply. That includes the immediate 1001
        // rejection when a full-video request is already waiting.
        showLoading();
        callBack("tt-ad-fullscreenvideo", map, new CompletionHandler<Map>() {
            @Override
            public void completed(Map map, Command.CommandMeta meta) {
                hideLoading();
                if (map == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                // isPlayFinish is cast to Boolean. A missing key gives false, but a key present
                // with a null value passes null to the caller.
                Boolean isFinished = false;
                if (map.containsKey("isPlayFinish")) {
                    isFinished = (Boolean) map.get("isPlayFinish");
                }
                completionHandler.completed(isFinished, meta);
            }
        });
    }

    /**
     * The action follows currentAdType. style is passed as given, and adSize is always 2.
     */
    public static void showBannerAd(String slotId, Map<String, Number> style, CompletionHandler completionHandler) {
        String action = getShowBannerAdActionByType(currentAdType);
        Map map = new HashMap();
        map.put("slotId", slotId);
        map.put("style", style);
        map.put("adSize", 2);
        callBack(action, map, completionHandler);
    }

    /**
     * Sends no parameters. A hide made while an earlier hide for the same ad type is still waiting
     * is rejected with 1001.
     */
    public static void hideBannerAd(CompletionHandler completionHandler) {
        String action = getHideBannerAdActionByType(currentAdType);
        callBack(action, null, completionHandler);
    }

    public static void showInteractionAd(String slotId, CompletionHandler completionHandler) {
        String action = getShowInteractionAdActionByType(currentAdType);
        Map map = new HashMap();
        map.put("slotId", slotId);
        callBack(action, map, completionHandler);
    }

    /**
     * Goes straight to onMessage, so there is no reply, no handler and no busy check.
     * currentAdType is not used.
     */
    public static void showSplashAd(String slotId) {
        Map map = new HashMap();
        map.put("slotId", slotId);
        GameSDK.getInstance().onMessage("tt-ad-splash", map);
    }

    /**
     * Purchase event fields, copied one-to-one into the tt-track-purchase message, nulls included.
     */
    public static class PurchasTrackData {
        public String contentType;
        public String contentName;
        public String contentID;
        public Number contentNumber;
        public Number amount;
    }
    /**
     * Overrides for the register and login events. Empty or null fields fall back to the current
     * user's data in getTrackData.
     */
    public static class UserTrackData {
        public String uniqueId;
        public String method;
    }

    /**
     * Like initWechat, it edits TTTrackID and TTAppName on the object that gameConfig returns and
     * passes it back to setConfig.
     */
    public static void initTrack(AppSDKTrackConfig appSDKTrackConfig) {
        GameSDKConfig gameSDKConfig = GameSDK.getInstance().gameConfig();
        gameSDKConfig.TTTrackID = appSDKTrackConfig.TTTrackID;
        gameSDKConfig.TTAppName = appSDKTrackConfig.TTAppName;
        GameSDK.getInstance().setConfig(gameSDKConfig);
    }


    /**
     * Prefers the caller's non-empty values, then the current user's uniqueId and loginPlatform,
     * then the empty string. For example, with no user and a caller uniqueId of "abc", uniqueId is
     * "abc" and method is empty. userTrackData itself must not be null.
     */
    private static Map getTrackData(UserTrackData userTrackData) {
        Map map = new HashMap();
        UserInfo userInfo = getUserInfo();
        String uniqueId = userInfo != null ? userInfo.uniqueId : "";
        String method = userInfo != null ? userInfo.loginPlatform : "";
        uniqueId = TextUtils.isEmpty(userTrackData.uniqueId) ? uniqueId : userTrackData.uniqueId;
        method = TextUtils.isEmpty(userTrackData.method) ? method : userTrackData.method;
        map.put("uniqueId", uniqueId);
        map.put("method", method);
        return map;
    }

    /**
     * Register and login tracking send the same two-field map under different actions and expect
     * no reply.
     */
    public static void trackRegister(UserTrackData userTrackData) {
        Map map = getTrackData(userTrackData);
        GameSDK.getInstance().onMessage("tt-track-register", map);
    }

    public static void trackLogin(UserTrackData userTrackData) {
        Map map = getTrackData(userTrackData);
        GameSDK.getInstance().onMessage("tt-track-login", map);
    }

    public static void trackPurchase(PurchasTrackData purchasTrackData) {
        Map map = new HashMap();
        map.put("contentType", purchasTrackData.contentType);
        map.put("contentName", purchasTrackData.contentName);
        map.put("contentID", purchasTrackData.contentID);
        map.put("contentNumber", purchasTrackData.contentNumber);
        map.put("amount", purchasTrackData.amount);
        GameSDK.getInstance().onMessage("tt-track-purchase", map);
    }

    public static void tryWriteSdcard() {
        GameSDK.getInstance().tryWriteSdcard();
    }

    /**
     * Maps an ad type to the rewarded-video action, and unknown types get tt-ad-rewardedvideo. The
     * three lookups below use the same numbering for the interaction, show-banner and hide-banner
     * actions.
     */
    private static String getVideoAdActionByType(int adType) {
        String action;
        switch (adType) {
            case 5:
                action = "oppo-rewardedvideo";
                break;
            case 0:
                action = "tt-ad-rewardedvideo";
                break;
            case 1:
                action = "gdt-rewardedvideo";
                break;
            case 2:
                action = "xiaomi-rewardedvideo";
                break;
            case 3:
                action = "vivo-rewardedvideo";
                break;
            case 4:
                action = "4399-ad-rewardedvideo";
                break;
            default:
                action = "tt-ad-rewardedvideo";
                break;
        }
        return action;
    }

    private static String getShowInteractionAdActionByType(int adType) {
        String action;
        switch (adType) {
            case 5:
                action = "oppo-ad-interaction";
                break;
            case 0:
                action = "tt-ad-interaction";
                break;
            case 1:
                action = "gdt-show-interaction";
                break;
            case 2:
                action = "xiaomi-show-interaction";
                break;
            case 3:
                action = "vivo-show-interaction";
                break;
            case 4:
                action = "4399-ad-interaction";
                break;
            default:
                action = "tt-ad-interaction";
                break;
        }
        return action;
    }

    private static String getShowBannerAdActionByType(int adType) {
        String action;
        switch (adType) {
            case 5:
                action = "oppo-showbanner";
                break;
            case 0:
                action = "tt-ad-showbanner";
                break;
            case 1:
                action = "gdt-showbanner";
                break;
            case 2:
                action = "xiaomi-showbanner";
                break;
            case 3:
                action = "vivo-showbanner";
                break;
            case 4:
                action = "4399-ad-showbanner";
                break;
            default:
                action = "tt-ad-showbanner";
                break;
        }
        return action;
    }

    private static String getHideBannerAdActionByType(int adType) {
        String action;
        switch (adType) {
            case 5:
                action = "oppo-hidebanner";
                break;
            case 0:
                action = "tt-ad-hidebanner";
                break;
            case 1:
                action = "gdt-hidebanner";
                break;
            case 2:
                action = "xiaomi-hidebanner";
                break;
            case 3:
                action = "vivo-hidebanner";
                break;
            case 4:
                action = "4399-ad-hidebanner";
                break;
            default:
                action = "tt-ad-hidebanner";
                break;
        }
        return action;
    }


    /**
     * Parks completionHandler under action and sends the message only when no handler is waiting
     * for that action. Otherwise the new handler is completed at once with a null result and
     * errCode 1001, and nothing is sent. For example, two quick tryLogin calls send
     * user-tokenlogin once: the second caller gets 1001 straight away and the first gets the real
     * reply.
     */
    private static <T> void callBack(String action, @Nullable Map params, CompletionHandler<T> completionHandler) {
        CompletionHandler old = mHandlerMap.get(action);
        if (old == null) {
            mHandlerMap.put(action, completionHandler);
            // The handler is stored before onMessage runs, so a reply delivered during onMessage
            // already finds it in the map.
            GameSDK.getInstance().onMessage(action, params);
            Log.d("AppSDK", "JS mHandlerMap A " + mHandlerMap);
            return;
        }
        // The rejection leaves the waiting handler and its slot untouched.
        Command.CommandMeta meta = new Command.CommandMeta();
        meta.errCode = 1001;
        meta.errMsg = "上次回调未完成！";
        completionHandler.completed(null, meta);
    }

    //初始化推送
    public static boolean initPush() {
        return GameSDK.getInstance().initPush();
    }
    //注册个推透传消息监听器
    public static boolean registerGtPenetratePush(IOberver messObserver) {
        return GameSDK.getInstance().registerPenetratePush(messObserver);
    }
    //注销个推消息监听器
    public static boolean unregisterPenetratePush() {
        return GameSDK.getInstance().unregisterPenetratePush();
    }
    //设置标签
    public static void setPushTags(String tags[], ICallback callback) { GameSDK.getInstance().setPushTags(tags, callback); }
    //绑定别名
    public static boolean bindPushAlias(String userId) { return GameSDK.getInstance().bindPushAlias(userId); }
    //解除绑定别名
    public static boolean unbindPushAlias(String alias) { return GameSDK.getInstance().unbindPushAlias(alias); }

    //清除用户数据
    public static void clearUserData() { GameSDK.getInstance().clearUserData(); }
}
