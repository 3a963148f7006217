// Stand-in for Umeng's SocializeEntity: the shared item's record, handed to a share listener.
package com.umeng.socialize.bean;

public class SocializeEntity {

	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
