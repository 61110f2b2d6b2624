/*
 * Starts an Egret native game only after a version check. onCreate asks for storage permission,
 * then a worker thread fetches the server's version config. If the server version is empty, or
 * matches the one saved in SharedPreferences, the game starts at once. Otherwise that version's
 * zip is downloaded and unpacked into a folder derived from gameUrl under the app's files
 * directory, and the version is recorded. Worker threads report back through handler, whose
 * message always ends in enterGame on the UI thread; that method builds the native player and
 * wires the JavaScript bridges.
 */
package com.selbeza.cysgj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.GameSDKHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";

    private EgretNativeAndroid nativeAndroid;

    private TextView loadingText;

    /**
     * Starts as the bundled version, which goes into the version query. onGetVersionConfig then
     * overwrites it with the server's value, which names the zip and is saved once the zip is
     * unpacked.
     */
    private String version = "1.3.2";

    /**
     * Gets '?ignoreVersionConfig=true' appended when the server returns an empty version. Its
     * folder part also names the local unpack directory.
     */
    private String gameUrl = "http://game-cdn.example/index.html";

    private final String zipRoot = "http://game-cdn.example/packages/";

    private String versionUrl = "https://version-api.example/game/entry/verCheck";

    private final String channel = "taptap";

    private Handler handler;

    /**
     * The app files directory with a trailing slash, so relative paths can be appended directly.
     * It is also handed to the native player as its preload path.
     */
    private String preloadPath;

    /**
     * Zip byte count reported by the server, used only as the denominator of the download
     * percentage.
     */
    private int size;

    /**
     * Assigned only when the server version is non-empty. unzip relies on it, which holds because
     * unzip is reached only through that branch.
     */
    private SharedPreferences sp;

    /**
     * Failure count for the activity's whole lifetime. It is never reset, so every failure after
     * the first shows the dialog.
     */
    private int retryTimes = 0;

    private static final int REQUEST_EXTERNAL_STORAGE = 1001;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission request is asynchronous, so the version check below starts without
        // waiting for the user's answer.
        verifyStoragePermissions();

        setContentView(R.layout.activity_main);

        preloadPath = getApplicationContext().getFilesDir() + "/";
        // Built from the bundled version before the server can replace it, giving
        // '...verCheck?channel=<channel>&ver=1.3.2'.
        versionUrl += "?channel=" + channel + "&ver=" + version;

        loadingText = findViewById(R.id.loadingText);
        loadingText.setText(R.string.checkUpdate);

        // Created on the main thread, so the no-argument Handler binds to the main looper and
        // handleMessage runs there even when worker threads send. The message's what value is
        // ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                enterGame();
            }
        };

        getVersionConfig();
    }

    /**
     * Runs on the UI thread through handler once the resources are current. If the GL check or
     * initialize fails, a toast is shown and the loading layout stays on screen.
     */
    private void enterGame() {
        nativeAndroid = new EgretNativeAndroid(this);

        if (!nativeAndroid.checkGlEsVersion())
        {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 设置调试模式，发布时请改为false
         */

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        /**
         * 设置外部接口
         */
        setExternalInterfaces();
        setGameSDKExtInterfaces();
        GameSDK.getInstance().bindActivity(this);


        // Points the player at the same files directory the zip was unpacked under.
        nativeAndroid.config.preloadPath = preloadPath;
        Log.d(TAG, "preloadPath  " + preloadPath);
        Log.d(TAG, "gameUrl  " + gameUrl);
        if (!nativeAndroid.initialize(gameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        // Replaces the loading layout, so loadingText is no longer visible after this.
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nativeAndroid stays null until enterGame runs, so lifecycle calls made during the
        // version check or the download skip the player.
        if(nativeAndroid != null) {
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The native player only exists once the game has been entered
        if (keyCode == KeyEvent.KEYCODE_BACK && nativeAndroid != null) {
            // The event is still passed to super, so the activity's default back handling also
            // runs.
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Called for this request code whatever grantResults holds, so the SDK retries its
            // sdcard write whether or not access was granted.
            GameSDK.getInstance().tryWriteSdcard();
        }
    }

    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("reqAppVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                // Replies with the server version after the check, or the bundled '1.3.2' if the
                // server returned an empty string.
                nativeAndroid.callExternalInterface("appVersionResp", version.length() == 0 ? "1.3.2" : version);
            }
        });

        nativeAndroid.setExternalInterface("reqPackageName", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                nativeAndroid.callExternalInterface("packageNameResp", "com.selbeza.cysgj");
            }
        });

        nativeAndroid.setExternalInterface("reqChannel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                nativeAndroid.callExternalInterface("channelResp", channel);
            }
        });
        
        nativeAndroid.setExternalInterface("reqNoNetwork", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                // The game gets noNetworkResp only after the user taps the button, because outside
                // touches can't dismiss the dialog.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("网络异常")
                    .setMessage("请确认连接网络后重试")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nativeAndroid.callExternalInterface("noNetworkResp", "");
                                }
                            })
                    .show()
                    .setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Both directions use the name 'sdk'. Game messages go to GameSDK.onMessage, and the SDK's
     * replies are pushed back to the game through the registered handler.
     */
    private void setGameSDKExtInterfaces() {
        nativeAndroid.setExternalInterface("sdk", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                GameSDK.getInstance().onMessage(msg);
            }
        });
        GameSDK.getInstance().registerHandler(new GameSDKHandler() {
            @Override
            public void sendMsg(String msg) {
                nativeAndroid.callExternalInterface("sdk", msg);
            }
        });
    }

    /**
     * Below API 23 nothing happens. Otherwise only the write permission is checked, but both
     * permissions are requested, and the answer arrives in onRequestPermissionsResult.
     */
    public void verifyStoragePermissions() {
        // Check if we have read or write permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (writePermission != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(
                            this,
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds even when enterGame never ran and nothing was bound.
        GameSDK.getInstance().unbindActivity();
    }

    private void getVersionConfig() {
        // Android forbids networking on the main thread, so this runs on a new thread.
        // onGetVersionConfig and alertNetworkError therefore also run on this worker.
        Runnable networkTask = new Runnable() {
            public void run() {
                try {
                    URL url = new URL(versionUrl);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // Five-second connect and read timeouts. A timeout throws, and the catch turns
                    // it into alertNetworkError.
                    urlConn.setConnectTimeout(5 * 1000);
                    urlConn.setReadTimeout(5 * 1000);
                    urlConn.setUseCaches(true);
                    urlConn.setRequestMethod("GET");
                    urlConn.setRequestProperty("Content-Type", "application/json");
                    urlConn.connect();
                    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConn.getInputStream();// 返回值就是对应的服务器的数据(json,xml，html)
                        String result = streamToString(is);
                        Log.e(TAG, "Get方式请求成功，result--->" + result);
                        onGetVersionConfig(result);
                    } else {
                        Log.e(TAG, "Get方式请求失败 " + versionUrl);
                        alertNetworkError();
                    }
                    urlConn.disconnect(); // 断开连接
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    alertNetworkError();
                }
            }
        };
        new Thread(networkTask).start();
    }

    /**
     * Expects a 'data' object holding 'version' and 'size'. Bad JSON, a missing key, or a null
     * result from streamToString throws and leads to alertNetworkError.
     */
    private void onGetVersionConfig(String result) {
        try {
            JSONObject jsonResult = new JSONObject(result);
            version = jsonResult.getJSONObject("data").getString("version");
            size = jsonResult.getJSONObject("data").getInt("size");
            Log.e(TAG, "version" + version);
            // An empty server version skips the local comparison and the download, and starts the
            // game with the ignoreVersionConfig flag in the URL query.
            if (version.equals("")) {
                gameUrl += "?ignoreVersionConfig=true";
                handler.sendEmptyMessage(1);
            } else {
                sp = getSharedPreferences("ver", Activity.MODE_PRIVATE);
                String localVersion = sp.getString("version", "");
                Log.e(TAG, "localVersion" + localVersion);
                // The same version as the last successful unpack means the local files are
                // current, so no download is needed.
                if (localVersion.equals(version)) {
                    handler.sendEmptyMessage(1);
                } else {
                    preloadGame();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            alertNetworkError();
        }
    }


    /**
     * Reads in 1 KB chunks into memory and decodes with the platform default charset. It returns
     * null on any read error.
     */
    private String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            return new String(baos.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }


    /**
     * The zip is named by the server version under zipRoot. It is saved in the folder that
     * getFileDirByUrl derives from gameUrl, which is created if absent.
     */
    private void preloadGame() {
        String fileDir = getFileDirByUrl(gameUrl);
        String dirName = preloadPath + fileDir;
        File file = new File(dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        String url = zipRoot + version + ".zip";
        downloadGameRes(url, dirName);
    }

    /**
     * Streams the zip to game.zip in targetDir on a new thread, overwriting any earlier file.
     * finish becomes true only after the whole body is read, and only then is unzip called.
     */
    private void downloadGameRes(final String url, final String targetDir) {
        final String loading = getString(R.string.loading);
        showLoadingText(loading + "0%");
        final String zipFileName = targetDir + "game.zip";
        final File zipFile = new File(zipFileName);
        Runnable networkTask = new Runnable() {
            public void run() {
                InputStream in = null;
                FileOutputStream out = null;// 也可用RandomAccessFile代替
                boolean finish = false;
                HttpURLConnection conn = null;
                try {
                    URL urlCon = new URL(url);
                    conn = (HttpURLConnection) urlCon.openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获取连接的输入流
                        in = conn.getInputStream();
                        // 获取文件的长度
                        int fileLength = size;
                        // 存储的文件
                        out = new FileOutputStream(zipFile, false);  // 是否在文件末尾追加
                        byte[] buf = new byte[4096];
                        int receiveLength = 0;
                        int len = -1;
                        double percent;
                        while ((len = in.read(buf)) != -1) {
                            receiveLength += len;
                            // 100L makes the product long, so large files can't overflow int. For
                            // example, 500000 of 2000000 bytes gives 25, shown as '25.0%' because
                            // percent is a double. A size of 0 makes this division throw, and the
                            // catch then calls alertNetworkError.
                            percent = Math.floor(receiveLength * 100L / fileLength);
                            showLoadingText(loading + percent + "%");
                            out.write(buf, 0, len);
                        }
                        finish = true;
                    } else {
                        alertNetworkError();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error : " + e.getMessage());
                    e.printStackTrace();
                    alertNetworkError();

                } finally {
                    try {
                        if (out != null)
                            out.close();
                        if (in != null)
                            in.close();
                        if (conn != null)
                            conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If closing fails, the thread ends here without unzipping, even when
                        // finish was set.
                        return;
                    }
                }
                Log.e(TAG, "finish : " + finish);
                if (finish) {
                    unzip(zipFile);
                }
            }
        };

        new Thread(networkTask).start();

    }

    /** Download and unzip run on worker threads; the text is set on the UI thread. */
    private void showLoadingText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingText.setText(text);
            }
        });
    }

    /**
     * Runs on the download thread. The version is saved only if unpacking succeeds, but the zip is
     * always deleted and the game always entered. After a failed unpack the saved version still
     * differs, so the next launch downloads again.
     */
    private void unzip(File zipFile) {
        showLoadingText(getString(R.string.unzip));
        String path = zipFile.getParent() + "/";
        try {
            unZipFile(zipFile.getPath(), path);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("version", version);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        zipFile.delete();
        handler.sendEmptyMessage(1);
    }

    /**
     * Extracts every entry under desDir, creating parent folders as needed and overwriting
     * existing files. Entries are checked one at a time, so files written before a rejected entry
     * remain.
     */
    public void unZipFile(String zipFilePath, String desDir)
            throws IOException, FileNotFoundException, ZipException {
        ZipFile zipFile = new ZipFile(zipFilePath);
        Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();
        while (entryEnum.hasMoreElements()) {
            ZipEntry zipEntry = entryEnum.nextElement();
            String name = zipEntry.getName();
            String des = desDir + "/" + name;
            // Compares canonical paths, so an entry such as '../x' that resolves outside desDir
            // aborts the extraction. The zip is closed before the exception is thrown.
            if (!isInsideDir(new File(desDir), new File(des))) {
                zipFile.close();
                throw new ZipException("Entry outside target directory: " + name);
            }
            if (zipEntry.isDirectory()) {
                File dir = new File(des);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } else {
                // The parent folder is the text before the last '/', so an entry 'a/b/c.png' gives
                // desDir + '/a/b'.
                String fileDir = des.substring(0, des.lastIndexOf("/"));
                File file = new File(fileDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(desDir + "/" + name));
                BufferedInputStream bi = new BufferedInputStream(
                        zipFile.getInputStream(zipEntry));
                byte[] readContent = new byte[1024];
                int readCount = bi.read(readContent);
                while (readCount != -1) {
                    bos.write(readContent, 0, readCount);
                    readCount = bi.read(readContent);
                }
                bos.close();
                bi.close();
            }

        }
        zipFile.close();
    }

    /**
     * Appending the separator stops a sibling such as '/data/game2' from passing as inside
     * '/data/game'. The directory itself also counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    private static String getFileDirByUrl(String src) {
        int lastSlash = src.lastIndexOf('/');
        String dirByUrl = src.substring(0, lastSlash + 1);

        return dirByUrl.replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * Called on worker threads. The first failure retries silently. Later ones give this thread a
     * Looper for the dialog, and Looper.loop blocks the thread until the button quits the loop and
     * starts a fresh version check on a new thread.
     */
    private void alertNetworkError() {
        retryTimes++;
        if (retryTimes > 1) {

            Looper.prepare();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("网络异常")
                    .setMessage("请确认连接网络后重试")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Looper.myLooper().quitSafely();
                                    getVersionConfig();
                                }
                            })
                    .show()
                    .setCanceledOnTouchOutside(false);

            Looper.loop();
        } else {
            getVersionConfig();
        }
    }

}
