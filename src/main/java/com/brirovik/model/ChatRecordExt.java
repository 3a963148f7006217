/*
 * Extra attributes attached to a chat record: a prescription flag, a patient prescription id, an
 * order number and a drug type. The class is read-only, and isIs_prescription returns false when
 * the flag was never set.
 */
package com.brirovik.model;

import java.io.Serializable;

public class ChatRecordExt implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean is_prescription;
	private String patientPrescriptionId;
	private String orderNo;
	private String drugType;
	public boolean isIs_prescription() {
		return is_prescription;
	}
	public String getPatientPrescriptionId() {
		return patientPrescriptionId;
	}
	public String getOrderNo() {
		return orderNo;
	}
	public String getDrugType() {
		return drugType;
	}
}
