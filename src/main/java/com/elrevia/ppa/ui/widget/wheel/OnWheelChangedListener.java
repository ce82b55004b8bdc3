package com.elrevia.ppa.ui.widget.wheel;

/**
 * 滚轮选中项改变监听
 */
public interface OnWheelChangedListener {
    /**
     * 当前选中项改变时回调
     *
     * @param wheel    滚轮
     * @param oldValue 原选中项
     * @param newValue 新选中项
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
