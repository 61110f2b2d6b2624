/*
 * Checks under Robolectric that the application builds the processor chain in a fixed order, and
 * that an action no processor takes still gets a reply.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.selbeza.cysgj.GameApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSDKChainTest extends SdkTestSupport {

    @Test
    public void applicationBuildsTheChainAndUnknownActionsAreAnswered() throws Exception {
        // Robolectric starts the manifest's application, whose start-up builds the chain read
        // below.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        List<String> names = new ArrayList<>();
        for (BaseCommandProcessor proc : chain(GameSDK.getInstance())) {
            names.add(proc.getClass().getName());
        }
        // SDKProcessor comes first and LoadingProcessor second, then the plugins in the order
        // named by GameSDK's constants.
        assertEquals(Arrays.asList(
                SDKProcessor.class.getName(),
                LoadingProcessor.class.getName(),
                GameSDK.USER_PROCESSOR,
                GameSDK.ORDER_PROCESSOR,
                GameSDK.ALI_PROCESSOR,
                GameSDK.WECHAT_PROCESSOR,
                GameSDK.WX_AD_PROCESSOR,
                GameSDK.TRACKER_PROCESSOR,
                GameSDK.PUSH_PROCESSOR), names);

        Replies replies = listen();
        GameSDK.getInstance().onMessage("{\"action\":\"no-such-action\",\"extra\":{\"a\":1}}");
        // The fallback reply keeps the unknown action's name and carries errCode -20002.
        assertEquals(-20002, replies.await("no-such-action").meta.errCode);
    }
}
