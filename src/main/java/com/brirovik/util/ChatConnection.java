/*
 * Keeps one XMPP connection for the app; login() creates, connects and authenticates it on demand,
 * and closeConnection() drops it. login() runs under loginLock, so logins on different threads
 * share one connection. closeConnection() only sets the volatile field to null and disconnects the
 * old connection on a new thread, so it never blocks on a login in progress. getHostRooms() uses
 * whatever connection is current when it is called.
 */
package com.brirovik.util;

import android.util.Log;

import com.brirovik.patient.config.Config;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天服务器连接: the one XMPP connection of the app. The server is Config's unless the system
 * properties brirovik.xmpp.host / brirovik.xmpp.port name another. Nothing here connects until
 * login(), which callers run off the main thread.
 */
public class ChatConnection {
	private static final String TAG = "ChatConnection";
	private static final String RESOURCE = "android";
	/**
	 * Created when the class loads, so getInstance() needs no locking.
	 */
	private static ChatConnection instance = new ChatConnection();

	/**
	 * Volatile, so a thread outside loginLock sees a connection that another thread has set or
	 * cleared.
	 */
	private volatile XMPPConnection connection;
	/** Held while logging in, which may wait on the network; closeConnection() never waits for it. */
	private final Object loginLock = new Object();
	private ChatConnectionListener listener = new ChatConnectionListener();
	/**
	 * Starts as "N" and changes only through setLoginSuccess().
	 */
	private String loginSuccess = "N";
	private String relogin;
	private String closedJustNow;

	public static ChatConnection getInstance() {
		return instance;
	}

	/** The connection made by the last login(), or null. */
	public XMPPConnection getConnection() {
		return connection;
	}

	/** Connects if needed and logs in; true once authenticated. */
	public boolean login(String user, String password) throws XMPPException {
		synchronized (loginLock) {
			// Works on a local copy, so a closeConnection() racing with this login clears the
			// field without taking the connection away from the steps below.
			XMPPConnection con = connection;
			if (con == null) {
				String host = System.getProperty("brirovik.xmpp.host", Config.XMPP_SERVER);
				// Integer.getInteger falls back to Config's port when the property is missing or
				// is not a number.
				int port = Integer.getInteger("brirovik.xmpp.port", Config.XMPP_SERVER_PORT);
				ConnectionConfiguration config = new ConnectionConfiguration(host, port);
				// ChatConnectionListener logs in again itself.
				config.setReconnectionAllowed(false);
				con = new XMPPConnection(config);
				connection = con;
			}
			if (!con.isConnected()) {
				con.connect();
			}
			con.addConnectionListener(listener);
			// A connection that is already authenticated is kept as it is, whatever user and
			// password are passed, and the method returns true.
			if (!con.isAuthenticated()) {
				con.login(user, password, RESOURCE);
			}
			return con.isAuthenticated();
		}
	}

	/** 关闭连接: drops the connection; the next login() connects anew. */
	public void closeConnection() {
		// The field is cleared before the disconnect, so a login() that starts now builds a fresh
		// connection instead of reusing the one being closed.
		final XMPPConnection con = connection;
		connection = null;
		if (con != null) {
			// The listener is removed first, so it does not react to this deliberate close.
			con.removeConnectionListener(listener);
			// Disconnecting may wait on the network, so it runs on its own thread; a failure there
			// is only logged.
			new Thread() {
				@Override
				public void run() {
					try {
						con.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "断开连接失败: " + e.getMessage());
					}
				}
			}.start();
		}
	}

	/** 注销: ends the session before another login. */
	public void logoutConnection() {
		closeConnection();
	}

	/** 聊天室列表 on every group-chat service of the server; a new list the caller may change. */
	public List<HostedRoom> getHostRooms() throws XMPPException {
		List<HostedRoom> rooms = new ArrayList<HostedRoom>();
		XMPPConnection con = connection;
		// With no authenticated connection the result is an empty list, not an exception.
		if (con == null || !con.isAuthenticated()) {
			return rooms;
		}
		// Rooms from every service go into one list. If one lookup throws XMPPException, the
		// exception leaves the method and the rooms gathered so far are lost.
		for (String service : MultiUserChat.getServiceNames(con)) {
			rooms.addAll(MultiUserChat.getHostedRooms(con, service));
		}
		return rooms;
	}

	public String getLoginSuccess() {
		return loginSuccess;
	}

	public void setLoginSuccess(String loginSuccess) {
		this.loginSuccess = loginSuccess;
	}

	public void setRelogin(String relogin) {
		this.relogin = relogin;
	}

	public void setClosedJustNow(String closedJustNow) {
		this.closedJustNow = closedJustNow;
	}
}
