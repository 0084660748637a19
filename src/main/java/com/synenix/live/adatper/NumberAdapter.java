/*
 * Shows CNumber records as calendar cells, each sized from the screen width and colored with the
 * text-color and background resources carried by its own record.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.CNumber;
import com.synenix.live.util.ApplicationUtil;

import java.util.List;

public class NumberAdapter extends BaseAdapter {
    private List<CNumber> numbers;
    private Context context;

    public NumberAdapter(Context context, List<CNumber> numbers) {
        this.context = context;
        this.numbers = numbers;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and the incoming convertView is discarded, so cells
        // are never reused.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_calendar, parent, false);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_number);
        textView.setText(numbers.get(position).getCNumber());

        // The cast works because inflating against the parent gives the root view layout params
        // generated by that parent, so the parent must be an AbsListView.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
        // Both sides start from screen width minus dip2px(64): width takes an eighth and height a
        // tenth, so a 800 px base gives 100 by 80. Integer division drops any remainder.
        params.width = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil.dip2px(64)) / 8;
        params.height = (ApplicationUtil.getScreenWidth(context) - ApplicationUtil.dip2px(64)) / 10;
        convertView.setLayoutParams(params);

        final CNumber cNumber = numbers.get(position);
        textView.setTextColor(ApplicationUtil.getColor(cNumber.getTextColorRes(), context));
        textView.setBackgroundResource(cNumber.getBackgroundColorRes());
        return convertView;
    }
}
