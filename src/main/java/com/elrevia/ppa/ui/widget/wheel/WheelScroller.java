/*
 * Turns finger drags, flings and programmatic scrolls into a stream of pixel deltas sent to a
 * ScrollListener. Drags report finger movement straight from onTouchEvent. Flings and startScroll
 * run an android Scroller, and a Handler polls it by re-posting itself until the animation
 * finishes. When a drag or a msgScroll animation ends, finishScroll calls onFinish and then runs a
 * justify pass, and onScrollEnd fires when that pass stops. The scrolling flag pairs each
 * onScrollStart with a single onScrollEnd.
 */
package com.elrevia.ppa.ui.widget.wheel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滚轮滚动控制类
 */
public class WheelScroller {
    //滚动监听回调
    public interface ScrollListener {
        void onScrollStart();

        void onScrolled(int distance);

        void onScrollEnd();

        void onFinish();
    }

    /**
     * Used by startScroll when it is given a time of 0.
     */
    private final int scrollDuration = 400;//滚动时长

    private ScrollListener listener;//滚动监听器
    private GestureDetector gestureDetector;//手势识别器

    //滚动辅助工具,封装了一个弹性滚动的效果
    private Scroller scroller;

    /**
     * Last Scroller Y already reported. Each handler tick reports the difference from it. It is
     * reset to 0 before every startScroll and fling, because both start the Scroller at y=0.
     */
    private int scrollOffset;//滚动偏移量
    private float lastTouchY;//触点的y坐标
    /**
     * Guards the start and end callbacks so each fires once per scroll session, no matter how many
     * moves or ticks occur.
     */
    private boolean scrolling;//是否在滚动(是否结束)

    private Context context;//上下文

    /**
     * 构造器
     *
     * @param context  上下文
     * @param listener 滚动监听器
     */
    public WheelScroller(Context context, ScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);//设置是否支持长按事件(不支持)

        this.scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    /**
     * 设置滚动效果
     *
     * @param interpolator 滚动效果
     */
    public void setInterpolator(Interpolator interpolator) {
        // The old Scroller is stopped before it is replaced, because anything still animating on
        // it would otherwise be abandoned mid-way.
        scroller.forceFinished(true);
        scroller = new Scroller(context, interpolator);
    }

    /**
     * 开始滚动
     *
     * @param distance 距离(总滚动的距离)
     * @param time     时间(滚动的时间)
     */
    public void startScroll(int distance, int time) {
        scroller.forceFinished(true);
        scrollOffset = 0;//偏移量置零
        // Deltas are old minus new, so the listener receives the opposite sign. For example,
        // startScroll(100, 0) animates Y from 0 to 100 over 400 ms, and the onScrolled calls sum
        // to -100.
        scroller.startScroll(0, 0, 0, distance, time != 0 ? time : scrollDuration);
        scheduleMessage(msgScroll);//开始滚动
        notifyScrollStart();
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        scroller.forceFinished(true);
    }

    /**
     * 触摸事件的处理
     *
     * @see View#onTouchEvent(MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A finger moving from y=300 to y=280 gives dY=-20. This matches the sign of fling
                // deltas, which negate the velocity.
                int dY = (int) (event.getY() - lastTouchY);//计算滑动偏移量
                if (dY != 0) {
                    notifyScrollStart();
                    listener.onScrolled(dY);
                    // lastTouchY only advances when the whole-pixel delta is non-zero, so
                    // sub-pixel moves add up instead of being lost.
                    lastTouchY = event.getY();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or justify animation and drops its pending ticks, so
                // the finger takes over at once.
                lastTouchY = event.getY();
                scroller.forceFinished(true);
                cancelMessages();
                break;
        }

        // An ACTION_UP that the detector does not consume as a fling ends the scroll immediately.
        // After a fling, finishScroll runs from the handler once the fling stops.
        if (!gestureDetector.onTouchEvent(event)) {//手势识别器识别的不是滑动事件
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.finishScroll();
            }
        }

        return true;
    }

    /**
     * 手势识别监听器
     *
     * @see GestureDetector.SimpleOnGestureListener
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scrollOffset = 0;
            // The velocity is cut to a fifth. The Y range is unbounded, so only friction stops the
            // fling.
            scroller.fling(0, scrollOffset, 0, (int) -(velocityY / 5),
                    0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);

            scheduleMessage(msgScroll);//滚动
            return true;
        }
    };

    private final int msgScroll = 0;//信息-滚动
    /**
     * Justify ticks end with notifyScrollEnd instead of finishScroll, so the finish-and-justify
     * cycle cannot repeat.
     */
    private final int msgJustify = 1;//信息-对界

    /**
     * 发送信息
     *
     * @param what tag
     */
    private void scheduleMessage(int what) {
        cancelMessages();
        handler.sendEmptyMessage(what);
    }

    /**
     * 清空信息
     */
    private void cancelMessages() {
        handler.removeMessages(msgScroll);
        handler.removeMessages(msgJustify);
    }

    private Handler handler = new Handler() {//信息处理器
        @Override
        public void handleMessage(Message msg) {
            // Advances the Scroller to the current time before its position is read.
            scroller.computeScrollOffset();//计算

            int currY = scroller.getCurrY();
            int delta = scrollOffset - currY;
            scrollOffset = currY;
            if (delta != 0) {
                //broadcaster the event
                listener.onScrolled(delta);
            }

            // Positions are whole pixels, so this means the target has been reached. Finishing
            // here skips any remaining duration.
            if (Math.abs(currY - scroller.getFinalY()) < 1) {//结束滚动
                scroller.forceFinished(true);//强制终止滚动
            }

            if (!scroller.isFinished()) {
                // Posted with no delay, so ticks follow each other as fast as the looper runs
                // them.
                handler.sendEmptyMessage(msg.what);
            } else if (msg.what == msgScroll) {
                finishScroll();
            } else {
                notifyScrollEnd();
            }
        }
    };

    /**
     * 执行结束之后动作
     */
    private void finishScroll() {
        // onFinish runs before the justify message is scheduled. If the listener calls startScroll
        // here, the msgScroll it queues is cancelled and msgJustify drives that animation instead.
        listener.onFinish();
        scheduleMessage(msgJustify);
    }

    /**
     * notification about scrolling is started
     */
    private void notifyScrollStart() {
        if (!scrolling) {
            scrolling = true;
            listener.onScrollStart();
        }
    }

    /**
     * Notification about scrolling is ended
     */
    void notifyScrollEnd() {
        if (scrolling) {
            listener.onScrollEnd();
            scrolling = false;
        }
    }
}
