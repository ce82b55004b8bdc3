/*
 * Draws a switch as a rounded track whose colour blends between the off and on colours, with a
 * circular thumb on top. Both follow progress, a value from 0 to 1 that setChecked either sets at
 * once or animates toward the new state, and onDraw reads it on every frame. Clicks toggle the
 * state through CompoundButton, which calls setChecked.
 */
package com.elrevia.ppa.ui.widget.switchbutton;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮:圆角轨道上一个圆形滑块,点击切换,滑块在animationDuration内滑到另一端
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xFFFF7EA0;//打开时轨道颜色
    private static final int COLOR_OFF = 0xFFDDDDDD;//关闭时轨道颜色
    private static final int COLOR_THUMB = 0xFFFFFFFF;//滑块颜色

    private long animationDuration;//动画时长,为0时直接切换
    private float progress;//滑块位置,0为关闭端,1为打开端
    private ValueAnimator animator;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 父类两参构造器不带按钮样式,默认不可点击
        setClickable(true);
        // Places the thumb at the end that matches the initial checked state, with no slide.
        progress = isChecked() ? 1 : 0;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // 父类构造器里也会调用,此时本类的字段还未初始化
        if (animator != null) {
            // A slide that is still running is stopped, and the new one starts from the current
            // progress, so a quick second toggle reverses midway.
            animator.cancel();
        }
        float target = checked ? 1 : 0;
        if (animationDuration <= 0) {
            progress = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 默认大小50dp x 30dp
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 50x30 dp unless the parent fixes or caps the size; at density 2 that
        // is 100x60 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = rect.height() / 2;
        // For example, a progress of 0.5 gives the colour halfway between COLOR_OFF and COLOR_ON.
        paint.setColor((Integer) new ArgbEvaluator().evaluate(progress, COLOR_OFF, COLOR_ON));
        canvas.drawRoundRect(rect, radius, radius, paint);

        // 滑块比轨道小一圈,圆心在两端之间按progress移动
        float inset = radius / 8;
        // The centre moves from left+radius to right-radius: a 100x60 track has radius 30, so cx
        // goes from 30 to 70, and the thumb radius is 30 - 3.75 = 26.25.
        float cx = rect.left + radius + (rect.width() - 2 * radius) * progress;
        paint.setColor(COLOR_THUMB);
        canvas.drawCircle(cx, rect.centerY(), radius - inset, paint);
    }
}
