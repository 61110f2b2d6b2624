/*
 * Plain holder of the game id, version, request timeout, environment and channel.
 */
package com.lanbero.gamesdk.common;

public class AppSDKConfig {
    public String gameID;
    public String gameVersion;
    // 毫秒
    public int requestTimeout;
    // 0 生产环境，1/2 测试环境
    public int env;
    public String channel;
}
