/*
 * Receives the WeChat payment result that arrives through this activity's intent, shows it in a
 * dialog, and records the outcome. onCreate and onNewIntent both pass the intent to the IWXAPI,
 * which calls back onResp. onResp builds the dialog. Its OK button and its cancel path follow the
 * same rule: on success they store wxPaySuccess=true in the "data" preferences and broadcast
 * action.wxpay; otherwise they store false and finish the activity.
 */
package com.brirovik.patient.activity.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.brirovik.patient.activity.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果显示界面
 */
public class WXPayEntryActivity extends Activity  implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    
	/**
	 * Created in onCreate; onNewIntent depends on onCreate having already run.
	 */
	private IWXAPI api;
    	
	private SharedPreferences sharedata;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("WXPayEntryActivity","onCreate");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
        // Assigning this after handleIntent works because the preferences are only read in the
        // dialog listeners, after the user acts.
        sharedata = this.getSharedPreferences("data", 0);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("WXPayEntryActivity","onNewIntent");
        // Replacing the stored intent keeps getIntent() in step with the newest result delivered
        // to this already running instance.
        setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(final BaseResp resp) {
		
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5 为微信支付的返回类型
		if (resp.getType() == 5) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_tip);
			
			// Any code other than 0, -2 or -1 keeps this generic failure text.
			String result = "支付失败!";
			if(resp.errCode ==0 ){
				result = "支付成功!";
			}else if(resp.errCode == -2){
				result = "支付取消!";
			}else if(resp.errCode == -1){
				result = "微信返回码为 -1 ";
			}
			
			builder.setMessage(getString(R.string.pay_result_callback_msg, result));
			
			
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 支付成功则通知订单列表刷新，否则直接结束
					if(resp.errCode ==0 ){
						
						// commit() writes synchronously, so the flag is stored before the
						// broadcast goes out.
						sharedata.edit().putBoolean("wxPaySuccess", true).commit();
						
					 	Intent intent =new Intent();
						intent.setAction("action.wxpay");
						WXPayEntryActivity.this.sendBroadcast(intent);
					}else{
						
						sharedata.edit().putBoolean("wxPaySuccess", false).commit();
						
						WXPayEntryActivity.this.finish();
					}
				}
			});
			AlertDialog dialog = builder.create();
			// 取消对话框时与点击确定的处理相同
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if(resp.errCode ==0 ){
						
						sharedata.edit().putBoolean("wxPaySuccess", true).commit();
						
					 	Intent intent =new Intent();
						intent.setAction("action.wxpay");
						WXPayEntryActivity.this.sendBroadcast(intent);
					}else{
						
						sharedata.edit().putBoolean("wxPaySuccess", false).commit();
						
						WXPayEntryActivity.this.finish();
					}
					
                }
            });
			dialog.show();
		}
	}
}
