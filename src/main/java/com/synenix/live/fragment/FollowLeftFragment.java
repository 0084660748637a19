/*
 * Shows the users who follow the current user, loading pages through the base fragment's request
 * with list type "myfans". onCreateView lets the base build the view, then attaches an adapter
 * over the shared followUserList, sends item taps to the user detail screen and sets up the pull
 * handlers. When a detail screen returns with request code 36, the follow state it reports is
 * copied onto the matching row.
 */
package com.synenix.live.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.synenix.live.adatper.FollowListLeftAdapter;
import com.synenix.live.bean.FollowUser;

import java.util.ArrayList;
import java.util.List;

public class FollowLeftFragment extends FollowBaseFragment {


    private final String listType = "myfans";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "谁关注我";
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mBaseAdapter = new FollowListLeftAdapter(getContext(),followUserList);
        mPullToRefreshListView.setAdapter(mBaseAdapter);
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is one less than the clicked position because the
                // pull-to-refresh list counts a leading header row.
                jump2UserDetailsActivityByUserId(mBaseAdapter.getFollowUserId(position - 1));
            }
        });
        initPullLabels();
        return v;
    }

    private void initPullLabels() {

        autoRefresh();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down restarts at page 1, while pulling up adds one, so after pages 1 and
                // 2 a pull-up requests page 3.
                PAGE = 1;
                requestFollowList(listType);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                PAGE++;
                requestFollowList(listType);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 36) {
            int follow = data.getIntExtra("FOLLOW", -1);
            // A FOLLOW value of -1 is the default for a missing extra, so such results are
            // ignored.
            if(follow != -1){
                String id = data.getStringExtra("ID");
                boolean update = false;
                List<FollowUser> list = new ArrayList<>();
                for (FollowUser user : followUserList) {
                    if(id.equals(user.getId())){
                        // A row changes only when its stored is_concern differs; for example, 0
                        // stored and 1 returned sets it to 1 and marks update.
                        if(user.getIs_concern() != follow){
                            user.setIs_concern(follow);
                            update = true;
                        }
                    }
                    list.add(user);
                }

                // The list is refilled and the adapter notified only when some row changed.
                if(update){
                    followUserList.clear();
                    for (FollowUser user : list) {
                        followUserList.add(user);
                    }
                    mBaseAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
