/*
 * Handles user login commands for the SDK and answers two synchronous queries about the user and
 * device. Three asynchronous login actions each build a JSON body from the config, the cached
 * device ID and the phone's IMEI. They post it to the user-center server, check the reply, store
 * the token and user info, and report back by sending a success or error Command through the
 * proxy. register must run before any command, because it creates the config, HTTP helper and
 * storage that every handler uses. The last proxy passed to digest, and the cached UserInfo, are
 * shared by all callbacks.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.HashMap;
import java.util.Map;

public class UserProcessor extends BaseCommandProcessor {
    private StorageHelper storager;
    private String deviceId;
    /**
     * Overwritten on every digest call; sendError, sendSuccess and the code-login callback all
     * reply through whichever proxy dispatched most recently.
     */
    private ICommandProxy mProxy;
    /**
     * In-memory copy of the stored user info, filled by saveUserInfoToStorage or lazily by
     * getUserInfo from storage.
     */
    private UserInfo mUserInfo;
    private IHttpHelper httpHelper;
    private GameSDKConfig mConfig;
    private final static String TAG = "User_processor";
    private boolean mIsInited;
    /**
     * Request code passed to requestPermissions when asking for READ_PHONE_STATE.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    public UserProcessor(Context ctx) {
        super(ctx);
    }

    @Override
    public void register(GameSDKConfig config) {
        // Only the first call builds the helpers; later calls, even with a different config, are
        // ignored.
        if (mIsInited) {
            return;
        }
        mIsInited = true;

        mConfig = config;
        this.httpHelper = new IHttpHelper(config);
        this.storager = new StorageHelper(config, mContext);
    }

    @Override
    public void onResume(Activity act) {
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean digest(final Command cmd, ICommandProxy proxy) {
        mProxy = proxy;
        switch (cmd.action) {
            // Each login handler returns true at once; its real outcome arrives later as a Command
            // sent from the HTTP callback.
            case "user-tokenlogin": return handleTokenLogin(cmd.extra, proxy);
            case "user-visitorlogin": return handleVisitorLogin(cmd.extra, proxy);
            case "user-codelogin": return handleCodeLogin(cmd.extra, proxy);
            default: break;
        }

        // Returning false tells the dispatcher this processor does not handle the action.
        return false;
    }

    @Override
    public ProcessorResult syncDigest(Command cmd) {
        ProcessorResult ret = new ProcessorResult();
        switch (cmd.action) {
            case "user-getuserinfo":
                ret.handle = true;
                ret.result = getUserInfo(cmd.extra);
                break;
            case "user-getIMEI":
                ret.handle = true;
                ret.result = getDeviceImei();
                break;
            // Unknown actions leave result unset and report handle as false.
            default: ret.handle = false;

        }

        return ret;
    }
    
    private String getHOST() {
        // env 0 and any unlisted value use the production host, while 1 and 2 use the test host;
        // for example env 2 gives the "-test" URL.
        switch (mConfig.env) {
            case 0:
                return "https://ucenter-app-server.lanbero.com";
            case 1:
            case 2:
                return "https://ucenter-app-server-test.lanbero.com";
        }
        return "https://ucenter-app-server.lanbero.com";
    }

    private String getDeviceID() {
        return DeviceUtils.getCacheDeviceID(mContext);
    }

    private boolean handleTokenLogin(Map data, ICommandProxy proxy) {   
        // This is the map saveTokenToStorage wrote with a single "token" key. It becomes the
        // request body after channel and hardwareId are added.
        Map token = getTokenFromStorage();
        Log.d(TAG, "JS get token: " + (token != null));
        if (token == null) {
            // Code -10002 marks a missing stored token, so callers can tell it apart from the
            // -10001 server and response failures.
            this.sendError("user-tokenlogin", -10002, "token已经过期");
            return true;
        }
        if (!TextUtils.isEmpty(mConfig.channel)) {
            token.put("channel", mConfig.channel);
        }
        String imei = this.getDeviceImei();
        if (!TextUtils.isEmpty(imei)) {
            token.put("hardwareId", imei);
        }

        String url = getHOST() + "/ucenter-app-server/api/v1/login/token";
            
        this.httpHelper.postJSON(url, token, new HttpHandler() {
            @Override
            public void success(Map info) {
                if (info == null) {
                    UserProcessor.this.sendError("user-tokenlogin", -10001, "response is null");
                    return;
                }

                // needLogin defaults to false, so a reply without that flag is treated as a valid
                // session as long as userInfo is present.
                Map userInfo = SafeMap.transformTo(info, "userInfo", null);
                Boolean needLogin = SafeMap.transformTo(info, "needLogin", false);
                String token = SafeMap.transformTo(info, "token", null);
                Log.d(TAG, "JS login info" + userInfo + " needLogin：" + needLogin + " token: " + !TextUtils.isEmpty(token));
                if (needLogin || userInfo == null) {
                    UserProcessor.this.sendError("user-tokenlogin", -10001, "need login");
                    return;
                }
                String deviceId = SafeMap.transformTo(userInfo, "deviceId", null);
                // A device ID returned by the server replaces the cached one, so later visitor and
                // code logins send it through getDeviceID.
                if (!TextUtils.isEmpty(deviceId)) {
                    DeviceUtils.setDeviceID(UserProcessor.this.mContext, deviceId);
                }
                // An empty token is skipped by saveTokenToStorage, so the previously stored token
                // stays in place.
                UserProcessor.this.saveTokenToStorage(token);
                UserProcessor.this.saveUserInfoToStorage(userInfo);
                UserProcessor.this.sendSuccess("user-tokenlogin", userInfo);
            }
            @Override
            public void fail(Map err) {
                Log.d(TAG, "JS handleTokenLogin err " + err);
                String errMsg = err.toString();
                UserProcessor.this.sendError("user-tokenlogin", -10001, errMsg);
            }
        });
        return true;
    }

    private boolean handleVisitorLogin(Map data, ICommandProxy proxy) {
        // The visitor body identifies the player only by game, cached device ID and the fixed type
        // "app-visitor".
        Map<String, String> user = new HashMap<String, String>();
        user.put("gameId", mConfig.GameID);
        user.put("deviceId", getDeviceID());
        user.put("tp", "app-visitor");
        if (!TextUtils.isEmpty(mConfig.channel)) {
            user.put("channel", mConfig.channel);
        }
        String imei = this.getDeviceImei();
        if (!TextUtils.isEmpty(imei)) {
            user.put("hardwareId", imei);
        }

        String url = getHOST() + "/ucenter-app-server/api/v1/login";
        this.httpHelper.postJSON(url, user, new HttpHandler() {
            @Override
            public void success(Map info) {
                Log.d(TAG, "JS handleVisitorLogin " + (info != null));
                if (info == null) {
                    UserProcessor.this.sendError("user-visitorlogin", -10001, "respons is null");
                    return;
                }

                Map userInfo = SafeMap.transformTo(info, "userInfo", null);
                Boolean needLogin = SafeMap.transformTo(info, "needLogin", false);
                String token = SafeMap.transformTo(info, "token", null);
                Log.d(TAG, "JS login info" + userInfo + " needLogin：" + needLogin + " token: " + !TextUtils.isEmpty(token));
                if (needLogin || userInfo == null) {
                    UserProcessor.this.sendError("user-visitorlogin", -10001, "need login");
                    return;
                }
           
                // Unlike token login, this path leaves the cached device ID unchanged.
                UserProcessor.this.saveTokenToStorage(token);
                UserProcessor.this.saveUserInfoToStorage(userInfo);
                UserProcessor.this.sendSuccess("user-visitorlogin", userInfo);

            }
            @Override
            public void fail(Map err) {
                Log.d(TAG, "JS handleVisitorLogin err " + err);
                String errMsg = err.toString();
                UserProcessor.this.sendError("user-visitorlogin", -10001, errMsg);
            }
        });

        return true;
    }

    private boolean handleCodeLogin(Map originUser, ICommandProxy proxy) {   
        // The caller's map is filled in place and sent as the body, including any forceSwitchUser
        // entry. That value must be a Boolean for the cast below.
        Map user = (originUser != null) ? originUser : new HashMap();
        boolean force = false;
        if (user.containsKey("forceSwitchUser")) {
            force = (boolean)user.get("forceSwitchUser");
        }

        user.put("gameId", mConfig.GameID);
        user.put("deviceId", getDeviceID());
        if (!TextUtils.isEmpty(mConfig.channel)) {
            user.put("channel", mConfig.channel);
        }

        String imei = this.getDeviceImei();
        if (!TextUtils.isEmpty(imei)) {
            user.put("hardwareId", imei);
        }
        
        String url = getHOST() + "/ucenter-app-server/api/v1/login";

        // The anonymous callback can only capture an effectively final copy of the flag.
        final boolean finalForce = force;
        this.httpHelper.postJSON(url, user, new HttpHandler() {
            @Override
            public void success(Map info) {
                if (info == null) {
                    UserProcessor.this.sendError("user-codelogin", -10001, "respons is null");
                    return;
                }

                Map userInfo = SafeMap.transformTo(info, "userInfo", null);
                Boolean needLogin = SafeMap.transformTo(info, "needLogin", false);
                String token = SafeMap.transformTo(info, "token", null);
                Log.d(TAG, "JS login info" + userInfo);
                if (needLogin || userInfo == null) {
                    UserProcessor.this.sendError("user-codelogin", -10001, "need login");
                    return;
                }
                // Both are converted so their uniqueId fields can be compared. oldUser comes from
                // the cache or storage and is null if no one has logged in yet.
                UserInfo newUser = UserInfo.transFormToUserInfo(userInfo);
                UserInfo oldUser = getUserInfo(null);
                // Example: stored uniqueId "a", new "b", force false. The result is error -10003
                // carrying the new userInfo as extra, and nothing is saved. Setting
                // forceSwitchUser to true skips this check and overwrites the stored user.
                if (!finalForce && oldUser != null && !oldUser.uniqueId.equals(newUser.uniqueId)) {
                    Command toCmd = CommandUtil.buildError("user-codelogin", -10003, "account has been taken");
                    toCmd.extra = userInfo;
                    UserProcessor.this.mProxy.sendCommand(toCmd);
                    return;
                }

                UserProcessor.this.saveTokenToStorage(token);
                UserProcessor.this.saveUserInfoToStorage(userInfo);
                UserProcessor.this.sendSuccess("user-codelogin", userInfo);
            }
            @Override
            public void fail(Map err) {
                // Unlike the other fail handlers, only the "errMsg" entry is forwarded, which is
                // null if the error map lacks it.
                String errMsg = (String) err.get("errMsg");
                UserProcessor.this.sendError("user-codelogin", -10001, errMsg);
            }
        });
        return true;
    }

    private void saveUserInfoToStorage(Map info) {
        // A null map is ignored, keeping the previous cache and stored value.
        if (info != null) {
            this.mUserInfo = UserInfo.transFormToUserInfo(info);
            storager.setStorage("__app_sdk_UserInfo", info);
        }
    }

    /**
     * data is not read. The cache is checked first, then storage, and null is returned if neither
     * holds a user.
     */
    private UserInfo getUserInfo(Map data) {
        if (mUserInfo != null) {
            return mUserInfo;
        }

        Map info = storager.getStorage("__app_sdk_UserInfo");
        if (info != null) {
            mUserInfo = UserInfo.transFormToUserInfo(info);
            return mUserInfo;
        }
        return null;
    }
    
    private void saveTokenToStorage(String token) {
        Log.d(TAG, "JS set token " + !TextUtils.isEmpty(token));
        // Empty or null tokens are not written, so a stale token is never replaced by an empty
        // one.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Stored as a map with one "token" key because getTokenFromStorage returns that map
        // directly as the token-login body.
        Map<String, String> t = new HashMap<>();
        t.put("token", token);
        storager.setStorage("__app_sdk_TokenInfo", t);
    }

    private Map getTokenFromStorage() {
        return storager.getStorage("__app_sdk_TokenInfo");
    }

    /**
     * Needs mProxy, so it only works after digest has run at least once.
     */
    private void sendError(String action, int code, String msg) {
        Command errCmd = CommandUtil.buildError(action, code, msg);
        this.mProxy.sendCommand(errCmd);
    }

    private void sendSuccess(String action, Map info) {
        Command succCmd = CommandUtil.build(action, info);
        this.mProxy.sendCommand(succCmd);
    }

    /**
     * Reads the IMEI through mContainerAct from the base class.
     */
    private String getDeviceImei() {
        try {

            boolean isAuthorized = false;
            // From Android M on, the permission is checked at runtime. If it is missing, a request
            // dialog is started and this call returns "", so only a later call after the grant
            // yields the IMEI. Below M the permission is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mContainerAct.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    isAuthorized = false;
                    mContainerAct.requestPermissions(new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                    }, PERMISSIONS_REQUEST_READ_PHONE_STATE);
                }else {
                    isAuthorized = true;
                }
            }
            else{
                isAuthorized = true;
            }
            if(isAuthorized){
                @SuppressLint("MissingPermission")
                String mImei = ((TelephonyManager) mContainerAct.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return mImei;
            }
            // Callers treat an empty string as "no IMEI" and omit hardwareId from login bodies.
            return "";
        } catch (Exception e) {
        }
        return "";
    }
}
