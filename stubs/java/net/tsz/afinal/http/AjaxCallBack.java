// Stand-in for the afinal library's AjaxCallBack: a request's callbacks, called on the main thread.
package net.tsz.afinal.http;

/**
 * This stub has no progress(boolean, int), isProgress or getRate. afinal's AjaxCallBack uses these
 * to switch onLoading off or to set its interval. FinalHttp here always calls onLoading, at most
 * once a second while reading and once more at the end.
 */
public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count: the body's length (-1 if unknown); current: the bytes read so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo: the HTTP status of a failed reply, 0 if there was none. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
