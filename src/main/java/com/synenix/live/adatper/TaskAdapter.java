/*
 * Binds each task model to an item_task row: its title, a status label chosen from the status
 * code, and a current/complete progress counter. getView reuses convertView and finds its three
 * text views through ViewHolder.get, which caches them on the row's tag, so nothing else may use
 * that tag. The data list and inflater are inherited from CommonBaseAdapter.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.TaskModel;

import java.util.List;

public class TaskAdapter extends CommonBaseAdapter<TaskModel> {

    public TaskAdapter(List<TaskModel> data, Context context) {
        super(data, context);
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        final TaskModel model = data.get(position);
        View v = null;
        if (convertView == null) {
            // With a null parent, the layout_ attributes on item_task's root are not applied.
            v = inflater.inflate(R.layout.item_task, null);
        } else {
            v = convertView;
        }
        TextView textView = ViewHolder.get(v, R.id.tv_task_content);
        TextView progressTextView = ViewHolder.get(v, R.id.tv_task_progress);
        TextView taskStatusTextView = ViewHolder.get(v, R.id.tv_task);

        textView.setText(model.getTitle());

        setStatusText(model.getStatus(), taskStatusTextView);

        setProgressText(model, progressTextView);

        return v;
    }

    // 状态文字
    private void setStatusText(String status, TextView taskStatusTextView) {
        // Status is compared as a string, so a null status falls to the last branch. "0" is
        // selected and enabled, and "1" is enabled but not selected. "2" and any other value are
        // disabled and keep whatever selected state the reused view already had.
        if ("0".equals(status)) {
            taskStatusTextView.setText(R.string.not_receive);
            taskStatusTextView.setSelected(true);
            taskStatusTextView.setEnabled(true);
        } else if ("1".equals(status)) {
            taskStatusTextView.setText(R.string.receive);
            taskStatusTextView.setSelected(false);
            taskStatusTextView.setEnabled(true);
        } else if ("2".equals(status)) {
            taskStatusTextView.setText(R.string.has_receive);
            taskStatusTextView.setEnabled(false);
        } else {
            taskStatusTextView.setText(R.string.has_finish);
            taskStatusTextView.setEnabled(false);
        }
    }

    // 进度文字
    private void setProgressText(TaskModel model, TextView progressTextView) {
        // Type 1 tasks show no counter. Any other type shows, for example, current 3 and complete
        // 10 as "3/10".
        if (model.getType() != 1) {
            StringBuffer progressBuffer = new StringBuffer();
            progressBuffer.append(model.getCurrent()).append("/")
                    .append(model.getComplete());
            progressTextView.setText(progressBuffer.toString());
        } else {
            progressTextView.setText("");
        }
    }

}
