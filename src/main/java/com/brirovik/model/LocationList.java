/*
 * Wraps the list of City objects with an error code; both getters return the stored references.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class LocationList {
	private String errorCode;
	private ArrayList<City> cities;
	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<City> getCities() {
		return cities;
	}
}
