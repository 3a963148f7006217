// Stand-in for the afinal library's AjaxParams: the form fields of a request.
package net.tsz.afinal.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * This stub holds only string fields, always sent as a url-encoded form. afinal's AjaxParams also
 * takes files in put and then posts a multipart body.
 */
public class AjaxParams {
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	/** The fields URL-encoded (UTF-8), as in a query string. */
	public String getParamString() {
		return URLEncodedUtils.format(getParamsList(), "UTF-8");
	}
}
