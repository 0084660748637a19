/*
 * Shows a scrolling list of gift and chat log lines. Both log overloads create one LogAdapter and
 * attach it on first use, then append to it. The adapter keeps two parallel lists, items and
 * names, which grow together so that one position indexes both. getView builds either a gift row
 * or a message row, chosen by the item's runtime type.
 */
package com.synenix.live.present;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.LoggerMessageModel;
import com.synenix.live.present.bean.Present;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.SpannableStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：日志
 */

public class Logger extends ListView {

  /**
   * Null until the first log call, so a Logger that never logs has no adapter.
   */
  private LogAdapter adapter;

  public Logger(Context context) {
    super(context);
  }

  public Logger(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Logger(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void log(String user, Present present) {
    if (adapter == null) {
      adapter = new LogAdapter();
      setAdapter(adapter);
    }
    adapter.addItem(user, present);
  }

  public void log(LoggerMessageModel msg){
    if(adapter == null) {
      adapter = new LogAdapter();
      setAdapter(adapter);
    }
    adapter.addItem(msg);
  }

  private class LogAdapter extends BaseAdapter {

    private List<Object> items;
    /**
     * Last shortened name; it only carries the value from the truncation step to names.add.
     */
    private String lastName;
    /**
     * Display name per row, at the same index as items; chat rows store null because their name
     * comes from the model.
     */
    private List<String> names = new ArrayList<>();

    LogAdapter() {
      items = new ArrayList<>();
    }

    public void addItem(String name, Object present) {
      if (items == null) {
        return;
      }
      if (!TextUtils.isEmpty(name)) {
        // Names longer than four characters are cut to four plus an ellipsis, so "Alexander"
        // becomes "Alex...". Empty or null names are stored as given.
        if (name.length() > 4) {
          lastName = name.substring(0, 4) + "...";
        } else {
          lastName = name;
        }
      } else {
        lastName = name;
      }

      // Both lists grow together, and notifyDataSetChanged makes the ListView query getCount and
      // getView again.
      items.add(present);
      names.add(lastName);
      notifyDataSetChanged();
    }

    public void addItem(LoggerMessageModel msg){
      if(items == null){
        return;
      }

      items.add(msg);
      names.add(null);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LogItemHolder holder = null;
      // Row views are recycled; the holder kept in the tag avoids repeating findViewById when a
      // row is reused.
      if (convertView == null) {
        holder = new LogItemHolder();
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.layout_present_logger_item, parent, false);
        holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
        holder.messageView = (TextView) convertView.findViewById(R.id.tv_msg);
        holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);

        convertView.setTag(holder);
      } else {
        holder = (LogItemHolder) convertView.getTag();
      }

      Object item = items.get(position);
      if (item instanceof Present) {
        Present present = (Present) item;
        // For a gift row, the shortened name and the formatted gift name and count each get their
        // own colour, and the gift icon loads with a placeholder.
        SpannableStringBuilder builder = SpannableStringUtils.getBuilder(names.get(position))
            .setForegroundColor(getContext().getResources().getColor(R.color.text_ffa9))
            .append(
                getContext().getString(R.string.text_logger_item_msg, present.getName(), present.getCount()))
            .setForegroundColor(getContext().getResources().getColor(R.color.white)).create();

        holder.messageView.setText(builder);
        ImageHelper.loadImage(present.getImg(), holder.iconView, R.drawable.ic_present_placehold);
        holder.iconView.setVisibility(VISIBLE);
      } else if (item instanceof LoggerMessageModel) {
        LoggerMessageModel model = (LoggerMessageModel) item;
        SpannableStringBuilder builder = SpannableStringUtils
            .getBuilder(model.getName() + " ")
            .setForegroundColor(getContext().getResources().getColor(R.color.text_ffa9))
            .append(model.getMessage())
            .setForegroundColor(getContext().getResources().getColor(R.color.white))
            .create();
        holder.messageView.setText(builder);

        // Message rows hide the icon, which matters because a recycled row may come from a gift
        // row whose icon was visible.
        holder.iconView.setVisibility(GONE);
      }
      return convertView;
    }

    class LogItemHolder {

      TextView nameView;
      TextView messageView;
      ImageView iconView;

    }

  }

}
