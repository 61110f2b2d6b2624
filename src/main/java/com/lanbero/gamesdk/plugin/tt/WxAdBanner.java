/*
 * Shows one banner ad in a container laid over the activity. showBannerAd converts the caller's dp
 * bounds to pixels and adds an empty FrameLayout at those bounds to the decor view. About 20 ms
 * later, loadBannerAd requests a banner in one of the fixed template sizes and puts its view into
 * that container. hideBannerAd takes the container off again. showBannerAd must run before
 * loadBannerAd or hideBannerAd, because it sets mBannerContainer, mBannerActivity and mTTAdNative.
 * Every result is sent through sendCommand.
 */
package com.lanbero.gamesdk.plugin.tt;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;

import java.util.Map;

/**
 * Places one template banner over the activity at caller-given dp bounds and reports results as
 * "tt-ad-showbanner" and "tt-ad-hidebanner".
 */
public class WxAdBanner {
    private static final String TAG = "GameSDK.WxAdBanner";
    //模板banner 大小
    private static final int[][] sizes = new int[][]{
        {600, 90}, {600, 100}, {600, 150},{600, 260}, {600, 286},{600, 300},{600, 388}, {600, 400},{600, 500}};

    /**
     * Container that showBannerAd adds to the decor view. The loaded banner view goes inside it,
     * and hideBannerAd removes it.
     */
    private FrameLayout mBannerContainer;
    private Activity mBannerActivity;
    private TTAdNative mTTAdNative;

    private ICommandProxy proxy;

    public WxAdBanner(ICommandProxy cmdProxy) {
        proxy = cmdProxy;
    }

    /**
     * boundMap must hold numbers under "left", "top", "width" and "height", in dp. A missing key
     * throws here, before any view has been added.
     */
    public void showBannerAd(final String slotID, final int sizeIndex,  Map<String, Number> boundMap,
                             TTAdManager manager, Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The dp-to-px scale is densityDpi / 160. For example, 480 dpi gives 3.0, so 10 dp becomes
        // 30 px. The int casts below drop fractions, so 10 dp at 420 dpi (scale 2.625) becomes 26
        // px.
        double metrics = dm.densityDpi / 160.0F;

        final int left = (int)(boundMap.get("left").intValue() * metrics ); //px
        final int top = (int)(boundMap.get("top").intValue() * metrics);
        final int width = (int)(boundMap.get("width").intValue() * metrics);
        final int height = (int)(boundMap.get("height").intValue() * metrics);
        Log.d(TAG,"show BannerAd: " + slotID + ", width:" + width + ", metrics=" + metrics );

        mBannerContainer = new FrameLayout(activity);
        mBannerActivity = activity;
        ViewGroup.MarginLayoutParams layoutParams;
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            layoutParams = (ViewGroup.MarginLayoutParams) params;
        }else{
            layoutParams = new ViewGroup.MarginLayoutParams(params);
        }
        // These margins put the container's top-left corner at (left, top) pixels inside the decor
        // view.
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;

        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        decorView.addView(mBannerContainer,layoutParams);

        // loadBannerAd uses this loader, which is why showBannerAd has to run first.
        mTTAdNative = manager.createAdNative(activity);
        //load the ad after a short delay
        Handler handler = new Handler();
        // Exceptions from loadBannerAd are caught here because they would otherwise escape on the
        // looper. They are sent as a "tt-ad-showbanner" error.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"start loadBannerAd: "+slotID);
                    // Runs 20 ms after the container was added, on the Looper of the thread that
                    // called showBannerAd.
                    loadBannerAd(slotID, sizeIndex);
                }catch(Exception e) {
                    e.printStackTrace();
                    sendCommand(Consts.REQ_ACTION_SHOW_TT_BANNER, e.toString());
                }
            }
        }, 20);
    }

    /**
     * Always replies "tt-ad-hidebanner" success, even if removing the views threw. onError and the
     * dislike callback also call this, so they emit that reply too.
     */
    public void hideBannerAd(){
        try {
            Log.d(TAG, "hide BannerAd=");

            // Clears the banner view first, then removes the container from the decor view of the
            // activity that showBannerAd stored.
            mBannerContainer.removeAllViews();
            ViewGroup decorView = (ViewGroup)mBannerActivity.getWindow().getDecorView();
            decorView.removeView(mBannerContainer);

            sendCommand(Consts.REQ_ACTION_HIDE_TT_BANNER,null);
        } catch(Exception e) {
            e.printStackTrace();
            sendCommand(Consts.REQ_ACTION_HIDE_TT_BANNER,null);
        }
    }

    public void loadBannerAd(String slotID,int adSize) {
        //创建广告请求参数AdSlot
        final int[] size;
        // Any index below 0, or at or above sizes.length, uses sizes[0]. For example, adSize 9 or
        // -1 requests 600 x 90, while adSize 3 requests 600 x 260.
        if (adSize >= sizes.length || adSize < 0) {
            size = sizes[0];
        }else {
            size = sizes[adSize];
        }
        Log.d(TAG, "load BannerAd: " + slotID + "; size=" + size[0] + "," + size[1]);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slotID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(size[0], size[1])//期望模板广告view的size
                .build();

        // A successful load sends no reply by itself; the show success is sent only when onAdShow
        // fires.
        mTTAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "load BannerAd err: " + message);
                // The container is removed first, and then a "tt-ad-showbanner" error is sent.
                hideBannerAd();
                sendCommand(Consts.REQ_ACTION_SHOW_TT_BANNER, message);
            }

            @Override
            public void onBannerAdLoad(final TTBannerAd ttBannerAd) {
                Log.d(TAG, "load BannerAd finish");
                // A null ad or a null view replies with an error and leaves the empty container in
                // place.
                if (ttBannerAd == null) {
                    sendCommand(Consts.REQ_ACTION_SHOW_TT_BANNER, "TTBannerAd ad is null");
                    return;
                }
                //获取广告view
                View bannerView = ttBannerAd.getBannerView();
                if (bannerView == null) {
                    sendCommand(Consts.REQ_ACTION_SHOW_TT_BANNER, "bannerView is null");
                    return;
                }else{
                    // Clears any earlier banner so the container holds just this view.
                    mBannerContainer.removeAllViews();
                    mBannerContainer.addView(bannerView);
                }

                ttBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TAG, "showing BannerAd success");
                        // Success for the show action is sent on each onAdShow call, so a banner
                        // shown more than once replies more than once.
                        sendCommand(Consts.REQ_ACTION_SHOW_TT_BANNER, null);
                    }
                });
                // 处理dislike事件
                ttBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        // Picking a dislike reason hides the banner and sends the hide success
                        // reply. Cancelling leaves the banner shown.
                        hideBannerAd();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Builds a success command for the action. If error is not null, it is replaced by error 20001
     * carrying that message.
     */
    private void sendCommand(String action, String error) {
        Command cmd = CommandUtil.buildSuccess(action);
        if (error != null)
            cmd = CommandUtil.buildError(action, 20001, error);
        proxy.sendCommand(cmd);

    }
}
