/*
 * Base list adapter that uses one row layout for every item and keeps an editable list of items. A
 * subclass implements bindView; getView inflates or reuses the row through ViewHolder before
 * binding it. Each method that changes the list calls notifyDataSetChanged, so the attached list
 * redraws.
 */
package com.zenbetro.facecapture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> items;
    private int layoutId;

    public SimpleListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    /**
     * The adapter keeps the list reference it was given, so this empties the caller's list as
     * well.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public abstract void bindView(ViewHolder holder, T item);

    /**
     * Creates a LinkedList on first use when the adapter started without a list.
     */
    public void addItem(T item) {
        if (items == null) {
            items = new LinkedList<>();
        }
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Replaces the stored reference; passing null makes the adapter report zero rows.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Requires a non-null list; removes the first element equal to item, if there is one.
     */
    public void removeItem(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        if (items != null) {
            bindView(holder, items.get(position));
        }
        return holder.getRootView();
    }
}
