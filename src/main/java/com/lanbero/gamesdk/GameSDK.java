/*
 * Routes commands from the game to a chain of command processors and sends replies back through a
 * handler the host registers. Prepare builds the single instance: two built-in processors first,
 * then each plugin class in PLUGINS loaded by reflection and kept only if it loads. Incoming
 * commands, as JSON or as an action plus a map, are offered to processors in list order until one
 * claims them; unclaimed ones get an error reply. Activity lifecycle and back-press events fan out
 * to every processor. registerHandler must come before any reply, and setConfig before
 * clearUserData.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.Global;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.IOberver;
import com.lanbero.gamesdk.common.ISDK;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.plugin.gt.PushProcessor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class GameSDK implements ISDK {
    private Context mContext;
    private GameSDKHandler mHandler;
    private GameSDKConfig mConfig;
    private CommandProxy mProxy;
    /**
     * Subset of loaded plugins that serve ads, keyed by class name; filled by addAdProcessor and
     * read only by currentAdType.
     */
    private Map<String, BaseCommandProcessor> adProcessors = new HashMap<>();
    private static GameSDK sInstance;

    StorageHelper storageHelper;

    private static Object sLocker = new Object();
    public static String SDKVERSION = "1.1.4";

    public static final String USER_PROCESSOR = "com.lanbero.gamesdk.plugin.appsdk.UserProcessor";
    public static final String ORDER_PROCESSOR = "com.lanbero.gamesdk.plugin.appsdk.OrderProcessor";
    public static final String GDT_AD_PROCESSOR = "com.lanbero.gamesdk.plugin.gdt.GDTAdProcessor";
    public static final String WX_AD_PROCESSOR = "com.lanbero.gamesdk.plugin.tt.WxAdProcessor";
    public static final String MIMO_PROCESSOR = "com.lanbero.gamesdk.plugin.xiaomi.MimoProcessor";
    public static final String ALI_PROCESSOR = "com.lanbero.gamesdk.plugin.ali.AliProcessor";

    public static final String WECHAT_PROCESSOR = "com.lanbero.gamesdk.plugin.wechat.WeChatProcessor";

    public static final String TRACKER_PROCESSOR = "com.lanbero.gamesdk.plugin.tracker.TrackerProcessor";

    public static final String VIVO_PROCESSOR = "com.lanbero.gamesdk.plugin.vivo.VivoProcessor";

    public static final String PUSH_PROCESSOR = "com.lanbero.gamesdk.plugin.gt.PushProcessor";

    public static final String AD4399_PROCESSOR = "com.lanbero.gamesdk.plugin.a4399.Ad4399Processor";

    public static final String OPPO_PROCESSOR = "com.lanbero.gamesdk.plugin.oppo.OPPOProcessor";

    /**
     * Order here is the order in which plugins are tried after the two built-in processors, so an
     * earlier plugin that claims an action hides it from any later one.
     */
    private static String[] PLUGINS = new String[]{
            USER_PROCESSOR,
            ORDER_PROCESSOR,
            GDT_AD_PROCESSOR,
            MIMO_PROCESSOR,
            ALI_PROCESSOR,
            WECHAT_PROCESSOR,
            WX_AD_PROCESSOR,
            TRACKER_PROCESSOR,
            VIVO_PROCESSOR,
            PUSH_PROCESSOR,
            AD4399_PROCESSOR,
            OPPO_PROCESSOR
    };
    private List<BaseCommandProcessor> mProcs;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, the inner
     * one stops two threads that both saw null from building two instances. Later calls ignore
     * their context, and getInstance returns null until this has run.
     */
    public static void Prepare(Context context) {
        if (sInstance == null) {
            synchronized (sLocker) {
                if (sInstance == null) {
                    sInstance = new GameSDK(context);
                }
            }
        }
    }

    public static GameSDK getInstance() {
        return sInstance;
    }

    private GameSDK(Context context) {
        mProcs = new ArrayList<>();
        mProxy = new CommandProxy();
        mContext = context;
        mConfig = new GameSDKConfig();
        Global.getInstance().setSDK(this);

        //注入全局需要使用的processor
        mProcs.add(new SDKProcessor(context));
        mProcs.add(new LoadingProcessor(context));

        // A plugin that fails to load comes back null from createPlugin and is skipped, so PLUGINS
        // can list classes absent from the build. Example: if only the user and order plugins are
        // present, mProcs ends with four entries.
        for(String name : PLUGINS) {
            BaseCommandProcessor proc = createPlugin(mContext, name);

            if (proc != null) {
                Log.d("GameSDK", "JS add proc" + name);
                proc.setProxy(mProxy);
                mProcs.add(proc);

                addAdProcessor(name, proc);
            }
        }

        Log.d("GameSDK", "JS proc.length=" + mProcs.size());

        Application application = (Application)context.getApplicationContext();

        if (application == null) {
            application = (Application)application.getApplicationContext();
        }

        // Registered on the application, so onActivityCreated and onActivityDestroyed reach every
        // processor for every activity in the app; resume and pause are not forwarded here and
        // must come from onResumeActivity and onPauseActivity.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("appsdk", "appsdk onActivityCreated");
                GameSDK.getInstance().onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                GameSDK.getInstance().onActivityDestroyed(activity);
            }

        });

    }

    /**
     * Only the three ad plugin names are recorded; any other key falls through the switch and
     * leaves adProcessors unchanged.
     */
    private void addAdProcessor(String key, BaseCommandProcessor proc) {
        switch (key) {
            case GDT_AD_PROCESSOR:
            case WX_AD_PROCESSOR:
            case MIMO_PROCESSOR:
                adProcessors.put(key, proc);
                break;
        }
    }

    /**
     * findProcessorByClassType returns null when the push plugin did not load; the resulting
     * exception is caught so the call reports false instead of throwing. The other push methods
     * below rely on the same catch.
     */
    public boolean initPush(){
        try {
            findProcessorByClassType(PushProcessor.class).initPush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean registerPenetratePush(IOberver observer) {
        try {
            findProcessorByClassType(PushProcessor.class).registerPenetratePush(observer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean unregisterPenetratePush() {
        try {
            findProcessorByClassType(PushProcessor.class).unregisterPenetratePush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPushTags(String[] tags, ICallback callback) {
        try {
            findProcessorByClassType(PushProcessor.class).setPushTages(tags, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the boolean push methods, a failure here is reported to the caller through
            // the callback, with error code -20002.
            callback.onCompleted(null, CommandUtil.buildError("setPushTag", -20002, "模块未加载"));
        }
    }

    public boolean bindPushAlias(String alias) {
        try {
            PushProcessor pushProcessor = findProcessorByClassType(PushProcessor.class);
            return pushProcessor.bindPushAlias(alias);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AppSDk","[AppSDk]:push 模块未加载");
        }
        return false;
    }

    public boolean unbindPushAlias(String alias) {
        try {
            PushProcessor pushProcessor = findProcessorByClassType(PushProcessor.class);
            return pushProcessor.unbindPushAlias(alias,true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AppSDk","[AppSDk]:push 模块未加载");
        }
        return false;
    }

    public GameSDKConfig gameConfig() {
        return mConfig;
    }

    /**
     * Every outgoing message from CommandProxy.sendMsg goes to this handler, so it must be set
     * before any processor replies.
     */
    public void registerHandler(GameSDKHandler handler) {
        mHandler = handler;
    }

    //APP生命周期方法
    public void bindActivity(Activity activity) {
        for (BaseCommandProcessor proc : mProcs) {
            proc.bindActivity(activity);
        }
    }

    public void unbindActivity() {
        for (BaseCommandProcessor proc : mProcs) {
            proc.unbindActivity();
        }
    }

    public void onActivityCreated(Activity activity) {
        for (BaseCommandProcessor proc : mProcs) {
            Log.d("GameSDK", "proc="+proc.getClass());
            proc.onActivityCreated(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        for (BaseCommandProcessor proc : mProcs) {
            proc.onActivityDestroyed(activity);
        }
    }

    public void onResumeActivity(Activity activity) {
        for (BaseCommandProcessor proc : mProcs) {
            proc.onResume(activity);
        }
    }

    public void onPauseActivity(Activity activity) {
        for (BaseCommandProcessor proc : mProcs) {
            proc.onPause(activity);
        }
    }

    public void onBackPressed(BackPressedSink sink) {
        Log.d("GameSDK", "JS onBackPressed");
        final List<BaseCommandProcessor> processors = mProcs;

        // Combines the processors' answers: the first false is forwarded at once and later answers
        // are ignored; true is forwarded only after as many true answers as there are processors.
        // Example with three processors: true, true, true gives true; true, false gives false
        // straight away. A processor that never answers keeps true from being sent.
        BackPressedSink countingSink = new BackPressedSink() {

            private int count = 0;

            private boolean hasFired = false;

            @Override
            public void onCompleted(boolean ret) {
                if (hasFired) {
                    return;
                }

                if (ret == false) {
                    hasFired = true;
                    sink.onCompleted(false);
                    return;
                }

                count++;

                if (count >= processors.size()) {
                    sink.onCompleted(true);
                }
            }
        };

        for (BaseCommandProcessor proc : mProcs) {
            proc.bindBackPressed(countingSink);
        }
    }

    /**
     * Only processors implementing IDeviceHandler take part; all others are skipped.
     */
    public void tryWriteSdcard() {
        for (BaseCommandProcessor proc : mProcs) {
            if (proc instanceof IDeviceHandler) {
                ((IDeviceHandler)proc).tryWriteDevice();
            }
        }
    }

    /**
     * Parsed as JSON into Command with Jackson; a parse failure is printed and dropped without any
     * error reply, while a parsed command goes through dispatchCommand.
     */
    public void onMessage(String msg) {
        Command cmd = null;
        try {
            cmd = new ObjectMapper().readValue(msg, Command.class);
            dispatchCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMessage(String action, @Nullable Map msgData) {
        Command cmd = CommandUtil.build(action, msgData);
        dispatchCommand(cmd);
    }

    /**
     * Returns the result of the first processor whose syncDigest answers with handle set; a null
     * answer or handle false passes to the next. Returns null when none handle it, which a caller
     * cannot tell apart from a handler that returned null.
     */
    public Object onSyncMessage(String action, @Nullable Map msgData) {
        Command cmd = CommandUtil.build(action, msgData);

        for (BaseCommandProcessor proc : mProcs) {

            BaseCommandProcessor.ProcessorResult ret = proc.syncDigest(cmd);

            if (ret != null && ret.handle) {
                return ret.result;
            }
        }

        return null;
    }

    /**
     * The defaults below are written into the same object that was passed in, so the caller's
     * config sees them too. Example: VideoAdMaxWaitTime 0 or -5 becomes 10*1000 (10000), while
     * 3000 stays. Processors are registered after the defaults are set, so each sees the final
     * values; the StorageHelper made here is needed by clearUserData.
     */
    public void setConfig(GameSDKConfig config) {
        mConfig = config;
        storageHelper = new StorageHelper(config,mContext);

        mConfig.VideoAdMaxWaitTime = config.VideoAdMaxWaitTime > 0 ? config.VideoAdMaxWaitTime : 10*1000;
        mConfig.RequestTimeout = config.RequestTimeout > 0 ? config.RequestTimeout : 10*1000;

        for (BaseCommandProcessor proc : mProcs) {
            proc.register(config);
        }
    }

    @Override
    public GameSDKConfig config() {
        return mConfig;
    }

    @Override
    public void onRespMessage(Command message) {
        dispatchRespCommand(message);
    }

    /**
     * Stops at the first processor whose digest returns true; if none does, an error with code
     * -20002 is sent back under the same action so the sender still gets a reply.
     */
    private void dispatchCommand(Command cmd) {
        for (BaseCommandProcessor proc : mProcs) {
            if (proc.digest(cmd, mProxy)) {
                return ;
            }
        }

        mProxy.sendCommand(CommandUtil.buildError(cmd.action, -20002, "方法未定义"));
    }

    /**
     * Same first-claim rule and fallback error as dispatchCommand, but for response commands
     * through digestRespCmd.
     */
    private void dispatchRespCommand(Command cmd) {
        for (BaseCommandProcessor proc : mProcs) {
            if (proc.digestRespCmd(cmd, mProxy)) {
                return ;
            }
        }

        mProxy.sendCommand(CommandUtil.buildError(cmd.action, -20002, "方法未定义"));
    }

    /**
     * Each plugin needs a public constructor taking a Context. Any Throwable, including a missing
     * class or a linkage error, is logged and turned into null so the constructor can skip that
     * plugin.
     */
    private BaseCommandProcessor createPlugin(Context context, String name) {
        try {
            Class clz = Class.forName(name);

            Constructor c = clz.getConstructor(Context.class);

            return (BaseCommandProcessor)c.newInstance(context);
        } catch (Throwable t) {
            Log.d("error", "JS createPlugin" + name + t.toString());
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Outgoing side shared by every plugin: commands are serialised to JSON with Jackson, and a
     * serialisation failure is printed and the command dropped.
     */
    private class CommandProxy implements ICommandProxy {
        @Override
        public void sendCommand(Command command) {
            String json;
            try {
                json = new ObjectMapper().writeValueAsString(command);
                sendMsg(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void sendMsg(String msg) {
            Log.d("GameSDK", "send message="+msg);
            mHandler.sendMsg(msg);
        }
    }

    /**
     * Matches the exact runtime class, so a subclass of clz is not found; returns null when no
     * loaded processor matches.
     */
    private <T extends BaseCommandProcessor> T findProcessorByClassType(Class<T> clz) {
        for (BaseCommandProcessor bcp : mProcs) {
            if (bcp.getClass().equals(clz)) {
                return (T) bcp;
            }
        }
        return null;
    }


    /**
     * Walks prios in order and returns the first ad type whose plugin loaded. Example: prios {1,
     * 0} returns 1 if the GDT_AD_PROCESSOR plugin is present, otherwise 0 if WX_AD_PROCESSOR is;
     * with neither present it falls back to 0.
     */
    public int currentAdType(int[] prios) {
        for (int i = 0; i<prios.length; i++) {
            String name = processorName(prios[i]);
            BaseCommandProcessor bcp = adProcessors.get(name);
            if ( bcp != null) {
                return prios[i];
            }
        }
        return 0;
    }

    /**
     * Clears the device ID and both stored keys; needs setConfig to have run first, since
     * storageHelper is created there.
     */
    public void clearUserData() {
        DeviceUtils.clearDeviceID(mContext);
        clearUserInfo();
        clearTokenFromStorage();
    }

    private void clearUserInfo() {
        storageHelper.clearStorage(Consts.STORAGE_KEY_USERINFO, mContext);
    }

    private void clearTokenFromStorage() {
        storageHelper.clearStorage(Consts.STORAGE_KEY_TOKEN, mContext);
    }

    /**
     * Maps the integer ad types used by currentAdType to plugin class names for 0, 1 and 2 only;
     * any other value gives a name that adProcessors never holds, so that priority is skipped.
     */
    private String processorName(int adType) {
        switch (adType) {
            case 0:
                return WX_AD_PROCESSOR;
            case 1:
                return GDT_AD_PROCESSOR;
            case 2:
                return MIMO_PROCESSOR;
            default:
                return "";
        }
    }

}
