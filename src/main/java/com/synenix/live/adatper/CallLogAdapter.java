/*
 * Renders call log records as rows showing call type, start time, duration, money and both
 * parties' identifiers. Each row's TextViews are found once at inflation and kept in a holder on
 * the view's tag. getView then formats the bean at that position, using formatDuration for the
 * length and the current user's sex to choose between profit and fare.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.bean.CallLogBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	private List<CallLogBean> logs;
	private LayoutInflater inflater;
	
	public CallLogAdapter(Context context, List<CallLogBean> logs) {
		super();
		this.logs = logs;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return logs.size();
	}

	@Override
	public Object getItem(int position) {
		return logs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallLogViewHolder holder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_call_log, parent , false);
			holder = new CallLogViewHolder();
			holder.typeView = (TextView) convertView.findViewById(R.id.tv_call_type);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_start_time);
			holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.moneyView = (TextView) convertView.findViewById(R.id.tv_money);
			holder.idView = (TextView) convertView.findViewById(R.id.tv_call_id);
			holder.targetNameView = (TextView) convertView.findViewById(R.id.tv_call_target_name);
			holder.targetIdView = (TextView) convertView.findViewById(R.id.tv_call_target_id);
			convertView.setTag(holder);
		} else {
			holder = (CallLogViewHolder) convertView.getTag();
		}
		
		if(getCount() > 0){
			CallLogBean bean = logs.get(position);
			if(bean.getType() == 1){
				// 视频通话
				holder.typeView.setText("视频通话");
			}else{
				// 语音通话
				holder.typeView.setText("语音通话");
			}
			// A new formatter is made on each bind; it uses the device's default time zone, so the
			// same start time shows differently across zones.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			// Start time is in seconds; multiplying by 1000L yields milliseconds as a long, so
			// 1,600,000,000 s becomes 1,600,000,000,000 ms without int overflow.
			date.setTime(bean.getStart_time() * 1000L);
			String time = format.format(date);
			holder.timeView.setText(time);
			holder.durationView.setText("通话时长：" + formatDuration(bean.getDuration()));
			// Users with sex 2 see what the call earned them; everyone else sees what it cost.
			// AppUser's current user is read on every bind.
			if(AppUser.getInstance().getUser().getSex() == 2){
				holder.moneyView.setText("通话收益：" + bean.getProfit() +"金币");
			}else{
				holder.moneyView.setText("通话花销：" + bean.getFare() +"金币");
			}
			holder.idView.setText("ID：" + bean.getId());
			holder.targetNameView.setText("对方昵称：" + bean.getUser_name());
			holder.targetIdView.setText("用户ID：" + bean.getUser_id());
			
			
		}
		
		return convertView;
	}
	
	/**
	 * 根据时间的秒数，返回 格式化时间 xx:xx
	 * @return xx:xx
	 */
	private String formatDuration(int duration) {
		// Negative durations are clamped to 0, so they show as 00:00. Minutes are not wrapped into
		// hours: 125 s gives 02:05 and 3725 s gives 62:05.
		duration = duration >= 0 ? duration : 0;
		int minute = duration / 60;
		int second = duration % 60;
		String duration_text = "";
		duration_text = minute < 10 ? "0" + minute : "" + minute;
		duration_text += second < 10 ? ":0"	+ second: ":" + second;
		return duration_text;
	}

	private class CallLogViewHolder {
		private TextView typeView;
		private TextView timeView;
		private TextView durationView;
		private TextView moneyView;
		private TextView idView;
		private TextView targetNameView;
		private TextView targetIdView;
	}
}
