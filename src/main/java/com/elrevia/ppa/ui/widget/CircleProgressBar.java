/*
 * Draws a circular progress indicator whose look is chosen by the progress field. A value of -1
 * draws only the filled center circle, 100 draws that circle in the finished color, and any other
 * value draws a grey track ring, a partial ring sweeping clockwise from the top, the center circle
 * and a percentage label. Each setter stores the value and calls invalidate, so onDraw repaints
 * from that field alone. Stroke widths and the center radius are read from dimension resources
 * once, in the constructor.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elrevia.ppa.R;

public class CircleProgressBar extends View {

    private final static int colorTrack = Color.parseColor("#EAEAEA");
    private final static int colorProgress = Color.parseColor("#D2C6FF");
    private final static int colorCenter = Color.parseColor("#997FF5");
    private final static int colorText = Color.parseColor("#FFFFFF");
    private final static int colorFinished = Color.parseColor("#FF8BC3");

    private final RectF arcRect = new RectF();
    private final Paint paint = new Paint();
    /**
     * Starts at 0, so a new bar draws an empty ring labelled "0%".
     */
    private int progress;
    private int strokeWidth;
    private int radius;
    private int textStrokeWidth;

    public CircleProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.sync_progress_bar_stroke_width);
        radius = getResources().getDimensionPixelSize(R.dimen.sync_progress_hint_bg_radius);
        textStrokeWidth = getResources().getDimensionPixelSize(R.dimen.sync_progress_hint_text_stroke);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        final int drawWidth;
        final int drawHeight;
        // A non-square view uses its shorter side so the ring stays circular, anchored at the
        // top-left; on 200x100, drawWidth and drawHeight are both 100 and the center is (50,50).
        if (width != height) {
            drawWidth = drawHeight = Math.min(width, height);
        } else {
            drawHeight = height;
            drawWidth = width;
        }
        final int x = drawWidth / 2;
        final int y = drawHeight / 2;
        // -1 is the value set by setIndeterminate.
        if (progress == -1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorCenter);
            canvas.drawCircle(x, y, radius, paint);
        } else if (progress == 100) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorFinished);
            canvas.drawCircle(x, y, radius, paint);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            // The arc bounds are inset by half the stroke so the stroke stays inside the view;
            // stroke 10 in a 100 square gives a rect from 5 to 95.
            arcRect.left = strokeWidth / 2;
            arcRect.top = strokeWidth / 2;
            arcRect.right = drawWidth - strokeWidth / 2;
            arcRect.bottom = drawHeight - strokeWidth / 2;

            paint.setColor(colorTrack);
            canvas.drawArc(arcRect, -90, 360, false, paint);
            paint.setColor(colorProgress);
            // The sweep starts at 12 o'clock (-90 degrees); progress 25 gives 360 * 0.25 = 90
            // degrees, ending at 3 o'clock.
            canvas.drawArc(arcRect, -90, 360 * (progress / (float) 100), false, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorCenter);
            canvas.drawCircle(x, y, radius, paint);
            // draw text
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(colorText);
            paint.setStrokeWidth(textStrokeWidth);
            final String text = progress + "%";
            // Label height scales with the view, so a 100px-tall bar uses 20px text.
            final int textSize = drawHeight / 5;
            paint.setTextSize(textSize);
            final int textLength = (int) paint.measureText(text, 0, text.length());
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Subtracting half the measured width centers the label horizontally, and placing the
            // baseline at y + textSize/2 roughly centers it vertically; with height 100 the
            // baseline sits at 60.
            canvas.drawText(text, x - textLength / 2, textSize / 2 + y, paint);
        }
    }


    public void setFinished() {
        progress = 100;
        invalidate();
    }

    public void setIndeterminate() {
        progress = -1;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

}
