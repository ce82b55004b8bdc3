/*
 * Renders a vertical picker. It builds a strip of item views around currentItem in a LinearLayout
 * that is never attached to the window, then draws the strip shifted so that the selected item
 * sits in the middle. Touches go to WheelScroller, which reports pixel distances to onScrolled.
 * doScroll adds them to scrollingOffset, and once the offset passes half an item it moves
 * currentItem and subtracts the items passed. When a gesture ends, onFinish hands any leftover
 * offset to scroller.startScroll. buildItems runs from onMeasure and onDraw, and invalidateItems
 * forces a rebuild when the adapter, item count, visible count or cyclic mode changes.
 */
package com.elrevia.ppa.ui.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮:选中项显示在中间,上下各显示visibleItems/2项,由WheelScroller驱动滚动并对齐到某一项
 */
public class WheelView extends View implements WheelScroller.ScrollListener {

    private WheelAdapter viewAdapter;//适配器
    private WheelScroller scroller;//滚动控制

    private int currentItem = 0;//当前选中项
    private int visibleItems = 5;//可见项数
    private boolean isCyclic = false;//是否循环

    private int itemHeight = 0;//每一项的高度
    private int scrollingOffset = 0;//滚动偏移量,正数表示内容向下移动

    // 画出来的各项放在一个不加入界面的LinearLayout里,由onDraw画到画布上
    private LinearLayout itemsLayout;
    private int firstItem;//itemsLayout第一项的序号
    private int lastItem;//itemsLayout最后一项的序号
    private boolean itemsInvalid = true;//itemsLayout需要重建
    private View currentView;//当前选中项的控件

    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    /**
     * Any data change, or invalidation, marks the strip for a full rebuild and relayout.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItems();
        }

        @Override
        public void onInvalidated() {
            invalidateItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new WheelScroller(context, this);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 设置背景
     *
     * @param resource 背景资源
     */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setViewAdapter(WheelAdapter viewAdapter) {
        // Detaching from the old adapter keeps its later changes from rebuilding this wheel.
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerObserver(dataObserver);
        }
        // currentView belonged to the old adapter, so the first build after this passes null as
        // oldItem to onCurrentItemChanged.
        currentView = null;
        invalidateItems();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置当前选中项,循环时越界的序号绕回,不循环时忽略越界的序号;选中项改变则通知监听
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int itemCount = viewAdapter.getItemsCount();
        if (index < 0 || index >= itemCount) {
            if (!isCyclic) {
                return;
            }
            // The double modulo also wraps negative indices: with 7 items, -1 gives (-1 % 7 + 7) %
            // 7 = 6, and 9 gives 2.
            index = (index % itemCount + itemCount) % itemCount;
        }
        if (index != currentItem) {
            // The offset was measured against the old item; doScroll overwrites it right after
            // this call with the remainder.
            scrollingOffset = 0;
            int old = currentItem;
            currentItem = index;
            // Listeners hear only real changes, so setting the index that is already current
            // notifies no one.
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    private void invalidateItems() {
        itemsInvalid = true;
        requestLayout();
        invalidate();
    }

    private int getItemHeight() {
        if (itemHeight == 0 && getHeight() > 0) {
            // Before the first build itemHeight is 0, so the height is estimated from the view:
            // 500 px with 5 visible items gives 100.
            return getHeight() / visibleItems;
        }
        return itemHeight;
    }

    /**
     * 按当前选中项和偏移量重建需要显示的各项,已是这些项时不重建
     */
    private void buildItems(int widthMeasureSpec) {
        int height = getItemHeight();
        // Each side gets visibleItems/2 + 1 items plus one per whole item of offset: with 5
        // visible, offset 250 and height 100 that is 2 + 1 + 2 = 5 per side, so 11 views.
        int count = visibleItems / 2 + 1 + (height > 0 ? Math.abs(scrollingOffset) / height : 0);
        int first = currentItem - count;
        int last = currentItem + count;
        // The rebuild is skipped only when nothing has invalidated the strip and the range is
        // unchanged.
        if (!itemsInvalid && first == firstItem && last == lastItem) {
            return;
        }
        itemsInvalid = false;
        firstItem = first;
        lastItem = last;
        itemsLayout.removeAllViews();
        int itemCount = viewAdapter.getItemsCount();
        for (int i = first; i <= last; i++) {
            View view;
            if (isCyclic) {
                // In cyclic mode the index wraps the same way as in setCurrentItem, so the views
                // on both sides come from the other end of the data.
                view = viewAdapter.getItemView((i % itemCount + itemCount) % itemCount, null, itemsLayout);
            } else if (i >= 0 && i < itemCount) {
                view = viewAdapter.getItemView(i, null, itemsLayout);
            } else {
                // Non-cyclic indices outside the data get placeholders, so the selected view
                // always sits at index currentItem - firstItem.
                view = viewAdapter.getEmptyView(null, itemsLayout);
            }
            itemsLayout.addView(view);
        }

        View view = itemsLayout.getChildAt(currentItem - firstItem);
        if (view != currentView && viewAdapter instanceof AbstractWheelAdapter) {
            ((AbstractWheelAdapter) viewAdapter).onCurrentItemChanged(currentView, view);
        }
        currentView = view;

        // An unspecified height lets each item take its natural height; itemHeight then comes from
        // the first child, so all items are assumed to be that tall.
        itemsLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Forces a rebuild so the strip is measured against this width spec.
        itemsInvalid = true;
        buildItems(widthMeasureSpec);
        // The wanted height is exactly visibleItems rows unless the parent constrains it.
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            itemsInvalid = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // Rebuilds only if the range changed or the strip was invalidated, and then measures it
        // against the actual width.
        buildItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
        // 选中项居中,再按偏移量移动
        int top = (currentItem - firstItem) * itemHeight + (itemHeight - getHeight()) / 2;
        canvas.save();
        canvas.translate(0, -top + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return true;
        }
        // Once the finger moves, the parent is told to stop intercepting, so an enclosing
        // scrolling container cannot take over the drag.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return scroller.onTouchEvent(event);
    }

    /**
     * 滚动distance像素:偏移量超过半项时选中项随之改变,偏移量扣除已换过的项
     */
    private void doScroll(int distance) {
        int height = getItemHeight();
        if (height == 0 || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        scrollingOffset += distance;
        int itemCount = viewAdapter.getItemsCount();
        // 四舍五入到最近的一项,例如项高80、偏移50时换到上一项,偏移变为-30
        int count = Math.round((float) scrollingOffset / height);
        int pos = currentItem - count;
        // In non-cyclic mode the position is clamped and count is recomputed from it, so pull
        // beyond the ends stays in the offset: at item 0 with height 80 and offset 150, count 2
        // becomes 0 and the offset stays 150.
        if (!isCyclic) {
            if (pos < 0) {
                pos = 0;
            } else if (pos >= itemCount) {
                pos = itemCount - 1;
            }
            count = currentItem - pos;
        }
        // The offset that remains after removing the whole items that were passed.
        int offset = scrollingOffset - count * height;
        setCurrentItem(pos);
        // 不循环时两端最多拉出半个滚轮高度
        scrollingOffset = isCyclic ? offset : Math.max(-getHeight() / 2, Math.min(getHeight() / 2, offset));
        invalidate();
    }

    @Override
    public void onScrollStart() {
        // 滚动开始时无需准备
    }

    @Override
    public void onScrolled(int distance) {
        doScroll(distance);
    }

    @Override
    public void onScrollEnd() {
        invalidate();
    }

    /**
     * 拖动或惯性滚动结束,滚回到选中项对齐的位置
     */
    @Override
    public void onFinish() {
        if (scrollingOffset != 0) {
            scroller.startScroll(scrollingOffset, 0);
        }
    }
}
