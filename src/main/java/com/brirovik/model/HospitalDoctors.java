/*
 * Pairs one Hospital with its Doctor list and an error code, all read-only.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class HospitalDoctors {
	private String errorCode;
	private Hospital hospital;
	private ArrayList<Doctor> doctors;
	public String getErrorCode() {
		return errorCode;
	}
	public Hospital getHospital() {
		return hospital;
	}
	public ArrayList<Doctor> getDoctors() {
		return doctors;
	}
}
