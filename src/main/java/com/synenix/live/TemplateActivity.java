/*
 * Shows a list of text templates picked by the current user's sex and hands the tapped one back to
 * the calling activity. initViews reads one string resource and splits it on "|" into rows. It
 * feeds those rows to the inner adapter and hides the loading bar. On a tap it returns the row's
 * text under the "template" extra with RESULT_OK and finishes. The adapter reuses row views
 * through a holder and animates rows bound at a higher position than the previous one.
 */
package com.synenix.live;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class TemplateActivity extends AppCompatActivity{

    private ListView listView;
    private TemplateAdapter adapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_area);
        initViews();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.refresh_list_view);
        progressBar = (ProgressBar) findViewById(R.id.loadingBar);
        // A sex value of exactly 1 selects the male list; every other value, including 0, falls
        // through to the female list.
        int sex = AppUser.getInstance().getUser().getSex();
        String value;
        if (sex==1) {
            value = getResources().getString(R.string.content_male);
        } else {
            value = getResources().getString(R.string.content_female);
        }
        // split takes a regular expression, so the pipe must be escaped; "a|b|c" yields three
        // rows, and trailing empty pieces are dropped.
        String[] templates = value.split("\\|");
        adapter = new TemplateAdapter(this,templates);
        listView.setAdapter(adapter);
        // The rows come from a local resource, so the loading bar is hidden right away instead of
        // waiting on a request.
        progressBar.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns an element of the String array, so this cast
                // always holds.
                String t = (String)parent.getAdapter().getItem(position);
                Intent i = new Intent();
                i.putExtra("template",t);
                setResult(RESULT_OK,i);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    class TemplateAdapter extends BaseAdapter {

        private String[] items;
        /**
         * Index of the row bound most recently; it starts at 0 and drives the slide-in check in
         * getView.
         */
        private int lastPosition;

        public TemplateAdapter(Context context,String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, which is why the click handler reads the item by position
            // instead of by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.area_list_item, viewGroup, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(items[i]);
            // slide in rows when scrolling downwards
            if (lastPosition<i&&lastPosition!=0) {
                // Trace: binding row 1 right after row 0 does not animate because lastPosition is
                // still 0, while binding row 5 after row 4 does. The row starts at twice its own
                // height below its place and slides to 0 over 500 ms.
                ObjectAnimator.ofFloat(view, "translationY", new float[]{view.getHeight() * 2, 0f})
                        .setDuration(500).start();
            }
            lastPosition = i;
            return view;
        }

        /**
         * Caches the label so findViewById runs only once for each inflated row, not on every
         * rebind.
         */
        class ViewHolder {
            TextView label;
        }
    }

}
