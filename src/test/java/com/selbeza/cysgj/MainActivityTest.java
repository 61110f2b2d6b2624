/*
 * Tests MainActivity's launch path. It checks the version with the server, downloads and unzips a
 * package into files/http/game-cdn.example if needed, and then hands the content view to
 * EgretNativeAndroid. It also checks how the game's calls, lifecycle events and GameSDK processors
 * are wired to the activity. Shared preferences "ver" hold the installed version: tests preset it
 * to skip the download, or read it afterwards to see whether an install counted. enterGame is the
 * sync point for every test, because the game appears only once the engine's root layout becomes
 * the content view's first child.
 */
package com.selbeza.cysgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.SdkTestSupport;
import com.lanbero.gamesdk.common.BaseCommandProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SdkTestSupport {
    /**
     * The exact request line recorded for each version check, compared as a whole string.
     */
    private static final String VERSION_CHECK = "GET https://version-api.example/game/entry/verCheck?channel=taptap&ver=1.3.2";

    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the launch flow has begun
        // by the time it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private EgretNativeAndroid enterGame() {
        // Both checks are needed: an engine can exist before its root layout has been placed in
        // the activity.
        waitFor("the game", () -> EgretNativeAndroid.last() != null && shown() == EgretNativeAndroid.last().getRootFrameLayout());
        return EgretNativeAndroid.last();
    }

    private Object shown() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private File gameDir() {
        // The unzip target mirrors the game host under files/http.
        return new File(activity.getFilesDir(), "http/game-cdn.example");
    }

    private String storedVersion() {
        // Returns null when nothing is stored, as after a refused package.
        return activity.getSharedPreferences("ver", 0).getString("version", null);
    }

    @Test
    public void aStoredVersionEntersAtOnce() throws Exception {
        // Storing the server's version first skips the download, so the only request is the
        // version check.
        activityStoredVersion(StandInServer.DEFAULT_VERSION);
        start();
        EgretNativeAndroid engine = enterGame();
        assertEquals(Arrays.asList(VERSION_CHECK), server.requests());
        assertEquals("http://game-cdn.example/index.html", engine.gameUrl());
        // The preload path is the files directory with a trailing slash.
        assertEquals(activity.getFilesDir() + "/", engine.config.preloadPath);
        assertEquals(Arrays.asList("reqAppVersion", "reqPackageName", "reqChannel", "reqNoNetwork", "sdk"), engine.interfaceNames());
        // Every processor in the SDK chain must hold this activity as its container.
        for (BaseCommandProcessor proc : chain(GameSDK.getInstance())) {
            assertSame(activity, containerOf(proc));
        }
    }

    private void activityStoredVersion(String version) {
        // commit() writes synchronously, so the value is in place before start() reads the same
        // "ver" file.
        RuntimeEnvironment.getApplication().getSharedPreferences("ver", 0).edit().putString("version", version).commit();
    }

    private static Object containerOf(BaseCommandProcessor proc) throws Exception {
        // The container is a private field of BaseCommandProcessor, read here by reflection.
        Field field = BaseCommandProcessor.class.getDeclaredField("mContainerAct");
        field.setAccessible(true);
        return field.get(proc);
    }

    @Test
    public void anEmptyVersionEntersWithoutTheVersionConfig() {
        // An empty version enters the game at once, with ignoreVersionConfig=true and no package
        // request.
        server.setVersion("");
        start();
        assertEquals("http://game-cdn.example/index.html?ignoreVersionConfig=true", enterGame().gameUrl());
        assertEquals(Arrays.asList(VERSION_CHECK), server.requests());
    }

    @Test
    public void aZipEntryOutsideTheGameFolderIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // From the game folder files/http/game-cdn.example, "../../escaped.txt" resolves to
            // files/escaped.txt. The checks below cover that file and one level higher.
            zip.putNextEntry(new ZipEntry("../../escaped.txt"));
            zip.write("out".getBytes());
            zip.closeEntry();
        }
        server.servePackage(bytes.toByteArray());
        start();
        enterGame();
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
        assertFalse(new File(activity.getFilesDir().getParentFile(), "escaped.txt").exists());
        // The game is still entered, but the refused package leaves no stored version.
        assertNull(storedVersion());
    }

    /**
     * Starts with the servers down, so the start screen stays until the dialog's button retries;
     * the retry then finds a version that is not stored yet.
     */
    @Test
    public void startRetriesOnceShowsTheDialogThenDownloadsTheNewVersion() {
        // While down, each request is closed without an answer.
        server.setDown(true);
        start();
        // Launch asks for read and write external storage, in that order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        TextView loadingText = activity.findViewById(R.id.loadingText);
        assertEquals(activity.getString(R.string.checkUpdate), loadingText.getText().toString());
        waitFor("the network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常", shadowOf(dialog).getTitle().toString());
        // Two unanswered checks come before the dialog, so launch tries once more before giving
        // up.
        assertEquals(Arrays.asList("(closed unanswered)", "(closed unanswered)"), server.requests());

        final List<String> texts = new ArrayList<>();
        // Records each loading text and tags any set off the main thread, so a wrong thread shows
        // up in the list compare.
        loadingText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "(off the main thread) ") + s);
            }
        });
        server.setDown(false);
        // The dialog's handler runs on its own looper thread. It is captured before the click so
        // the test can wait for that thread to end.
        Thread dialogThread = ReflectionHelpers.<Handler>getField(dialog, "mHandler").getLooper().getThread();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterGame();
        waitFor("the dialog's thread to end", () -> !dialogThread.isAlive());
        assertEquals(Arrays.asList("(closed unanswered)", "(closed unanswered)", VERSION_CHECK,
                "GET http://game-cdn.example/packages/1.3.3.zip"), server.requests());
        String loading = activity.getString(R.string.loading);
        // The first progress text has no decimals ("0%") and the last has one ("100.0%"); the
        // unzip text follows them.
        assertEquals(Arrays.asList(loading + "0%", loading + "100.0%", activity.getString(R.string.unzip)), texts);
        assertTrue(new File(gameDir(), "index.html").isFile());
        assertTrue(new File(gameDir(), "js/game.js").isFile());
        // The downloaded zip is deleted once unzipped.
        assertFalse(new File(gameDir(), "game.zip").exists());
        // The new version is stored only after a successful unzip.
        assertEquals(StandInServer.DEFAULT_VERSION, storedVersion());
    }

    @Test
    public void aVersionCheckThatIsNotAnsweredOkShowsTheNetworkDialog() {
        // A null version makes the check fail; two failed checks again lead to the dialog.
        server.setVersion(null);
        start();
        waitFor("the network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Arrays.asList(VERSION_CHECK, VERSION_CHECK), server.requests());
    }

    @Test
    public void theGamesCallsAreAnswered() {
        activityStoredVersion(StandInServer.DEFAULT_VERSION);
        start();
        EgretNativeAndroid engine = enterGame();
        engine.callFromGame("reqAppVersion", "");
        engine.callFromGame("reqPackageName", "");
        engine.callFromGame("reqChannel", "");
        engine.callFromGame("sdk", "{\"action\":\"no-such-action\"}");
        // sent() records each reply to the game as name:payload, in order.
        assertEquals(Arrays.asList("appVersionResp:1.3.3", "packageNameResp:com.selbeza.cysgj", "channelResp:taptap"),
                engine.sent().subList(0, 3));
        // An unknown action still gets a reply under its own action, with -20002.
        assertTrue(engine.sent().get(3), engine.sent().get(3).matches("sdk:\\{.*\"action\":\"no-such-action\".*-20002.*"));

        engine.callFromGame("reqNoNetwork", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The no-network dialog's button sends an empty noNetworkResp, but only once the main
        // looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("noNetworkResp:", engine.sent().get(4));
    }

    @Test
    public void lifecycleReachesTheEngineAndTheSdk() throws Exception {
        activityStoredVersion(StandInServer.DEFAULT_VERSION);
        start();
        EgretNativeAndroid engine = enterGame();
        controller.pause();
        assertEquals("paused", engine.state());
        controller.resume();
        assertEquals("running", engine.state());

        // Marks external storage as mounted so that the file below can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File(Environment.getExternalStorageDirectory(), ".selbeza/cyxxc.id");
        assertFalse(card.exists());
        // Granting write permission under request code 1001 makes the activity create
        // .selbeza/cyxxc.id on external storage.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(card.isFile());

        // The back key exits the engine rather than just closing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", engine.state());
        controller.destroy();
        // After destroy, no processor keeps a reference to the activity.
        for (BaseCommandProcessor proc : chain(GameSDK.getInstance())) {
            assertNull(containerOf(proc));
        }
    }
}
