package com.lanbero.gamesdk.wxad;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.ICommandProxy;
import com.lanbero.gamesdk.utils.CommandUtil;

import java.util.Map;

/**
 * Handles the "ad-" commands. Nothing is handled until registerApp has created mTTAdManager.
 */
public class WxAdProcessor implements ICommandProcessor {

    private Context mContext;
    private Activity mContainerAct;
    private TTAdManager mTTAdManager;
    private WxAdBanner mWxAdBanner;

    private static final String TAG = "GameSDK.WxAdProcessor";

    public WxAdProcessor(Context ctx) {
        mContext = ctx;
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

    public void bindActivity(Activity act) {
        mContainerAct = act;
    }

    /**
     * After this, reward-video requests are answered with error 20001 until bindActivity is called
     * again.
     */
    public void unbindActivity() {
        mContainerAct = null;
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        boolean result = false;

        if (mTTAdManager == null) {
            return result;
        }

        switch (cmd.action) {
            case "ad-rewardedvideo":
                result = handleShowRewardVideo(cmd.extra, proxy);
                break;
            case "ad-showbanner":
                result = handleShowBanner(cmd.extra, proxy);
                break;
            case "ad-hidebanner":
                result = handleHideBanner(cmd.extra, proxy);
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
        if (mContainerAct == null) {
            sendCommand(CommandUtil.buildError("ad-rewardedvideo", 20001, "please invoke GameSDK.getInstance().bindActivity first!"), proxy);
            return true;
        }

        try {
            String slotID = (String) extra.get("slotId");

            RewardVideoManager manager = new RewardVideoManager(mContainerAct, slotID, mTTAdManager, proxy);
            manager.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("ad-rewardedvideo", 20001, e.toString()), proxy);
        }

        return true;
    }

    private boolean handleShowBanner(Map extra, ICommandProxy proxy) {
        try {
            String slotID = (String) extra.get("slotId");
            // adSize must be an Integer. A null value or another Number type throws and is
            // reported as error 20001.
            int sizeType = (Integer) extra.get("adSize");
            // No bound-activity check is done here. A null mContainerAct throws inside
            // showBannerAd and is reported as error 20001.
            Map style = (Map) extra.get("style");

            // Only the latest banner is kept for "ad-hidebanner".
            mWxAdBanner = new WxAdBanner(proxy);
            mWxAdBanner.showBannerAd(slotID, sizeType, style, mTTAdManager, mContainerAct);
        } catch(Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("ad-showbanner", 20001, e.toString()), proxy);
        }
        return true;
    }

    private boolean handleHideBanner(Map extra, ICommandProxy proxy) {
        // With no banner, nothing is sent. Otherwise hideBannerAd sends the reply.
        if ( mWxAdBanner != null ) {
            mWxAdBanner.hideBannerAd();
            mWxAdBanner = null;
        }

        return true;
    }

    private void sendCommand(Command cmd, ICommandProxy proxy) {
        proxy.sendCommand(cmd);
    }
}
