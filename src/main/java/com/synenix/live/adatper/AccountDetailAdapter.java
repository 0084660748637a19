/*
 * Binds a list of AccountDetailBean records to rows of the account details layout, showing a
 * signed, coloured amount, a sub-type label, the balance after the entry and its time. getView
 * inflates a row only when no recycled view is passed in, keeps its four TextViews in a holder
 * stored as the view's tag, and then fills them from the bean at that position.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.R;
import com.synenix.live.bean.AccountDetailBean;

import java.util.List;

public class AccountDetailAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<AccountDetailBean> beans;
	private Context context;
	
	public AccountDetailAdapter(Context context, List<AccountDetailBean> beans) {
		this.beans = beans;
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Logging calls beans.toString(), so a null list fails here in the constructor rather than
		// later in getCount.
		AppLog.i("AccountAdapter", beans.toString());
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountDetailViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.activity_account_details_item,parent,false);
			holder = new AccountDetailViewHolder();
			holder.balanceView = (TextView) convertView.findViewById(R.id.tv_balance);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			holder.moneyView = (TextView) convertView.findViewById(R.id.tv_money);
			holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (AccountDetailViewHolder) convertView.getTag();
		}
		if(getCount() >0) {
			AccountDetailBean bean = beans.get(position);
			String type = bean.getType();
			// Type "1" draws the amount with a plus sign in the balance colour and type "2" with a
			// minus sign in green; any other type leaves the money text and colour untouched, so a
			// recycled row keeps what its previous bean set.
			if("1".equals(type)) {
				holder.moneyView.setTextColor(context.getResources().getColor(R.color.text_balance));
				holder.moneyView.setText("+"+bean.getAmount()+"元");
			} else if("2".equals(type)) {
				holder.moneyView.setTextColor(context.getResources().getColor(R.color.text_green));
				holder.moneyView.setText("-"+bean.getAmount()+"元");
			}
			holder.typeView.setText(bean.getSubType());
			holder.balanceView.setText("收益余额："+bean.getAccount()+"元");
			holder.dateView.setText(bean.getCtime());
		}
		return convertView;
	}
	
	private class AccountDetailViewHolder {
		private TextView moneyView;
		private TextView typeView;
		private TextView balanceView;
		private TextView dateView;
	}
}
