/*
 * Declares the fixed strings the SDK passes around: action names that a Command carries to select
 * a request, grouped by feature prefix (payment, device records, user login, loading overlay,
 * several ad networks and tracking events), and two keys under which cached user data is stored.
 * Nothing here holds state or logic; GameSDK and its processors build and match commands from
 * these values, so each string must stay exactly as written or senders and processors stop
 * matching.
 */
package com.lanbero.gamesdk;

public class Consts {

    /**
     * Payment and order-status actions; the wx-prefixed group below also covers a login code
     * request, an install check and a mini-program jump, not only payment.
     */
    public static final String REQ_ACTION_APP_PAY = "app-pay";
    public static final String REQ_ACTION_ORDER_STATUS = "order-status";
    public static final String REQ_ACTION_WX_PAY = "wx-pay";
    public static final String REQ_ACTION_WX_ISINSTALLED = "wx-isinstalled";
    public static final String REQ_ACTION_WX_GETCODE = "wx-getcode";
    public static final String REQ_ACTION_WX_JUMP_MINIPROGRAM ="wx-jump-miniprogram";

    public static final String REQ_ACTION_ALI_PAY = "ali-pay";

    /**
     * These two use underscores where most other actions use hyphens, so a sender must copy the
     * value exactly rather than follow the hyphen pattern of its neighbours.
     */
    public static final String REQ_ACTION_SET_DEVICEID = "set_deviceid";
    public static final String REQ_ACTION_CHECK_DEVICE_RECORDS = "check_device_records";

    public static final String REQ_ACTION_USER_GETIMEI = "user-getIMEI";
    public static final String REQ_ACTION_USER_GETUSERINFO = "user-getuserinfo";
    public static final String REQ_ACTION_USER_VISITORLOGIN = "user-visitorlogin";
    public static final String REQ_ACTION_USER_TOKENLOGIN = "user-tokenlogin";
    public static final String REQ_ACTION_USER_CODELOGIN = "user-codelogin";
    public static final String REQ_ACTION_GAME_INIT = "game-init";
    public static final String REQ_ACTION_SHOW_LOADING = "show_loading";
    public static final String REQ_ACTION_HIDE_LOADING = "hide_loading";

    /**
     * Storage keys for cached user info and token; GameSDK.clearUserData removes both through
     * StorageHelper after clearing the device ID.
     */
    public static final String STORAGE_KEY_USERINFO = "__app_sdk_UserInfo";
    public static final String STORAGE_KEY_TOKEN = "__app_sdk_TokenInfo";

    /**
     * Each ad network gets its own prefixed set, mostly banner show/hide, rewarded video and
     * interaction ads; the prefixes differ in form (some add -ad-, some not), so only the exact
     * value, not a derived pattern, identifies the network and kind.
     */
    public static final String REQ_ACTION_SHOW_TT_BANNER = "tt-ad-showbanner";
    public static final String REQ_ACTION_HIDE_TT_BANNER = "tt-ad-hidebanner";
    public static final String REQ_ACTION_SHOW_TT_FULLSCREEN_VIDEO = "tt-ad-fullscreenvideo";
    public static final String REQ_ACTION_SHOW_TT_REWARD_VIDEO = "tt-ad-rewardedvideo";
    public static final String REQ_ACTION_SHOW_TT_INTERATION = "tt-ad-interaction";
    public static final String REQ_ACTION_SHOW_TT_SPLASH = "tt-ad-splash";

    public static final String REQ_ACTION_SHOW_GDT_BANNER = "gdt-showbanner";
    public static final String REQ_ACTION_HIDE_GDT_BANNER = "gdt-hidebanner";
    public static final String REQ_ACTION_SHOW_GDT_REWARD_VIDEO = "gdt-rewardedvideo";
    public static final String REQ_ACTION_SHOW_GDT_INTERACTION = "gdt-show-interaction";

    /**
     * Tracking events for purchase, login and register; they share the tt prefix with the ad set
     * above but are separate actions.
     */
    public static final String REQ_ACTION_TT_TRACK_PURCHASE_EVENT = "tt-track-purchase";
    public static final String REQ_ACTION_TT_TRACK_LOGIN_EVENT = "tt-track-login";
    public static final String REQ_ACTION_TT_TRACK_REGISTER_EVENT = "tt-track-register";

    public static final String REQ_ACTION_SHOW_XM_BANNER = "xiaomi-showbanner";
    public static final String REQ_ACTION_HIDE_XM_BANNER = "xiaomi-hidebanner";
    public static final String REQ_ACTION_SHOW_XM_REWARD_VIDEO = "xiaomi-rewardedvideo";
    public static final String REQ_ACTION_SHOW_XM_INTERACTION = "xiaomi-show-interaction";

    public static final String REQ_ACTION_SHOW_VIVO_BANNER = "vivo-showbanner";
    public static final String REQ_ACTION_HIDE_VIVO_BANNER = "vivo-hidebanner";
    public static final String REQ_ACTION_SHOW_VIVO_REWARD_VIDEO = "vivo-rewardedvideo";
    public static final String REQ_ACTION_SHOW_VIVO_INTERACTION = "vivo-show-interaction";

    public static final String REQ_ACTION_SHOW_4399_BANNER = "4399-ad-showbanner";
    public static final String REQ_ACTION_HIDE_4399_BANNER = "4399-ad-hidebanner";
    public static final String REQ_ACTION_SHOW_4399_REWARD_VIDEO = "4399-ad-rewardedvideo";
    public static final String REQ_ACTION_SHOW_4399_INTERATION = "4399-ad-interaction";

    public static final String REQ_ACTION_SHOW_OPPO_BANNER = "oppo-showbanner";
    public static final String REQ_ACTION_HIDE_OPPO_BANNER = "oppo-hidebanner";
    public static final String REQ_ACTION_SHOW_OPPO_REWARD_VIDEO = "oppo-rewardedvideo";
    public static final String REQ_ACTION_SHOW_OPPO_INTERATION = "oppo-ad-interaction";

}
