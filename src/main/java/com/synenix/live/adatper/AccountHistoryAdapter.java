/*
 * Lists remembered account uids in a popup, in reverse of the given set's iteration order, and
 * lets the user delete one. The uids are copied from the set into a list once; getView and
 * getItemId both read that list back to front. Tapping a row's delete icon removes the uid from
 * the list and refreshes the view. Then, on a shared executor, it rewrites the "account_history"
 * JSON array in the user's SharedPreferences without that uid.
 */
package com.synenix.live.adatper;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountHistoryAdapter extends BaseAdapter {

    /**
     * Holds the uids in the set's iteration order; it is the only in-memory copy, and delete
     * clicks change it on the UI thread.
     */
    private ArrayList<Integer> historyIds;

    public AccountHistoryAdapter(Set<Integer> uids) {
        historyIds = new ArrayList<>(uids);
    }

    @Override
    public int getCount() {
        return historyIds.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem always returns null, so callers read the uid through getItemId instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Row i maps to index count-1-i: with uids [10, 20, 30], row 0 returns 30 and row 2
        // returns 10.
        int position = getCount() - 1 - i;
        return historyIds.get(position);
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        AccountHistoryViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(LokApp.getInstance());
            convertView = inflater.inflate(R.layout.popwin_item,viewGroup,false);
            holder = new AccountHistoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AccountHistoryViewHolder) convertView.getTag();
        }
        final int position = getCount() - 1 - i;
        final int id = historyIds.get(position);
        holder.accountView.setText(id + "");
        // A new listener is set on every bind and captures this row's index and uid, so a recycled
        // view never deletes the entry it showed before.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyIds.remove(position);
                notifyDataSetChanged();
                // The preference rewrite is queued after the list update, so the row disappears at
                // once while the stored history changes in the background.
                removeHistoryEntry(id);
            }
        });
        return convertView;
    }

    private void removeHistoryEntry(final int uid) {
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = AppUser.getInstance().getSettings();
                    SharedPreferences.Editor editor = sp.edit();

                    // HistoryAccount
                    final String HISTORY_ACCOUNT_KEY = "account_history";
                    final String HISTORY_ACCOUNT_UID = "uid";
                    final String HISTORY_ACCOUNT_PW = "password";

                    String accounts = sp.getString(HISTORY_ACCOUNT_KEY, "[]");
                    AppLog.e("aaa", "loadAccountHistory");

                    // A LinkedHashMap keeps the stored order while one uid is removed. Duplicate
                    // uids in the stored array collapse into one entry holding the last password
                    // value. An object with no uid becomes key 0, because optInt defaults to 0.
                    LinkedHashMap<Integer, Integer> accountHistoryMap = new LinkedHashMap<>();

                    JSONArray array = new JSONArray(accounts);
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        int key = obj.optInt(HISTORY_ACCOUNT_UID);
                        int value = obj.optInt(HISTORY_ACCOUNT_PW);
                        accountHistoryMap.put(key, value);
                    }
                    accountHistoryMap.remove(uid);
                    AppLog.e("aaa", "accountHistoryMap: " + accountHistoryMap.keySet().toString());

                    JSONArray accountHistoryArray = new JSONArray();
                    for (Map.Entry<Integer, Integer> entry : accountHistoryMap.entrySet()) {
                        JSONObject object = new JSONObject();
                        object.put(HISTORY_ACCOUNT_UID, entry.getKey());
                        object.put(HISTORY_ACCOUNT_PW, entry.getValue());
                        accountHistoryArray.put(object);
                    }
                    AppLog.e("aaa", "saveAccountHistory: " + accountHistoryArray.length() + " entries");
                    editor.putString(HISTORY_ACCOUNT_KEY, accountHistoryArray.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static class AccountHistoryViewHolder {
        TextView accountView;
        ImageView deleteView;

        public AccountHistoryViewHolder(View view) {
            accountView = (TextView) view.findViewById(R.id.account);
            deleteView = (ImageView) view.findViewById(R.id.delete);
        }
    }
}
