/*
 * Binds withdrawal records to list rows that show a date, an amount and a status label whose text
 * and color follow the record's status code. getView inflates a row only when no recycled view is
 * given and stores its three text views in a WithdrawViewHolder tag. After that, every call
 * rebinds all three fields from the record at that position. The context is kept only to read
 * status colors from resources.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.WithdrawBean;

import java.util.List;

public class WithdrawAdapter extends BaseAdapter
{
    private List<WithdrawBean> withdrawList;
    private Context context;
    private LayoutInflater inflater;

    public WithdrawAdapter(Context context, List<WithdrawBean> withdrawList)
    {
        this.context = context;
        this.withdrawList = withdrawList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return withdrawList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Unlike getItemId, which returns the position, this returns the record itself, so callers
        // can cast it to WithdrawBean.
        return withdrawList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        WithdrawViewHolder holder;
        if (convertView == null)
        {
            holder = new WithdrawViewHolder();
            convertView = inflater.inflate(R.layout.activity_withdraw_accout_item, parent, false);
            holder.dateView = convertView.findViewById(R.id.tv_withdraw_account_ymd);
            holder.amountView = convertView.findViewById(R.id.tv_withdraw_account_money);
            holder.statusView = convertView.findViewById(R.id.tv_withdraw_account_status);
            convertView.setTag(holder);
        }
        else
        {
            holder = (WithdrawViewHolder) convertView.getTag();
        }

        // Codes "0" to "5" each set their own fixed label. "2" is colored text_20, "3" and "5"
        // text_balance, and "0", "1" and "4" text_dark_tip. For any other value, null included, no
        // branch runs, and the status view keeps whatever text and color it was inflated with or
        // last bound to.
        String status = withdrawList.get(position).getStatus();
        if ("0".equals(status))
        {
            holder.statusView.setText("未处理");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_dark_tip));
        }
        else if ("1".equals(status))
        {
            holder.statusView.setText("已申请");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_dark_tip));
        }
        else if ("2".equals(status))
        {
            holder.statusView.setText("已打款");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_20));
        }
        else if ("3".equals(status))
        {
            holder.statusView.setText("已拒绝");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_balance));
        }
        else if ("4".equals(status))
        {
            holder.statusView.setText("正在打款");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_dark_tip));
        }
        else if ("5".equals(status))
        {
            holder.statusView.setText("打款失败");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.text_balance));
        }
        // The amount is joined as-is to a fixed suffix, so a null amount shows the word null
        // before it. The date string is shown without any formatting.
        holder.amountView.setText(withdrawList.get(position).getAmount() + "元");
        holder.dateView.setText(withdrawList.get(position).getCdate());
        return convertView;
    }

    /**
     * Holds a row's three text views so recycled rows skip findViewById; an instance lives in the
     * row's tag from first inflation on.
     */
    private class WithdrawViewHolder
    {
        private TextView dateView;
        private TextView amountView;
        private TextView statusView;
    }
}
