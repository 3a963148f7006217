/*
 * Contract for a callback that receives the session string once the camera is entered.
 */
package com.brirovik.patient.listener;

public interface CameraListener {
	/**
	 * 进入相机后接下来的操作
	 * 
	 * @param session
	 *            操作时的会话
	 */
	void onCall(String session);
}
