/*
 * Base class for the processors that GameSDK runs in order. Commands go to digest or syncDigest,
 * replies go to digestRespCmd, and lifecycle, binding and back-press calls fan out to each
 * processor. The only state is the context given at construction and the activity set by
 * bindActivity.
 */
package com.lanbero.gamesdk.common;

import android.app.Activity;
import android.content.Context;

import com.lanbero.gamesdk.ICommandProcessor;
import com.lanbero.gamesdk.common.interf.BackPressedSink;

/**
 * Base of the processor chain. Every hook is a no-op by default, so a processor overrides only
 * the ones it needs.
 */
public class BaseCommandProcessor implements ICommandProcessor {

    /**
     * Answer of syncDigest. handle false leaves the command to the next processor.
     */
    public static class ProcessorResult {
        public boolean handle;
        /**
         * Value handed back to the synchronous caller when handle is true.
         */
        public Object result;
    }

    protected Context mContext;
    // Set by bindActivity and cleared by unbindActivity, so it is null while no activity is bound.
    protected Activity mContainerAct;

    public BaseCommandProcessor(Context context) {
        mContext = context;
    }

    /**
     * Receives the SDK config; plugins create what depends on it here, such as their storage.
     */
    public void register(GameSDKConfig config) {
    }

    public void setProxy(ICommandProxy proxy) {
    }

    public void bindActivity(Activity activity) {
        mContainerAct = activity;
    }

    public void unbindActivity() {
        mContainerAct = null;
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    /**
     * GameSDK counts one answer per processor, so an override must answer exactly once.
     */
    public void bindBackPressed(BackPressedSink sink) {
        sink.onCompleted(true);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        // False hands the command to the next processor.
        return false;
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        return false;
    }

    public ProcessorResult syncDigest(Command cmd) {
        // The default answer leaves handle false; the tests show that a sync call no processor
        // answers ends with null.
        return new ProcessorResult();
    }
}
