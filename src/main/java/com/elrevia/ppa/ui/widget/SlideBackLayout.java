/*
 * Hosts an activity's content so that a rightward swipe starting at the left screen edge slides
 * the content away, with a shadow strip drawn along its left side. attachToActivity swaps this
 * layout in between the decor view and its content, optionally with a screenshot behind it.
 * onInterceptTouchEvent claims gestures that begin within edgeThreshold and move right past the
 * touch slop. onTouchEvent then scrolls slidingView with the finger and, on release, animates it
 * out if it passed half the width, or back to 0 otherwise. computeScroll drives those animations
 * and reports an exit through OnSlideFinishListener; with touch movement off, a qualifying swipe
 * calls onBackPressed instead.
 */
package com.elrevia.ppa.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import com.elrevia.ppa.R;

import java.util.LinkedList;
import java.util.List;

public class SlideBackLayout extends FrameLayout {
    /**
     * Set by attachToActivity to the content view's parent, which after the re-parenting is this
     * layout itself; drag scrolling and animations act on it, so touches need it set.
     */
    private View slidingView;
    private Activity activity;

    private Scroller scroller;
    private Drawable shadowDrawable;

    private boolean isDragging;
    private boolean isExiting;

    private List<ViewPager> viewPagers;

    private List<HorizontalScrollView> scrollViews;

    /**
     * Raw x in pixels, not scaled for density, within which a touch may start a slide.
     */
    private final int edgeThreshold = 100;
    private int touchSlop;
    private int viewWidth;
    private int downX;
    private int downY;
    /**
     * Raw x of the last drag step, seeded on ACTION_DOWN during interception.
     */
    private int lastX;

    private OnSlideFinishListener slideFinishListener;
    /**
     * When false, the content does not follow the finger; a qualifying swipe instead calls
     * onBackPressed on release.
     */
    private boolean touchMoveEnabled;

    public interface OnSlideFinishListener {
        void onSlideFinish();
    }

    public SlideBackLayout(Context context) {
        super(context);
        this.viewPagers = new LinkedList<>();
        this.scrollViews = new LinkedList<>();
        this.touchMoveEnabled = true;
        this.initLayout(context);
    }

    public SlideBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.viewPagers = new LinkedList<>();
        this.scrollViews = new LinkedList<>();
        this.touchMoveEnabled = true;
        this.initLayout(context);

    }

    private void initLayout(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.scroller = new Scroller(context);
        this.shadowDrawable = getResources().getDrawable(R.mipmap.shadow_left);
    }


    /**
     * Moves the decor view's first child into this layout and puts this layout in its place, so
     * everything the activity showed now scrolls with this layout. A non-null screenshot becomes
     * the decor background, which shows in the gap left as the content slides right.
     */
    public void attachToActivity(Activity activity, Bitmap screenshot) {
        this.activity = activity;
        ViewGroup groupDecor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) groupDecor.getChildAt(0);
        groupDecor.removeView(contentView);
        this.addView(contentView);
        setContentView(contentView);
        groupDecor.addView(this);
        if (screenshot != null) {
            Drawable drawable = new BitmapDrawable(screenshot);
            groupDecor.setBackgroundDrawable(drawable);
        }
    }

    public void setTouchMove(boolean sliding) {
        this.touchMoveEnabled = sliding;
    }

    private void setContentView(View contentView) {
        slidingView = (View) contentView.getParent();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and the nested scrolling views are refreshed only when the bounds change.
        if (changed) {
            this.viewWidth = getWidth();
            findViewPagers(this);
            findScrollViews(this);
        }
    }

    /**
     * Depth-first search that does not descend into a ViewPager once found; results are appended
     * to the list rather than replacing it.
     */
    private void findViewPagers(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = parent.getChildAt(index);
            if (child instanceof ViewPager) {
                this.viewPagers.add((ViewPager) child);
            } else if (child instanceof ViewGroup) {
                findViewPagers((ViewGroup) child);
            }
        }
    }

    private void findScrollViews(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = parent.getChildAt(index);
            if (child instanceof HorizontalScrollView) {
                this.scrollViews.add((HorizontalScrollView) child);
            } else if (child instanceof ViewGroup) {
                findScrollViews((ViewGroup) child);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Painted after the children so it lies over them, just left of slidingView's left edge
        // and at its full height; because it is drawn on this layout's scrolled canvas, it moves
        // with the content as it slides.
        if (shadowDrawable != null && slidingView != null) {
            int left = slidingView.getLeft() - shadowDrawable.getIntrinsicWidth();
            int right = left + shadowDrawable.getIntrinsicWidth();
            int top = slidingView.getTop();
            int bottom = slidingView.getBottom();
            shadowDrawable.setBounds(left, top, right, bottom);
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event from beyond the edge strip, moves included, gets default handling, so the
        // rightward move must pass touchSlop while the finger is still within edgeThreshold.
        if (ev.getRawX() > edgeThreshold) {
            return super.onInterceptTouchEvent(ev);
        }

        boolean shouldIntercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getRawX();
                downX = lastX;
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int eventX = (int) ev.getRawX();
                int eventY = (int) ev.getRawY();
                // Intercepts once the finger has gone right by more than touchSlop with less than
                // touchSlop of vertical drift: with a slop of 16, a press at x 20 moved to x 40
                // and 5 px down qualifies. Leftward moves never qualify.
                if ((eventX - downX) > touchSlop && (Math.abs(eventY - downY) < touchSlop)) {
                    shouldIntercept = true;
                }
                break;
        }

        if (shouldIntercept) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (touchMoveEnabled) {
                    isDragging = false;
                    // Content scrolled right by at least half the width exits: with width 1080,
                    // scrollX -600 passes the -540 limit.
                    if (slidingView.getScrollX() <= -viewWidth / 2) {
                        isExiting = true;
                        animateOut();
                    } else {
                        animateBack();
                        isExiting = false;
                    }
                } else {
                    int upX = (int) event.getRawX();
                    int upY = (int) event.getRawY();
                    // Same direction test as interception, measured from the press to the lift.
                    if ((upX - downX) > touchSlop && (Math.abs(upY - downY) < touchSlop)) {
                        isExiting = true;
                        activity.onBackPressed();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMoveEnabled) {
                    int currentX = (int) event.getRawX();
                    // Negative when the finger moves right, and scrollBy with a negative amount
                    // moves the content right. lastX was seeded at interception, so the first step
                    // also covers the motion made before this layout took over.
                    int distance = lastX - currentX;
                    lastX = currentX;
                    int eventY = (int) event.getRawY();
                    if ((currentX - downX) > touchSlop && (Math.abs(eventY - downY) < touchSlop)) {
                        isDragging = true;
                    }

                    // isDragging latches on the slop test and clears only on release; the content
                    // follows only while the finger stays right of where it went down.
                    if ((currentX - downX >= 0) && isDragging) {
                        slidingView.scrollBy(distance, 0);
                    }
                }
                break;
        }
        return true;
    }

    private void animateOut() {
        int offsetX = slidingView.getScrollX() + viewWidth;
        // Slides to one pixel short of a full width at one millisecond per pixel: from scrollX
        // -600 with width 1080, offsetX is 480 and the scroll moves by -479 to -1079 over 480 ms.
        scroller.startScroll(slidingView.getScrollX(), 0, -offsetX + 1, 0, Math.abs(offsetX));
        postInvalidate();
    }

    private void animateBack() {
        int offsetX = -slidingView.getScrollX();
        // Returns the offset to 0 at one millisecond per pixel: from -600 it moves 600 px in 600
        // ms.
        scroller.startScroll(slidingView.getScrollX(), 0, offsetX, 0, Math.abs(offsetX));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            slidingView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();

            // Scroller's computeScrollOffset still returns true on the final step, where it also
            // marks itself finished, so the listener is called once, as an exit animation ends.
            if (scroller.isFinished()) {
                if (isExiting && slideFinishListener != null) {
                    slideFinishListener.onSlideFinish();
                }
            }
        }
    }

    public void setSlideFinishListener(OnSlideFinishListener slideFinishListener) {
        this.slideFinishListener = slideFinishListener;
    }
}
