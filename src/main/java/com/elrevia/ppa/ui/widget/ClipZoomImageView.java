/*
 * Lets the user drag and pinch an image so that it keeps covering a square clip area that is
 * centred vertically, then renders that square to a bitmap. All movement lives in one image
 * matrix. fitImage resets it to just cover the square whenever a drawable is set or the layout
 * changes. onScale and onTouchEvent post scales and translations onto the same matrix, and
 * checkBorder shifts it back after each change so that the image still covers every edge of the
 * square. clip() replays the matrix on a new canvas offset by the square's corner.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可拖动、缩放的图片,图片始终盖满ClipImageBorderView圆形外接的正方形,clip()取出该正方形
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_SCALE_TIMES = 4;//最大可放大到初始缩放的倍数

    private int horizontalPadding;//正方形离左右两边的距离
    private float initScale;//初始缩放(刚好盖满正方形)

    private Matrix matrix = new Matrix();
    /**
     * A scratch array that every getScale call reuses to read the matrix.
     */
    private float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleGestureDetector;

    private float lastX;//上次触点(多点取平均)
    private float lastY;
    private int lastPointerCount;

    public ClipZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            fitImage();
        }
    }

    /**
     * 正方形的区域,与ClipImageBorderView的圆一致:边长width-2*padding,竖直居中
     */
    private RectF getClipRect() {
        // With a width of 1080 and padding 40 the square's side is 1000; a view height of 1600
        // puts its top at 300.
        int size = getWidth() - 2 * horizontalPadding;
        int top = (getHeight() - size) / 2;
        return new RectF(horizontalPadding, top, horizontalPadding + size, top + size);
    }

    /**
     * 缩放图片使其刚好盖满正方形,并居中
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // 父类构造器里也可能调用,此时还未布局
        if (getWidth() == 0 || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        RectF clipRect = getClipRect();
        // The larger ratio makes the image cover both axes: a 2000x1000 image in a 1000 square
        // gets max(0.5, 1.0) = 1.0, so its extra width hangs off the sides.
        initScale = Math.max(clipRect.width() / dw, clipRect.height() / dh);
        matrix.reset();
        // The image is centred in the view first and then scaled about the view centre, so it
        // stays centred over the square.
        matrix.postTranslate((getWidth() - dw) / 2f, (getHeight() - dh) / 2f);
        matrix.postScale(initScale, initScale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(matrixValues);
        // Only uniform scales and translations are ever posted, so MSCALE_X equals the current
        // scale.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * 移动图片,使其不露出正方形
     */
    private void checkBorder() {
        // Maps the drawable's bounds through the matrix to find where the image sits on screen.
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        RectF clipRect = getClipRect();
        float dx = 0;
        float dy = 0;
        // Scale never drops below initScale, so the image is at least as large as the square, and
        // per axis only one side can be uncovered at a time.
        if (rect.left > clipRect.left) {
            dx = clipRect.left - rect.left;
        } else if (rect.right < clipRect.right) {
            dx = clipRect.right - rect.right;
        }
        if (rect.top > clipRect.top) {
            dy = clipRect.top - rect.top;
        } else if (rect.bottom < clipRect.bottom) {
            dy = clipRect.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        // 缩放限制在初始缩放到其MAX_SCALE_TIMES倍之间
        float scale = getScale();
        float factor = detector.getScaleFactor();
        // The factor is clamped so the result lands exactly on a bound: with scale 1.0, initScale
        // 0.5 and factor 2.5 the product 2.5 exceeds 2.0, so the factor becomes 2.0.
        if (scale * factor < initScale) {
            factor = initScale / scale;
        } else if (scale * factor > initScale * MAX_SCALE_TIMES) {
            factor = initScale * MAX_SCALE_TIMES / scale;
        }
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        // Zooming out about an off-centre focus point can pull an edge inside the square, so the
        // border is corrected before the matrix is applied.
        checkBorder();
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, and the drag below still runs during a
        // pinch, moving the image by the change in the pointers' mean position.
        scaleGestureDetector.onTouchEvent(event);
        if (getDrawable() == null) {
            return true;
        }

        // 拖动按所有触点的平均位置计算,触点数变化时重新记录起点
        float x = 0;
        float y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // When a finger joins or leaves, the mean jumps; restarting from the new mean stops the
        // image from leaping.
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = pointerCount;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                checkBorder();
                setImageMatrix(matrix);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A count of 0 makes the first event of the next gesture record a fresh start
                // point.
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    /**
     * 取出正方形内的图片,可在非主线程调用
     */
    public Bitmap clip() {
        RectF clipRect = getClipRect();
        // The bitmap has the square's size in view pixels, not the image's own resolution.
        Bitmap bitmap = Bitmap.createBitmap((int) clipRect.width(), (int) clipRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Moving the origin to the square's corner and then applying the view's matrix draws the
        // image exactly where it appears on screen.
        canvas.translate(-clipRect.left, -clipRect.top);
        canvas.concat(getImageMatrix());
        getDrawable().draw(canvas);
        return bitmap;
    }
}
