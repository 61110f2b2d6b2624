/*
 * Launcher, not a test: runs the README's AppSDK example as a Unity game's Java side would, with
 * Robolectric playing Android (a plain activity, its loopers) and the stand-in server playing the
 * account server. Run it with the README's example command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSdkExampleRun {
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The README's example, as it stands there.
        AppSDKConfig config = new AppSDKConfig();
        config.gameID = "10001";
        config.gameVersion = "1.0.0";
        config.env = 1;
        config.channel = "taptap";
        AppSDK.initialize(activity.getApplicationContext(), config);
        AppSDK.bindActivity(activity);
        AppSDK.visitorLogin(new CompletionHandler<UserInfo>() {
            @Override
            public void completed(UserInfo user, Command.CommandMeta meta) {
                System.out.println("visitorLogin: errCode " + meta.errCode + " " + meta.errMsg
                        + (user == null ? "" : ", uniqueId " + user.uniqueId + ", loginPlatform " + user.loginPlatform));
                done = true;
            }
        });

        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("device record stored: " + AppSDK.isHaveRecord());
        System.out.println("requests:");
        server.requests().forEach(request -> System.out.println("  " + request));
    }
}
