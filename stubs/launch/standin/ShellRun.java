/*
 * Launcher, not a test: starts the stand-in server and launches GameApplication and MainActivity
 * under Robolectric, which plays Android's part (create, resume, run the loopers) until the game
 * is entered or the network dialog shows, then prints what the screen shows and what the engine
 * was given. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbeza.cysgj.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellRun {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("stand-in server serves version " + server.version() + ", " + server.packageSize() + " bytes");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!entered(activity) && ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("requests:");
        server.requests().forEach(request -> System.out.println("  " + request));
        ViewGroup content = activity.findViewById(android.R.id.content);
        View shown = content.getChildAt(0);
        System.out.println("screen: " + (shown instanceof TextView ? "text \"" + ((TextView) shown).getText() + "\"" : shown));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
        EgretNativeAndroid engine = EgretNativeAndroid.last();
        if (engine != null) {
            System.out.println("engine: state " + engine.state() + ", gameUrl " + engine.gameUrl());
            System.out.println("engine: preloadPath " + engine.config.preloadPath);
            System.out.println("engine: interfaces " + engine.interfaceNames());
            System.out.println("engine: root layout shown " + (shown == engine.getRootFrameLayout()));
            try (Stream<java.nio.file.Path> files = Files.walk(new File(engine.config.preloadPath).toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("  file " + file));
            }
        }
        System.out.println("stored version: " + activity.getSharedPreferences("ver", 0).getString("version", "(none)"));
    }

    private static boolean entered(MainActivity activity) {
        EgretNativeAndroid engine = EgretNativeAndroid.last();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return engine != null && content.getChildAt(0) == engine.getRootFrameLayout();
    }
}
