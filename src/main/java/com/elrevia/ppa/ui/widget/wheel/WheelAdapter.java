/*
 * Contract a wheel widget relies on to get item views and an empty-slot view, return views for
 * reuse, read the item count and subscribe to data changes through a DataSetObserver.
 */
package com.elrevia.ppa.ui.widget.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {

    View getEmptyView(View convertView, ViewGroup parent);

    View getItemView(int position, View convertView, ViewGroup parent);

    void recycleView(View convertView, View contentView);

    int getItemsCount();//数据源长度

    /**
     * 注册监听
     */
    void registerObserver(DataSetObserver observer);

    void unregisterObserver(DataSetObserver observer);
}
