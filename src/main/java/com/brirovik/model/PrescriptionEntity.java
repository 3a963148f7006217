/*
 * Response wrapper with an error code, an error message and one PrescriptionOrder, which is null
 * when not filled.
 */
package com.brirovik.model;

public class PrescriptionEntity {
	private String errorCode;
	private String errorMsg;
	private PrescriptionOrder prescriptionOrder;
	public String getErrorCode() {
		return errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public PrescriptionOrder getPrescriptionOrder() {
		return prescriptionOrder;
	}
}
