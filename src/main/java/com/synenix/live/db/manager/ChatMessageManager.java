/*
 * Stores chat messages through the shared greenDAO session, logging each message before it is
 * written.
 */
package com.synenix.live.db.manager;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.bean.ChatMessage;

public class ChatMessageManager extends BaseManager<ChatMessage> {

	public ChatMessageManager() {
		TAG = ChatMessageManager.class.getSimpleName();
	}


	public boolean insertMessage(int userId, ChatMessage chatMessage) {
		try {
			// Stamps the owning user onto the message before the insert, so the caller's object is
			// changed even if the insert then fails.
			chatMessage.mUserId = userId;
			AppLog.e("aaa", "insertMessage --- chatMessage:" + chatMessage.toString());
			manager.getDaoSession().insert(chatMessage);
		}catch (Exception e){
			AppLog.e("aaa", e.toString());
		}
		return false;
	}

	public boolean updateScriptStatus(ChatMessage chatMessage) {
		try {
			AppLog.e("aaa", "updateScriptStatus --- chatMessage:" + chatMessage.toString());
			manager.getDaoSession().update(chatMessage);
		}catch (Exception e){
			AppLog.e("aaa", e.toString());
		}
		return false;
	}
}
