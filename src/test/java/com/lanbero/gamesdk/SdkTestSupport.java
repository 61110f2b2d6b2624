/*
 * Shared base for the Robolectric tests of GameSDK and AppSDK. Reflective helpers read and reset
 * private statics and fields. An @After hook wipes the GameSDK singleton, AppSDK's per-action
 * handler map and its ad type, so no test inherits another's state. Asynchronous work is awaited
 * through waitFor, which alternately advances the main looper and sleeps in real time until a
 * condition holds. Replies collects bridge messages and Outcome collects completion-handler
 * results, while the init helpers set AppSDK up with a fixed game id and channel before a test
 * drives it.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * GameSDK and AppSDK keep their state in statics, which outlive Robolectric's application; each
 * test starts from what GameApplication builds.
 */
public abstract class SdkTestSupport {

    /**
     * Runs after every subclass test. The handler map is cleared rather than replaced, so the
     * static field keeps pointing at the same map object.
     */
    @After
    public void resetStatics() throws Exception {
        setStatic(GameSDK.class, "sInstance", null);
        ((Map) getStatic(AppSDK.class, "mHandlerMap")).clear();
        // Written back as 0 so that an ad type chosen by one test does not carry into the next.
        setStatic(AppSDK.class, "currentAdType", 0);
    }

    /**
     * getDeclaredField does not search superclasses, so the name must be declared on cls itself; a
     * wrong name throws NoSuchFieldException.
     */
    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The lookup uses the runtime class of target, so a field declared only in a superclass is not
     * found.
     */
    protected static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @SuppressWarnings("unchecked")
    protected static List<BaseCommandProcessor> chain(GameSDK sdk) throws Exception {
        // Returns the list object held in mProcs itself, so changes made through it act on the
        // SDK's own chain.
        return (List<BaseCommandProcessor>) getField(sdk, "mProcs");
    }

    /**
     * Runs the main looper until the condition holds, or fails after a few seconds. Android's clock
     * keeps pace with the real one meanwhile, so that delayed work on any looper comes due.
     */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // A 20-second wall-clock deadline. Each pass sleeps 10 ms after running the looper, so a
        // condition is checked at most about two thousand times before the AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Moves the main looper's clock 10 ms ahead and runs the tasks that came due, on this
            // test thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A real sleep gives work on other threads, such as network replies, time to
                // progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * AppSDK frees an action's slot only after its handler returns, on the thread that the reply
     * came on; a next call for the same action has to wait for that, or it is refused with 1001.
     */
    protected static void awaitFreeSlots(String... actions) throws Exception {
        Map slots = (Map) getStatic(AppSDK.class, "mHandlerMap");
        // The map is fetched once and reread by the lambda on every pass. An action that has no
        // entry from the start passes at once.
        waitFor("AppSDK to free " + Arrays.toString(actions), () -> Arrays.stream(actions).allMatch(action -> slots.get(action) == null));
    }

    /** Collects what GameSDK sends back, as the game's side of the bridge would. */
    public static class Replies implements GameSDKHandler {
        /**
         * Filled from whatever thread GameSDK calls sendMsg on; the blocking queue hands the
         * replies over to the test thread.
         */
        private final LinkedBlockingQueue<Command> mQueue = new LinkedBlockingQueue<>();
        /**
         * Touched only by await and rest on the test thread. It holds replies drained from the
         * queue that no await has claimed yet.
         */
        private final List<Command> mSeen = new ArrayList<>();

        @Override
        public void sendMsg(String msg) {
            try {
                // Each message is parsed as JSON into a Command. A message that does not parse
                // throws AssertionError on the thread that sent it.
                mQueue.add(new ObjectMapper().readValue(msg, Command.class));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** The next reply for action, running the main looper while it waits. */
        public Command await(String action) {
            // A one-element array, so the lambda can hand the match out.
            Command[] found = new Command[1];
            waitFor("reply " + action, () -> {
                mQueue.drainTo(mSeen);
                // Scans in arrival order and takes the first reply whose action matches. Two
                // awaits for the same action therefore get two different replies, and replies for
                // other actions stay for later awaits.
                for (Command cmd : mSeen) {
                    if (cmd.action.equals(action)) {
                        // Returning straight after the remove stops the for-each from stepping
                        // over the changed list, which would throw
                        // ConcurrentModificationException.
                        mSeen.remove(cmd);
                        found[0] = cmd;
                        return true;
                    }
                }
                return false;
            });
            assertNotNull(found[0]);
            return found[0];
        }

        /** Everything received so far and not taken by await. */
        public List<Command> rest() {
            mQueue.drainTo(mSeen);
            // Hands out the internal list itself, so removing from it also hides those replies
            // from later awaits.
            return mSeen;
        }
    }

    /** Takes what an AppSDK call completes its handler with. */
    public static class Outcome<T> implements CompletionHandler<T> {
        /**
         * The fields are volatile because completed may run on another thread while await polls
         * from the test thread.
         */
        public volatile T result;
        public volatile Command.CommandMeta meta;
        private volatile boolean mDone;

        @Override
        public void completed(T result, Command.CommandMeta meta) {
            this.result = result;
            this.meta = meta;
            // mDone is written last, so once await sees it true, the result and meta from that
            // same call are visible as well.
            mDone = true;
        }

        public Outcome<T> await() {
            // Returns after the first completion; a later call to completed just overwrites result
            // and meta.
            waitFor("completion", () -> mDone);
            return this;
        }
    }

    /** AppSDK.initialize as a Unity game calls it. */
    protected static void initAppSdk(int env) {
        // The game id 10001 and channel taptap are the values the account and order tests look for
        // in request bodies. env selects the server host: AccountsTest shows 0 and 1 posting to
        // different hosts.
        AppSDKConfig config = new AppSDKConfig();
        config.gameID = "10001";
        config.gameVersion = "1.0.0";
        config.env = env;
        config.channel = "taptap";
        AppSDK.initialize(RuntimeEnvironment.getApplication(), config);
    }

    /** game-init over the bridge, with config values as a game sends them. */
    protected static Replies initOverBridge(String configJson) {
        Replies replies = listen();
        // The config JSON is spliced in raw as the extra object, so it must itself be valid JSON.
        GameSDK.getInstance().onMessage("{\"action\":\"game-init\",\"extra\":" + configJson + "}");
        return replies;
    }

    /**
     * Registers a fresh Replies on the current GameSDK. After the singleton is rebuilt, listen has
     * to be called again.
     */
    protected static Replies listen() {
        Replies replies = new Replies();
        GameSDK.getInstance().registerHandler(replies);
        return replies;
    }
}
