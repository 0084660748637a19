/*
 * Receives events from ITelnetEngine's handler: timer ticks and timeout, call, answer and hangup
 * results, numbered errors, polling stall and recovery, and the guide prompt.
 */
package com.synenix.live.util;

import org.json.JSONObject;

public interface ITelnetEventCallback {
	
	public void onTimeout();
	
	public void onTimeCount(int second);
	
	public void onCall(int result, int callId, String channelKey);
	
	public void onAnswer(int result, String channelKey);
	
	public void onHangup(JSONObject msg, String error);
	
	public void onError(int errCode, String message);
	
	public void onStart();
	
	public void onPollingTimeout();
	
	public void onPollingResume();
	
	public void onGuide();
}
