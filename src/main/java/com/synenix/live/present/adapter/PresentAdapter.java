/*
 * Holds the context and gift list it was given and returns them through getters; the list is
 * stored as passed, not copied, so callers share it.
 */
package com.synenix.live.present.adapter;

import android.content.Context;

import com.synenix.live.present.bean.Present;

import java.util.List;

public class PresentAdapter {
    private Context context;
    private List<Present> presents;

    public PresentAdapter(Context context, List<Present> presents) {
        this.context = context;
        this.presents = presents;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<Present> getList() {
        return presents;
    }


}
