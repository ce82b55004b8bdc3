/*
 * Overlay for image cropping that darkens everything outside a centered circle and outlines that
 * circle. The circle's radius is half the view width minus horizontalPadding, so a larger padding
 * shrinks the crop circle.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View {
	private int horizontalPadding;
	private int borderWidth = 2;

	private Paint borderPaint;
	private Paint circlePaint;
	private Paint maskPaint;

	public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Treats the initial 2 as dp and converts it to pixels; at density 2 the border is 4px.
		borderWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources()
						.getDisplayMetrics());

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	public ClipImageBorderView(Context context) {
		this(context, null);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		Path path = new Path();
		// Radius depends on width only, so the circle is sized by the horizontal padding
		// regardless of height.
		float radius = getWidth() / 2 - horizontalPadding;
		path.addCircle(getWidth() / 2, getHeight() / 2, radius, Path.Direction.CW);
		borderPaint.setColor(Color.parseColor("#FFFFFF"));
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setStyle(Paint.Style.STROKE);

		maskPaint.setColor(Color.parseColor("#67000000"));
		maskPaint.setStyle(Paint.Style.FILL);
		// The DIFFERENCE clip excludes the circle, so the following drawRect shades only the area
		// outside it.
		canvas.clipPath(path, Region.Op.DIFFERENCE);

		canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
		// Restoring before drawing the border removes the clip, so the white stroke can be drawn
		// over the circle's edge.
		canvas.restore();

		canvas.drawPath(path, borderPaint);

	}

	/**
	 * Does not call invalidate, so the new padding appears on the next redraw.
	 */
	public void setHorizontalPadding(int mHorizontalPadding) {
		this.horizontalPadding = mHorizontalPadding;
	}

}
