/*
 * Supplies one activity_privilege_items row per UserDetails entry, inflating a row only when none
 * is recycled and binding no entry data into it.
 */
package com.synenix.live.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synenix.live.R;
import com.synenix.live.bean.UserDetails;

import java.util.List;

public class PrivilegeAdapter extends BaseAdapter {

    private Context context;
    private List<UserDetails> users;

    public PrivilegeAdapter(Context context, List<UserDetails> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        // The row count follows the list size even though the rows show nothing from the entries.
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no view is recycled; otherwise the same view is returned unchanged,
        // so every row looks identical whatever its UserDetails holds.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_privilege_items,parent,false);
        }
        
        return convertView;
    }
}
