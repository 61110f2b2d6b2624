package com.selbeza.cysgj.wxapi;

/**
 * WeChat answers a payment here (<package>.wxapi.WXPayEntryActivity); WXEntryActivity's handling
 * covers it.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
