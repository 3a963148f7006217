/*
 * Tests whether a string holds any visible text; trim() also strips tabs and line breaks.
 */
package com.brirovik.util;

public class UtilString {

	/** True for null, "" and text made only of spaces. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
