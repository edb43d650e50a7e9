package com.youdao.translator.wxapi;

import com.youdao.ydaccountshare.wxapi.BaseWXEntryActivity;

/**
 * 微信客户端回调activity
 */
public class WXEntryActivity extends BaseWXEntryActivity {

}
