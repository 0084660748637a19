/*
 * Builds one inflated item view per NearbyUser inside a caller-supplied LinearLayout and tracks
 * each item's selected state. hold() rebuilds the row, tagging each item view with its index and
 * each avatar ImageView with a TypeEnum value. select() shows or hides the highlight overlay and
 * updates that tag, and isSelected() reads the tag back, so the avatar's tag is the only record of
 * selection. Clicks are forwarded to the registered listener with the item's index, and selection
 * changes only through select(). hold() must run before select() or isSelected(), because both
 * index into the list it fills.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class DateObjectHolder {

    private Context context;
    private OnSelectChangeListener listener;
    private LinearLayout container;
    /**
     * Item views in index order; the position passed to select() and isSelected() indexes this
     * list and matches each view's integer tag.
     */
    private List<View> views;
    private List<NearbyUser> users;
    private int defaultHeadRes;

    private DateObjectHolder() {

    }

    /**
     * The placeholder avatar depends on the current user's sex: a value of 2 gives the male
     * drawable, and any other value gives the female one. AppUser must already hold a user, since
     * getUser() is dereferenced here.
     */
    public DateObjectHolder(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
        views = new ArrayList<>();
        users = new ArrayList<>();
        defaultHeadRes = AppUser.getInstance().getUser().getSex() == 2
                ? R.drawable.ic_head_male
                : R.drawable.ic_head_female;
    }

    /**
     * 添加选择状态改变监听
     *
     * @param listener 监听
     */
    public void addOnSelectChangeListener(OnSelectChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 存放数据
     *
     * @param users 主播数据
     */
    public void hold(List<NearbyUser> users) {
        // Replacing the previous items keeps the indices in views equal to the tags set below when
        // hold is called again.
        if (views.size() > 0) {
            views.clear();
            container.removeAllViews();
        }
        int count = users.size();
        for (int i = 0; i < count; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_publishing_center_item, null);
            // clickListener reads this integer tag back to report which item was tapped.
            view.setTag(i);
            ImageView img = (ImageView) view.findViewById(R.id.img_date_obj);
            // Every new item starts unselected; isSelected() checks this tag, not the overlay's
            // visibility.
            img.setTag(TypeEnum.NORMAL);
            ImageHelper.loadCircleImage(users.get(i).getHead_image(), img, defaultHeadRes);
            view.setOnClickListener(clickListener);
            container.addView(view);
            views.add(view);
        }
    }

    /**
     * 设置主播选择状态
     *
     * @param select   是否选择
     * @param position 位置
     */
    public void select(boolean select, int position) {
        if (select) {
            // position must lie within 0..views.size()-1, or List.get throws
            // IndexOutOfBoundsException.
            View view = views.get(position);
            View cover = view.findViewById(R.id.view_select_bg);
            ImageView icon = (ImageView) view.findViewById(R.id.img_selected);
            ImageView img = (ImageView) view.findViewById(R.id.img_date_obj);
            cover.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            img.setTag(TypeEnum.SELECTED);
        } else {
            View view = views.get(position);
            View cover = view.findViewById(R.id.view_select_bg);
            ImageView icon = (ImageView) view.findViewById(R.id.img_selected);
            ImageView img = (ImageView) view.findViewById(R.id.img_date_obj);
            cover.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
            img.setTag(TypeEnum.NORMAL);
        }
    }

    /**
     * 主播是否已经选中
     *
     * @param position 位置
     * @return true代表已选中
     */
    public boolean isSelected(int position) {
        View view = views.get(position);
        ImageView img = (ImageView) view.findViewById(R.id.img_date_obj);
        return (TypeEnum) img.getTag() == TypeEnum.SELECTED;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // hold() boxed the index as an Integer, and this cast unboxes it.
            int position = (int) v.getTag();
            if (listener != null) {
                // Every click reports select as true, whatever the item's current state;
                // isSelected(position) tells the actual state.
                listener.onSelectedChange(true, position);
            }
        }
    };

    public interface OnSelectChangeListener {
        /**
         * 监听主播选择状态
         *
         * @param select   true代表已选择
         * @param position 主播位置
         */
        void onSelectedChange(boolean select, int position);
    }

    public enum TypeEnum {
        /**
         * 主播状态
         */
        NORMAL, SELECTED
    }
}
