/*
 * Caches a list row's child views: getInstance inflates a new row or reuses the holder saved in
 * its tag, and getView looks each child up once, then serves it from a SparseArray keyed by view
 * id.
 */
package com.brirovik.patient.activity.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * 为了避免在重复使用的Item中多次findViewById
 *
 */
public class ViewHolder2 {
    /**
     * Holds whichever holder getInstance returned last.
     */
    private static ViewHolder2 mViewHolder;
    private View mViewItem;
    private SparseArray mSparseArray = new SparseArray<>();
    private ViewHolder2(View viewItem) {
        mViewItem = viewItem;
    }
    public static ViewHolder2 getInstance(View convertView,Context context,int layoutID){
        if (convertView == null){
            convertView = View.inflate(context,layoutID,null);
            ViewHolder2 viewHolder = new ViewHolder2(convertView);
            convertView.setTag(viewHolder);
            mViewHolder = viewHolder;
        } else {
            mViewHolder = (ViewHolder2)convertView.getTag();
        }
        return mViewHolder;
    }
    public View getView(int viewID){
        View view = (View) mSparseArray.get(viewID);
        if (view == null){
        	// A missing id stores null, so the lookup repeats on every call.
        	view = mViewItem.findViewById(viewID);
            mSparseArray.put(viewID, view);
        }
        return view;
    }
    /**
     * 返回根View
     */
    public View getRootView(){
        return mViewItem;
    }
}
