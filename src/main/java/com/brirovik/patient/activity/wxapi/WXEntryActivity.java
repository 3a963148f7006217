package com.brirovik.patient.activity.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调入口，由友盟的WXCallbackActivity处理
 */
public class WXEntryActivity extends WXCallbackActivity {

}
