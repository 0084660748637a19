/*
 * A DialogFragment that fetches a list of greeting targets, shows up to four of their avatars, and
 * hands every fetched id to a listener when the open button is tapped. onCreateDialog builds the
 * dialog, which starts the request. When the reply arrives, all ids in the msg array go into
 * selectedIds, but avatars load only when result equals 1. show refuses with a toast unless a
 * listener was set first, and setCancelable(false) blocks the back key and outside touches.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnekeySayHelloDialog extends DialogFragment implements View.OnClickListener {
    private Dialog dialog;
    private LinearLayout parentLayout;
    /**
     * Filled only when the greet-list reply arrives. A tap on open before that passes whatever has
     * been collected, possibly an empty list.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private OnOnekeySayHelloListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogTheme);
        setCancelable(false);
        dialog.setContentView(R.layout.dialog_onekey_sayhello);
        initViews();
        return dialog;

    }

    /**
     * 初始化views
     */
    private void initViews(){
        dialog.findViewById(R.id.onekey_open).setOnClickListener(this);
        parentLayout = (LinearLayout) dialog.findViewById(R.id.onekey_parent);
        // Order matters: index 0 is the large blurred background, index 1 the first small avatar,
        // and indexes 2 to 4 the further small avatars.
        ArrayList<ImageView> headList = new ArrayList<>();
        headList.add((ImageView) dialog.findViewById(R.id.onekey_user_big_blur));
        headList.add((ImageView) dialog.findViewById(R.id.onekey_small));
        headList.add((ImageView) dialog.findViewById(R.id.onekey_user_small1));
        headList.add((ImageView) dialog.findViewById(R.id.onekey_user_small2));
        headList.add((ImageView) dialog.findViewById(R.id.onekey_user_small3));
        loadGreetList(headList);
        setDialogWidth();
    }

    private void setDialogWidth() {
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Window width is 90% of the screen width, for example 972 px on a 1080 px display.
        lp.width = (int) (screenWidth * 0.9);
        dialogWindow.setAttributes(lp);
    }

    /**
     * 加载打招呼目标列表
     *
     */
    private void loadGreetList(final ArrayList<ImageView> headList) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        AppLog.e("initDialog.params", params.toString());
        AppAsyncHttpHelper.httpsGet("/app/index/greet_list.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object response) {
                AppLog.d("****", "initDialog.onHttpListener: "+((JSONObject)response).toString());
                handleInitResponse(success, (JSONObject) response);
            }

            public void handleInitResponse(boolean success, JSONObject object) {
                handleGreetResponse(success, object, headList);
            }

        });
    }

    /**
     * 处理网络返回数据
     *
     * @param success 是否成功
     * @param resultObj 数据
     */
    private void handleGreetResponse(boolean success, JSONObject resultObj, ArrayList<ImageView> headList) {
        // A transport failure and a non-200 code show the same network toast.
        if (!success) {
            ApplicationUtil.showToast(getContext(), "网络异常");
        } else {
            int code = resultObj.optInt("code");
            if (code != 200) {
                ApplicationUtil.showToast(getContext(), "网络异常");
            } else {
                try {
                    // getJSONObject and getJSONArray throw when data or msg is missing; the catch
                    // below only prints the stack trace, leaving selectedIds partly filled.
                    JSONObject dataObj = resultObj.getJSONObject("data");
                    JSONArray msgArray = dataObj.getJSONArray("msg");
                    int result = dataObj.optInt("result");
                    int size = msgArray.length();
                    // Every element's id is collected, including any beyond the four shown and
                    // even when result is not 1.
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = msgArray.getJSONObject(i);
                        int id = jsonObject.getInt("id");
                        selectedIds.add(id);
                    }

                    if (result == 1) {
                        loadTargetHeadImages(msgArray, headList);
                    } else {
                        AppLog.e("****", "handleSayHelloInitResponse.result" + result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadTargetHeadImages(JSONArray dataArray, ArrayList<ImageView> headList) {
        try {
            int padding = ApplicationUtil.dip2px(6f) * 2;
            int width = parentLayout.getWidth();
            // Three items share the parent width minus two 6dp margins. With a 900 px parent and
            // 6dp = 18 px, itemWidth = (900 - 36) / 3 = 288 px.
            int itemWidth = (width - padding) / 3;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
            Log.d("***+", "loadTargetHeadImg: width=" + width);
            int size = dataArray.length();
            int headSize = headList.size();
            // The i + 1 < headSize bound limits the loop to four users with five image views: i
            // runs 0 to 3 and writes views 1 to 4.
            for (int i = 0; i < size && i + 1 < headSize; i++) {
                String headImg = dataArray.getJSONObject(i).getString("head_image");
                int defaultImg = 0;
                if(AppUser.getInstance().getUser().getSex() == 2){
                    defaultImg = R.drawable.ic_head_male;
                }else {
                    defaultImg = R.drawable.ic_head_female;
                }

                // The first user fills both the blurred background at index 0 and the first small
                // avatar.
                if (i == 0) {
                    loadHeadImage(headImg, headList.get(0), 20, R.drawable.bg_user_info);
                    ImageHelper.loadCircleImage(headImg, headList.get(i + 1),defaultImg);
                } else {
                    ImageView smallHead = headList.get(i + 1);
                    // Later avatars are sized to square itemWidth cells before loading.
                    smallHead.setLayoutParams(layoutParams);
                    ImageHelper.loadCircleImage(headImg, smallHead,defaultImg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between plain and blurred loading and passes bgDrawableId to either loader.
     */
    private void loadHeadImage(String headUrl, ImageView targetHead, int blurRadius, int bgDrawableId) {
        long maxMemory = ApplicationUtil.getAvailableMemory(getContext());
        String versionName = ApplicationUtil.getSystemVersion();
        // 低版本或可用内存不足时不做模糊处理
        if (versionName.startsWith("4.0") || versionName.startsWith("4.1") ||
                maxMemory < 100) {
            ImageHelper.loadImage(headUrl, targetHead, bgDrawableId);
        } else {
            ImageHelper.loadBlurImage(headUrl, targetHead, blurRadius, bgDrawableId);
        }
    }

    /**
     * Returns this so it can be chained before show, which needs the listener.
     */
    public OnekeySayHelloDialog setOnekeySayHelloListener(OnOnekeySayHelloListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onekey_open:
                if (listener != null) {
                    // The listener receives the fetched ids, and the dialog is closed whether or
                    // not a listener is set.
                    listener.onekeySayHello(selectedIds);
                }
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Without a listener the fragment is never shown, only a toast appears.
        if (listener == null) {
            ApplicationUtil.showToast(getContext(), "OnOnekeySayHelloListener must not be null");
        } else {
            super.show(manager, tag);
        }
    }

    public interface OnOnekeySayHelloListener {
        void onekeySayHello(List<Integer> listUids);
    }

}
