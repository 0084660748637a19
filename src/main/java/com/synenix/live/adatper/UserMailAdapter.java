package com.synenix.live.adatper;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.ChatManager;
import com.synenix.live.MainActivity;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.fragment.MailFragment;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.swipelayout.SimpleSwipeListener;
import com.synenix.live.widget.swipelayout.SwipeLayout;
import com.synenix.live.widget.swipelayout.adapters.BaseSwipeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mail list over two lists shown back to back, primaryUsers first and then secondaryUsers. Swiping
 * right reveals a delete action. Edit mode opens every row from the left edge.
 */
public class UserMailAdapter extends BaseSwipeAdapter {

    private ArrayList<ChatUser> primaryUsers;
    private ArrayList<ChatUser> secondaryUsers;
    private boolean editMode;
    private boolean allSelected;
    private MailFragment mailFragment;
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private Map<Integer, Long> lastClickTimes = new HashMap<>();
    private Set<Integer> selectedChatTargetIds = new HashSet<>();

    public UserMailAdapter(ArrayList<ChatUser> primary, ArrayList<ChatUser> secondary, MailFragment mailFragment) {
        this.primaryUsers = primary;
        this.secondaryUsers = secondary;
        this.mailFragment = mailFragment;
    }

    @Override
    public int getCount() {
        return primaryUsers.size() + secondaryUsers.size();
    }

    @Override
    public Object getItem(int pos) {
        // Positions past the primary list map into the secondary list. With 3 primary users,
        // position 5 is secondary index 2.
        return pos < primaryUsers.size() ? primaryUsers.get(pos) : secondaryUsers.get(pos - primaryUsers.size());
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(LokApp.getInstance()).inflate(R.layout.fragment_mail_list_item, parent, false);
        v.setTag(new MailItemHolder(v));
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        MailItemHolder holder = (MailItemHolder) convertView.getTag();
        final ChatUser chatUser = (ChatUser) getItem(position);
        // The assistant row (id -4) cannot be swiped, so it offers no delete action.
        holder.swipeLayout.setSwipeEnabled(!isAssistant(chatUser.mId));
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onStartClose(SwipeLayout layout) {
                super.onStartClose(layout);
                mailFragment.closeEditMode();
            }
        });

        if (editMode) {
            holder.swipeLayout.open(false, SwipeLayout.DragEdge.Left);
        } else {
            holder.swipeLayout.close(false);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeRightView);
        }

        // Read at bind time and captured by the delete click below.
        final int userId = AppUser.getInstance().getUser().getId();

        holder.swipeRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment removes the target. The removed user is then saved to preferences,
                // the list refreshed, and its unread count subtracted from the total.
                ChatUser removedChatUser = mailFragment.removeChatTarget(userId, chatUser.mId);
                ((MainActivity) mailFragment.getActivity()).getChatManager().saveDeletedIdInPreference(removedChatUser);
                notifyDataSetChanged();
                ((MainActivity) mailFragment.getActivity()).getChatManager().updateTotalUnreadNumBy(-chatUser.mUnreadNum);
            }
        });

        // assistant process
        if (isAssistant(chatUser.mId)) {
            //head
            ImageHelper.loadCircleImage("", holder.headView, R.drawable.ico_llzs);
        } else {
            //head
            int myselfSex = AppUser.getInstance().getUser().getSex();
            // Sex value 2 gets the male placeholder and noble badges when mNoble is non-zero. Any
            // other value gets the female placeholder with the badges hidden.
            if (myselfSex != 2) {
                ImageHelper.loadCircleImage(chatUser.mHeadImageUrl, holder.headView, R.drawable.ic_head_female);
                holder.crownView.setVisibility(View.GONE);
                holder.nobleCircleView.setVisibility(View.GONE);
            } else {
                ImageHelper.loadCircleImage(chatUser.mHeadImageUrl, holder.headView, R.drawable.ic_head_male);
                if (chatUser.mNoble == 0) {
                    holder.crownView.setVisibility(View.GONE);
                    holder.nobleCircleView.setVisibility(View.GONE);
                } else {
                    holder.crownView.setVisibility(View.VISIBLE);
                    holder.nobleCircleView.setVisibility(View.VISIBLE);
                }
            }
        }
        //unread
        if (chatUser.mUnreadNum > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(ChatManager.getUnreadText(chatUser.mUnreadNum));
        } else {
            // INVISIBLE rather than GONE, so the row keeps the badge's space.
            holder.unreadView.setVisibility(View.INVISIBLE);
        }
        //nickname
        holder.nicknameView.setText(chatUser.mNickname);
        //time and last msg
        if (chatUser.mMsgList.size() == 0) {
            // A user with no messages shows a fixed placeholder in both fields, because there is
            // no last message to read.
            holder.lastMsgView.setText("异常");
            holder.timeView.setText("异常");
        } else {
            ChatMessage message = chatUser.mMsgList.get(chatUser.mMsgList.size() - 1);

                // The last message is rendered as HTML. Voice, picture, gift, request and photo
                // messages are replaced by fixed labels.
                String lastMsg = message.mContent;
                if (message.isVoice()) {
                    lastMsg = "[语音]";
                } else if (message.isPicture()) {
                    lastMsg = "[图片]";
                } else if (message.isPresent()) {
                    lastMsg = "[礼物]";
                } else if (message.isRequestPresent() || message.isSysRequestPresent()) {
                    lastMsg = "[悄悄话]";
                } else if (message.isPhoto()) {
                    lastMsg = "[私密消息]";
                }
                holder.lastMsgView.setText(Html.fromHtml(lastMsg));
                holder.timeView.setText(formatTime(message.mTime));
        }
    }

    private String formatTime(long time) {
        // Messages from today show HH:mm and older ones show MM-dd. The check compares only month
        // and day, so the same date in another year also counts as today.
        if (isSameDay(time)) {
            return timeFormat.format(new Date(time));
        }
        return dayFormat.format(new Date(time));
    }

    private boolean isSameDay(long time) {
        return dayFormat.format(new Date()).equals(dayFormat.format(new Date(time)));
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public boolean isEditingMail() {
        return editMode;
    }

    public void setEditMailState(boolean edit) {
        this.editMode = edit;
        notifyDataSetChanged();
    }

    // 判断双击
    public boolean isDoubleClick(int position) {
        // True when the same position was clicked again within 500 ms. Every call records its own
        // time, so a third quick click also counts. The first click on a position compares against
        // 0 and returns false.
        long lastClickTime = 0;
        long timeD = 500;
        long nowClickTime = System.currentTimeMillis();
        if (lastClickTimes.get(position) == null)
            lastClickTime = 0;
        else
            lastClickTime = lastClickTimes.get(position);
        lastClickTimes.put(position, nowClickTime);
        if ((nowClickTime - lastClickTime >= 0) && (nowClickTime - lastClickTime <= timeD)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setAllSelected(boolean isSelectedAll) {
        allSelected = isSelectedAll;
        // The selection is rebuilt from scratch. Select-all adds every key of the ChatManager's
        // chat targets.
        selectedChatTargetIds.clear();
        if (allSelected) {
            selectedChatTargetIds.addAll(((MainActivity)mailFragment.getActivity()).getChatManager().getChatTargets().keySet());
        }
        notifyDataSetChanged();
        return true;
    }

    public Set<Integer> getSelectedChatTargetIdSet() {
        return selectedChatTargetIds;
    }

    /**
     * Only swaps the lists; the caller must still refresh the view.
     */
    public void refreshDate(ArrayList<ChatUser> primary, ArrayList<ChatUser> secondary){
        this.primaryUsers = primary;
        this.secondaryUsers = secondary;
    }

    /**
     * 判断是否是聊天列表中的小蜜蜂（id 为 -4）
     */
    private boolean isAssistant(int userId) {
        if (-4 == userId) return true;
        else return false;
    }

    //将小蜜蜂移到列表第一个位置
    public void setAssistantIndex() {
        // Moves the first assistant entry to index 0 of primaryUsers, taking it from
        // secondaryUsers if primaryUsers has none. Null entries are skipped.
        if (primaryUsers != null) {
            //先在第一个列表中查找
            int position = -1;
            for(int i = 0;i < primaryUsers.size();i++) {
                if ((primaryUsers.get(i) != null) && isAssistant(primaryUsers.get(i).mId)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                ChatUser robot = primaryUsers.get(position);
                //直接移除，然后加到第一个位置
                primaryUsers.remove(position);
                primaryUsers.add(0,robot);
            } else {
                for(int i = 0;i < secondaryUsers.size();i++) {
                    if ((secondaryUsers.get(i) != null) && isAssistant(secondaryUsers.get(i).mId)) {
                        primaryUsers.add(0, secondaryUsers.get(i));
                        secondaryUsers.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stored as the row tag in generateView and read back in fillValues.
     */
    private static class MailItemHolder {
        SwipeLayout swipeLayout;
        TextView timeView;
        TextView lastMsgView;
        TextView nicknameView;
        TextView unreadView;
        ImageView headView;
        View swipeRightView;
        View nobleCircleView;
        ImageView crownView;

        public MailItemHolder(View convertView) {
            swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
            timeView = (TextView) convertView.findViewById(R.id.tv_usermail_time);
            lastMsgView = (TextView) convertView.findViewById(R.id.tv_usermail_last_msg);
            nicknameView = (TextView) convertView.findViewById(R.id.tv_usermail_nickname);
            unreadView = (TextView) convertView.findViewById(R.id.tv_usermail_unread_num);
            headView = (ImageView) convertView.findViewById(R.id.img_usermail_head);
            swipeRightView = convertView.findViewById(R.id.swipe_right);
            nobleCircleView = convertView.findViewById(R.id.v_noble_circle);
            crownView = (ImageView) convertView.findViewById(R.id.iv_crown);
        }
    }
}
