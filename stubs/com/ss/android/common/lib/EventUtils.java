/*
 * Stand-in for ByteDance's AppLog tracking SDK: each event is recorded by TeaAgent.
 */
package com.ss.android.common.lib;

import com.ss.android.common.applog.TeaAgent;

public class EventUtils {

    public static void setRegister(String method, boolean success) {
        TeaAgent.record("register method=" + method + " success=" + success);
    }

    public static void setLogin(String method, boolean success) {
        TeaAgent.record("login method=" + method + " success=" + success);
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean success, int currencyAmount) {
        TeaAgent.record("purchase " + contentType + " " + contentName + " " + contentId + " x" + contentNumber
                + " " + paymentChannel + " " + currencyAmount + " " + currency + " success=" + success);
    }
}
