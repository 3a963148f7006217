/*
 * Read-only personal profile: picture, full name and nickname, sex, marriage, birthday, mobile and
 * city name, all strings. Unlike Outpatient it has no id and is not Serializable.
 */
package com.brirovik.model;

public class Patient {
	private String pic;
	private String fullName;
	private String nickName;
	private String sex;
	private String marriage;
	private String birthday;
	private String mobile;
	private String cityName;
	public String getPic() {
		return pic;
	}
	public String getFullName() {
		return fullName;
	}
	public String getNickName() {
		return nickName;
	}
	public String getSex() {
		return sex;
	}
	public String getMarriage() {
		return marriage;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getMobile() {
		return mobile;
	}
	public String getCityName() {
		return cityName;
	}
}
