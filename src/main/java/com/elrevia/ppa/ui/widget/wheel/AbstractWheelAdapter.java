/*
 * Base for wheel adapters. A subclass supplies the text for each index through getItemText and may
 * restyle the selected item in onCurrentItemChanged. This class inflates the item layout, puts
 * that text into it and makes invisible placeholder rows from the same layout. Observers are held
 * in a DataSetObservable.
 */
package com.elrevia.ppa.ui.widget.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 滚轮适配器基类,每一项由布局itemResource生成,其中的itemTextResource显示getItemText的文字
 */
public abstract class AbstractWheelAdapter implements WheelAdapter {

    private LayoutInflater inflater;
    private int itemResource;//每一项的布局
    private int itemTextResource;//布局中显示文字的控件id,为0时布局本身就是TextView

    private DataSetObservable observable = new DataSetObservable();

    public AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    /**
     * 生成第index项的控件
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // A convertView that is passed in is reused as it is; WheelView passes null, so it gets a
        // freshly inflated view for each item.
        View view = convertView != null ? convertView : inflater.inflate(itemResource, parent, false);
        // If the id is not found or is not a TextView, the item is returned without its text.
        View textView = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getItemText(index));
        }
        return view;
    }

    /**
     * 第index项的文字
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * 滚轮选中项的控件改变时回调,子类在此改变选中项的样式
     *
     * @param oldItem 原选中项的控件,可能为null
     * @param newItem 新选中项的控件
     */
    public void onCurrentItemChanged(View oldItem, View newItem) {
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        return getItem(position, convertView, parent);
    }

    /**
     * 非循环滚轮两端的空白项:与普通项同样高度,但不显示
     */
    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(itemResource, parent, false);
        // INVISIBLE rather than GONE keeps the row's space, so real items keep their positions
        // next to the padding rows.
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void recycleView(View convertView, View contentView) {
        // 不为每一项保存任何东西,无需回收
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        // WheelView registers its observer here in setViewAdapter and unregisters it when the
        // adapter is replaced.
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
