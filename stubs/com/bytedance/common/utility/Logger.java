/*
 * Stand-in for ByteDance's AppLog tracking SDK's logger, see TeaAgent.
 */
package com.bytedance.common.utility;

public class Logger {

    public static void setLogLevel(int level) {
    }
}
