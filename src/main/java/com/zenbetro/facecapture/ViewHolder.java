/*
 * Holds a list row's inflated view and the children already looked up, for the list adapters. get
 * either inflates a new row and stores the holder in the root view's tag, or takes the holder back
 * from a recycled convertView's tag. findView caches findViewById results per id in a SparseArray,
 * and the text and visibility helpers use it, ignoring ids that are not in the layout.
 */
package com.zenbetro.facecapture;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewHolder {
    private View rootView;
    private SparseArray<View> views = new SparseArray<>();

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        rootView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            // The recycled view must have been made by this class with the same layout; the
            // adapters ensure this, since the list hands back only rows of the same view type.
            holder = (ViewHolder) convertView.getTag();
        }
        return holder;
    }

    public View getRootView() {
        return rootView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId) {
        // An id not found is stored as null, so it is searched again on every later call.
        View child = views.get(viewId);
        if (child == null) {
            child = rootView.findViewById(viewId);
            views.put(viewId, child);
        }
        return (T) child;
    }

    /**
     * Does nothing when the id is not in the row's layout.
     */
    public void setText(int viewId, String text) {
        TextView view = findView(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    public void hideView(int viewId) {
        View view = findView(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showView(int viewId) {
        View view = findView(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
