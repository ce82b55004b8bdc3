/*
 * Lays its children out side by side as horizontal pages and lets the user drag between them,
 * settling on a page when the finger lifts. The scroll offset is the only position state: drags
 * move it directly, while scrollToPage animates it with a Scroller that computeScroll advances on
 * each frame. currentPage holds the page last targeted, and onMeasure scrolls back to it. A
 * release faster than 600 px/s moves one page in the fling direction, and slower releases snap to
 * the nearest page.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class MyScrollLayout extends ViewGroup {
    /**
     * Index of the page last chosen by scrollToPage; onMeasure restores the offset from it.
     */
    private int currentPage;
    private int initialPage = 0;

    /**
     * Finger x at the last applied drag step.
     */
    private float lastX;

    private Scroller scroller;

    private VelocityTracker velocityTracker;

    private OnViewChangeListener viewChangeListener;

    public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initLayout(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout(context);
    }

    public MyScrollLayout(Context context) {
        super(context);
        this.initLayout(context);
    }

    private void initLayout(Context context) {
        this.currentPage = initialPage;
        scroller = new Scroller(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every layout pass places the pages, since a page added or shown leaves the bounds as
        // they were.
        int childLeft = 0;
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                // Each visible child starts where the previous one ended; GONE children take no
                // space.
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child gets the layout's own specs; the page arithmetic multiplies by
            // getWidth(), so pages line up only when each child measures to the layout's width.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Re-applies the current page's offset with no animation, so a new width keeps that page
        // in view.
        scrollTo(currentPage * width, 0);
    }


    public void snapToNearestPage() {
        int width = getWidth();
        // Adding half a width rounds to the closest page: with width 1080, scrollX 1700 gives
        // (1700 + 540) / 1080 = 2, while 1500 gives 1.
        int nearestPage = (getScrollX() + width / 2) / width;
        this.scrollToPage(nearestPage);
    }

    public void scrollToPage(int whichPage) {
        // Clamps to valid pages; when already at the target no animation starts and the listener
        // is not told.
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
        if (getScrollX() != (getWidth() * whichPage)) {
            int dx = (getWidth() * whichPage) - getScrollX();
            // Duration is 2 ms per pixel, so a full 1080 px page takes 2160 ms.
            scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
            this.currentPage = whichPage;
            invalidate();

            if (viewChangeListener != null) {
                viewChangeListener.onViewChange(currentPage);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Called by the framework during drawing; each step applies the Scroller's position and
        // asks for another frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null) {
                    // A tracker is created only when none exists and is recycled on UP or CANCEL.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                if (!scroller.isFinished()) {
                    // Stops a running page animation so the drag continues from the current
                    // offset.
                    scroller.abortAnimation();
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away midway snaps to the nearest page and frees the tracker.
                snapToNearestPage();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                int velocityX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second; positive means the finger moved right, which
                    // shows the previous page.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }

                if (velocityX > 600 && currentPage > 0) {
                    scrollToPage((currentPage - 1));
                } else if (velocityX < -600 && currentPage < getChildCount() - 1) {
                    scrollToPage((currentPage + 1));
                } else {
                    snapToNearestPage();
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which scrolls toward later pages. lastX is
                // not advanced while canScrollBy refuses, so after pushing against an edge the
                // content moves again only once the finger comes back past that point.
                int deltaX = (int) (lastX - x);
                if (canScrollBy(deltaX)) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    lastX = x;
                    scrollBy(deltaX, 0);
                }
                break;
        }

        return true;
    }

    /**
     * Refuses a step that would pull before the first page or push past the last, judged from the
     * offset before the step.
     */
    private boolean canScrollBy(int diff) {
        return !((getScrollX() <= 0 && diff < 0) || (getScrollX() >= (getChildCount() - 1) * getWidth() && diff > 0));
    }

    public void setOnViewChangeListener(OnViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;
    }

    public interface OnViewChangeListener {
        void onViewChange(int viewIndex);
    }

}
