/*
 * Shows one rewarded video ad. The constructor covers the activity with a dimmed full-screen
 * overlay that holds a spinner. loadAd requests the ad and shows it as soon as it loads, and it
 * also starts a 10-second timer that reports failure if no video has been cached by then. The
 * overlay (mShadeView) is removed when the ad closes or when the timer gives up. All replies go
 * through sendCommand. Call loadAd on a thread with a Looper, because monitorTimeout builds its
 * Handler on the calling thread.
 */
package com.lanbero.gamesdk.plugin.tt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lanbero.gamesdk.Consts;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.utils.SystemUtils;

/**
 * Manages one reward-video request, so create a new instance for each request. mProxy is cleared
 * after the first reply, so at most one "tt-ad-rewardedvideo" result is ever sent.
 */
public class RewardVideoManager {
    private static final String TAG = "RewardVideoManager";

    /**
     * Overlay that createShadeView adds to the decor view; it is null again once onDestroy has
     * removed it.
     */
    private View mShadeView;

    private Activity mActivity;
    private TTAdNative mTTAdNative;
    private String mSlotID;
    /**
     * Set by onRewardVideoCached and read by the timeout task. If it is still false at 10 s, the
     * request is reported as timed out.
     */
    private boolean mHasVideoCached;
    private ICommandProxy mProxy;


    public RewardVideoManager(Activity act, String slotID, TTAdManager ttAdManager, ICommandProxy cmdProxy) {
        mActivity = act;
        mSlotID = slotID;
        // The ad loader is built from the application context, while the overlay and the ad
        // display use the activity itself.
        mTTAdNative = ttAdManager.createAdNative(mActivity.getApplicationContext());
        mProxy = cmdProxy;
        createShadeView();
    }

    /**
     * Builds a FrameLayout with a centered indeterminate spinner on black at alpha 200 of 255, and
     * adds it to the window's decor view at full size so it covers the activity while the ad
     * loads. It runs from the constructor, so the manager must be created on the UI thread.
     */
    private void createShadeView(){
        FrameLayout frameLayout = new FrameLayout(mActivity);
        ProgressBar progressBar = new ProgressBar(mActivity);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        frameLayout.addView(progressBar,lp);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
        ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
        decorView.addView(frameLayout, layoutParams);

        mShadeView = frameLayout;
    }

    /**
     * Removes the overlay if it is still attached and drops the reference. The null check makes
     * every call after the first do nothing, whether it comes from the close callback or from the
     * timeout.
     */
    private void onDestroy() {
        if(mShadeView!=null) {
            ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
            decorView.removeView(mShadeView);
            mShadeView = null;
        }
    }

    /**
     * Requests the ad for mSlotID, sized to the window, and then starts the 10-second timer at
     * once, so the timer runs alongside loading rather than after it.
     */
    public void loadAd() {
        //获取屏幕宽高
        DisplayMetrics displayMetrics = SystemUtils.getWindowMetrics(mActivity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mSlotID)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .setUserID("")//用户id
                .setOrientation(1)//期望视频的播放方向
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load error is only logged and no reply is sent here. The caller hears about it
                // when the timeout task finds mHasVideoCached still false.
                Log.d(TAG, message);
            }

            //视频广告缓存回调
            @Override
            public void onRewardVideoCached() {
                Log.d(TAG, "rewardVideoAd video cached");
                mHasVideoCached = true;
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                // Listeners are attached before showRewardVideoAd is called, so they are in place
                // before the ad is displayed.
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "rewardVideoAd close");
                        // The overlay is removed before the success reply, so the activity is
                        // uncovered by the time the caller reacts. Closing counts as success
                        // whatever onRewardVerify reported.
                        RewardVideoManager.this.onDestroy();
                        Command cmd = CommandUtil.buildSuccess( Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO);
                        sendCommand(cmd);
                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "rewardVideoAd complete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.d(TAG, "rewardVideoAd error");
                        // A play error replies with error 20001 and does not remove the overlay.
                        // If a close follows, mProxy is already null, so that close's success
                        // reply is dropped.
                        Command cmd = CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO, 20001, "play error");
                        sendCommand(cmd);
                    }

                    //奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // The reward result is only logged and does not change what is sent to the
                        // caller.
                        Log.d(TAG, "verify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
                    }
                });
                // Every download callback only logs; none of them sends a reply or touches the
                // overlay.
                ttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d(TAG, "安装完成，点击下载区域打开");
                    }
                });
                //展示广告
                ttRewardVideoAd.showRewardVideoAd(RewardVideoManager.this.mActivity);
            }
        });

        monitorTimeout();
    }


    /**
     * Posts a one-shot check that runs 10 000 ms later on the calling thread's Looper. If a video
     * was cached, it does nothing. Otherwise it sends a "timeout" error 20001 and returns to the
     * activity. The task is never cancelled, so it runs even after the ad has already closed.
     */
    private void monitorTimeout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG," cached=" + mHasVideoCached);

                if ( !mHasVideoCached ) {
                    Command cmd = CommandUtil.buildError(Consts.REQ_ACTION_SHOW_TT_REWARD_VIDEO, 20001, "timeout");
                    sendCommand(cmd);

                    backToActivity();
                }
            }
        }, 10000); //10s
    }

    /**
     * Starts an Intent for the hosting activity's own class to bring it back, and then removes the
     * overlay.
     */
    private void backToActivity() {
        // back to the hosting activity
        Intent intent = new Intent(mActivity, mActivity.getClass());
        mActivity.startActivity(intent);

        onDestroy();
    }

    /**
     * The first command is sent and mProxy is nulled, so every later call is dropped. For example,
     * a timeout error that arrives after a play error is never sent.
     */
    private void sendCommand(Command cmd) {
        if (mProxy != null) {
            mProxy.sendCommand(cmd);
            mProxy = null;
        }
    }
}
