/*
 * Mutable drug line with drugName, opt, qty, unit, dosage, drugId, itemId and usage, all strings.
 * It is the item type of Prescription's list.
 */
package com.brirovik.model;

public class Drug {
	private String drugName;
	private String opt;
	private String qty;
	private String unit;
	private String dosage;
	private String drugId;
	private String itemId;
	private String usage;
	public String getDrugName() {
		return drugName;
	}
	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}
	public String getOpt() {
		return opt;
	}
	public void setOpt(String opt) {
		this.opt = opt;
	}
	public String getQty() {
		return qty;
	}
	/**
	 * qty is a string here, while Prescription keeps its own qty as an int, so moving a value
	 * between them needs a conversion.
	 */
	public void setQty(String qty) {
		this.qty = qty;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
}
