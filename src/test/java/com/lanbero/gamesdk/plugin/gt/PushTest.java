/*
 * Checks AppSDK's push functions against PushManager, after initPush has succeeded in setup. A
 * payload delivered through PushManager makes Android start PushIntentService, which the test runs
 * by hand so the payload reaches the registered observer. Tag setting reports back through a
 * callback with either a result or an error Command, and alias binding is mirrored in storage
 * under the push-alias key.
 */
package com.lanbero.gamesdk.plugin.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.plugin.appsdk.Consts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTestSupport {
    private Application app;

    @Before
    public void initPush() {
        app = RuntimeEnvironment.getApplication();
        initAppSdk(1);
        assertTrue(AppSDK.initPush());
    }

    /** The push server sends a payload; Android starts the service it names. */
    private void push(String payload) {
        // deliver reports whether the payload was accepted. Robolectric records started services
        // instead of running them, so the intent is taken from the shadow application.
        assertTrue(PushManager.getInstance().deliver(app, payload.getBytes(StandardCharsets.UTF_8)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        // Creates the service with that intent and calls onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(PushIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void passThroughPayloadsReachTheRegisteredObserverOnly() {
        List<String> payloads = new ArrayList<>();
        assertTrue(AppSDK.registerGtPenetratePush(payloads::add));
        push("{\"gift\":1}");
        // After unregistering, the second payload is still delivered and handled but reaches no
        // observer, so only gift 1 is collected.
        assertTrue(AppSDK.unregisterPenetratePush());
        push("{\"gift\":2}");
        assertEquals(Arrays.asList("{\"gift\":1}"), payloads);
    }

    @Test
    public void tagsAreSetOrTheirErrorIsReported() {
        Object[] answer = new Object[2];
        // The callback has already run when setPushTags returns, as the assertions right after it
        // show.
        AppSDK.setPushTags(new String[]{"vip", "s1"}, (result, error) -> {
            answer[0] = result;
            answer[1] = error;
        });
        assertEquals(0, answer[0]);
        assertNull(answer[1]);
        assertEquals(Arrays.asList("vip", "s1"), PushManager.getInstance().tags());

        // An empty tag array yields a null result and an error Command whose code is
        // PushManager.TAG_EMPTY.
        AppSDK.setPushTags(new String[0], (result, error) -> {
            answer[0] = result;
            answer[1] = error;
        });
        assertNull(answer[0]);
        assertEquals(PushManager.TAG_EMPTY, ((Command) answer[1]).meta.errCode);
    }

    @Test
    public void aliasIsBoundKeptAndDroppedOnUnbind() {
        StorageHelper storage = new StorageHelper(null, app);
        assertTrue(AppSDK.bindPushAlias("player-1"));
        assertEquals("player-1", storage.getStorage(Consts.STORAGE_KEY_PUSH_ALIAS).get("alias"));
        // Unbinding an alias other than the bound one is refused, and the bound alias stays in
        // place.
        assertFalse(AppSDK.unbindPushAlias("player-2"));
        assertEquals("player-1", PushManager.getInstance().alias());
        assertTrue(AppSDK.unbindPushAlias("player-1"));
        assertNull(storage.getStorage(Consts.STORAGE_KEY_PUSH_ALIAS));
        // An empty alias is refused.
        assertFalse(AppSDK.bindPushAlias(""));
    }
}
