/*
 * Holds the constants the app-sdk plugin shares. These are the command action strings that
 * processors switch on, the storage keys for cached user info, token and push alias, the
 * production and test hosts for the user center, payment and platform servers, and the request
 * paths. Hosts have no trailing slash and every path starts with "/". Plain concatenation such as
 * HOST_PAY_PROD + PATH_ORDER_STATUS therefore forms a full URL.
 */
package com.lanbero.gamesdk.plugin.appsdk;

public class Consts {

    // 请求类型
    public static final String REQ_ACTION_USER_CODELOGIN = "user-codelogin";
    public static final String REQ_ACTION_USER_VISITORLOGIN = "user-visitorlogin";
    // token登录
    public static final String REQ_ACTION_USER_TOKENLOGIN = "user-tokenlogin";
    // 获取用户信息
    public static final String REQ_ACTION_USER_GETUSERINFO = "user-getuserinfo";
    // 获取IMEI
    public static final String REQ_ACTION_USER_GETIMEI = "user-getIMEI";
    // 获取支付信息
    public static final String REQ_ACTION_APP_PAY = "app-pay";
    // 获取订单状态
    public static final String REQ_ACTION_ORDER_STATUS = "order-status";

    // 用户基础信息 缓存
    public static final String STORAGE_KEY_USERINFO = "__app_sdk_UserInfo";
    // TokenInfo缓存
    public static final String STORAGE_KEY_TOKEN = "__app_sdk_TokenInfo";
    // 推送别名
    public static final String STORAGE_KEY_PUSH_ALIAS = "__app_sdk_PushAlias";

    // 生产环境
    public static final String HOST_PROD = "https://ucenter-app-server.example";
    // 测试环境
    public static final String HOST_TEST = "https://ucenter-app-server-test.example";

    // 支付生产环境
    public static final String HOST_PAY_PROD = "https://pay-app-server.example";
    // 支付测试环境
    public static final String HOST_PAY_TEST = "https://pay-app-server-test.example";

    // 平台接口 生产环境
    public static final String HOST_API_PROD = "https://platform.example";
    // 平台接口 测试环境
    public static final String HOST_API_TEST = "https://platform-test.example";

    // 验证码登录
    public static final String PATH_CODE_LOGIN = "/ucenter-app-server/api/v1/login";
    // token登录
    public static final String PATH_TOKEN_LOGIN = "/ucenter-app-server/api/v1/login/token";
    // 创建订单
    public static final String PATH_BASE_ORDER = "/pay-app-server/api/v1/order/basic";
    // 创建支付订单
    public static final String PATH_PAY_ORDER = "/pay-app-server/api/v1/order/pay";
    // 订单状态
    public static final String PATH_ORDER_STATUS = "/pay-app-server/api/v1/order/status";


}
