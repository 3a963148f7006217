// Stand-in for Umeng's StatusCode: the codes a share completes with.
package com.umeng.socialize.bean;

public class StatusCode {

	public static final int ST_CODE_SUCCESSED = 200;

	/** The platform's app is not there, so nothing was shared. */
	public static final int ST_CODE_NOT_INSTALLED = 40001;
}
