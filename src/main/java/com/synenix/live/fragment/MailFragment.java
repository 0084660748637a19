package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synenix.live.AppUser;
import com.synenix.live.ChatActivity;
import com.synenix.live.ChatManager;
import com.synenix.live.MainActivity;
import com.synenix.live.R;
import com.synenix.live.adatper.UserMailAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.User;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.widget.RechargeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息 tab of MainActivity: the conversations that ChatManager keeps, unread first, with the
 * matchmaker's notices in a row of their own. Edit mode selects conversations for the delete
 * button of MainActivity's mail bar.
 */
public class MailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * orderFromType passed to the recharge dialog opened from this tab.
     */
    private static final int ORDER_FROM_MAIL = 9;

    private ListView mailListView;
    private TextView emptyText;
    private TextView editText;
    private TextView selectAllText;
    private TextView rechargeText;
    private View matchmakerLayout;
    private TextView matchmakerUnreadText;
    private UserMailAdapter mailAdapter;
    private boolean allSelected;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail, container, false);
        mailListView = (ListView) view.findViewById(R.id.lv_mail);
        emptyText = (TextView) view.findViewById(R.id.tv_mail_empty);
        editText = (TextView) view.findViewById(R.id.tv_mail_edit);
        selectAllText = (TextView) view.findViewById(R.id.tv_mail_select_all);
        rechargeText = (TextView) view.findViewById(R.id.tv_mail_recharge);
        matchmakerLayout = view.findViewById(R.id.rl_mail_matchmaker);
        matchmakerUnreadText = (TextView) view.findViewById(R.id.tv_mail_matchmaker_unread);
        ImageView matchmakerHead = (ImageView) view.findViewById(R.id.img_mail_matchmaker_head);
        ImageHelper.loadImage("", matchmakerHead, R.drawable.img_matchmaker_head);

        editText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        rechargeText.setOnClickListener(this);
        matchmakerLayout.setOnClickListener(this);

        ChatManager chatManager = getChatManager();
        mailAdapter = new UserMailAdapter(chatManager.getUnreadList(), chatManager.getReadList(), this);
        mailListView.setAdapter(mailAdapter);
        mailListView.setEmptyView(emptyText);
        mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMailClick(position);
            }
        });

        refreshRechargeBtn();
        notifyMailList();
        return view;
    }

    private ChatManager getChatManager() {
        return ((MainActivity) getActivity()).getChatManager();
    }

    /**
     * Rebuilds the list from ChatManager, assistant first. Callers may run off the main thread, so
     * the refresh is posted.
     */
    public void notifyMailList() {
        if (getActivity() == null || mailAdapter == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                ChatManager chatManager = getChatManager();
                mailAdapter.refreshDate(chatManager.getUnreadList(), chatManager.getReadList());
                mailAdapter.setAssistantIndex();
                mailAdapter.notifyDataSetChanged();
                ChatUser matchmaker = chatManager.getMatchmaker();
                matchmakerLayout.setVisibility(matchmaker.mMsgList.size() > 0 ? View.VISIBLE : View.GONE);
                refreshMatchMakerMsgNum(matchmaker.mUnreadNum);
            }
        });
    }

    public void refreshMatchMakerMsgNum(int num) {
        if (matchmakerUnreadText == null) {
            return;
        }
        if (num > 0) {
            matchmakerUnreadText.setVisibility(View.VISIBLE);
            matchmakerUnreadText.setText(ChatManager.getUnreadText(num));
        } else {
            matchmakerUnreadText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The recharge button stays for sex 1 users until they have bought gold.
     */
    public void refreshRechargeBtn() {
        if (rechargeText == null) {
            return;
        }
        User user = AppUser.getInstance().getUser();
        rechargeText.setVisibility(user.getSex() == 1 && user.getAlready_buy_gold() != 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends the message script that keeps the mail list going.
     */
    public void autoCancleTrusteeship() {
        UserScriptManager.getInstance().setStop(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mail_edit:
                if (mailAdapter.isEditingMail()) {
                    closeEditMode();
                } else {
                    openEditMode();
                }
                break;
            case R.id.tv_mail_select_all:
                allSelected = !allSelected;
                mailAdapter.setAllSelected(allSelected);
                selectAllText.setText(allSelected ? "取消全选" : "全选");
                getChatManager().setMailDeleteBtnEnable(!mailAdapter.getSelectedChatTargetIdSet().isEmpty());
                break;
            case R.id.tv_mail_recharge:
                new RechargeDialog(getActivity(), ORDER_FROM_MAIL, 0).show();
                break;
            case R.id.rl_mail_matchmaker:
                ChatUser matchmaker = getChatManager().getMatchmaker();
                getChatManager().readThisMail(matchmaker);
                refreshMatchMakerMsgNum(0);
                openChat(matchmaker);
                break;
        }
    }

    private void onMailClick(int position) {
        ChatUser chatUser = (ChatUser) mailAdapter.getItem(position);
        if (mailAdapter.isEditingMail()) {
            // In edit mode a tap selects the conversation for the delete button.
            if (!mailAdapter.getSelectedChatTargetIdSet().remove(chatUser.mId)) {
                mailAdapter.getSelectedChatTargetIdSet().add(chatUser.mId);
            }
            getChatManager().setMailDeleteBtnEnable(!mailAdapter.getSelectedChatTargetIdSet().isEmpty());
            return;
        }
        if (mailAdapter.isDoubleClick(position)) {
            return;
        }
        getChatManager().hideMainMessageTip();
        getChatManager().updateTotalUnreadNumBy(-chatUser.mUnreadNum);
        getChatManager().readThisMail(chatUser);
        mailAdapter.notifyDataSetChanged();
        openChat(chatUser);
    }

    private void openChat(ChatUser chatUser) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonChatTarget", new Gson().toJson(chatUser));
        ApplicationUtil.jumpToActivity(getActivity(), ChatActivity.class, bundle);
    }

    private void openEditMode() {
        mailAdapter.setEditMailState(true);
        editText.setText("完成");
        selectAllText.setVisibility(View.VISIBLE);
        getChatManager().showMailEditBtn(true);
    }

    public void closeEditMode() {
        if (mailAdapter == null) {
            return;
        }
        allSelected = false;
        mailAdapter.setAllSelected(false);
        mailAdapter.setEditMailState(false);
        editText.setText("编辑");
        selectAllText.setText("全选");
        selectAllText.setVisibility(View.GONE);
        getChatManager().showMailEditBtn(false);
    }

    /**
     * Deletes the conversations selected in edit mode, then leaves edit mode.
     */
    public void removeMails() {
        ChatManager chatManager = getChatManager();
        int userId = AppUser.getInstance().getUser().getId();
        List<Integer> ids = new ArrayList<>(mailAdapter.getSelectedChatTargetIdSet());
        for (int targetId : ids) {
            ChatUser removed = removeChatTarget(userId, targetId);
            if (removed != null) {
                chatManager.saveDeletedIdInPreference(removed);
                chatManager.updateTotalUnreadNumBy(-removed.mUnreadNum);
            }
        }
        closeEditMode();
        notifyMailList();
    }

    /**
     * Takes the conversation out of ChatManager's lists and deletes its row and all of this
     * user's messages with it from the store. Returns the removed target, or null when there was
     * none.
     */
    public ChatUser removeChatTarget(final int userId, final int targetId) {
        ChatManager chatManager = getChatManager();
        ChatUser removed = chatManager.getChatTargets().remove(targetId);
        ChatUser probe = new ChatUser();
        probe.mId = targetId;
        int index = chatManager.getUnreadList().indexOf(probe);
        if (index >= 0) {
            ChatUser listed = chatManager.getUnreadList().remove(index);
            removed = removed != null ? removed : listed;
        }
        index = chatManager.getReadList().indexOf(probe);
        if (index >= 0) {
            ChatUser listed = chatManager.getReadList().remove(index);
            removed = removed != null ? removed : listed;
        }
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                DaoUtils.getChatTargetManager().deleteChatTarget(targetId);
                List<ChatMessage> stored = DaoUtils.getChatMessageManager().queryObject(ChatMessage.class,
                        "where M_USER_ID=? and M_TARGET_ID=?", "" + userId, "" + targetId);
                DaoUtils.getChatMessageManager().deleteMultObject(stored, ChatMessage.class);
            }
        });
        return removed;
    }

    /**
     * Loads all of the target's stored messages into it off the main thread, then opens its chat.
     * It goes through MainActivity, since the tab may just have been added and not be attached yet.
     */
    public void asyncLoadTargetAllMessages(final int userId, final ChatUser chatTarget) {
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                final List<ChatMessage> stored = DaoUtils.getChatMessageManager().queryObject(ChatMessage.class,
                        "where M_USER_ID=? and M_TARGET_ID=?", "" + userId, "" + chatTarget.mId);
                final MainActivity mainActivity = LokApp.getInstance().getMainActivity();
                if (mainActivity == null) {
                    return;
                }
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stored != null) {
                            chatTarget.mMsgList.clear();
                            chatTarget.mMsgList.addAll(stored);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("jsonChatTarget", new Gson().toJson(chatTarget));
                        ApplicationUtil.jumpToActivity(mainActivity, ChatActivity.class, bundle);
                    }
                });
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            closeEditMode();
        } else {
            notifyMailList();
        }
    }
}
