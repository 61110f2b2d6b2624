package com.lanbero.gamesdk;

import java.util.ArrayList;

/**
 * Plain settings holder with public fields and no defaults or validation.
 */
public class GameSDKConfig {
    public ArrayList<String> PreloadRVSlotIDs;
    public String WxAdAppID;
    public String TTAppName;
    // 字节跳动 追踪
    public String TTTrackID;
    public String WeChatAppID;
}
