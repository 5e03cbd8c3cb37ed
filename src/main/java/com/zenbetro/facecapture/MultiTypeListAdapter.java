/*
 * Base list adapter for rows whose layout depends on the item. A subclass maps each item to a
 * layout id and fills a ViewHolder. The adapter turns that id into a view-type index in layoutIds,
 * so the list recycles a row only for an item of the same type. getView then inflates or reuses
 * the row through ViewHolder.get and hands it to bindView.
 */
package com.zenbetro.facecapture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class MultiTypeListAdapter <T> extends BaseAdapter {
    private Context context;
    private List<T> items;
    private int[] layoutIds;

    public MultiTypeListAdapter(Context context, List<T> items, int[] layoutIds) {
        this.context = context;
        this.items = items;
        this.layoutIds = layoutIds;
    }

    /** Index of the layout in layoutIds; unknown layouts fall back to the last one. */
    private int indexOfLayout(int layoutId) {
        int position = 0;
        if (layoutIds == null) {
            return 0;
        }
        position = layoutIds.length - 1;
        for (int i = 0; i < layoutIds.length; ++i) {
            if (layoutId == layoutIds[i]) {
                return i;
            }
        }
        return position;
    }

    /**
     * Should return one of the ids in layoutIds; any other id is rendered with the last layout in
     * the array.
     */
    public abstract int getLayoutId(T item);

    public abstract void bindView(ViewHolder holder, T item);

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // The view type is the array index of the item's layout, so it always stays below
            // getViewTypeCount (layoutIds.length), which the list framework requires; e.g.
            // layoutIds {A, B} and an item using B gives type 1.
            return indexOfLayout( getLayoutId(items.get(position)));
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Maps the type index back to a layout id; a recycled convertView of the same type already
        // carries its ViewHolder, so ViewHolder.get reuses it instead of inflating again.
        int layoutId = layoutIds == null ? 0: layoutIds[getItemViewType(position)];
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        if (items != null) {
            bindView(holder, items.get(position));
        }
        return holder.getRootView();
    }

    @Override
    public int getViewTypeCount() {
        if (layoutIds != null) {
            return layoutIds.length;
        }
        return 0;
    }
}
