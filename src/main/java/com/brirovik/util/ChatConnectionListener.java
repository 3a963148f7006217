/*
 * Reacts to the chat connection closing by broadcasting the closure, tearing down the connection
 * state and scheduling a relogin on a timer. Each ReloginTask reads the stored login name and
 * password, tries to log in, and on failure or missing network schedules another ReloginTask on
 * the same timer. Progress is reported to the rest of the app through three intent broadcasts:
 * connecting, login success and connection closed.
 */
package com.brirovik.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.service.IMChatService;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

public class ChatConnectionListener implements ConnectionListener {
	/**
	 * Reassigned on each close event; tasks reschedule themselves on whichever timer is current.
	 */
	private Timer retryTimer;
	/**
	 * Delay in milliseconds before every relogin attempt, including repeat attempts.
	 */
	private int retryDelay=3000;

    @Override
    public void connectionClosed() {
        Log.e("ChatConnectionListener", "连接已关闭，尝试重新连接");

        // The connection is closed and the listener flag reset before the first retry runs 3000 ms
        // later.
        ChatConnection.getInstance().closeConnection();
        IMChatService.getInstance().setListenerInitFlag(0);
        notifyXmppConnectionClosed();
        retryTimer = new Timer();
        retryTimer.schedule(new ReloginTask(), retryDelay);
    }
    
    @Override
	public void reconnectingIn(int seconds) {
       
    }
	@Override
    public void reconnectionFailed(Exception e) {
       
    }

    @Override
    public void reconnectionSuccessful() {
      
    }

 // 连接关闭时，尝试重新连接
    @Override
    public void connectionClosedOnError(Exception e) {
        Log.e("ChatConnectionListener", "连接关闭异常:" + e.getMessage());
        notifyXmppConnectionClosed();
        // Exact string match on the exception message; only this message suppresses the relogin.
        boolean conflict = "stream:error (conflict)".equals(e.getMessage());
		if(!conflict) {
			// Unlike connectionClosed, this path logs out instead of closing the connection.
			ChatConnection.getInstance().logoutConnection();
			IMChatService.getInstance().setListenerInitFlag(0);
			retryTimer = new Timer();
			retryTimer.schedule(new ReloginTask(), retryDelay);
		}
       
    }
  class ReloginTask extends TimerTask{

		@Override
		public void run() {
			try {
                // Marks login as not successful for the whole attempt; it returns to "Y" only on a
                // successful login or the already-logged-in case.
                ChatConnection.getInstance().setLoginSuccess("N");
                // Without network, the attempt is skipped entirely and retried after the same
                // delay, so it polls every 3000 ms until the network returns.
                if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                	Log.e("ChatConnectionListener", "网络连接异常");
                	//尝试重新登陆
                	retryTimer.schedule(new ReloginTask(), retryDelay);
                } else {
                	notifyXmppConnecting();
                    SharedPreferences sharedata = SharePrefUtil.getInstance();
                    String username = sharedata.getString("loginname", "");
                    String loginPassword = sharedata.getString("loginpassword", "");
                    // Cleared before each attempt so a failed attempt leaves it empty; "Y" is set
                    // only after login returns true.
                    ChatConnection.getInstance().setRelogin("");//登录值默认为空
                    if (username != null && loginPassword != null) {
                    	Log.e("ChatConnectionListener", "开始登录");
            			if(ChatConnection.getInstance().login(username,loginPassword)){
                            Log.e("ChatConnectionListener", "登录成功");
                            ChatConnection.getInstance().setRelogin("Y");
                            ChatConnection.getInstance().setLoginSuccess("Y");
                            notifyXmppLoginSuccess();
                            ChatConnection.getInstance().setClosedJustNow(null);
            			}else{
                            Log.e("ChatConnectionListener", "登陆失败，尝试重新登录");
            				//尝试重新登陆
            				retryTimer.schedule(new ReloginTask(), retryDelay);
            			}
                	}
                }
            } catch (Exception e) {
            	Log.e("ChatConnectionListener", ""+e.toString());
            	// Matched as a substring of the exception text; this error is handled the same way
            	// as a successful login.
            	if(e.toString().indexOf("Already logged in to server")>=0){
            		ChatConnection.getInstance().setLoginSuccess("Y");
            		ChatConnection.getInstance().setRelogin("Y");
            		notifyXmppLoginSuccess();
            		ChatConnection.getInstance().setClosedJustNow(null);
            	}else{
            		// Other failures log out before the next attempt.
            		ChatConnection.getInstance().logoutConnection();
            		Log.e("ChatConnectionListener", "登陆失败，尝试重新登录：" + e.getMessage());
            		//尝试重新登陆
            		retryTimer.schedule(new ReloginTask(), retryDelay);
            	}
            }
		}
		
	}
    // 发送广播
    private void notifyXmppConnecting() {
        Log.e("ChatConnection", "发送登陆中广播");
        Intent intent = new Intent("xmpp.connecting");
        // Receivers can read the extra "xmpp.login.result", which this broadcast sets to "success"
        // before any login has completed.
        intent.putExtra("xmpp.login.result", "success");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    private void notifyXmppLoginSuccess() {
        Log.e("ChatConnection", "发送登陆成功广播");
        Intent intent = new Intent("xmpp.login.success");
        intent.putExtra("xmpp.login.result", "success");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    private void notifyXmppConnectionClosed() {
        Log.e("ChatConnection", "发送聊天服务器断开广播");
        Intent intent = new Intent("xmpp.connection.closed");
        // Only the closed broadcast sets the result extra to "closed".
        intent.putExtra("xmpp.login.result", "closed");
        MyApplication.getInstance().sendBroadcast(intent);
    }

   
}
