package com.brirovik.patient.activity.base;

/**
 * 回调
 *
 */
public interface MyCallBack {
    public void refresh(ViewHolder2 viewHolder, int position);
}
