/*
 * Crop widget that stacks a ClipZoomImageView under a ClipImageBorderView, both filling the
 * layout. It keeps their horizontal padding equal so the overlay circle matches the region the
 * image view clips. The source bitmap goes in through setBitmap, and getClippedBitmap returns the
 * result of the image view's clip().
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

    private ClipZoomImageView zoomImageView;
    private ClipImageBorderView borderView;

    /**
     * Given in dp and converted to pixels in the constructor; at density 3 it becomes 60px.
     */
    private int horizontalPadding = 20;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        zoomImageView = new ClipZoomImageView(context);
        borderView = new ClipImageBorderView(context);

        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Children added later draw on top, so this order puts the border overlay above the image.
        this.addView(zoomImageView, lp);
        this.addView(borderView, lp);

        // 计算padding的px
        horizontalPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, horizontalPadding,
                getResources().getDisplayMetrics());
        zoomImageView.setHorizontalPadding(horizontalPadding);
        borderView.setHorizontalPadding(horizontalPadding);
    }

    /**
     * 设置边距
     * @param horizontalPadding
     */
    public void setHorizontalPadding (int horizontalPadding) {
        // The value is used as pixels as given, unlike the constructor default, which is converted
        // from dp.
        this.horizontalPadding = horizontalPadding;
        zoomImageView.setHorizontalPadding(horizontalPadding);
        borderView.setHorizontalPadding(horizontalPadding);
    }

    /**
     * 返回裁剪后的图片
     */
    public Bitmap getClippedBitmap() {
        return zoomImageView.clip();
    }

    /**
     * 设置图片
     *
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        zoomImageView.setImageBitmap(bitmap);
    }

    public ClipZoomImageView getZoomImageView() {
        return zoomImageView;
    }
}
