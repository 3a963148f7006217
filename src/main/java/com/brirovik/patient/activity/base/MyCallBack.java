/*
 * Callback a list owner calls to fill one row's holder at a position.
 */
package com.brirovik.patient.activity.base;

/**
 * 回调
 *
 */
public interface MyCallBack<T> {
    public void refresh(ViewHolder2 viewHolder, int position);
}
