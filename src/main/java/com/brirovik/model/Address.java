/*
 * Holds one address split into province, city and county plus a free address line, with a contact
 * name, contact mobile and a default flag. Only the default flag can be changed after the object
 * is filled, since every other field has just a getter.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	private String addressId;
	private String province;
	private String city;
	private String county;
	private String address;
	private String contactName;
	private String contactMobile;
	private boolean defaultAddress;
	public String getAddressId() {
		return addressId;
	}
	public String getProvince() {
		return province;
	}
	public String getCity() {
		return city;
	}
	public String getCounty() {
		return county;
	}
	public String getAddress() {
		return address;
	}
	public String getContactName() {
		return contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public boolean isDefaultAddress() {
		return defaultAddress;
	}
	/**
	 * The only mutator in the class, so the default mark can be switched on this object while all
	 * other fields keep the values they were loaded with.
	 */
	public void setDefaultAddress(boolean defaultAddress) {
		this.defaultAddress = defaultAddress;
	}
}
