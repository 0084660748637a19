package com.synenix.live.db.manager;

import android.content.SharedPreferences;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.db.dao.ChatTargetDao;
import com.synenix.live.db.entity.ChatTarget;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.util.WebSocketUtil;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Saves and loads chat sessions. A target row is keyed by M_USER_ID and M_ID, and its messages are
 * keyed by M_USER_ID and M_TARGET_ID.
 */
public class ChatTargetManager extends BaseManager<ChatTarget> {

	public ChatTargetManager() {
		TAG = ChatTargetManager.class.getSimpleName();
	}

	public void insertChatTarget(int userId, ChatUser chatUser) {
		ChatTarget chatTarget = new ChatTarget();
		chatTarget.setValueByChatUser(userId, chatUser);
		insertObject(chatTarget);
	}

	/**
	 * If there are no messages, neither the messages nor the target are saved. The target row is
	 * inserted after its messages.
	 */
	public void saveTargetAllMessages(int userId, ChatUser targetUser) {
		if (targetUser.mMsgList != null && targetUser.mMsgList.size() > 0) {
			for (ChatMessage chatMessage : targetUser.mMsgList) {
				DaoUtils.getChatMessageManager().insertMessage(userId, chatMessage);
			}
			insertChatTarget(userId, targetUser);
		}
	}

	public void saveTargetLastMessage(int userId, ChatUser targetUser) {
		// mMsgList must not be empty, because get(size - 1) throws on an empty list.
		ChatMessage chatMessage = targetUser.mMsgList.get(targetUser.mMsgList.size() - 1);
		DaoUtils.getChatMessageManager().insertMessage(userId, chatMessage);

		// The row is deleted and inserted again rather than updated, so it gets a new key. The
		// delete matches on M_ID alone, so it removes this target's rows for every login user.
		deleteChatTarget(targetUser.mId);
		insertChatTarget(userId, targetUser);
	}

	public void updateChatTarget(int userId, ChatUser targetUser) {
		// Every row that matches is overwritten from targetUser, including its unread count.
		List<ChatTarget> list = queryObject(ChatTarget.class, "where M_USER_ID =" + userId + " AND M_ID =" + targetUser.mId);
		if (list != null && list.size() > 0) {
			for (ChatTarget chatTarget : list) {
				chatTarget.setValueByChatUser(userId, targetUser);
				updateObject(chatTarget);
			}
		}
	}

	public void resetUnreadNum(int userId, ChatUser targetUser) {
		List<ChatTarget> list = queryObject(ChatTarget.class, "where M_USER_ID =" + userId + " AND M_ID =" + targetUser.mId);
		if (list != null && list.size() > 0) {
			for (ChatTarget chatTarget : list) {
				chatTarget.setMUnreadNum(0);
				updateObject(chatTarget);
			}
		}
		// The stored flag is cleared only while fewer users than the limit have unread messages.
		// Its default of -1 counts as not cleared, so the first call still sends 0 to the server.
		if (getUnreadScriptUserCount() < UserScriptManager.getInstance().getReadMaxNum()) {
			SharedPreferences preferences = AppUser.getInstance().getSettings();
			String status_key = AppUser.getInstance().getUser().getId() + "message_max_status";
			int message_max_status = preferences.getInt(status_key, -1);
			if (message_max_status != 0) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(status_key, 0);
				editor.commit();
				WebSocketUtil.getInstance().sendUnReadMax(0);
			}
		}
	}

	/**
	 * Unlike resetUnreadNum, this clears the flag without checking the unread count.
	 */
	public void resetAllUnreadNum(int userId){
		List<ChatTarget> list = queryAllChatTargets(userId);
		if (list != null && list.size() > 0) {
			for (ChatTarget chatTarget : list) {
				chatTarget.setMUnreadNum(0);
				updateObject(chatTarget);
			}
		}

		SharedPreferences preferences = AppUser.getInstance().getSettings();
		String status_key = AppUser.getInstance().getUser().getId() + "message_max_status";
		int message_max_status = preferences.getInt(status_key, -1);
		if (message_max_status != 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(status_key, 0);
			editor.commit();
			WebSocketUtil.getInstance().sendUnReadMax(0);
		}
		AppLog.e("aaa", "resetAllUnreadNum --- getUnreadScriptUser:" + getUnreadScriptUserCount());
	}

	public void saveAVideoLog(int userId, ChatUser targetUser, String data, boolean isVideo, int callType) {
		ChatMessage callMessage = new ChatMessage(targetUser.mId);
		callMessage.mIsMine = isVideo;//put this message in mine
		callMessage.mTime = System.currentTimeMillis();
		callMessage.mContent = data;
		// If callType is 0 or less, the message keeps the content type that ChatMessage gives it
		// by default.
		if (callType > 0) {
			callMessage.mContentType = callType;
		}
		DaoUtils.getChatMessageManager().insertMessage(userId, callMessage);

		deleteChatTarget(targetUser.mId);
		insertChatTarget(userId, targetUser);
	}

	public void deleteChatTarget(int targetId) {
		List<ChatTarget> list1 = daoSession.queryBuilder(ChatTarget.class).where(ChatTargetDao.Properties.MId.eq(targetId)).list();
		if (list1 != null && list1.size() > 0) {
			for (ChatTarget chatTarget : list1) {
				deleteObject(chatTarget);
			}
		}
	}


	/**
	 * Only the messages currently held in targetUser.mMsgList are deleted.
	 */
	public void deleteChatTargetAndMessages(ChatUser targetUser) {
		deleteChatTarget(targetUser.mId);
		for (ChatMessage chatMessage : targetUser.mMsgList) {
			DaoUtils.getChatMessageManager().deleteObject(chatMessage);
		}
	}

	/**
	 * Empties both tables for every login user.
	 */
	public void deleteAllSafe() {
		deleteAll(ChatTarget.class);
		DaoUtils.getChatMessageManager().deleteAll(ChatMessage.class);
	}

	public ChatUser addOneTargetAllMsg(int userId, ChatTarget chatTarget) {
		ChatUser targetUser = new ChatUser();
		targetUser.mId = chatTarget.getMId();
		targetUser.mUnreadNum = chatTarget.getMUnreadNum();
		targetUser.mDistance = chatTarget.getMDistance();
		targetUser.mIsGetReply = chatTarget.getMIsGetReply() > 0;
		targetUser.mTotalStep = chatTarget.getMTotalStep();
		targetUser.mNickname = chatTarget.getMNickname();
		targetUser.mHeadImageUrl = chatTarget.getMHeadImageUrl();
		targetUser.mSpeakerId = chatTarget.getMSpeakerId();
		targetUser.mIsVip = chatTarget.getMIsVip() > 0;
		targetUser.mKeepLevel = chatTarget.getMKeepLevel();
		targetUser.mUserType = chatTarget.getMUserType();
		targetUser.mIsFiltered = chatTarget.getMIsFiltered() > 0;
		// mEnable and the red envelope flags are tested with == 1, while the others use > 0. For
		// the 0 and 1 values that setValueByChatUser writes, both tests give the same result.
		targetUser.mEnable = chatTarget.getMEnable() == 1;
		targetUser.mAudioPrice = chatTarget.getMAudioPrice();
		targetUser.mVideoPrice = chatTarget.getMVideoPrice();
		targetUser.mTitle = chatTarget.getMTitle();
		targetUser.mHaveRedEnvelope = chatTarget.getMHaveRedEnvelope() == 1;
		targetUser.mIsOpenRedEnvelope = chatTarget.getMIsOpenRedEnvelope() == 1;
		targetUser.mNoble = chatTarget.getNoble();
		int level = chatTarget.getMLevel();
		// A stored level of 0 or less is shown as 1; for example, 0 becomes 1.
		targetUser.mLevel = level <= 0 ? 1 : level;
		//load target all chat messages
		List<ChatMessage> listMsg = DaoUtils.getChatMessageManager().queryObject(ChatMessage.class
				, "where M_USER_ID=" + userId + " and M_TARGET_ID =" + targetUser.mId);
		// If the query fails, the list keeps whatever the new ChatUser started with.
		if (listMsg != null) {
			targetUser.mMsgList.clear();
			targetUser.mMsgList.addAll(listMsg);
		}
		return targetUser;
	}

	public LinkedHashMap<Integer, ChatUser> loadChatTargets(int userId) {
		AppUser.getInstance().getIsMsgSessionFiltered();
		LinkedHashMap<Integer, ChatUser> targetUsersListCollection = new LinkedHashMap<>();
		//数据库加载时，判断本地黑名单列表
		String blacklist = loadBlacklist();
		// For example, "12,34" gives 2.
		int blacklistCount = 0;
		if (blacklist != null) {
			//黑名单，以逗号分隔开，不能以空格分隔
			String[] ids = blacklist.split(",");
			blacklistCount = ids.length;
		}
		List<ChatTarget> list = queryObject(ChatTarget.class, "where M_USER_ID=" + userId);
		if (list != null) {
			int flagCount = 0;
			for (ChatTarget chatTarget : list) {
				//本地黑名单有数据，加载时，不加载本地黑名单用户
				if (blacklistCount > 0 && flagCount < blacklistCount) {
					// Wrapping both sides in commas stops partial matches. For example, ",13,34,"
					// does not contain ",3,".
					if (("," + blacklist + ",").contains("," + chatTarget.getMId() + ",")) {
						flagCount++;
						continue;
					}
				}
				ChatUser targetUser = addOneTargetAllMsg(userId, chatTarget);
				// LinkedHashMap keeps the order of the query. If an mId repeats, the later value
				// replaces the earlier one but keeps its first position.
				targetUsersListCollection.put(targetUser.mId, targetUser);
			}
		}
		return targetUsersListCollection;
	}

	/**
	 * Returns null if the query fails.
	 */
	public List<ChatTarget> queryAllChatTargets(int userId) {
		List<ChatTarget> list = null;
		try {
			list = daoSession.queryBuilder(ChatTarget.class).where(ChatTargetDao.Properties.MUserId.eq(userId)).list();
		}catch (Exception e){
			AppLog.e("aaa", e.toString());
		}
		return list;
	}

	public String loadBlacklist() {
		String blacklist = AppUser.getInstance().getSettings().getString("blacklist_" +
				AppUser.getInstance().getUser().getId(), null);
		return blacklist;
	}

	/**
	 * 将目标用户id追加到本地黑名单
	 */
	public void insertBlacklist(int id) {
		// Ids are appended with commas and never removed or deduplicated. For example, "12" with
		// 34 added becomes "12,34". The list is stored per login user.
		String blacklist = loadBlacklist();
		SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
		if (blacklist != null) {
			StringBuilder sb = new StringBuilder(blacklist);
			sb.append(",");
			sb.append(id);
			blacklist = sb.toString();
		} else {
			blacklist = id + "";
		}
		editor.putString("blacklist_" +
				AppUser.getInstance().getUser().getId(), blacklist);
		editor.apply();
	}

	/**
	 * Uses the same comma-separated format as the blacklist, under the whitelist_ key.
	 */
	public void insertWhiteList(int id) {
		String whitelist = loadWhiteList();
		SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
		if (whitelist != null) {
			StringBuilder sb = new StringBuilder(whitelist);
			sb.append(",");
			sb.append(id);
			whitelist = sb.toString();
		} else {
			whitelist = id + "";
		}
		editor.putString("whitelist_" +
				AppUser.getInstance().getUser().getId(), whitelist);
		editor.apply();
	}

	public String loadWhiteList() {
		String blacklist = AppUser.getInstance().getSettings().getString("whitelist_" +
				AppUser.getInstance().getUser().getId(), null);
		return blacklist;
	}

	private int getUnreadScriptUserCount() {
		int unreadScriptUserCount = 0;
		if (LokApp.getInstance().getMainActivity() != null
				&& LokApp.getInstance().getMainActivity().getChatManager() != null) {
			for (ChatUser user : LokApp.getInstance().getMainActivity().getChatManager().getUnreadList()) {
				// Users with id -4 are left out of the count.
				if (user.mId != ChatUser.ASISTAN_ID && user.mUnreadNum > 0)
					unreadScriptUserCount++;
			}
		}
		return unreadScriptUserCount;
	}
}
