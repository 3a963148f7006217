/*
 * Read-only studio profile: name, professional, summary and description, the same text fields
 * Doctor has under those names.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Studio implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String professional;
	private String summary;
	private String description;
	public String getName() {
		return name;
	}
	public String getProfessional() {
		return professional;
	}
	public String getSummary() {
		return summary;
	}
	public String getDescription() {
		return description;
	}
}
