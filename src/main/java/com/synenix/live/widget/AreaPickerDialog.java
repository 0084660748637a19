/*
 * Shows two linked pickers, one for provinces and one for their cities, both parsed with regular
 * expressions from the cities string resource. A target label must be attached before the dialog
 * is created, because onCreate reads its text as "province|city" to choose the starting selection.
 * loadProvinces must run before initPickers, since initPickers needs the province list and the
 * city array to be filled. Changing the province reloads the city picker. Confirm passes the
 * selected names to the listener, and cancel passes false with empty strings.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.synenix.live.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AreaPickerDialog extends Dialog implements View.OnClickListener {
    private TextView targetLabel;
    private Button cancelButton;
    private Button confirmButton;
    private QNumberPicker provincePicker;
    private QNumberPicker cityPicker;
    private String title;

    private String[] cities;
    private List<String> provinces;

    private OnActionClickListener actionClickListener;

    /**
     * Not a delimiter in the data: it is a placeholder inside cityRegex that loadCities replaces
     * with the province name.
     */
    private final String separator = "-";
    /**
     * Each run of letters (of any script), digits or '_' right before a ':' is taken as a
     * province name.
     */
    private final String provinceRegex = "[\\p{L}\\p{N}_]+(?=:)";
    /**
     * After the placeholder is replaced, the pattern matches the shortest text between "Name:" and
     * the next comma. For example, with resource text "A:x|y,B:z," and province A, the match is
     * "x|y", which splits into x and y. Province names can hold only letters, digits and
     * underscores, so the replacement adds no regex metacharacters.
     */
    private final String cityRegex = "(?<=" + separator + ":).*?(?=,)";

    /**
     * Lets the province listener skip reloading when the value has not changed; findProvinceIndex
     * also updates it.
     */
    private int selectedProvinceIndex = 0;

    public AreaPickerDialog(Context context) {
        super(context);
    }

    public AreaPickerDialog(Context context, int theme) {
        super(context, theme);
    }

    protected AreaPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setOnActionClickListener(OnActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    public void attachTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_linkage);
        loadProvinces();
        initPickers();
        setDialogWidth();
    }

    private void loadProvinces() {
        if (provinces == null) provinces = new ArrayList<>();
        // Parsing happens only while the list is empty, so the province list is built once per
        // dialog instance.
        if (provinces.size() <= 0) {
            String cities = getContext().getResources().getString(R.string.cities);
            Matcher provinceMatcher = Pattern.compile(provinceRegex).matcher(cities);
            while (provinceMatcher.find()) {
                Log.d("AreaPickerDialog.class:", "initProvince: " + provinceMatcher.group());
                provinces.add(provinceMatcher.group());
            }
            // Splitting an empty label gives a single empty string, so target[0] always exists; an
            // empty or unknown province falls back to index 0.
            String[] target = targetLabel.getText().toString().split("\\|");
            int index = findProvinceIndex(target[0]);
            // Fills cities for the preselected province before the pickers read it; when the
            // pattern finds nothing, cities keeps its previous value.
            loadCities(provinces.get(index));
        }
    }

    private void loadCities(String message) {
        String cities = getContext().getResources().getString(R.string.cities);
        Matcher cityMatcher = Pattern.compile(cityRegex.replace(separator, message)).matcher(cities);
        if (cityMatcher.find()) {
            Log.d("AreaPickerDialog.class:", "initCities: " + cityMatcher.group());
            this.cities = cityMatcher.group().split("\\|");
        }
    }

    private void initPickers() {
        provincePicker = (QNumberPicker) findViewById(R.id.picker_province);
        cityPicker = (QNumberPicker) findViewById(R.id.picker_city);
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        String[] target = targetLabel.getText().toString().split("\\|");
        int provinceValue = findProvinceIndex(target[0]);
        // The city is looked up in the array just loaded for the preselected province; a missing
        // or unknown city gives index 0.
        int cityValue = target.length > 1 ? findCityIndex(target[1]) : findCityIndex("");

        provincePicker.setMinValue(0);
        provincePicker.setMaxValue(provinces.size() - 1);
        provincePicker.setDisplayedValues(provinces.toArray(new String[provinces.size()]));
        provincePicker.setWrapSelectorWheel(false);
        provincePicker.setValue(provinceValue);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // bringing up the keyboard.
        provincePicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        provincePicker.setNumberPickerDividerColor(provincePicker);

        cityPicker.setMinValue(0);
        cityPicker.setMaxValue(cities.length - 1);
        cityPicker.setDisplayedValues(cities);
        cityPicker.setWrapSelectorWheel(false);
        cityPicker.setValue(cityValue);
        cityPicker.setNumberPickerDividerColor(cityPicker);
        cityPicker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (selectedProvinceIndex != newVal) {
                    String province = provinces.get(newVal);
                    loadCities(province);
                    int maxIndex = cities.length;
                    // NumberPicker rejects a displayed-values array shorter than its value range,
                    // so the old values are cleared first, then the range is set for the new list,
                    // and only then are the new names applied. The city selection is reset to the
                    // first entry.
                    cityPicker.setDisplayedValues(null);
                    cityPicker.setMinValue(0);
                    cityPicker.setValue(0);
                    cityPicker.setMaxValue(maxIndex - 1);
                    cityPicker.setWrapSelectorWheel(false);
                    cityPicker.setDisplayedValues(cities);
                    selectedProvinceIndex = newVal;
                }
            }
        });
    }

    private void setDialogWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // 80% of screen width, for example 864 pixels on a 1080-pixel-wide screen.
        layoutParams.width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Returns 0 for an empty or unknown name and records the result as the current province, so
     * the change listener compares against it.
     */
    private int findProvinceIndex(String target) {
        int index = 0;
        if (!TextUtils.isEmpty(target)) {
            for (int i = 0; i < provinces.size(); i++) {
                if (target.equals(provinces.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        selectedProvinceIndex = index;
        return index;
    }

    private int findCityIndex(String target) {
        int index = 0;
        if (!TextUtils.isEmpty(target)) {
            for (int i = 0; i < cities.length; i++) {
                if (target.equals(cities[i])) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                // Both branches call the listener without a null check, so it must be set before
                // either button is tapped.
                actionClickListener.onActionClick(false, "", "");
                dismiss();
                break;
            case R.id.dialog_confirm:
                // The picker values index the province list and the city array currently loaded,
                // which the change listener keeps in step.
                String province = provinces.get(provincePicker.getValue());
                String city = cities[cityPicker.getValue()];
                actionClickListener.onActionClick(true, province, city);
                dismiss();
                break;
        }
    }

    public interface OnActionClickListener {
        /**
         * Action click callback
         *
         * @param isConfirm check true if confirm
         * @param province  province name
         * @param city      city name
         */
        void onActionClick(boolean isConfirm, String province, String city);
    }
}
