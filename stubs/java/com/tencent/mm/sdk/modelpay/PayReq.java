// Stand-in for the WeChat SDK's PayReq: the pay request (type 5) with the order that the server signed.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public static final int TYPE = 5;

	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "PayReq{appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
				+ ", nonceStr=" + nonceStr + ", timeStamp=" + timeStamp + ", packageValue="
				+ packageValue + ", sign=" + sign + "}";
	}
}
