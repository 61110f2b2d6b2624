/*
 * Routes ad commands to the TT ad SDK and reports each result through the proxy that came with the
 * command. register sets up the SDK once from the config, and digest claims nothing until
 * mTTAdManager exists. Reward videos and banners are handed to RewardVideoManager and WxAdBanner.
 * Full-screen, interaction and splash ads are loaded and shown here, with listeners that reply on
 * error or when the ad ends. Once reached, each handler returns true, even when its reply is an
 * error. mWxAdBanner keeps the current banner between a show command and a hide command.
 */
package com.lanbero.gamesdk.plugin.tt;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the "tt-ad-" commands. Nothing is handled until registerApp has created mTTAdManager.
 */
public class WxAdProcessor extends BaseCommandProcessor {

    /**
     * Set by registerApp. While it is null the SDK is not set up, and digest returns false.
     */
    private TTAdManager mTTAdManager;
    /**
     * The banner now on screen, if any. Each show-banner command replaces it and a hide-banner
     * command clears it.
     */
    private WxAdBanner mWxAdBanner;

    private static final String TAG = "GameSDK.WxAdProcessor";

    public WxAdProcessor(Context ctx) {
        super(ctx);
    }

    @Override
    public void register(GameSDKConfig config) {
        // Setup runs only once and only when an app ID is configured. A later call while
        // mTTAdManager is set does nothing, even if the config holds a different app ID.
        if (mTTAdManager == null && !TextUtils.isEmpty(config.WxAdAppID)) {
            registerApp(config.WxAdAppID, config.TTAppName);
        }
    }

    /**
     * Must run before any ad command. Until it does, digest returns false for every action.
     */
    public void registerApp(String appID, String appName) {
        //创建TTAdConfig类，用来管理SDK的初始化信息
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appID)
                .useTextureView(false) //是否使用TextureView控件播放视频
                .appName(appName)
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(false) //是否输出调试日志
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(false)
                .build();
        //初始化SDK
        TTAdSdk.init(mContext, config);
        //获取TTAdManager对象
        mTTAdManager = TTAdSdk.getAdManager();
        //请求动态权限
        mTTAdManager.requestPermissionIfNecessary(mContext);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        boolean result = false;

        if (mTTAdManager == null) {
            return result;
        }

        // An unknown action leaves result false, so the command is not claimed here.
        switch (cmd.action) {
            case Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO:
                result = handleShowRewardVideo(cmd.extra, proxy);
                break;
            case Consts.REQ_ACTION_SHOW_TT_BANNER:
                result = handleShowBanner(cmd.extra, proxy);
                break;
            case Consts.REQ_ACTION_HIDE_TT_BANNER:
                result = handleHideBanner(cmd.extra, proxy);
                break;
            case Consts.REQ_ACTION_SHOW_TT_FULLSCREEN_VIDEO:
                result = handleShowFullVideo(cmd.extra, proxy);
                break;
            case Consts.REQ_ACTION_SHOW_TT_INTERATION:
                result = handleShowInteraction(cmd.extra, proxy);
                break;
            case Consts.REQ_ACTION_SHOW_TT_SPLASH:
                result = handleShowSplash(cmd.extra, proxy);
                break;
            default:
                break;
        }

        return result;
    }


    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        boolean result = false;

        // No response command is consumed. This always returns false.
        if (mTTAdManager == null) {
            return result;
        }

        return result;
    }


    /**
     * Each request gets its own RewardVideoManager, which replies through the given proxy.
     */
    private boolean handleShowRewardVideo(Map extra, ICommandProxy proxy) {
        // boundActivity has already sent the error reply, so returning true only ends the
        // handling.
        if (boundActivity(Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO, proxy) == null) {
            return true;
        }

        try {
            // A missing slotId is passed on as null. A non-String value, or a null extra, throws
            // and is reported below as error 20001.
            String slotID = (String) extra.get("slotId");

            RewardVideoManager manager = new RewardVideoManager(mContainerAct, slotID, mTTAdManager, proxy);
            manager.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
            // The error text is the exception's toString, for example a ClassCastException
            // message.
            sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO, 20001, e.toString()), proxy);
        }

        return true;
    }

    private boolean handleShowBanner(Map extra, ICommandProxy proxy) {
        try {
            // The slot ID is passed through unchecked. WxAdBanner reads left, top, width and
            // height in dp from the style map.
            String slotID = (String) extra.get("slotId");
            // adSize must be an Integer. A null value or another Number type throws and is
            // reported as error 20001.
            int sizeType = (Integer) extra.get("adSize");
            // No bound-activity check is done here. A null mContainerAct throws inside
            // showBannerAd and is reported as error 20001.
            Map style = (Map) extra.get("style");

            // A banner still shown is hidden first; only the latest is kept for "tt-ad-hidebanner".
            if (mWxAdBanner != null) {
                mWxAdBanner.hideBannerAd();
            }
            // The new banner keeps this command's proxy. A later hide reply therefore goes to the
            // proxy of the show command, not to the proxy of the hide command.
            mWxAdBanner = new WxAdBanner(proxy);
            // showBannerAd attaches the container now but loads the ad 20 ms later. Load failures
            // therefore come back through WxAdBanner's own replies, not through this catch.
            mWxAdBanner.showBannerAd(slotID, sizeType, style, mTTAdManager, mContainerAct);
        } catch(Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_BANNER, 20001, e.toString()), proxy);
        }
        return true;
    }

    /**
     * Replies once the video is closed; isPlayFinish tells whether it played to its end.
     */
    private boolean handleShowFullVideo(Map extra, final ICommandProxy proxy) {
        final Activity act = boundActivity(Consts.REQ_ACTION_SHOW_TT_FULLSCREEN_VIDEO, proxy);
        if (act == null) {
            return true;
        }
        // Each request gets a new TTAdNative from the bound activity. The slot carries only slotId
        // and deep-link support.
        mTTAdManager.createAdNative(act).loadFullScreenVideoAd(adSlot(extra), new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_FULLSCREEN_VIDEO, 20001, message), proxy);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The reply map starts with isPlayFinish false and only onVideoComplete sets it
                // true. For example, a video closed before its end replies {isPlayFinish: false},
                // and one watched to the end replies true.
                final Map result = new HashMap();
                result.put("isPlayFinish", false);
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onVideoComplete() {
                        result.put("isPlayFinish", true);
                    }

                    @Override
                    public void onAdClose() {
                        // The reply is built with CommandUtil.build and the result map, not with
                        // buildSuccess. An ad that loads but is never closed sends no reply.
                        sendCommand(CommandUtil.build(Consts.REQ_ACTION_SHOW_TT_FULLSCREEN_VIDEO, result), proxy);
                    }
                });
                ad.showFullScreenVideoAd(act);
            }
        });
        return true;
    }

    /**
     * Replies once the ad is dismissed.
     */
    private boolean handleShowInteraction(Map extra, final ICommandProxy proxy) {
        final Activity act = boundActivity(Consts.REQ_ACTION_SHOW_TT_INTERATION, proxy);
        if (act == null) {
            return true;
        }
        mTTAdManager.createAdNative(act).loadInteractionAd(adSlot(extra), new TTAdNative.InteractionAdListener() {
            @Override
            public void onError(int code, String message) {
                sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_INTERATION, 20001, message), proxy);
            }

            @Override
            public void onInteractionAdLoad(TTInteractionAd ad) {
                ad.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdDismiss() {
                        // Only dismissal replies. Showing the ad sends nothing.
                        sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_SHOW_TT_INTERATION), proxy);
                    }
                });
                ad.showInteractionAd(act);
            }
        });
        return true;
    }

    /**
     * The splash view covers the activity until its time is over, then the reply is sent.
     */
    private boolean handleShowSplash(Map extra, final ICommandProxy proxy) {
        final Activity act = boundActivity(Consts.REQ_ACTION_SHOW_TT_SPLASH, proxy);
        if (act == null) {
            return true;
        }
        // The 3000 passed after the listener is the time limit given to loadSplashAd for this
        // load.
        mTTAdManager.createAdNative(act).loadSplashAd(adSlot(extra), new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                sendCommand(CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_SPLASH, 20001, message), proxy);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                final ViewGroup decorView = (ViewGroup) act.getWindow().getDecorView();
                final View splashView = ad.getSplashView();
                // The splash view covers the whole decor view until onAdTimeOver removes it. That
                // is the only place in this code where it is removed.
                decorView.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onAdTimeOver() {
                        decorView.removeView(splashView);
                        sendCommand(CommandUtil.buildSuccess(Consts.REQ_ACTION_SHOW_TT_SPLASH), proxy);
                    }
                });
            }
        }, 3000);
        return true;
    }

    /**
     * Builds the minimal slot shared by full-screen, interaction and splash ads: the slot ID from
     * extra, with deep links enabled. Unlike the reward-video slot, it sets no image size or
     * orientation.
     */
    private AdSlot adSlot(Map extra) {
        return new AdSlot.Builder().setCodeId((String) extra.get("slotId")).setSupportDeepLink(true).build();
    }

    /**
     * Answers the action with error 20001 and returns null while no activity is bound.
     */
    private Activity boundActivity(String action, ICommandProxy proxy) {
        // mContainerAct is inherited from BaseCommandProcessor. Callers only check the result for
        // null, because the error is sent here.
        if (mContainerAct == null) {
            sendCommand(CommandUtil.buildError(action, 20001, "please invoke GameSDK.getInstance().bindActivity first!"), proxy);
        }
        return mContainerAct;
    }

    private boolean handleHideBanner(Map extra, ICommandProxy proxy) {
        // With no banner, nothing is sent. Otherwise hideBannerAd sends the reply.
        if ( mWxAdBanner != null ) {
            mWxAdBanner.hideBannerAd();
            // Clearing the field makes a repeated hide-banner command send nothing, and the next
            // show command builds a new WxAdBanner.
            mWxAdBanner = null;
        }

        return true;
    }

    /**
     * Sends on every call. Unlike RewardVideoManager's sendCommand, it never drops a later reply,
     * so one request can get more than one reply.
     */
    private void sendCommand(Command cmd, ICommandProxy proxy) {
        proxy.sendCommand(cmd);
    }
}
