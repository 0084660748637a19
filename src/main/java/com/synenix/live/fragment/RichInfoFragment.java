/*
 * One page of a multiple-choice questionnaire: it shows a question, its image and up to eight
 * answer options, and reports the chosen answer to the hosting activity. newInstance packs page,
 * action, total and the question JSON as a string into the arguments; onCreate parses them back
 * and onCreateView builds the page from them. onAttach requires the host to implement
 * OnFragmentInteractionListener, and the next button passes page, action and the checked option's
 * text to it. Option clicks are handled here so that only the clicked radio button stays checked.
 */
package com.synenix.live.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.RegisterRichInformationActivity;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichInfoFragment extends Fragment implements View.OnClickListener{
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Zero-based page index, shown to the user as page + 1 and echoed back in the callback.
     */
    private int page;
    /**
     * Compared with ACTION_ON_NEXT and ACTION_ON_DONE to pick the button label; returned unchanged
     * in the callback.
     */
    private int action;
    private int total;
    private JSONObject questionJson;

    private TextView nextButton;
    private List<RadioButton> optionButtons = new ArrayList<>();

    public RichInfoFragment() {
    }

    public static RichInfoFragment newInstance(int page, int action, int total, JSONObject questionJson) {
        RichInfoFragment fragment = new RichInfoFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("action", action);
        args.putInt("total" , total);
        // Bundle has no JSONObject type, so the JSON travels as a string and is parsed back in
        // onCreate; a null questionJson throws NullPointerException here.
        args.putString("object", questionJson.toString());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            page = getArguments().getInt("page");
            action = getArguments().getInt("action");
            total = getArguments().getInt("total");

            String object = getArguments().getString("object");
            if(object != null){
                try{
                    // On a parse failure questionJson stays null, and onCreateView then leaves the
                    // title, image and options unset.
                    questionJson = new JSONObject(object);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rich_info, container, false );
        nextButton = (TextView) view.findViewById(R.id.tv_next);

        // Any other action value keeps the label from the layout.
        if(action == RegisterRichInformationActivity.ACTION_ON_NEXT){
            nextButton.setText("下一步");
        }else if(action == RegisterRichInformationActivity.ACTION_ON_DONE){
            nextButton.setText("完成");
        }
        // Page is zero-based, so e.g. page 0 of 5 formats with the arguments 1 and 5.
        String s = String.format(getResources().getString(R.string.answer_percent), page + 1, total);
        TextView awn = (TextView) view.findViewById(R.id.tv_awn);
        awn.setText(s);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed();
            }
        });

        // The order in optionButtons matches the answer index: rb_1 gets answer[0], and so on
        // through rb_8.
        RadioButton o1 = (RadioButton) view.findViewById(R.id.rb_1);
        o1.setOnClickListener(this);
        optionButtons.add(o1);
        RadioButton o2 = (RadioButton) view.findViewById(R.id.rb_2);
        o2.setOnClickListener(this);
        optionButtons.add(o2);
        RadioButton o3 = (RadioButton) view.findViewById(R.id.rb_3);
        o3.setOnClickListener(this);
        optionButtons.add(o3);
        RadioButton o4 = (RadioButton) view.findViewById(R.id.rb_4);
        o4.setOnClickListener(this);
        optionButtons.add(o4);
        RadioButton o5 = (RadioButton) view.findViewById(R.id.rb_5);
        o5.setOnClickListener(this);
        optionButtons.add(o5);
        RadioButton o6 = (RadioButton) view.findViewById(R.id.rb_6);
        o6.setOnClickListener(this);
        optionButtons.add(o6);
        RadioButton o7 = (RadioButton) view.findViewById(R.id.rb_7);
        o7.setOnClickListener(this);
        optionButtons.add(o7);
        RadioButton o8 = (RadioButton) view.findViewById(R.id.rb_8);
        o8.setOnClickListener(this);
        optionButtons.add(o8);

        if(questionJson != null){
            TextView title = (TextView)view.findViewById(R.id.tv_rich_title);
            title.setText(questionJson.optString("question"));
            ImageView icon = (ImageView)view.findViewById(R.id.img_rich_icon);
            ImageHelper.loadCircleImage(questionJson.optString("head_image"), icon, R.drawable.ic_head_loading);

            JSONArray options = questionJson.optJSONArray("answer");
            if(options != null){
                int n = options.length();
                // Each answer text goes to the button at the same index; buttons past the answer
                // count keep their layout text.
                for(int i = 0; i < n; i++){
                    optionButtons.get(i).setText(options.optString(i));
                }
            }
        }
        return view;
    }

    /**
     * Sends the text of the first checked option, or an empty string if none is checked; nothing
     * is sent while detached, because listener is null then.
     */
    public void onButtonPressed() {
        if (listener != null) {
            String answer = "";
            if (optionButtons != null && optionButtons.size() > 0) {
                int n = optionButtons.size();
                for (int i = 0; i < n; i++) {
                    if (optionButtons.get(i).isChecked()) {
                        answer = optionButtons.get(i).getText().toString();
                        break;
                    }
                }
            }
            listener.onFragmentInteraction(page, action, answer);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so onButtonPressed needs no type check on the host.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int page, int action, String answer);
    }

    @Override
    public void onClick(View view) {
        // Unchecks every option, then checks the clicked one, so a single option stays selected;
        // clicks on views that are not radio buttons are ignored.
        if(view instanceof RadioButton){
            RadioButton radio = (RadioButton)view;

            if (optionButtons != null && optionButtons.size() > 0) {
                int n = optionButtons.size();
                for (int i = 0; i < n; i++) {
                    optionButtons.get(i).setChecked(false);
                }
            }
            radio.setChecked(true);
        }
    }
}
