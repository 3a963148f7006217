/*
 * Wraps a list of Address objects together with an error code; either getter returns null if that
 * field was never filled.
 */
package com.brirovik.model;

import java.util.List;

public class AddressList {
	private String errorCode;
	private List<Address> addresses;
	public String getErrorCode() {
		return errorCode;
	}
	public List<Address> getAddresses() {
		return addresses;
	}
}
