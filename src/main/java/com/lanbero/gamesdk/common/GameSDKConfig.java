/*
 * Holds SDK settings as plain public fields: millisecond timeouts, an environment flag, a channel,
 * ad slot ID lists to preload and per-platform app IDs. Unset int fields stay 0, which for env
 * means production.
 */
package com.lanbero.gamesdk.common;

import java.util.ArrayList;

public class GameSDKConfig {
    public String GameID;
    public String GameVersion;
    // 请求超时，毫秒
    public int RequestTimeout;
    // 0 生产环境，1/2 测试环境
    public int env;
    public String channel;
    public ArrayList<String> PreloadRVSlotIDs;
    public ArrayList<String> PreloadFSVSlotIDs;
    // 视频广告最长等待时间，毫秒
    public int VideoAdMaxWaitTime;
    public String WxAdAppID;
    public String TTAppName;
    // 字节跳动 追踪
    public String TTTrackID;
    public String WeChatAppID;
    public String OppoAppID;
    public String GDTAppID;
    public String XiaomiAppID;
    public String VivoAppID;
    public String a4399AppID;
}
