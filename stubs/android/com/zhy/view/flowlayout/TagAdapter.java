// A small replacement for the zhy FlowLayout library, written from the app's calls.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes one tag view per item for a TagFlowLayout.
 */
public abstract class TagAdapter<T> {

    private final List<T> data;
    private final Set<Integer> preselected = new HashSet<>();

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /**
     * Makes position the tag that starts selected once the adapter is set on a layout.
     */
    public void setSelectedList(int position) {
        preselected.clear();
        preselected.add(position);
    }

    int getCount() {
        return data == null ? 0 : data.size();
    }

    View createView(FlowLayout parent, int position) {
        return getView(parent, position, data.get(position));
    }

    Set<Integer> getPreselected() {
        return preselected;
    }
}
