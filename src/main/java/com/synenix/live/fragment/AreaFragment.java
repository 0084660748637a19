/*
 * Shows one level of a region picker as a list and hands the tapped Area to the host activity. The
 * arguments give a level and a parent name. Level 1 takes first-level names from the cities string
 * resource, level 2 takes the names listed after that parent in the same resource, and level 3
 * asks the server for the districts of the parent city. Each loader fills the shared areas list,
 * wraps it in a new AreaAdapter and, on the UI thread, sets that adapter and hides the progress
 * bar. The host must implement OnFragmentInteractionListener, or attaching throws.
 */
package com.synenix.live.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.Area;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * <p>
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener} to handle interaction events.
 */
public class AreaFragment extends Fragment implements AdapterView.OnItemClickListener
{
    // 父节点的区域码
    private String parentCode;
    // 当前节点的层次
    private int level;

    /**
     * Host activity, set in onAttach and cleared in onDetach; clicks are dropped while it is null.
     */
    private OnFragmentInteractionListener listener;

    // 区域列表
    private List<Area> areas;
    /**
     * Rebuilt by each loader over the same areas list, so it shows whatever that list holds when
     * it is set.
     */
    private AreaAdapter adapter;

    private ListView listView;
    private ProgressBar progressBar;

    private final String separator = "-";
    /**
     * Matches a run of letters (of any script), digits or '_' directly followed by ':' without
     * taking the colon; each match in the cities string becomes a first-level name.
     */
    private final String namePattern = "[\\p{L}\\p{N}_]+(?=:)";// 匹配省市级 名字的正则
    /**
     * Template whose '-' is replaced by the parent name, giving '(?<=P:).*?(?=,)' for parent P. It
     * lazily takes the text after 'P:' up to the next comma. For 'P:a|b,Q:c,' the match is 'a|b'.
     * The parent name goes into the regex unescaped.
     */
    private final String citiesPattern = "(?<=-:).*?(?=,)";// 匹配"-"名字对应的所有具体城市


    public AreaFragment()
    {
    }

    /**
     * Packs the parent name and level into arguments so they survive the fragment being recreated;
     * onCreate reads them back.
     */
    public static AreaFragment newInstance(String code, int level)
    {
        AreaFragment fragment = new AreaFragment();
        Bundle args = new Bundle();
        args.putString("parentCode", code);
        args.putInt("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments parentCode stays null and level stays 0, so onCreateView starts no
        // loader and never hides the progress bar.
        if (getArguments() != null)
        {
            parentCode = getArguments().getString("parentCode");
            level = getArguments().getInt("level");
        }
        // Created once per fragment instance and shared by every adapter the loaders build,
        // including the server callback's.
        areas = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_area, container, false);
        listView = (ListView) view.findViewById(R.id.refresh_list_view);
        progressBar = (ProgressBar) view.findViewById(R.id.loadingBar);
        listView.setOnItemClickListener(this);
        // A view rebuilt from the back stack loads its entries again.
        areas.clear();
        // Levels 1 and 2 parse the local resource during this call; level 3 returns at once and
        // fills the list when the request answers. Any other level loads nothing.
        switch (level)
        {
            case 1:// 加载第一级名字
                loadCities();
                break;
            case 2:// 按parentCode加载子节点
                loadChildAreas();
                break;
            case 3:// 按parentCode加载区 网络获取
                loadAreasFromServer();
                break;
        }
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast here, so onItemClick can forward selections through the listener without
        // casting later.
        if (context instanceof OnFragmentInteractionListener)
        {
            listener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped so the fragment no longer references the activity after detaching; a click
        // arriving afterwards is ignored.
        listener = null;
    }

    // 加载城市
    private void loadCities()
    {
        String content = getContext().getResources().getString(R.string.cities);
        // Every name directly before a colon becomes a level-1 entry. For 'A:x|y,B:z,' it yields A
        // and B, and the placeholder '不限' is skipped.
        Matcher matcher = Pattern.compile(namePattern).matcher(content);
        while (matcher.find())
        {
            Area area = new Area();
            String name = matcher.group();
            if ("不限".equals(name))
                continue;
            area.setLevel(1);
            area.setAreaName(name);
            areas.add(area);
        }
        adapter = new AreaAdapter(getContext(), areas);
        // Called from onCreateView on the main thread, so runOnUiThread runs this at once.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadChildAreas()
    {
        String content = getContext().getResources().getString(R.string.cities);
        // Builds the level-2 pattern from the parent name, as traced at the citiesPattern field.
        String pattern = citiesPattern.replace("-", parentCode);
        Matcher matcher = Pattern.compile(pattern).matcher(content);
        // Only the first match is used. With no match the list stays empty, and an empty adapter
        // is still set and the spinner hidden.
        if (matcher.find())
        {
            String str = matcher.group();
            // split takes a regex, so the bar must be escaped to split on a literal '|'.
            String[] names = str.split("\\|");

            for (String name : names)
            {
                if ("不限".equals(name))
                    continue;
                Area area = new Area();

                // 直辖市只有两级 子节点层次设为3 其余设为2
                if ("北京".equals(parentCode) || "天津".equals(parentCode) || "上海".equals(parentCode) || "重庆".equals(parentCode))
                    area.setLevel(3);
                else
                    area.setLevel(2);
                area.setAreaName(name);
                areas.add(area);
            }
        }
        adapter = new AreaAdapter(getContext(), areas);
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 通过网络获取地区
     */
    private void loadAreasFromServer()
    {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("city", parentCode + "市");// 名字变更为XX市
        // Answers asynchronously; the callback appends to areas and then swaps in a fresh adapter.
        AppAsyncHttpHelper.httpsGet("/app/misc/address_list.php", params, new
                AsyncHttpHelper.OnHttpListener()
        {
                    @Override
                    public void onHttpListener(boolean isRequestSeccess, Object obj)
                    {
                        handleAreaResponse(isRequestSeccess, (JSONObject) obj);
                    }

                    public void handleAreaResponse(boolean isRequestSeccess, JSONObject
                            resultInfo)
                    {
                        // On a failed request nothing runs, so the list stays empty and the
                        // progress bar stays visible.
                        if (isRequestSeccess)
                        {
                            try
                            {
                                JSONArray jsonArray = resultInfo.getJSONArray
                                        ("data");
                                int length = jsonArray.length();
                                if (jsonArray != null && length > 0)
                                {
                                    // Each string in the data array becomes a level-3 entry, in
                                    // the order the server sent them.
                                    for (int i = 0; i < length; i++)
                                    {
                                        Area area = new Area();
                                        area.setLevel(3);
                                        area.setAreaName(jsonArray.getString(i));
                                        areas.add(area);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                // A malformed reply is only logged. The finally block still shows
                                // whatever entries were added before the error.
                                e.printStackTrace();
                            }
                            finally
                            {
                                adapter = new AreaAdapter(getContext(), areas);
                                // Skips the UI update when the fragment has lost its activity by
                                // the time the reply arrives.
                                if (getActivity() != null)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            listView.setAdapter(adapter);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads the row from the adapter, so it is the Area at that position in the current list.
        Area area = (Area) parent.getAdapter().getItem(position);
        if (area == null)
            return;
        if (listener != null)
        {
            listener.onFragmentInteraction(area);
        }
    }

    /**
     * Wraps the fragment's list without copying it and binds each row's area name into
     * android.R.id.text1 of area_list_item.
     */
    class AreaAdapter extends BaseAdapter
    {
        private List<Area> areas;
        /**
         * Last position bound. It starts at 0, which keeps the entry animation off until a row
         * other than 0 has been bound.
         */
        private int lastPosition;

        public AreaAdapter(Context context, List<Area> areas)
        {
            this.areas = areas;
        }

        @Override
        public int getCount()
        {
            return areas.size();
        }

        @Override
        public Object getItem(int position)
        {
            return areas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a row only when none is recycled and caches its TextView in a ViewHolder
            // tag for reuse.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout
                        .area_list_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.textView.setText(areas.get(position).getAreaName());

            // 入场动画
            if (lastPosition < position && lastPosition != 0)
            {
                // Slides the row up from twice its height into place over 500 ms, only when moving
                // to a higher position. After row 3, binding row 4 animates, but going back to row
                // 2 does not.
                ObjectAnimator translationY = ObjectAnimator.ofFloat(convertView,
                        "translationY", new float[]{2 * convertView.getHeight(), 0f})
                        .setDuration(500);
                translationY.start();
            }
            lastPosition = position;
            return convertView;
        }

        class ViewHolder
        {
            TextView textView;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Area area);
    }
}
