/*
 * Gives the app a persistent device ID, "UD-" plus a random UUID, kept both in private shared
 * preferences and in a fixed file under external storage. getDeviceID reads through
 * getCacheDeviceID, which prefers the preferences copy and rewrites the file from it, falling back
 * to the file when preferences are empty. Only when both stores are empty does getDeviceID create
 * a new ID and save it to both. The public getter and mutators are synchronized on the class, but
 * getCacheDeviceID is not.
 */
package com.lanbero.gamesdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class DeviceUtils {

    private static final String PREFS_DEVICE_ID = "sdk_device_id";
    private static final String PREFS_FILE = "sdk_device_id.xml";

    /**
     * Each file helper resolves this against the external storage directory with File(parent,
     * child), so the leading slash does not make it an absolute path.
     */
    private static final String SDCARD_DEVICE_FILE = "/.selbeza/cyxxc.id";

    public static synchronized String getDeviceID(Context context) {

        String prefDeviceID = getCacheDeviceID(context);
        Log.d("DeviceUtils", "prefDeviceID=" + prefDeviceID);
        // TextUtils.isEmpty covers both null and "", so an empty file read also leads to a new ID.
        if (TextUtils.isEmpty(prefDeviceID)) {

            String deviceID = createDeviceID(context);

            // When creation fails nothing is saved, so the next call tries again and returns null
            // meanwhile.
            if (!TextUtils.isEmpty(deviceID)) {
                saveDeviceID(context, deviceID);
            }

            prefDeviceID = deviceID;
        }
        return prefDeviceID;
    }

    /**
     * Writes the value as given to both stores, with none of the empty check getDeviceID applies.
     */
    public static synchronized void setDeviceID(Context context, String deviceID) {
        saveDeviceID(context, deviceID);
    }

    private static String createDeviceID(Context context) {

        String deviceID = getUDID(context);

        // Turns an empty result into null so callers see a single failure value.
        if (TextUtils.isEmpty(deviceID)) deviceID = null;

        return deviceID;

    }

    private static String getPrefDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return preferences.getString(PREFS_DEVICE_ID, null);
    }

    private static void setPrefDeviceID(Context context, String deviceID) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // apply() updates the in-memory copy at once and writes to disk in the background.
        preferences.edit().putString(PREFS_DEVICE_ID, deviceID).apply();
    }

    /**
     * The result is 39 characters: the 3-character "UD-" prefix and the 36-character UUID string;
     * null comes only from a caught throwable.
     */
    private static String getUDID(Context context) {

        StringBuilder sb = new StringBuilder();

        String uuid = null;

        try {
            uuid = UUID.randomUUID().toString();

            if (!TextUtils.isEmpty(uuid)) {
                sb.append("UD-");
                sb.append(uuid);
                return sb.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getCacheDeviceID(Context context) {
        String deviceID = getPrefDeviceID(context);


        // With an ID in preferences, the external file is rewritten on every call to keep both
        // copies equal.
        if (!TextUtils.isEmpty(deviceID)) {
            saveToSDCard(SDCARD_DEVICE_FILE, deviceID);

        } else {
            // The file's value is not copied back into preferences, so later calls keep reading
            // the file until an ID is saved again.
            deviceID = readFromSDCard(SDCARD_DEVICE_FILE);
        }


        return deviceID;
    }

    /**
     * Removes both copies, so the next getDeviceID creates a new ID.
     */
    public static synchronized void clearDeviceID(Context context) {
        // commit() writes synchronously, so the removal is on disk before the method returns.
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().remove(PREFS_DEVICE_ID).commit();
        // The delete result is ignored; if the file survives, the next getCacheDeviceID returns
        // the old ID from it.
        new File(Environment.getExternalStorageDirectory(), SDCARD_DEVICE_FILE).delete();
    }

    private static void saveDeviceID(Context context, String deviceID) {
        // The file is written first; its failures are only logged, so preferences still receive
        // the ID.
        saveToSDCard(SDCARD_DEVICE_FILE, deviceID);
        setPrefDeviceID(context, deviceID);
    }

    private static void saveToSDCard(String fileName, String value) {
        FileOutputStream fileOutputStream = null;
        String sdcardState = Environment.getExternalStorageState();
        // Does nothing unless external storage is mounted; any error while writing is printed and
        // swallowed.
        if(sdcardState.equals(Environment.MEDIA_MOUNTED)){
            try{
                File deviceFile = new File(Environment.getExternalStorageDirectory(), fileName);
                if(!deviceFile.exists()){
                    deviceFile.getParentFile().mkdirs();
                    deviceFile.createNewFile();
                }
                // Opened in overwrite mode so a longer earlier value leaves no trailing bytes.
                fileOutputStream = new FileOutputStream(deviceFile, false);
                fileOutputStream.write(value.getBytes());
            }catch (Throwable e){
                e.printStackTrace();
            }finally {
                if(null != fileOutputStream){
                    try {
                        fileOutputStream.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static String readFromSDCard(String fileName) {
        FileInputStream fileInputStream = null;
        String value = null;
        String sdcardState = Environment.getExternalStorageState();
        // Returns null when storage is not mounted or the file cannot be opened or read.
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File deviceFile = new File(Environment.getExternalStorageDirectory(), fileName);
                fileInputStream = new FileInputStream(deviceFile);
                // The buffer is sized by available(), taken as the file length, and filled by a
                // single read call.
                byte[] buffer = new byte[fileInputStream.available()];
                fileInputStream.read(buffer);
                // Decoded with the platform default charset, as getBytes encodes in saveToSDCard;
                // a zero-length file gives "".
                value = new String(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(null != fileInputStream){
                    try {
                        fileInputStream.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }
}
