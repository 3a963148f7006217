/*
 * Read-only prescription with an id, a drug type and a list of Drug lines. It also holds usage,
 * dosage, diagnosis, memo, totalPrice as a string, a doctor signature picture reference, and
 * processingWay and qty as ints. The int fields read 0 when never filled, and the string fields
 * read null.
 */
package com.brirovik.model;

import java.util.List;

public class Prescription {
	private String prescriptionId;
	private String drugType;
	/**
	 * items holds mutable Drug objects, and getItems returns the list itself, so changes made
	 * through it show up in this Prescription.
	 */
	private List<Drug> items;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String memo;
	private String totalPrice;
	private String doctorSignPic;
	private int processingWay;
	private int qty;
	public String getPrescriptionId() {
		return prescriptionId;
	}
	public String getDrugType() {
		return drugType;
	}
	public List<Drug> getItems() {
		return items;
	}
	public String getUsage() {
		return usage;
	}
	public String getDosage() {
		return dosage;
	}
	public String getDiagnosis() {
		return diagnosis;
	}
	public String getMemo() {
		return memo;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getDoctorSignPic() {
		return doctorSignPic;
	}
	public int getProcessingWay() {
		return processingWay;
	}
	public int getQty() {
		return qty;
	}
}
