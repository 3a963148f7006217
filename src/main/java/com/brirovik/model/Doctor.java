/*
 * Doctor profile with ids, account number, name, professional title, hospital and department,
 * picture, online and work times, and descriptive text. Most fields are read-only. departmentName
 * and group can be changed, and the string flags answer and asdoctor are exposed as booleans.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Doctor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String doctorId;
	private String accountNo;
	private String name;
	private String professional;
	private String hospitalName;
	private String feature;
	private String pic;
	private String onlineTime;
	private String description;
	private String summary;
	private String workTime;
	private String departmentName;
	private String answer;
	private String asdoctor;
	/**
	 * group is a boxed Boolean, so getGroup may return null and setGroup accepts null.
	 */
	private Boolean group;
	public String getDoctorId() {
		return doctorId;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public String getName() {
		return name;
	}
	public String getProfessional() {
		return professional;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public String getFeature() {
		return feature;
	}
	public String getPic() {
		return pic;
	}
	public String getOnlineTime() {
		return onlineTime;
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
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	public Boolean getGroup() {
		return group;
	}
	public void setGroup(Boolean group) {
		this.group = group;
	}
	// answer and asdoctor come as "Y" or "N"
	public boolean isAnswer() {
		// Calling "Y".equals(answer) rather than answer.equals avoids a NullPointerException, so
		// null, "N" and any other value all give false.
		return "Y".equals(answer);
	}
	public boolean isAsdoctor() {
		// Same rule as isAnswer: only an exact, case-sensitive "Y" counts, so "y" gives false.
		return "Y".equals(asdoctor);
	}
}
