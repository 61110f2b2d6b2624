/*
 * Plain holder of ad settings: preload slot ids, the video wait limit, the network choice and the
 * app id.
 */
package com.lanbero.gamesdk.common;

import java.util.ArrayList;

public class AppSDKAdConfig {
    public ArrayList<String> preloadRewardVideoSlotIDs;
    public ArrayList<String> preloadFullVideoSlotIDs;
    // 毫秒
    public int videoAdMaxWaitTime;
    // 0 穿山甲，1 广点通，2 小米，3 vivo，4 4399，5 OPPO
    public int adType;
    public String adAppId;
}
