/*
 * Runs the checkout screen for one order. It loads payment details, shows the price, balance,
 * coupon and a countdown, takes the quantity, coupon and payment channel, and submits the payment.
 * Network calls run on plain background threads. Each stores its result in activity fields and
 * then posts a numbered message to the shared handler. The handler does all view updates and SDK
 * launches on the main thread. Details come from the "content" extra or are fetched by "orderNo",
 * and are fetched again whenever a coupon is picked.
 */
package com.brirovik.patient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.brirovik.model.PayResult;
import com.brirovik.view.DialogSelect_Update;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySalesCouponPayActivity extends BaseActivity {

    private final static String TAG = "Brirovik.PayActivity";

    /**
     * Order identifier from the "orderNo" extra; sent with every request, and details are only
     * fetched when it is non-null.
     */
    private String orderNo;
    /**
     * Raw text of the "coupons" JSON array, kept only when no coupon is applied and at least one
     * is available; tapping the coupon row does nothing while it is null.
     */
    private String couponString;
    /**
     * Login name read from the "data" preferences in onCreate, an empty string if none is saved;
     * PayThread sends it as fromAccountNo.
     */
    private String accountNo;
    /**
     * Balance to apply, as the server's text; stays "0" unless a details response carries
     * usedAccountBalance, and PayThread sends it back unchanged.
     */
    private String usedAccountBalance = "0";
    /**
     * Null until CouponPickActivity returns a choice; both request threads send it as couponNo.
     */
    private String couponNo;
    /**
     * Chosen channel, one of "weixin", "alipay" or "bank", set by the row clicks and sent as
     * payWay.
     */
    private String payWay = "weixin";

    /**
     * Latest details JSON text, from the intent extra or written by getPaymentThread just before
     * it posts message 1.
     */
    private String content;

    /**
     * Holds whichever notice dialog decodeJSON created last; the dismiss listener reaches the
     * dialog through this field.
     */
    private DialogSelect_Update dialogSelect_Update;

    /**
     * WeChat payment parameters, filled by PayThread from a prepay reply before it posts message
     * 4, then copied into the PayReq by sendPayReq.
     */
    private String prepayId = "";
    private String partnerId = "";
    private String nonceStr = "";
    private String timeStamp = "";
    private String sign = "";
    private String packageValue = "";



    @ViewInject(id = R.id.price_tv)
    private TextView priceTV;

    @ViewInject(id = R.id.pay_amount)
    private TextView payAmountTV;

    @ViewInject(id = R.id.pay_ll)
    private LinearLayout payLL;

    @ViewInject(id = R.id.price_hint)
    private TextView priceHintTV;

    /**
     * Quantity input; the watcher set in onCreate keeps amount and the payable text in step with
     * what is typed.
     */
    @ViewInject(id = R.id.amount_et)
    private EditText amountET;

    @ViewInject(click = "click", id = R.id.coupon_tv)
    private TextView couponTV;

    @ViewInject(id = R.id.account_tv_fullname)
    private TextView balanceTV;

    /**
     * Submit button; its click starts PayThread.
     */
    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button submitBtn;

    @ViewInject(click = "click", id = R.id.zfb_rl)
    private RelativeLayout zfbRl;

    @ViewInject(click = "click", id = R.id.wx_rl)
    private RelativeLayout wxRl;

    @ViewInject(click = "click", id = R.id.card_rl)
    private RelativeLayout cardRl;

    @ViewInject(click = "click", id = R.id.plus_iv)
    private ImageView addIV;

    @ViewInject(click = "click", id = R.id.minus_iv)
    private ImageView minusIV;

    @ViewInject(id = R.id.zfb_check_icon)
    private ImageView zfbCheckIV;

    @ViewInject(id = R.id.wx_check_icon)
    private ImageView wxCheckIV;

    @ViewInject(id = R.id.card_check_icon)
    private ImageView cardCheckIV;

    /**
     * Shows the time left before the order deadline as minutes:seconds, driven by handler message
     * 3.
     */
    @ViewInject(id = R.id.timer_tv)
    private TextView timerTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;



    /**
     * Deadline in epoch milliseconds, counted down by message 3; decodeJSON sets it from a notice
     * message or from the server's expired value.
     */
    private long overdueTimeMillis;

    private String paymentNo = "";

    /**
     * Quantity, held between 1 and 99 by the plus and minus buttons; each unit adds 25 to the
     * shown payable amount.
     */
    private int amount = 1;

    /**
     * Passed as the mode argument to UPPayAssistEx.startPayByJAR.
     */
    private final String mMode = "00"; //接入环境

    /**
     * Created afresh on every sendPayReq call.
     */
    private IWXAPI api;



    /**
     * Runs on the main thread and is the only path from the background threads to the UI. The
     * message number picks the action, and each sender sets the fields that action reads before it
     * posts.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Alipay outcome from AliPayThread, carried as the raw result string in msg.obj
                // and parsed by PayResult; only the status code chooses the toast.
                case 7:
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultAli = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(MySalesCouponPayActivity.this,
                                "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // Status 8000 shows a "result being confirmed" toast rather than success
                        // or failure; any other status counts as failure.
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(MySalesCouponPayActivity.this,
                                    "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(MySalesCouponPayActivity.this,
                                    "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // UnionPay launch after PayThread stored a bank transaction number in tn; an empty
                // tn launches nothing.
                case 6:
                    if (!tn.equals("")) {
                        UPPayAssistEx.startPayByJAR(MySalesCouponPayActivity.this, PayActivity.class, null, null, tn, mMode);
                    }
                    break;
                // The Alipay SDK call blocks, so it runs on its own thread and reports back with
                // message 7.
                case 5:
                    Thread t = new AliPayThread();
                    t.start();
                    break;
                // WeChat launch after PayThread stored the prepay fields.
                case 4:
                    sendPayReq();
                    break;
                // Countdown tick that re-posts itself every second while more than one second
                // remains, so a single message keeps the timer running until the deadline.
                case 3:
                    long times = overdueTimeMillis - System.currentTimeMillis();
                    if (times > 1000) {
                        // Example: 125000 ms left gives minute 2 and second 125000 % 60000 / 1000
                        // = 5, padded below so the timer shows 2:05.
                        long minute = times / 60000;
                        long second = times % 60000 / 1000;

                        String seconds;
                        if (second < 10) {
                            seconds = "0" + second;
                        } else {
                            seconds = "" + second;
                        }

                        timerTV.setText(minute + ":" + seconds);
                        sendEmptyMessageDelayed(3, 1000);

                    } else {
                        // At one second or less the text is cleared and no further tick is posted,
                        // which ends the loop.
                        timerTV.setText("");
                    }
                    break;
                case 2:
                    // The server reported the order already paid, so this opens
                    // AppointListActivity and closes this screen so that back does not return to
                    // checkout.
                    Intent intent = new Intent();
                    intent.setClass(MySalesCouponPayActivity.this, AppointListActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    // getPaymentThread has put the fetched text in content; it is decoded here
                    // because decodeJSON touches views.
                    decodeJSON(content);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_coupon_pay);

        orderNo = getIntent().getStringExtra("orderNo");

        content = getIntent().getStringExtra("content");

        // Private "data" preferences hold the saved login name; if it is missing, the account
        // number is empty.
        SharedPreferences pref = getSharedPreferences("data",MODE_PRIVATE);

        accountNo = pref.getString("loginname", "");

        // A details payload passed in is shown directly; otherwise the details are fetched by
        // order number. With neither extra, the screen stays unfilled.
        if (content != null) {
            decodeJSON(content);
        } else if (orderNo != null) {

            getPaymentThread getPaymentThread = new getPaymentThread();
            getPaymentThread.start();
        }

        amountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field puts "1" back, so the quantity is never parsed from empty
                // text; that setText re-enters this watcher with non-empty text.
                if (TextUtils.isEmpty(s)) {
                    amountET.setText("1");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the payable text as quantity times 25 (typing 4 shows 100) and greys
                // the end icons at 1 and 99. Button presses also arrive here because they call
                // setText.
                if (s.length() > 0) {
                    amount = Integer.parseInt(s.toString());

                    payAmountTV.setText(amount * 25 + "");

                    if (amount == 1) {
                        minusIV.setBackgroundResource(R.drawable.minus_icon);
                    }

                    if (amount == 99) {
                        addIV.setBackgroundResource(R.drawable.add_icon_gray);
                    }
                }
            }
        });

    }

    /**
     * Parses one details response and fills the screen. Only errorCode "ACK" or "FAI" has an
     * effect; a parse failure, a missing errorCode or any other code leaves the screen unchanged.
     */
    private void decodeJSON(String content) {

        JSONObject pay_result = null;

        if (content != null) {
            try {
                pay_result = new JSONObject(content);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            if (pay_result != null && pay_result.has("errorCode")) {

                String errorCode = "";
                try {
                    errorCode = pay_result.getString("errorCode");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                // ACK: each present key updates its own view in a separate try block, so one bad
                // field does not stop the rest, and absent keys leave the earlier text in place.
                if (errorCode != null && !errorCode.equals("") && errorCode.equals("ACK")) {

                    try {
                        if (pay_result.has("errorMsg")) {
                            String errorMsg = pay_result.getString("errorMsg");

                            // A non-empty notice sets a 30-minute deadline (1800000 ms), starts
                            // the countdown and shows the text in a dialog that only dismisses.
                            if (errorMsg != null && !errorMsg.equals("")) {
                                overdueTimeMillis = System.currentTimeMillis() + 1800000;
                                handler.sendEmptyMessage(3);
                                dialogSelect_Update = new DialogSelect_Update(MySalesCouponPayActivity.this, errorMsg, "支付提醒", "我知道了", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialogSelect_Update.dismiss();
                                    }
                                });
                                dialogSelect_Update.show();
                            }
                        }

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    try {
                        if (pay_result.has("expired")) {
                            long expired = pay_result.getLong("expired");

                            // A server expiry over 1000 ms replaces the deadline set above,
                            // because it is read afterwards.
                            if (expired > 0 && expired > 1000) {
                                overdueTimeMillis = System.currentTimeMillis() + expired;
                                handler.sendEmptyMessage(3);
                            }

                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    try {
                        if (pay_result.has("price")) {

                            String price = pay_result.getString("price");

                            if (price != null) {
                                priceTV.setText(price + "元");
                            }

                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }




                    try {
                        if (pay_result.has("usedAccountBalance")) {
                            // Shown and kept for PayThread, so the balance sent back is the one
                            // last displayed.
                            String usedAccountBalance = pay_result.getString("usedAccountBalance");
                            if (usedAccountBalance != null) {
                                balanceTV.setText(usedAccountBalance + "元");
                                this.usedAccountBalance = usedAccountBalance;
                            } else {
                                balanceTV.setText("0元");
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        if (pay_result.has("couponPrice")) {
                            String couponPrice = pay_result.getString("couponPrice");

                            // A couponPrice of "0" means no coupon is applied: the row shows how
                            // many coupons are usable and keeps the array text for the picker. Any
                            // other value is shown as the amount deducted.
                            if (couponPrice != null && couponPrice.equals("0")) {



                                try {
                                    JSONArray couponList = pay_result.getJSONArray("coupons");
                                    if (couponList != null && couponList.length() > 0) {
                                        couponTV.setText(String.valueOf(couponList.length()) + "张可用");

                                        couponString = pay_result.getString("coupons");
                                    } else {
                                        couponTV.setText("无可用优惠券");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (couponPrice != null) {
                                couponTV.setText("优惠券抵扣" + couponPrice + "元");
                            }

                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        if (pay_result.has("needPayPrice")) {
                            String needPayPrice = pay_result.getString("needPayPrice");

                            if (needPayPrice != null) {
                                payAmountTV.setText(needPayPrice + "元");

                                // When nothing is left to pay, all channel check icons are
                                // cleared; only the icons change, and payWay keeps its value.
                                if (needPayPrice.equals("0")) {
                                    wxCheckIV.setImageResource(R.drawable.unselected);
                                    zfbCheckIV.setImageResource(R.drawable.unselected);
                                    cardCheckIV.setImageResource(R.drawable.unselected);
                                }

                            }

                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                } else if (errorCode != null && !errorCode.equals("") && errorCode.equals("FAI") && pay_result.has("errorMsg")) {
                    try {
                        String errorMsg = pay_result.getString("errorMsg");

                        if (errorMsg != null && !errorMsg.equals("")) {
                            dialogSelect_Update = new DialogSelect_Update(MySalesCouponPayActivity.this, errorMsg, "提示", "确定", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            dialogSelect_Update.show();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }


                }
            }
        }
    }

    /**
     * Click handler bound through the ViewInject click attribute on the views that declare it;
     * dispatches on the view id.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.doctor_detail_btn_chat:
                // Submits the payment off the main thread; the outcome comes back as handler
                // message 2, 4 or 6.
                Thread payThread = new PayThread();
                payThread.start();
                break;
            case R.id.coupon_tv:
                // Opens the picker only when the last details response listed usable coupons;
                // request code 1 is matched in onActivityResult.
                if (couponString != null) {
                    Intent intent = new Intent();
                    intent.putExtra("coupons", couponString);
                    intent.setClass(MySalesCouponPayActivity.this, CouponPickActivity.class);
                    startActivityForResult(intent, 1);
                }

                break;
            // Each channel row records payWay and moves the green check to its own icon.
            case R.id.wx_rl:
                payWay = "weixin";
                wxCheckIV.setImageResource(R.drawable.selected_green);
                zfbCheckIV.setImageResource(R.drawable.unselected);
                cardCheckIV.setImageResource(R.drawable.unselected);
                break;
            case R.id.zfb_rl:
                payWay = "alipay";
                wxCheckIV.setImageResource(R.drawable.unselected);
                zfbCheckIV.setImageResource(R.drawable.selected_green);
                cardCheckIV.setImageResource(R.drawable.unselected);
                break;
            case R.id.card_rl:
                payWay = "bank";
                wxCheckIV.setImageResource(R.drawable.unselected);
                zfbCheckIV.setImageResource(R.drawable.unselected);
                cardCheckIV.setImageResource(R.drawable.selected_green);
                break;

            case R.id.plus_iv:

                // Leaving 1 turns the minus icon green again before the increment.
                if (amount == 1) {
                    minusIV.setBackgroundResource(R.drawable.minus_icon_green);
                }

                // Capped at 99. setText also triggers the watcher, which repeats the payable
                // calculation; for example, 2 becomes 3 and shows 75.
                if (amount < 99) {
                    amount = amount + 1;
                    amountET.setText(amount + "");

                    payAmountTV.setText(amount * 25 + "");

                    if (amount == 99) {
                        addIV.setBackgroundResource(R.drawable.add_icon_gray);
                    }
                }
                break;
            case R.id.minus_iv:

                // Leaving 99 turns the plus icon green again; the floor is 1.
                if (amount == 99) {
                    addIV.setBackgroundResource(R.drawable.add_icon_green);
                }


                if (amount > 1) {
                    amount = amount - 1;

                    amountET.setText(amount + "");
                    payAmountTV.setText(amount * 25 + "");

                    if (amount == 1) {
                        minusIV.setBackgroundResource(R.drawable.minus_icon);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the coupon picker. A chosen couponNo fetches the details again, so the
        // price, balance and coupon text reflect it.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            couponNo = data.getStringExtra("couponNo");

            if (couponNo != null && orderNo != null) {
                getPaymentThread getPaymentThread = new getPaymentThread();
                getPaymentThread.start();
            }

        } else if (resultCode == RESULT_OK && requestCode == 10) {
            /*************************************************
             * 步骤3：处理银联手机支付控件返回的支付结果
             ************************************************/
            if (data == null) {
                return;
            }


            String msg = "";
            // The UnionPay control reports its outcome in the pay_result extra: "success",
            // "cancel", or any other value, which is treated as failure.
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                msg = "支付成功！";

            } else if (str.equalsIgnoreCase("cancel")) {
                msg = "支付取消!";
            } else {
                msg = "支付失败!";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果通知");
            builder.setMessage(msg);
            builder.setInverseBackgroundForced(true);
            // The message is captured so the button can tell success apart; only success opens
            // IndexActivity with paySuccess set to true.
            String s1 = msg;
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (s1.equals("支付成功！")) {
                        Intent intent = new Intent();
                        intent.setClass(MySalesCouponPayActivity.this, IndexActivity.class);
                        intent.putExtra("paySuccess", true);
                        startActivity(intent);
                    }
                }

            });
            builder.create().show();
        }
    }


    /**
     * Posts the order, coupon, account, balance, channel and quantity as a UTF-8 form and reads
     * only the first reply line as JSON. Nothing happens unless errorCode is ACK. Failures are
     * printed only, so the screen shows no error.
     */
    private class PayThread extends Thread {
        @Override
        public void run() {


            HttpPost httpRequest = new HttpPost("https://im.clinic-gateway.example/gateway/pay.action");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("orderNo", orderNo));
            params.add(new BasicNameValuePair("couponNo", couponNo));
            params.add(new BasicNameValuePair("fromAccountNo", accountNo));
            params.add(new BasicNameValuePair("usedAccountBalance", usedAccountBalance));
            params.add(new BasicNameValuePair("payWay", payWay));
            params.add(new BasicNameValuePair("qty", amount + ""));



            try {

                HttpEntity httpEntiry = new UrlEncodedFormEntity(params, "utf-8");
                httpRequest.setEntity(httpEntiry);
                HttpClient httpClient = new DefaultHttpClient();

                HttpResponse httpResponse = httpClient.execute(httpRequest);

                HttpEntity entity = httpResponse.getEntity();
                InputStream is = entity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String content = br.readLine();

                if (content != null) {

                    JSONObject pay_result = null;
                    try {
                        pay_result = new JSONObject(content);

                        if (pay_result != null && pay_result.getString("errorCode") != null && pay_result.getString("errorCode").equals("ACK")) {
                            if (pay_result.has("payStatus")) {
                                String payStatus = pay_result.getString("payStatus");
                                // "paid" goes straight to message 2; "prepay" depends on the
                                // channel the server echoes back.
                                if (payStatus != null && payStatus.equals("paid")) {
                                    handler.sendEmptyMessage(2);
                                } else if (payStatus != null && payStatus.equals("prepay")) {
                                    if (pay_result.has("payWay")) {
                                        if (pay_result.getString("payWay").equals("weixin")) {
                                            // The fields are assigned before the message is sent,
                                            // so the handler reads the values from this reply.
                                            partnerId = pay_result.getString("partnerId");
                                            prepayId = pay_result.getString("prepayId");
                                            nonceStr = pay_result.getString("nonceStr");
                                            timeStamp = pay_result.getString("timeStamp");
                                            packageValue = pay_result.getString("packageValue");
                                            sign = pay_result.getString("sign");

                                            handler.sendEmptyMessage(4);
                                        } else if (pay_result.getString("payWay").equals("bank")) {
                                            tn = pay_result.getString("tn");

                                            handler.sendEmptyMessage(6);
                                        }
                                    }

                                }

                            }

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();

            }
            super.run();
        }
    }

    /**
     * UnionPay transaction number from a bank prepay reply; message 6 starts the control only when
     * it is non-empty.
     */
    private String tn = "";

    /**
     * Fetches details for orderNo and couponNo, which is null before any coupon is picked, and
     * hands the first response line to the handler as message 1. Errors are printed only, leaving
     * the screen as it was.
     */
    private class getPaymentThread extends Thread {

        @Override
        public void run() {


            HttpPost httpRequest = new HttpPost("https://im.clinic-gateway.example/gateway/getPaymentDetail.action");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("orderNo", orderNo));
            params.add(new BasicNameValuePair("couponNo", couponNo));



            try {

                HttpEntity httpEntiry = new UrlEncodedFormEntity(params, "utf-8");
                httpRequest.setEntity(httpEntiry);
                HttpClient httpClient = new DefaultHttpClient();

                HttpResponse httpResponse = httpClient.execute(httpRequest);

                HttpEntity entity = httpResponse.getEntity();
                InputStream is = entity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String content = br.readLine();

                if (content != null) {
                    Log.e("收到使用优惠券订单返回值", content);
                    // Written to the outer field before posting, so that the handler's decodeJSON
                    // sees this response.
                    MySalesCouponPayActivity.this.content = content;
                    handler.sendEmptyMessage(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Builds the WeChat PayReq from the fields PayThread stored and hands it to the WeChat API;
     * this class does not handle the payment outcome.
     */
    private void sendPayReq() {
        api = WXAPIFactory.createWXAPI(MySalesCouponPayActivity.this, "YOUR_WECHAT_APP_ID");

        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        api.sendReq(req);
        Log.e("腾讯API发送支付请求", req.toString());
    }

    /**
     * Calls the Alipay PayTask synchronously and forwards its result string to the handler as
     * message 7.
     */
    private class AliPayThread extends Thread {
        @Override
        public void run() {
            String orderInfo = null;

            PayTask alipay = new PayTask(MySalesCouponPayActivity.this);

            String result = alipay.pay(orderInfo, true);

            Message msg = handler.obtainMessage();
            msg.what = 7;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    private enum LocalRetCode {
        ERR_OK,
        ERR_HTTP,
        ERR_JSON,
        ERR_OTHER
    }

}
