/*
 * Creates payment orders on the payment server and polls their status. The test or production host
 * comes from the config env. Every order-creation request gets gameId, plus uniqueId when cached
 * user info exists. Polling runs on a dedicated HandlerThread and uses a list of delays, one delay
 * per attempt. A reply whose "success" is true ends the loop. A false reply or a failure schedules
 * the next attempt, and once the list is empty the caller gets -30003.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.HttpUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderManager {
    private static final String TAG = "OrderM";
    private IHttpHelper httpHelper;
    private StorageHelper storager;
    private GameSDKConfig mConfig;
    private UserInfo mUserInfo;
    /**
     * Started in the constructor. mHandler posts to its looper, so every status request is issued
     * from this thread, not the caller's.
     */
    private HandlerThread mThread;
    private Handler mHandler;

    public OrderManager(Context context, GameSDKConfig config) {
        mConfig = config;
        httpHelper = new IHttpHelper(mConfig);
        storager = new StorageHelper(mConfig, context);

        mThread = new HandlerThread("order_thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    private String getHOST() {
        // env 为 1 或 2 时使用测试环境，其余使用生产环境
        int env = mConfig.env;
        return (env == 1 || env == 2) ? Consts.HOST_PAY_TEST : Consts.HOST_PAY_PROD;
    }

    /**
     * Reads the cached user info from storage once and keeps it. When storage has nothing, null is
     * returned without caching, so the next call reads storage again. A user stored after the
     * first successful read is not seen.
     */
    private UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }

        Map infoS = storager.getStorage(Consts.STORAGE_KEY_USERINFO);
        if (infoS != null) {
            mUserInfo = UserInfo.transFormToUserInfo(infoS);
            return mUserInfo;
        }
        return null;
    }

    /**
     * Copies pms so the caller's map stays unchanged. gameId, and uniqueId when known, overwrite
     * any same-named keys.
     */
    private Map resetWithDef(Map pms) {
        Map params = new HashMap(pms);

        UserInfo info = getUserInfo();
        if (info != null) {
            params.put("uniqueId", info.uniqueId);
        }
        params.put("gameId", mConfig.GameID);
        Log.d(TAG, "JS resetWithDef " + params);
        return params;
    }

    /**
     * A null or empty goodsId fails with -30001 before any network call. Otherwise the params are
     * posted as JSON to the base order path.
     */
    public void createBaseOrder(Map pms, HttpHandler handler) {
        // goodsId 是否为空
        String goodsId = SafeMap.transformTo(pms, "goodsId", null);

        if (TextUtils.isEmpty(goodsId)) {
            handler.fail(HttpUtils.newError("goodsId 不能为空", -30001));
            return;
        }

        String url = getHOST() + Consts.PATH_BASE_ORDER;
        Map params = resetWithDef(pms);
        httpHelper.postJSON(url, params, handler);
    }

    public void createPayOrder(Map pms, String payType, HttpHandler handler) {
        // orderId 是否为空
        String orderId = SafeMap.transformTo(pms, "orderId", null);

        if (TextUtils.isEmpty(orderId)) {
            handler.fail(HttpUtils.newError("orderId 不能为空", -30002));
            return;
        }

        String url = getHOST() + Consts.PATH_PAY_ORDER;
        Map params = resetWithDef(pms);
        // platType is set after resetWithDef, so the payType argument replaces any platType in
        // pms.
        params.put("platType", payType);
        httpHelper.postJSON(url, params, handler);
    }

    /**
     * Waits in ms before each status attempt, giving four attempts and 4500 ms of waiting in total
     * before giving up.
     */
    private int[] checkFreq = new int[]{500, 1000, 1000, 2000};

    /**
     * Copies the delays into a new list for each call, because loopCheck removes entries. Each
     * check therefore gets its own four attempts and checkFreq stays unchanged.
     */
    public void checkOrderStatus(String orderId, String payType, final OrderCallback callback) {
        ArrayList freqs = new ArrayList();
        for (int delay : checkFreq) {
            freqs.add(delay);
        }

        Log.d(TAG, "JS arry " + freqs.toString());

        Map order = new HashMap();
        order.put("orderId", orderId);
        order.put("platType", payType);
        loopCheck(freqs, order, callback);
    }

    /**
     * Trace for the defaults: the first call takes 500 and leaves [1000, 1000, 2000]. After the
     * fourth attempt fails, count is 0 and the caller gets -30003. Each new round starts from an
     * HTTP callback after loopCheck has returned, so the call stack does not grow.
     */
    private void loopCheck(final ArrayList<Integer> freqs, final Map order, final OrderCallback callback) {
        int count = freqs.size();
        // 失败重试
        Log.d(TAG, "JS loop checkorder size " + count);
        if (count == 0) {
            callback.fail(HttpUtils.newError("查询订单状态失败！", -30003));
            return;
        }
        Log.d(TAG, "JS loop checkorder " + order);
        int delay = freqs.get(0);
        freqs.remove(0);

        HttpHandler onCheckOrder = new HttpHandler() {
            @Override
            public void success(Map data) {
                Log.d(TAG, "JS checkorder success " + data);
                // A reply whose "success" is false, or missing and so defaulting to false,
                // triggers another attempt.
                Boolean done = SafeMap.transformTo(data, "success", false);

                if (done) {
                    callback.success(data);
                } else {
                    loopCheck(freqs, order, callback);
                }
            }

            @Override
            public void fail(Map data) {
                Log.d(TAG, "JS checkorder fail " + data);
                loopCheck(freqs, order, callback);
            }
        };

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkOrder(order, onCheckOrder);
            }
        }, delay);
    }

    private void checkOrder(final Map order, HttpHandler handler) {
        String url = getHOST() + Consts.PATH_ORDER_STATUS;
        httpHelper.postJSON(url, order, handler);
    }
}
