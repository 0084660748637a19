/*
 * Shows the users the current user follows, loading pages through the base fragment's request with
 * list type "myidols". View setup, item taps and pull handling match the followers list, and
 * isFollowRight reports true. When a detail screen returns with request code 36 and FOLLOW 0, the
 * matching user is dropped from the list.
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
import com.synenix.live.adatper.FollowListRightAdapter;
import com.synenix.live.bean.FollowUser;

public class FollowRightFragment extends FollowBaseFragment {


    private final String listType = "myidols";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "我关注谁";
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mBaseAdapter = new FollowListRightAdapter(getContext(),followUserList);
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
                PAGE = 1;
                requestFollowList(listType);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page; pull-down resets PAGE to 1.
                PAGE++;
                requestFollowList(listType);
            }
        });
    }

    @Override
    protected boolean isFollowRight() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 36) {
            int follow = data.getIntExtra("FOLLOW", -1);
            // Only FOLLOW 0 removes a row; any other value, including the -1 default, leaves the
            // list as it is.
            if(follow == 0){
                String id = data.getStringExtra("ID");
                if(followUserList != null && followUserList.size() > 0){
                    for (FollowUser user : followUserList) {
                        if(user != null && id.equals(user.getId())){
                            // The loop stops right after the removal so iteration never continues
                            // over the list it just changed, and only the first matching user
                            // goes.
                            followUserList.remove(user);
                            break;
                        }
                    }
                }
                // The adapter is notified whenever FOLLOW is 0, even when no row matched.
                mBaseAdapter.notifyDataSetChanged();
            }
        }
    }

}
