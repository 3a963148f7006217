/*
 * Pairs a Studio, held under the name department and returned by getDepartment, with its Doctor
 * list and an error code.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class StudioDoctors {
	private String errorCode;
	private Studio department;
	private ArrayList<Doctor> doctors;
	public String getErrorCode() {
		return errorCode;
	}
	public Studio getDepartment() {
		return department;
	}
	public ArrayList<Doctor> getDoctors() {
		return doctors;
	}
}
