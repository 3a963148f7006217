/*
 * A city's id, name and pinYin string, all read-only; it is the element type of LocationList.
 */
package com.brirovik.model;

public class City {
	private String cityId;
	private String cityName;
	private String pinYin;
	public String getCityId() {
		return cityId;
	}
	public String getCityName() {
		return cityName;
	}
	public String getPinYin() {
		return pinYin;
	}
}
