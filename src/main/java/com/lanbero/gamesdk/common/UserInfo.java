/*
 * Builds a UserInfo from a loose map of user fields.
 */
package com.lanbero.gamesdk.common;

import java.util.Map;

public class UserInfo {
    public String uniqueId;
    public String loginPlatform;

    public static UserInfo transFormToUserInfo(Map info) {
        UserInfo user = new UserInfo();
        Object uniqueId = info.get("uniqueId");
        Object loginPlatform = info.get("loginPlatform");
        // Any non-null value is turned into text, so a number 42 becomes "42"; a missing key stays
        // null, and info itself must not be null.
        user.uniqueId = uniqueId == null ? null : String.valueOf(uniqueId);
        user.loginPlatform = loginPlatform == null ? null : String.valueOf(loginPlatform);
        return user;
    }
}
