/*
 * Splits a raw payment result string into its resultStatus and result values once, in the
 * constructor, and keeps them for the getters.
 */
package com.brirovik.model;

/**
 * The result string of an Alipay payment, in the form
 * resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	/**
	 * Returns the text inside key={...}, or null when rawResult is null or no part starts with
	 * key={. Example: "a={1};b={2}" splits into "a={1" and "b={2}". Key b then yields "2}", which
	 * is trimmed to "2", and key a yields "1" directly, because the split already removed its
	 * closing brace.
	 */
	private static String getValue(String rawResult, String key) {
		if (rawResult == null) {
			return null;
		}
		for (String part : rawResult.split("\\};")) {
			// Matching on the key plus "={" keeps the key result from matching the resultStatus
			// part, since that part goes on with "S" after "result".
			if (part.startsWith(key + "={")) {
				String value = part.substring(key.length() + 2);
				return value.endsWith("}") ? value.substring(0, value.length() - 1) : value;
			}
		}
		return null;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
