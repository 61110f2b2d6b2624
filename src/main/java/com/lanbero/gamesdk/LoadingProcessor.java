/*
 * Answers the show-loading and hide-loading actions by adding or removing a full-window spinner
 * overlay on the bound activity's decor view. digest picks the wanted state, then posts
 * setLoadingShown to the UI thread with the activity captured at that moment.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;

/**
 * Built-in processor that shows a progress indicator over the bound activity. Nothing is shown
 * while no activity is bound, and no reply is sent.
 */
public class LoadingProcessor extends BaseCommandProcessor {
    /**
     * The overlay now on screen, or null; at most one exists because every change removes the old
     * one first.
     */
    private View mLoadingView;

    public LoadingProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        final boolean show;
        switch (cmd.action) {
            case Consts.REQ_ACTION_SHOW_LOADING:
                show = true;
                break;
            case Consts.REQ_ACTION_HIDE_LOADING:
                show = false;
                break;
            default:
                // Other actions are left for the next processor in the chain.
                return false;
        }
        // Read once, so the runnable uses the activity bound now even if unbindActivity clears the
        // field before it runs.
        final Activity act = mContainerAct;
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingShown(act, show);
                }
            });
        }
        // Consumed even with no activity bound, so the command stops here without a reply.
        return true;
    }

    private void setLoadingShown(Activity act, boolean show) {
        ViewGroup decorView = (ViewGroup) act.getWindow().getDecorView();
        // Removing first makes a second show replace the overlay rather than stack a new one, and
        // makes a hide with nothing shown do nothing.
        if (mLoadingView != null) {
            decorView.removeView(mLoadingView);
            mLoadingView = null;
        }
        if (show) {
            FrameLayout frameLayout = new FrameLayout(act);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            frameLayout.addView(new ProgressBar(act), lp);
            // Swallows touches, so the game below can't be played while loading.
            frameLayout.setClickable(true);
            decorView.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingView = frameLayout;
        }
    }
}
