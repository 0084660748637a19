/*
 * Drives one paid call as a message loop. Public methods post messages to an EngineHandler, which
 * runs a one-second call timer, a 60-second overall timeout, the call, answer, start and hang-up
 * HTTP requests, and a 6-second alive poll, reporting outcomes to an ITelnetEventCallback.
 * ITelnetEngineBuilder.create makes an engine, and destroy clears its pending messages and drops
 * the callback so late HTTP replies are ignored. Only one of the two alive loops can start per
 * engine. Starting it, roger() or removeTimeoutMessage() cancels the overall timeout.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.bean.Call;
import com.synenix.live.support.SViEAndroidGLES20;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ITelnetEngine {

	/**
	 * Error codes passed to onError, one per request kind.
	 */
	public static final int ERROR_HANGUP = 100;
	public static final int ERROR_CALL = 101;
	public static final int ERROR_ANSWER = 102;
	public static final int ERROR_LAUNCH_ALIVE = 103;
	public static final int ERROR_ANSWER_ALIVE = 104;
	
	private EngineHandler handler = null;
	
	private Call currentCall;
	
	/**
	 * Becomes 1 after roger() and is sent as the "roger" parameter on every roger-param request.
	 */
	private int rogerState = 0;
	
	private boolean started;
	
	/**
	 * Shared by launchAlive and answerAlive, so only the first of them starts polling, once per
	 * engine.
	 */
	private boolean aliveSent;
	
	/**
	 * Built once by getRogerParams, so user_id, type and call_id are fixed at first use; only
	 * roger is refreshed afterwards.
	 */
	private AsyncHttpHelper.RequestParams requestParams = null;
	
	/**
	 * Last screenshot_interval from an alive poll reply, reset to 0 on a failed request or a reply
	 * without code 200 or data.
	 */
	private int screenshotInterval;
	
	private ITelnetEngine(Context context, Call call, ITelnetEventCallback callback) {
		if (handler == null) {
			handler = new EngineHandler(context, callback);
			currentCall = call;
			started = false;
			aliveSent = false;
		}
	}
	
	public static class ITelnetEngineBuilder {

		/**
		 * The engine that destroy() releases; each create replaces it with the new engine.
		 */
		private static ITelnetEngine instance = null;

		public static synchronized ITelnetEngine create(Context context,
				Call call, ITelnetEventCallback callback) {
			// A null context yields null, so callers must check the result.
			if (context == null) {
				return null;
			}
			instance = new ITelnetEngine(context, call, callback);
			return instance;
		}

		public static synchronized void destroy() {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}

		/* 渲染View */
		public static SurfaceView CreateRendererView(Context activity) {
			SurfaceView surfaceView = null;
			// Uses the GL renderer view when the device supports it, otherwise a plain
			// SurfaceView.
			if (SViEAndroidGLES20.IsSupported(activity)) {
				surfaceView = new SViEAndroidGLES20(activity);
			} else {
				surfaceView = new SurfaceView(activity);
			}

			surfaceView.setVisibility(View.VISIBLE);
			return surfaceView;
		}
	}
	
	public void startTimer() {
		// started makes this run once per engine. The first tick fires at once and then every
		// second, and TIME_OUT fires after 60000 ms unless something cancels it.
		if (handler != null && !started) {
			started = true;
			handler.sendEmptyMessage(EngineHandler.CALL_TIMER);
			handler.sendEmptyMessageDelayed(EngineHandler.TIME_OUT, 60000);//总体超时时间1分钟
		}
	}
	
	public void resetTimer() {
		if (handler != null && started) {
			// Ignored before startTimer, since no count is running yet.
			handler.sendEmptyMessage(EngineHandler.CALL_TIMER_RESET);
		}
	}
	
	public void call() {
		if (handler != null) {
			handler.sendEmptyMessage(EngineHandler.MSG_CALL);
		}
	}

	public void answer(int callId) {
		if (handler != null) {
			// The call id travels in arg1 so the handler can store it before roger params are
			// built.
			Message msg = Message.obtain();
			msg.what = EngineHandler.MSG_ANSWER;
			msg.arg1 = callId;
			handler.sendMessage(msg);
		}
	}
	
	public void launchStart() {
		if (handler != null) {
			
		}
	}
	
	public void launchAlive() {
		// Checks and sets the same aliveSent flag as answerAlive, so a second call to either is
		// ignored.
		if (handler != null && !aliveSent) {
			aliveSent = true;
			handler.sendEmptyMessage(EngineHandler.MSG_LAUNCH_ALIVE);
			handler.removeMessages(EngineHandler.TIME_OUT);
		}
	}
	
	public void answerAlive() {
		// Same shared guard as launchAlive, so only one alive loop ever runs per engine.
		if (handler != null && !aliveSent) {
			aliveSent = true;
			handler.sendEmptyMessage(EngineHandler.MSG_ANSWER_ALIVE);
			handler.removeMessages(EngineHandler.TIME_OUT);
		}
	}
	
	public void roger() {
		// Later polls send roger=1, and the overall timeout is cancelled.
		rogerState = 1;
		handler.removeMessages(EngineHandler.TIME_OUT);
	}
	
	public void uiHangup() {
		if (handler != null) {
			handler.sendEmptyMessage(EngineHandler.MSG_HANG_UP);
		}
	}
	
	private void release() {
		// Removes every pending timer, timeout and poll message and drops the callback, so replies
		// already in flight return early; with handler null, the null-checked posting methods then
		// do nothing.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.clearCallback();
			handler = null;
		}
	}
	
	public boolean isRoger() {
		return rogerState == 1;
	}
	
	public int getScreenshotInterval() {
		return screenshotInterval;
	}

	public void removeTimeoutMessage() {
		handler.removeMessages(EngineHandler.TIME_OUT);
	}
	
	private class EngineHandler extends Handler {

		private ITelnetEventCallback callback;
		
		/**
		 * Weak, so the engine does not keep the Context alive; once it is gone, handleMessage
		 * drops messages, which also stops the self-reposting timer and polls.
		 */
		private WeakReference<Context> contextRef;

		private int callId;
		
		private int timeCount;
		
		/**
		 * Alive requests sent since the last successful reply; both poll loops share it.
		 */
		private int pollingCount;
		
		private static final int TIME_OUT = 1;
		private static final int CALL_TIMER = 2;
		private static final int MSG_CALL = 3;
		private static final int MSG_ANSWER = 4;
		private static final int MSG_HANG_UP = 5;
		private static final int MSG_LAUNCH_ALIVE = 6;
		private static final int MSG_ANSWER_ALIVE = 7;
		private static final int LAUNCH_START = 8;
		private static final int CALL_TIMER_RESET = 9;
		
		public EngineHandler(Context context, ITelnetEventCallback callback) {
			contextRef = new WeakReference<Context>(context);
			this.callback = callback;
			callId = -1;
			timeCount = 0;
			pollingCount = 0;
		}

		@Override
		public void handleMessage(Message msg) {
			if (contextRef.get() != null) {
				processMessage(msg);
			}
		}

		private void processMessage(Message msg) {
			if (callback != null) {
				switch (msg.what) {
				case TIME_OUT:
					// Clears all pending ticks and polls before reporting, so nothing fires after
					// onTimeout.
					removeCallbacksAndMessages(null);
					callback.onTimeout();
					break;
				case CALL_TIMER:
					// Each tick reports the new count and re-posts itself 1000 ms later, so three
					// ticks report 1, 2, 3.
					timeCount++;
					callback.onTimeCount(timeCount);
					sendEmptyMessageDelayed(CALL_TIMER, 1000);
					break;
				case CALL_TIMER_RESET:
					// Only zeroes the count; the tick loop keeps running, so the next tick reports
					// 1.
					timeCount = 0;
					break;
				case MSG_CALL:
					requestCall();
					break;
				case MSG_ANSWER:
					int cId = msg.arg1;
					requestAnswer(cId);
					break;
				case LAUNCH_START:
					requestStart();
					break;
				case MSG_LAUNCH_ALIVE:
					pollLaunchAlive();
					// Re-posts every 6000 ms whatever the reply, until a timeout, a hangup result,
					// a hang-up request or release clears the queue.
					sendEmptyMessageDelayed(MSG_LAUNCH_ALIVE, 6000);
					break;
				case MSG_ANSWER_ALIVE:
					pollAnswerAlive();
					sendEmptyMessageDelayed(MSG_ANSWER_ALIVE, 6000);
					break;
				case MSG_HANG_UP:
					// Clears the timer and polls first so none runs during the hang-up request.
					removeCallbacksAndMessages(null);
					requestHangUp();
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * 呼叫
		 */
		private void requestCall() {
			AppAsyncHttpHelper.httpsGet("/app/paycall/call.php",
					getCallParams(), new AsyncHttpHelper.OnHttpListener() {
						@Override
						public void onHttpListener(boolean arg0, Object arg1) {
							handleResponse(arg0, (JSONObject) arg1);

						}

						public void handleResponse(boolean status,
												   JSONObject object) {

							Log.e("aaa", "CALL:" + object);

							if (callback == null) {
								return;
							}

							if (!status) {
								callback.onError(ERROR_CALL, "网络连接不可用");
							} else {
								int code = object.optInt("code");
								if (code == 200) {
									JSONObject data = object.optJSONObject("data");
									if (data != null) {
										JSONObject msg = data.optJSONObject("msg");
										int result = data.optInt("result");
										// Result 0 when the local user's sex is 1 triggers the
										// guide prompt instead of an error.
										if (result == 0 && AppUser.getInstance().getUser().getSex() == 1){
											callback.onGuide();
										} else if (msg != null) {
											// Stored before the result check; it must be set
											// before getRogerParams first runs, because that build
											// fixes call_id.
											callId = msg.optInt("call_id");
											if (result == 1) {
												// The start request follows 30000 ms after a
												// successful call unless a hang-up, timeout or
												// hangup result clears the queue first.
												sendEmptyMessageDelayed(LAUNCH_START, 30000);
												callback.onCall(result, callId,
														msg.optString("channelKey"));
											}else{
												callback.onError(ERROR_CALL, object.optString("desc"));
											}
										} else {
											callback.onError(ERROR_CALL,  object.optString("desc"));
										}
									} else {
										callback.onError(ERROR_CALL, object.optString("desc"));
									}
								} else {
									callback.onError(ERROR_CALL, object.optString("desc"));
								}
							}
						}
					});
		}

		/**
		 * 接听
		 * @param callId
		 */
		private void requestAnswer(int callId) {
			// Set before getRogerParams so a first-time build captures this id as call_id.
			this.callId = callId;
			AppAsyncHttpHelper.httpsGet("/app/paycall/answer.php",
					getRogerParams(), new AsyncHttpHelper.OnHttpListener() {
						@Override
						public void onHttpListener(boolean arg0, Object arg1) {
							handleResponse(arg0, (JSONObject) arg1);

						}

						public void handleResponse(boolean status,
												   JSONObject object) {
							AppLog.e("aaa", "ANSWER:" + object);

							if (callback == null) {
								return;
							}

							if (!status) {
								callback.onError(ERROR_ANSWER, "网络连接不可用");
							} else {
								int code = object.optInt("code");
								if (code == 200) {
									JSONObject data = object.optJSONObject("data");
									if (data != null) {
										JSONObject msg = data.optJSONObject("msg");
										if (msg != null) {
											// Only result 1 with a msg object counts as answered;
											// anything else reports ERROR_ANSWER with the server's
											// desc.
											if (data.optInt("result") == 1) {
												callback.onAnswer(data.optInt("result"),
														msg.optString("channelKey"));
											} else {
												callback.onError(ERROR_ANSWER, object.optString("desc"));
											} 
										} else {
											callback.onError(ERROR_ANSWER, object.optString("desc"));
										}
									} else {
										callback.onError(ERROR_ANSWER, object.optString("desc"));
									}
								} else {
									callback.onError(ERROR_ANSWER, object.optString("desc"));
								}
							}
						}
					});
		}

		private void requestStart() {
			// No listener is given, so this reply is never read.
			AppAsyncHttpHelper.httpsGet("/app/paycall/start.php",
					getRogerParams(), null);
		}
		
		/**
		 * 发起端轮询: 连续6次无响应时提示超时，第7次报错
		 */
		private void pollLaunchAlive() {
			
			// Trace with no replies: each tick sends a request and the count goes 1 to 6. At count
			// 6, onPollingTimeout fires and a seventh request is sent. From then on, each tick
			// sees 7, reports ERROR_LAUNCH_ALIVE and sends nothing until a reply resets the count.
			if (pollingCount == 6) {
				if (callback != null) {
					callback.onPollingTimeout();
				}
			}
			if (pollingCount == 7 && callback != null) {
				callback.onError(ERROR_LAUNCH_ALIVE, "网络不给力");
			} else {
				pollingCount++;
			AppAsyncHttpHelper.httpsGet("/app/paycall/launch_alive.php",
					getRogerParams(), new AsyncHttpHelper.OnHttpListener() {
						@Override
						public void onHttpListener(boolean arg0, Object arg1) {
							handleResponse(arg0, (JSONObject) arg1);

						}

						public void handleResponse(boolean status,
												   JSONObject object) {

							Log.e("aaa", "LAUNCH_ALIVE:" + object);

							if (callback == null) {
								return;
							}

							if (!status) {
								screenshotInterval = 0;
								callback.onError(ERROR_LAUNCH_ALIVE,
										"网络连接不可用，通话中断");
							} else {
								// A good reply after six or more unanswered requests reports
								// recovery before the count is reset.
								if (pollingCount >= 6 && callback != null) {
									callback.onPollingResume();
								}
								
								pollingCount = 0;
								
								int code = object.optInt("code");
									if (code == 200) {
										JSONObject data = object.optJSONObject("data");
										if (data != null) {
											int result = data.optInt("result");
											screenshotInterval = data.optInt("screenshot_interval");
											// Result -1 or 1 ends the call through notifyHangup, 2
											// reports an error, and other values leave polling
											// running.
											if (result == -1 || result == 1) {
												notifyHangup(data.optJSONObject("msg"),
														object.optString("desc"));
											} else if (result == 2) {
												callback.onError(ERROR_LAUNCH_ALIVE,
														object.optString("desc"));

											}
										} else {
											screenshotInterval = 0;
											callback.onError(ERROR_LAUNCH_ALIVE,
													object.optString("desc"));
										}
									} else {
										screenshotInterval = 0;
										callback.onError(ERROR_LAUNCH_ALIVE,
												object.optString("desc"));
									}
							}
						}
					});
			}
		}

		/**
		 * 接听端轮询: 连续6次以上无响应时提示超时
		 */
		private void pollAnswerAlive() {
			
			// Unlike the launch poll, this keeps sending and reports onPollingTimeout on every
			// tick once six or more requests are unanswered.
			if (pollingCount >= 6 && callback != null) {
				callback.onPollingTimeout();
			}
			pollingCount++;
			AppAsyncHttpHelper.httpsGet("/app/paycall/answer_alive.php",
					getRogerParams(), new AsyncHttpHelper.OnHttpListener() {

						@Override
						public void onHttpListener(boolean arg0, Object arg1) {
							handleResponse(arg0, (JSONObject) arg1);

						}

						public void handleResponse(boolean status,
												   JSONObject object) {

							Log.e("aaa", "ANSWER_ALIVE:" + object);
							if (callback == null) {
								return;
							}
							
							if (!status){
								screenshotInterval = 0;
								callback.onError(ERROR_ANSWER_ALIVE,
										"网络连接不可用，通话中断");
							} else{
								if (pollingCount >= 6 && callback != null) {
									callback.onPollingResume();
								}
								
								pollingCount = 0;
								
								int code = object.optInt("code");
								if (code == 200) {
									JSONObject data = object.optJSONObject("data");
									if (data != null) {
										int result = data.optInt("result");
										screenshotInterval = data.optInt("screenshot_interval");
										if (result == -1 || result == 1) {
											notifyHangup(data.optJSONObject("msg"),
													object.optString("desc"));
										} else if (result == 2) {
											callback.onError(ERROR_ANSWER_ALIVE,
													object.optString("desc"));

										}
									} else {
										screenshotInterval = 0;
										callback.onError(ERROR_ANSWER_ALIVE,
												object.optString("desc"));
									}
								} else {
									screenshotInterval = 0;
									callback.onError(ERROR_ANSWER_ALIVE,
											object.optString("desc"));
								}
							}
						}
					});
		}

		private void notifyHangup(JSONObject msg, String error) {
			// Stops the timer, timeout and polls so no tick or poll follows onHangup.
			removeCallbacksAndMessages(null);
			if (callback != null) {
				callback.onHangup(msg, error);
			}
		}
		
		/**
		 * 挂断
		 */
		private void requestHangUp() {
			AppAsyncHttpHelper.httpsGet("/app/paycall/hang_up.php",
					getRogerParams(), new AsyncHttpHelper.OnHttpListener() {
						@Override
						public void onHttpListener(boolean arg0, Object arg1) {
							handleResponse(arg0, (JSONObject) arg1);

						}

						public void handleResponse(boolean status,
												   JSONObject object) {

							if (callback == null) {
								return;
							}
							
							if (!status) {
								callback.onError(ERROR_HANGUP, "网络连接不可用");
							} else {
								int code = object.optInt("code");
								if (code == 200) {
									JSONObject data = object.optJSONObject("data");
									if (data != null) {
										int result = data.optInt("result");
										// Result -1, like code 400 below, ends the call with no
										// msg or error; result 1 passes the reply's msg instead.
										if (result == -1) {
											notifyHangup(null, null);
										} else if (result == 1) {
											notifyHangup(data.optJSONObject("msg"), null);
										} else {
											callback.onError(ERROR_HANGUP, object.optString("desc"));
										}
									} else {
										callback.onError(ERROR_HANGUP, object.optString("desc"));
									}
								} else if (code == 400) {
									notifyHangup(null, null);
								} else {
									callback.onError(ERROR_HANGUP, object.optString("desc"));
								}
							}
						}
					});
		}

		private AsyncHttpHelper.RequestParams getCallParams() {
			AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
			// Unlike roger params, these are rebuilt on every call from the current Call.
			params.put("user_id", currentCall.getAVideo().getId());
			params.put("type", "" + currentCall.getType());
			params.put("is_call_mass", "" + currentCall.getCallMass());
			AppLog.e("aaa", "getCallParams -------->" + params);
			return params;
		}

		private AsyncHttpHelper.RequestParams getRogerParams() {
			if (requestParams == null) {
				requestParams = new AsyncHttpHelper.RequestParams();
				requestParams.put("user_id", currentCall.getAVideo().getId());
				requestParams.put("type", "" + currentCall.getType());
				requestParams.put("call_id", "" + callId);
			}
			// The cached object is changed in place, so each request carries the current
			// rogerState.
			requestParams.put("roger", "" + rogerState);
			return requestParams;
		}
		
		private void clearCallback() {
			callback = null;
		}
	}
	
}
