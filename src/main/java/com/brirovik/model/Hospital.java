/*
 * Read-only hospital profile: name, type, level, description, summary and work time. The fixed
 * serialVersionUID of 1L keeps serialized forms readable only while field changes stay compatible.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Hospital implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String hospitalType;
	private String hospitalLevel;
	private String description;
	private String summary;
	private String workTime;
	public String getName() {
		return name;
	}
	public String getHospitalType() {
		return hospitalType;
	}
	public String getHospitalLevel() {
		return hospitalLevel;
	}
	public String getDescription() {
		return description;
	}
	public String getSummary() {
		return summary;
	}
	public String getWorkTime() {
		return workTime;
	}
}
