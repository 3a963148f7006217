/*
 * Wraps a list of Doctor objects with an error code; HospitalDoctors and StudioDoctors carry the
 * same list next to more data.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class DoctorList {
	private String errorCode;
	private ArrayList<Doctor> doctors;
	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<Doctor> getDoctors() {
		return doctors;
	}
}
