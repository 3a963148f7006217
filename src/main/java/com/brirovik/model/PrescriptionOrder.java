/*
 * Read-only prescription order: number, date, status code and name, doctor name, account and
 * picture, and the money fields price, inquiryFee, deliveryFee, processingCharges, couponPrice and
 * realPaidPrice. It also carries the contact name, mobile and address, express number and company,
 * needInvoice, memo and the Prescription itself.
 */
package com.brirovik.model;

public class PrescriptionOrder {
	private String orderNo;
	private String orderDate;
	private String status;
	private String statusName;
	private String doctorName;
	private String doctorAccountNo;
	private String doctorPic;
	/**
	 * All money values are strings, and none is computed here; realPaidPrice is stored as given,
	 * not derived from the other fee fields.
	 */
	private String price;
	private String inquiryFee;
	private String deliveryFee;
	private String processingCharges;
	private String contactName;
	private String contactMobile;
	private String orderAddress;
	private String couponPrice;
	private String realPaidPrice;
	private String expressNo;
	private String expressCompany;
	/**
	 * needInvoice is a plain string, and this class gives it no boolean helper like Doctor's
	 * isAnswer.
	 */
	private String needInvoice;
	private String memo;
	/**
	 * Links to the full Prescription and its Drug items, giving the chain PrescriptionEntity,
	 * PrescriptionOrder, Prescription, Drug, where each level can be null.
	 */
	private Prescription prescription;
	public String getOrderNo() {
		return orderNo;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public String getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public String getDoctorPic() {
		return doctorPic;
	}
	public String getPrice() {
		return price;
	}
	public String getInquiryFee() {
		return inquiryFee;
	}
	public String getDeliveryFee() {
		return deliveryFee;
	}
	public String getProcessingCharges() {
		return processingCharges;
	}
	public String getContactName() {
		return contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public String getOrderAddress() {
		return orderAddress;
	}
	public String getCouponPrice() {
		return couponPrice;
	}
	public String getRealPaidPrice() {
		return realPaidPrice;
	}
	public String getExpressNo() {
		return expressNo;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public String getNeedInvoice() {
		return needInvoice;
	}
	public String getMemo() {
		return memo;
	}
	public Prescription getPrescription() {
		return prescription;
	}
}
