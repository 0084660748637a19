/*
 * Caches each row's child views in a SparseArray, keyed by id and stored as the row's tag, so
 * repeated lookups skip findViewById. The cast assumes the tag is null or such an array.
 */
package com.synenix.live.adatper;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
    /**
     * 获取控件，并缓存在一个SparseArray中（以id为key），以便再次获取
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        // An id that is not found is cached as null, so it is searched for again on the next call.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }

}
