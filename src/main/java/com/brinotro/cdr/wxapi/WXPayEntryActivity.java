package com.brinotro.cdr.wxapi;

/** 微信支付回调页；处理方式与 WXEntryActivity 相同。 */
public class WXPayEntryActivity extends WXEntryActivity {
}
