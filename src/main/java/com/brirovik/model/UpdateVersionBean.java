/*
 * Plain mutable bean for update information: a display version string, an integer version, a URL
 * and a description. Each field has a getter and a setter that store and return values without
 * checks.
 */
package com.brirovik.model;

public class UpdateVersionBean {
	private String versionStr;
	private int version;
	private String url;
	private String description;
	public String getVersionStr() {
		return versionStr;
	}
	public void setVersionStr(String versionStr) {
		this.versionStr = versionStr;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
