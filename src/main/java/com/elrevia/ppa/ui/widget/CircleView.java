/*
 * Draws a cycle ring in which each day gets an equal slice of a 330° arc starting at 12 o'clock,
 * with coloured period days, an ovulation window, a PMS stretch, note marks, a today ring and a
 * draggable selection dot. setData builds the day slices and phase angles on a worker thread under
 * the view's lock. onDraw reads them under the same lock and reports the selected day's phase and
 * a tip through StatusListener. Touches move selectedAngle, and on release a SpringbackTask steps
 * it one degree every 10 ms to its day's centre. Placeholder mode draws text labels instead and
 * ignores touches.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elrevia.ppa.R;
import com.elrevia.ppa.domain.CircleDay;
import com.elrevia.ppa.domain.CircleNote;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All drawing goes through the single paint field, so each draw method sets the style, stroke
 * width and colour it needs; drawCenteredText sets no style and relies on the FILL left by
 * drawSelection.
 */
public class CircleView extends View {

    /**
     * Canvas angles are in degrees with 0 at 3 o'clock and growing clockwise, so -90 puts day one
     * at 12 o'clock; the base ring and phase segments start 4° past this.
     */
    private final int startAngle = -90;
    /**
     * Last angle a touch may select: startAngle plus fullSweep, -90 + 330 = 240.
     */
    private final int maxAngle = 240;
    // 圆环可用的总角度
    private final int fullSweep = 330;
    // 排卵期天数
    private final int ovulationSpan = 10;

    // 默认选中位置
    private float selectedAngle = -90 - 90f;
    // 当前日期
    private String todayDate;
    // 最后一次月经日期
    private String lastPeriodDate;

    // 经期时长
    private int periodLength;
    /**
     * Cycle length in days as used for drawing; setData may lengthen it so that today still fits
     * on the ring.
     */
    private int cycleLength;
    /**
     * Number of PMS days at the end of the cycle; zero or less hides the PMS segment.
     */
    private int pmsLength;

    // 画笔
    private Paint paint;
    private Context context;
    // View的矩形
    private RectF bounds;
    // radius
    private float radius;
    /**
     * Stroke width of every ring arc; half of it is the radius of the dots that round off arc
     * ends, and the ring's centre line lies 1.5 widths inside the view edge.
     */
    private int ringStrokeWidth;
    // 背景色
    private int backgroundColor;
    // 经期着色
    private int[] segmentColors;
    private int sexColor;
    //绞痛
    private int colicColor;
    //排卵期
    private int ovulateColor;
    /**
     * Inner dot colour drawn over ovulateColor at the ovulation centre.
     */
    private int ovulateSmallColor;
    private int pmsColor;
    private int themeColor;
    /**
     * Pairs of start angle and sweep per period day, so day i uses indexes 2i and 2i+1; null until
     * setData has built the period, which hides the period segments.
     */
    private float[] segmentArcs;
    private float selectorRadius;
    private float noteDotRadius;
    private float labelTextSize;
    // 日期描述
    private String[] descriptions;
    // 日期数据
    private ArrayList<CircleDay> days = new ArrayList<>();
    /**
     * Tips keyed by phase type (1 period, 2 other days, 3 ovulation, 4 PMS), as chosen in
     * drawSelection and read by pickTip.
     */
    private SparseArray<List<Tip>> tips;
    //上次提示日期
    private String lastTipDate;
    /**
     * Tip returned last time, reused while lastTipDate still matches the date/type key.
     */
    private String lastTipContent;

    /**
     * Start angle of the ovulation window; it and ovulateSweep stay 0 when the cycle is too short
     * for a window after the period.
     */
    private float ovulateStartAngle;
    /**
     * Angle of the ovulation double dot; 0 is treated as unset, so drawOvulationDots skips it.
     */
    private float ovulateCenterAngle;
    /**
     * PMS start and sweep cover the last pmsLength days of the cycle; both stay 0 when the segment
     * is not built.
     */
    private float pmsStartAngle;
    private float pmsSweep;
    private float ovulateSweep;

    /**
     * Centre angle of today's slice, or 0 when today is not among the days; drawTodayRing treats 0
     * as absent.
     */
    private float todayAngle;
    private int ovulateDotRadius;
    private int ovulateSmallDotRadius;
    private int todayRingRadius;
    private int todayRingStrokeWidth;

    /**
     * Called from drawSelection, so it fires on every redraw that shows a selected day, including
     * each springback step.
     */
    private StatusListener statusListener;
    /**
     * When true, the view draws fixed-proportion segments with text labels, hides the dots, rings
     * and selection, and ignores touches.
     */
    private boolean isPlaceholder;
    /**
     * The pending springback animation, kept so a new press can cancel it; cleared when it reaches
     * its target.
     */
    private SpringbackTask springbackTask;

    /**
     * Each constructor allocates the three-entry label array before initView fills it with the
     * period, ovulation and PMS labels.
     */
    public CircleView(Context context) {
        super(context);
        descriptions = new String[3];
        initView(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        descriptions = new String[3];
        initView(context);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        descriptions = new String[3];
        initView(context);
    }

    /**
     * Keeps the full view rectangle as the area passed to postInvalidate; before the first layout
     * it is null and a full invalidate is posted instead.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        bounds = new RectF(0, 0, w, h);
    }

    /**
     * Loads colours and dp sizes once; the sizes feed every draw method and the touch band, so
     * changing a dimension here moves arcs, dots and touch areas together.
     */
    private void initView(Context context) {
        if (!isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        this.context = context;
        backgroundColor = context.getResources().getColor(R.color.circle_bg);
        ovulateColor = context.getResources().getColor(R.color.circle_ovulate);
        ovulateSmallColor = context.getResources().getColor(R.color.circle_ovulate_small);
        pmsColor = context.getResources().getColor(R.color.circle_pms);
        themeColor = context.getResources().getColor(R.color.theme_purple);
        colicColor = context.getResources().getColor(R.color.circle_colic);
        sexColor = context.getResources().getColor(R.color.circle_sex);
        paint = new Paint();
        paint.setAntiAlias(true);
        ringStrokeWidth = AppUtils.dpToPx(context, 24f);
        ovulateDotRadius = AppUtils.dpToPx(context, 15f);
        ovulateSmallDotRadius = AppUtils.dpToPx(context, 7f);
        todayRingRadius = AppUtils.dpToPx(context, 18f);
        todayRingStrokeWidth = AppUtils.dpToPx(context, 1.5f);
        selectorRadius = AppUtils.dpToPx(this.context, 19.5f);
        noteDotRadius = AppUtils.dpToPx(this.context, 3f);
        labelTextSize = AppUtils.dpToPx(this.context, 11f);
        descriptions[0] = this.context.getString(R.string.home_desc_period1);
        descriptions[1] = this.context.getString(R.string.home_desc_ovulate);
        descriptions[2] = this.context.getString(R.string.home_desc_pms);
    }

    /**
     * Draws in layers: base ring, PMS, ovulation, period days, period label, arrow, note marks,
     * today ring, then the selection on top, so later layers cover earlier ones where they
     * overlap. Synchronized with setData's worker so it never reads a half-built day list.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius is set only while still 0, from the width at the first draw; polarPoint uses
        // (radius, radius) as the centre, so dots line up with arcs built from getWidth and
        // getHeight when the view is square.
        if (radius == 0) {
            radius = getWidth() / 2f;
        }
        //背景底色
        drawBaseRing(canvas);
        // The PMS segment is shown only when a last period is known, pmsLength is positive and the
        // PMS days start no earlier than the period ends; drawArrow uses the negation of this test
        // to pick its image.
        if (!TextUtils.isEmpty(lastPeriodDate)
                && pmsLength > 0 && cycleLength - pmsLength >= periodLength) {
            //绘制经前
            drawSegment(canvas, pmsColor, pmsStartAngle + 4, pmsSweep, true,
                    false);
            //绘制经前字样
            drawTextOnArc(canvas, descriptions[2],
                    pmsStartAngle + 4 + pmsSweep / 3, pmsSweep);
        }
        // The ovulation window starts at slice cycleLength - 19 and must not overlap the period;
        // for a 28-day cycle and a 5-day period, 9 >= 5 so it is drawn. It is inset 4° at each
        // end, hence sweep - 8.
        if (!TextUtils.isEmpty(lastPeriodDate)
                && cycleLength - 14 - 5 >= periodLength) {
            //绘制排卵期
            drawSegment(canvas, ovulateColor, ovulateStartAngle + 4,
                    ovulateSweep - 8, true, true);
            //绘制排卵期字样
            drawTextOnArc(canvas, descriptions[1],
                    ovulateStartAngle + 4 + ovulateSweep / 2, -ovulateSweep);
            //绘制排卵期大小圆小点标记
            drawOvulationDots(canvas);
        }
        // Period days are drawn as touching segments with rounded ends, clamped into a zone inset
        // 4° from each end of the whole period.
        if (!TextUtils.isEmpty(lastPeriodDate) && periodLength > 0 && segmentArcs != null) {
            //算出真正的总时长
            int realPeriodLength = segmentColors.length;
            //两端各留4°
            float periodZoneLeft = segmentArcs[0] + 4;
            // Zone right edge is start + days × sweep - 4; for a 28-day cycle (330/28 ≈ 11.79° per
            // day) and 5 days, left = -86 and right = -90 + 58.93 - 4 = -35.07.
            float periodZoneRight = segmentArcs[0] + realPeriodLength
                    * segmentArcs[1] - 4;
            //如果容错为负,则左右变量同位置（不够经期块）
            if (periodZoneRight < periodZoneLeft) {
                // When the period covers under 8° in total the zone collapses to a point, so every
                // segment starts at periodZoneLeft, is trimmed to zero width and leaves only its
                // dots.
                periodZoneRight = periodZoneLeft;
            }
            // The daysCount check keeps days.get(i) in range when there are more period segments
            // than days.
            int daysCount = days.size();

            // Segments are drawn from last to first, so each earlier segment, widened by 1°, is
            // painted over the start of the next one and hides the seam between them.
            for (int i = realPeriodLength - 1; i >= 0; i--) {
                float tmpArcLeft;
                // 判断是否是第一段色块
                if (i == 0) {
                    //如果是第一个块则最左边=容错的左边
                    tmpArcLeft = periodZoneLeft;
                } else {
                    //如果不是第一个块则最左边=超出了容错的左边
                    if (segmentArcs[i * 2] < periodZoneLeft) {
                        tmpArcLeft = periodZoneLeft;
                        //最右边=容错的右边
                    } else if (segmentArcs[i * 2] > periodZoneRight) {
                        tmpArcLeft = periodZoneRight;
                    } else {
                        //否则用本来的位置
                        tmpArcLeft = segmentArcs[i * 2];
                    }
                }

                float tmpArcWidth;
                if (i < realPeriodLength - 1) {
                    //如果不是最后一块的块的宽度+1
                    tmpArcWidth = segmentArcs[i * 2 + 1] + 1;
                } else {
                    //否则宽度=本来的宽度
                    tmpArcWidth = segmentArcs[i * 2 + 1];
                }

                //判断是否超出了可容错的右边
                if (tmpArcLeft + tmpArcWidth > periodZoneRight) {
                    // Trims the segment so it ends at periodZoneRight; with the figures above, day
                    // 5 starts at -42.86 and ends at -31.07, so 4° is cut and 7.79° remain.
                    if (periodZoneRight < 0) {
                        // Both branches trim the width to periodZoneRight - tmpArcLeft, also when
                        // the segment ends past 0. For example, left -40, width 12 and right -30
                        // give 12 - (-28 + 30) = 10.
                        tmpArcWidth -= (tmpArcLeft + tmpArcWidth)
                                - periodZoneRight;
                    } else {
                        tmpArcWidth -= Math.abs(tmpArcLeft + tmpArcWidth)
                                - Math.abs(periodZoneRight);
                    }
                }

                // Guards against a negative width left by trimming, so drawSegment then draws only
                // the dots.
                if (tmpArcWidth < 0) {
                    tmpArcWidth = 0;
                }

                //判断是否是今天
                boolean drawPoint = daysCount > i
                        && !TextUtils.isEmpty(todayDate)
                        && todayDate.equals(days.get(i).date);
                // Angles are truncated to three decimals before drawing. Only the first segment
                // gets a start dot; the last segment gets an end dot, and so does the segment
                // whose date is today.
                drawSegment(canvas, segmentColors[i],
                        0.001f * (int) (tmpArcLeft * 1000),
                        0.001f * (int) (tmpArcWidth * 1000),
                        i == 0,
                        i == realPeriodLength - 1 ? true : drawPoint);
            }
        }
        // The period label is requested whenever period arcs exist, but drawTextOnArc draws only
        // in placeholder mode.
        if (segmentArcs != null) {
            //绘制经期文字字样
            drawTextOnArc(canvas, descriptions[0],
                    segmentArcs[0] + 4 + segmentArcs[1] / 3,
                    segmentArcs[1] - 4);
        }

        //绘制指针
        drawArrow(canvas);
        //绘制备注圆点//绞痛//性生活
        drawNoteMarks(canvas);
        //绘制今天光圈
        drawTodayRing(canvas);
        //绘制高亮选中日期
        drawSelection(canvas);
    }

    /**
     * 绘制底色圆环
     *
     * @param canvas
     */
    private void drawBaseRing(Canvas canvas) {
        // 基础圆环
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(ringStrokeWidth);
        paint.setColor(backgroundColor);
        // The arc's oval is inset by 1.5 stroke widths, so the stroke spans from one to two widths
        // inside the view edge; the ring runs 330° from -86°, and a filled dot of half the stroke
        // width rounds its start.
        int offSet = ringStrokeWidth / 2;
        canvas.drawArc(new RectF(ringStrokeWidth + offSet, ringStrokeWidth
                        + offSet, getWidth() - ringStrokeWidth - offSet, getHeight()
                        - ringStrokeWidth - offSet), startAngle + 4, fullSweep,
                false, paint);
        //绘制起点圆点
        float dimension = radius - ringStrokeWidth - offSet;
        paint.setStrokeWidth(0);
        paint.setStyle(Style.FILL);
        drawDot(canvas, radius, dimension, offSet, startAngle + 4,
                paint);
    }

    /**
     * 绘制色块
     *
     * @param canvas
     * @param color     颜色
     * @param startPos  开始角度
     * @param sweep     跨度
     * @param startDot  是否是开始点
     * @param endDot    是否是结束点
     */
    private void drawSegment(Canvas canvas, int color, float startPos,
                             float sweep, boolean startDot, boolean endDot) {

        // Shared by the PMS, ovulation and period layers; it uses the same oval as the base ring,
        // so segments lie exactly over it.
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(ringStrokeWidth);
        paint.setColor(color);
        int offset = ringStrokeWidth / 2;
        RectF bounds = new RectF(ringStrokeWidth + offset, ringStrokeWidth
                + offset, getWidth() - ringStrokeWidth - offset, getHeight()
                - ringStrokeWidth - offset);
        // A zero sweep skips the arc but still draws the requested dots, which is how fully
        // clamped period days appear.
        if (sweep > 0) {
            canvas.drawArc(bounds, startPos, sweep, false, paint);
        }
        //绘制原点
        float dimension = radius - ringStrokeWidth - offset;
        paint.setStrokeWidth(0);
        paint.setStyle(Style.FILL);
        // Each end dot has half the stroke width as radius, giving the segment a rounded end at
        // startPos or at startPos + sweep.
        if (startDot) {
            drawDot(canvas, radius, dimension, offset, startPos, paint);
        }
        if (endDot) {
            drawDot(canvas, radius, dimension, offset, startPos
                    + sweep, paint);
        }

    }

    /**
     * 绘制箭头
     *
     * @param canvas
     */
    private void drawArrow(Canvas canvas) {
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(0f);
        int offSet = ringStrokeWidth / 2;
        //箭头所在半径
        float end = radius - ringStrokeWidth - offSet;
        // The image is anchored at the 238° point of the ring's centre line, 2° before the touch
        // limit of 240°, and lifted by its own height plus offSet / 1.3 so it sits above that
        // point.
        float[] point = polarPoint(radius, end, 238);
        //构建旋转矩阵
        Matrix matrix = new Matrix();
        // createBitmap with this matrix returns a copy rotated 240°; the resource is decoded and
        // rotated again on every draw.
        matrix.preRotate(240);
        boolean pmsHidden = TextUtils.isEmpty(lastPeriodDate)
                || pmsLength <= 0 || cycleLength - pmsLength < periodLength;
        // circle_arrow1 is used when the PMS segment is hidden, circle_arrow when it is drawn.
        int drawable = pmsHidden ? R.mipmap.circle_arrow1 : R.mipmap.circle_arrow;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                drawable);
        canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true),
                point[0], point[1] - bitmap.getHeight() - offSet / 1.3f, paint);
    }

    /**
     * 绘制文字
     *
     * @param canvas
     * @param text       文字
     * @param startAngle 开始角度
     * @param sweepAngle 跨度
     */
    private void drawTextOnArc(Canvas canvas, String text, float startAngle,
                               float sweepAngle) {

        // Labels appear only in placeholder mode. The path's oval differs from the ring's oval by
        // small fractions of the stroke width on its top, right and bottom edges.
        if (isPlaceholder) {
            paint.setTextSize(labelTextSize);
            paint.setStyle(Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            int offset = ringStrokeWidth / 2;
            RectF bounds = new RectF(ringStrokeWidth + offset, ringStrokeWidth + offset + ringStrokeWidth / 4, getWidth() - ringStrokeWidth - offset + ringStrokeWidth / 5, getHeight()
                    - ringStrokeWidth - offset + ringStrokeWidth / 6);
            Path path = new Path();
            path.addArc(bounds, startAngle, sweepAngle);
            // The fourth argument of drawTextOnPath is the vertical offset, so the label is
            // shifted off the path by as many pixels as it has characters.
            canvas.drawTextOnPath(text, path, 0, text.length(), paint);
        }
    }

    /**
     * 绘制排卵期双层圆点
     *
     * @param canvas
     */
    private void drawOvulationDots(Canvas canvas) {
        // Skipped in placeholder mode and while ovulateCenterAngle is 0; draws a larger
        // ovulateColor disc with a smaller ovulateSmallColor disc on top of it.
        if (!isPlaceholder && ovulateCenterAngle != 0) {
            paint.setStrokeWidth(0);
            paint.setStyle(Style.FILL);
            //绘制圆圈
            int offset = ringStrokeWidth / 2;
            float dimension = radius - ringStrokeWidth - offset;//半径
            float point[] = polarPoint(radius, dimension, ovulateCenterAngle);//点
            paint.setColor(ovulateColor);
            canvas.drawCircle(point[0], point[1], ovulateDotRadius, paint);//绘制
            paint.setColor(ovulateSmallColor);
            canvas.drawCircle(point[0], point[1], ovulateSmallDotRadius, paint);//绘制
        }
    }

    /**
     * 绘制今天的环
     *
     * @param canvas
     */
    private void drawTodayRing(Canvas canvas) {
        // Outlines today's slice with a stroked, unfilled themeColor circle, so the segment under
        // it stays visible.
        if (!isPlaceholder && todayAngle != 0) {
            paint.setStrokeWidth(todayRingStrokeWidth);
            paint.setStyle(Style.STROKE);
            paint.setColor(themeColor);
            //绘制圆圈
            int offset = ringStrokeWidth / 2;
            float dimension = radius - ringStrokeWidth - offset;//半径
            float point[] = polarPoint(radius, dimension, todayAngle);//点
            canvas.drawCircle(point[0], point[1], todayRingRadius, paint);//绘制
        }
    }

    /**
     * 绘制选取的色块
     *
     * @param canvas
     */
    private void drawSelection(Canvas canvas) {
        // -180 is the initial selectedAngle and means nothing has been selected yet; any angle set
        // by touch or setData, including 0, turns the highlight on.
        if (!isPlaceholder && selectedAngle != startAngle - 90) {
            int offset = ringStrokeWidth / 2;
            float dimension = radius - ringStrokeWidth - offset;//半径

            paint.setStrokeWidth(0);
            paint.setColor(themeColor);
            paint.setStyle(Style.FILL);
            //绘制点
            drawDot(canvas, radius, dimension, selectorRadius,
                    selectedAngle, paint);
            //获取点
            float point[] = polarPoint(radius, dimension,
                    selectedAngle);
            //获取高亮日期
            CircleDay selectDay = getCircleDay();
            if (selectDay != null) {
                // The third '-'-separated field of the date is drawn inside the selection dot; the
                // whole date goes to pickTip.
                String date = selectDay.date.split("-")[2];
                //绘制日期
                drawCenteredText(canvas, date, Color.WHITE,
                        AppUtils.dpToPx(context, 19f), point[0],
                        point[1] - AppUtils.dpToPx(context, 2f));
                // Phase is found by angle range, tested in the order period, ovulation, PMS, so an
                // angle in two ranges gets the first. Without a last period date, status and feel
                // stay null and type stays 1.
                if (statusListener != null) {
                    String feel = null;
                    String status = null;
                    int type = 1;
                    if (!TextUtils.isEmpty(lastPeriodDate)) {
                        // The period range is the sum of the per-day sweeps from startAngle,
                        // without the 4° insets used when drawing; 5 days of 11.79° cover -90 to
                        // -31.07.
                        float periodSweep = 0;
                        if (segmentArcs != null) {
                            int count = segmentArcs.length / 2;
                            for (int i = 0; i < count; i++) {
                                periodSweep += segmentArcs[i * 2 + 1];
                            }
                        }
                        if (selectedAngle >= startAngle
                                && selectedAngle <= startAngle + periodSweep) {
                            status = context.getString(R.string.home_desc_period);
                            feel = context.getString(R.string.home_desc_period);
                            type = 1;
                        } else if (ovulateSweep > 0
                                && selectedAngle >= ovulateStartAngle
                                && selectedAngle <= ovulateStartAngle
                                + ovulateSweep) {
                            status = context.getString(R.string.home_desc_ovulate);
                            feel = context.getString(R.string.home_desc_ovulate);
                            type = 3;
                        } else if (pmsSweep > 0
                                && selectedAngle >= pmsStartAngle
                                && selectedAngle <= pmsStartAngle
                                + pmsSweep) {
                            status = context.getString(R.string.home_desc_pms);
                            feel = context.getString(R.string.home_desc_pms);
                            type = 4;
                        } else {
                            status = context.getString(R.string.home_desc_safety);
                            feel = context.getString(R.string.home_desc_safety);
                            type = 2;
                        }
                    }
                    String tips = pickTip(selectDay.date, type);
                    // future is true when the selected date equals today or
                    // CalendarUtils.isBefore(todayDate, date) returns true.
                    boolean future = !TextUtils.isEmpty(todayDate)
                            && !TextUtils.isEmpty(selectDay.date)
                            && todayDate.equals(selectDay.date);
                    future = CalendarUtils.isBefore(todayDate,
                            selectDay.date) ? true : future;

                    // Sent on every redraw with a selection, so listeners receive repeated calls
                    // for the same day.
                    statusListener.onStatusChanged(selectDay.date, status,
                            feel, tips, future);
                }
            }
        }
    }

    /**
     * 根据所选角度获取选取CircleDay
     */
    private synchronized CircleDay getCircleDay() {
        // Linear search for the slice whose half-open range from startAngle to endAngle contains
        // selectedAngle; null when none does, for example past the last day or before setData has
        // run.
        int length = days.size();
        if (length > 0) {
            for (CircleDay day : days) {
                if (selectedAngle >= day.startAngle
                        && selectedAngle < day.endAngle) {
                    return day;
                }
            }
        }
        return null;
    }

    /**
     * 居中绘制文字
     */
    private void drawCenteredText(Canvas canvas, String text, int color,
                                  int textSize, float x, float y) {
        paint.setStrokeWidth(0);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT);
        // x is moved left by half the measured width, and the baseline is lowered by half the text
        // size, placing the text around the given point.
        float textWidth = paint.measureText(text);
        float textX = x - textWidth / 2;
        float textY = y + textSize / 2;
        canvas.drawText(text, textX, textY, paint);
    }

    /**
     * 绘制绞痛 性生活标记
     *
     * @param canvas
     */
    private void drawNoteMarks(Canvas canvas) {
        // Marks lie outside the coloured ring, at radius - stroke/2 - stroke/20 from the centre,
        // while the ring ends one stroke width inside the edge. A colic note puts a colicColor dot
        // there; a sex note uses the same spot, or radius - stroke/2 + stroke/3 further out when
        // that note also has colic, so both dots stay visible.
        if (!isPlaceholder) {
            paint.setStyle(Style.FILL);
            paint.setStrokeWidth(0);
            int length = days.size();
            for (int i = 0; i < length; i++) {
                //获取备注信息
                ArrayList<CircleNote> notes = days.get(i).notes;
                int noteCount = notes.size();
                for (int j = 0; j < noteCount; j++) {
                    //判断绞痛级别
                    CircleNote note = notes.get(j);
                    if (note.colicLevel > 0) {
                        //绘制绞痛标记
                        paint.setColor(colicColor);
                        drawDot(canvas, radius, radius
                                        - ringStrokeWidth / 2 - ringStrokeWidth / 20,
                                noteDotRadius, days.get(i).centerAngle, paint);
                    }
                    if (note.sexType > 0) {
                        //绘制性生活标记
                        paint.setColor(sexColor);
                        drawDot(
                                canvas,
                                radius,
                                note.colicLevel > 0 ? radius
                                        - ringStrokeWidth / 2 + ringStrokeWidth / 3
                                        : radius - ringStrokeWidth / 2
                                        - ringStrokeWidth / 20, noteDotRadius,
                                days.get(i).centerAngle,
                                paint);
                    }
                }
            }
        }
    }

    /**
     * 画点
     *
     * @param center    中心点
     * @param distance  半径
     * @param dotRadius 点的半径
     * @param angle     角度
     */
    private void drawDot(Canvas canvas, float center, float distance,
                         float dotRadius, float angle, Paint paint) {
        float[] point = polarPoint(center, distance, angle);
        canvas.drawCircle(point[0], point[1], dotRadius, paint);
    }

    /**
     * 极坐标
     *
     * @param center    中心点
     * @param distance  半径
     * @param angle     角度 0为3点钟方向
     */
    private float[] polarPoint(float center, float distance, float angle) {
        // Converts an angle and distance to view coordinates around (center, center); angle -90
        // with distance d gives (center, center - d), straight above the centre, because canvas y
        // grows downward.
        float[] point = new float[2];
        point[0] = (float) (center + distance
                * Math.cos(angle * Math.PI / 180));
        point[1] = (float) (center + distance
                * Math.sin(angle * Math.PI / 180));
        return point;
    }

    // 触摸点是否落在圆环区域内
    private boolean isTouchInRing(float x, float y) {
        // Accepts distances from the centre strictly between radius minus two stroke widths and
        // radius; the ring occupies the inner half of that band, and the outer half holds the note
        // marks.
        float cx = radius;
        float cy = radius;
        float dx = x > cx ? x - cx : cx - x;
        float dy = y > cy ? y - cy : cy - y;
        float rh = (float) Math.sqrt(dx * dx + dy * dy);
        return rh > radius - ringStrokeWidth - ringStrokeWidth && rh < radius;
    }

    // 触摸点相对圆心的角度，大于270°时转为负角度
    private float touchAngle(float x, float y) {
        // acos of |dx| over the distance gives 0 to 90°, which the quadrant flags map to 0 to 360°
        // clockwise from 3 o'clock; a point below and left with dx = dy gives 45, then 180 - 45 =
        // 135.
        float cx = radius;
        float cy = radius;
        int flagx;
        int flagy;
        float dx;
        if (x > cx) {
            dx = x - cx;
            flagx = 1;
        } else {
            dx = cx - x;
            flagx = 0;
        }
        float dy;
        if (y > cy) {
            dy = y - cy;
            flagy = 1;
        } else {
            dy = cy - y;
            flagy = 0;
        }
        float angle = (float) (Math.acos(dx / (float) Math.sqrt(dy * dy + dx * dx))
                * 180 / Math.PI);
        if (flagx == 1 && flagy == 0) {
            angle = 360f - angle;
        } else if (flagx == 0 && flagy == 0) {
            angle += 180f;
        } else if (flagx == 0 && flagy == 1) {
            angle = 180f - angle;
        }
        // Angles above 270 become negative so the top-right quarter maps to -90..0, matching the
        // ring's range that starts at -90; 300 becomes -60.
        if (angle > 270) {
            return angle - 360f;
        }
        return angle;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Consumes MOVE and UP, and DOWN only inside the ring band; a DOWN outside returns false,
        // so this view receives no further events of that gesture. Placeholder mode consumes
        // nothing.
        boolean ret = false;
        if (!isPlaceholder) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float pos = touchAngle(x, y);
                    // MOVE does not check the ring band: dragging anywhere updates the selection
                    // as long as the angle lies within -90..240.
                    if (pos >= startAngle && pos <= maxAngle) {
                        selectedAngle = pos;
                        if (bounds != null) {
                            postInvalidate((int) bounds.left,
                                    (int) bounds.top, (int) bounds.right,
                                    (int) bounds.bottom);
                        } else {
                            postInvalidate();
                        }
                    }
                    ret = true;
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                    if (isTouchInRing(x, y)) {
                        float pos = touchAngle(x, y);
                        if (pos >= startAngle && pos <= maxAngle) {
                            // A new press cancels any running springback so the animation stops
                            // changing selectedAngle under the finger.
                            if (springbackTask != null) {
                                removeCallbacks(springbackTask);
                            }
                            selectedAngle = pos;
                            if (bounds != null) {
                                postInvalidate((int) bounds.left,
                                        (int) bounds.top, (int) bounds.right,
                                        (int) bounds.bottom);
                            } else {
                                postInvalidate();
                            }
                        }
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, a selection off its day's centre animates there; ret first
                    // serves as the direction flag, true meaning the angle must increase, and is
                    // then set to true as the return value.
                    float back = getSpringbackAngle();
                    if (back != -1) {
                        if (selectedAngle < back) {
                            ret = true;
                        }
                        springbackTask = new SpringbackTask(ret, back);
                        post(springbackTask);
                    }
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    /**
     * Moves selectedAngle 1° per run towards targetAngle, reposting itself every 10 ms and
     * clamping on arrival; from 30.4 to a centre of 33.9 it runs at 31.4, 32.4, 33.4, then 34.4,
     * which passes the target and is set to 33.9.
     */
    private class SpringbackTask implements Runnable {

        boolean increasing;

        float targetAngle;

        public SpringbackTask(boolean increasing, float targetAngle) {
            this.increasing = increasing;
            this.targetAngle = targetAngle;
        }

        @Override
        public void run() {
            if (increasing) {
                selectedAngle++;
                if (selectedAngle >= targetAngle) {
                    selectedAngle = targetAngle;
                    // removeCallbacks drops any copy still queued, and clearing the field shows
                    // that no animation is pending.
                    removeCallbacks(this);
                    springbackTask = null;
                    postInvalidate();
                    return;
                }
            } else {
                selectedAngle--;
                if (selectedAngle <= targetAngle) {
                    selectedAngle = targetAngle;
                    removeCallbacks(this);
                    springbackTask = null;
                    postInvalidate();
                    return;
                }
            }
            postDelayed(this, 10);
            if (bounds != null) {
                postInvalidate((int) bounds.left, (int) bounds.top,
                        (int) bounds.right, (int) bounds.bottom);
            } else {
                postInvalidate();
            }
        }

    }

    private synchronized float getSpringbackAngle() {
        // Returns the centre of the slice containing selectedAngle, or -1 when no slice contains
        // it or it already sits on that centre, in which case no animation starts.
        int length = days.size();
        if (length > 0) {
            for (CircleDay day : days) {
                if (selectedAngle >= day.startAngle
                        && selectedAngle < day.endAngle
                        && selectedAngle != day.centerAngle) {
                    return day.centerAngle;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when there are no tips for the phase type.
     */
    private String pickTip(String date, int type) {
        if (tips == null || (tips.indexOfKey(type) < 0) || tips.get(type) == null
                || tips.get(type).size() == 0) {
            return null;
        }
        // Tips are cached by day and type, so redraws of the same day keep the same tip instead of
        // drawing a new one, and a day whose phase changes gets a tip of its new phase.
        if ((date + "/" + type).equals(lastTipDate)) {
            return lastTipContent;
        } else {
            double random = Math.random();
            int length = tips.get(type).size();
            // Picks an index in 0..length-1 as (int)(length × r + 1) - 1 with r in [0,1); 3 tips
            // and r = 0.7 give (int)3.1 - 1 = 2.
            int pick = (int) (length * random + 1) - 1;
            lastTipDate = date + "/" + type;
            lastTipContent = tips.get(type).get(pick).content;
            return lastTipContent;
        }
    }

    /**
     * Fills the ring in placeholder mode with 6 period days, 4 PMS days and a 32-day cycle, giving
     * 330/32 ≈ 10.31° per day.
     */
    public void loadSampleData() {
        setData("2016-1-1", CalendarUtils.getToday(), 6, null, 4, 32, null,
                null, true);
    }

    /**
     * Clears what a setData pass rebuilds; segmentColors is left as is, but segmentArcs is nulled,
     * and onDraw checks segmentArcs before it reads the colours.
     */
    private void reset() {
        days.clear();
        ovulateStartAngle = 0;
        ovulateCenterAngle = 0;
        ovulateSweep = 0;
        pmsStartAngle = 0;
        pmsSweep = 0;
        todayAngle = 0;
        segmentArcs = null;
    }

    public void setData(final String lastPeriod, final String selectedDate, final float periodLength,
                        final float[] bloodLevels, final float pmsDays, final float cycle,
                        final SparseArray<List<Tip>> tips, final ArrayList<CircleNote> notes,
                        final boolean placeholder) {
        // Each call starts a new worker thread, while onDraw reads the same fields on the UI
        // thread. The worker holds the view's lock, as onDraw and the touch lookups do, so a
        // pass never overlaps a draw or another pass. Redraws here use postInvalidate, which may
        // be called off the UI thread. Any exception, e.g. from a null selectedDate, is only
        // printed and ends the pass before the redraw is posted.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (CircleView.this) {
                    try {
                        reset();
                        todayDate = CalendarUtils.getToday();
                        lastPeriodDate = lastPeriod;
                        CircleView.this.periodLength = (int) periodLength;
                        pmsLength = (int) pmsDays;
                        CircleView.this.tips = tips;
                        isPlaceholder = placeholder;
                        float tempCycle = cycle;
                        String lastPeriod = lastPeriodDate;
                        // Outside placeholder mode, when the last period is not today, the cycle
                        // is stretched to daysBetween + 1 if that is longer, so today still gets a
                        // slice; a 28-day cycle with daysBetween returning 30 gives tempCycle 31
                        // and 330/31 ≈ 10.65° per day.
                        if (!placeholder && !TextUtils.isEmpty(lastPeriod)
                                && !todayDate.equals(lastPeriod)) {
                            int daysBetween = CalendarUtils
                                    .daysBetween(todayDate, lastPeriod);
                            daysBetween++;
                            if (daysBetween > tempCycle) {
                                tempCycle = daysBetween;
                            }
                        }
                        cycleLength = (int) tempCycle;
                        // The ring holds at least periodLength days and every day gets the same
                        // sweep; 28 days give 330/28 ≈ 11.79°.
                        float totalDays = tempCycle < periodLength ? periodLength : tempCycle;
                        float daySweep = fullSweep / totalDays;
                        if (!placeholder) {
                            //非占位--1.绘制经期
                            if (!TextUtils.isEmpty(lastPeriod) && periodLength > 0) {
                                // The segment count is the larger of bloodLevels.length and
                                // periodLength, and a fractional periodLength is truncated, e.g. 5.5
                                // gives 5.
                                int len = (int) (bloodLevels != null
                                        && periodLength < bloodLevels.length ? bloodLevels.length
                                        : periodLength);
                                segmentColors = new int[len];
                                segmentArcs = new float[len * 2];
                                if (segmentColors != null && segmentArcs != null) {
                                    for (int i = 0; i < len; i++) {
                                        // Days without a bloodLevels entry use circle_period2. A
                                        // value outside 1..5 leaves the entry 0, which is a fully
                                        // transparent color.
                                        if (bloodLevels == null || bloodLevels.length <= i) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period2);
                                        } else if (bloodLevels[i] == 1) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period1);
                                        } else if (bloodLevels[i] == 2) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period2);
                                        } else if (bloodLevels[i] == 3) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period3);
                                        } else if (bloodLevels[i] == 4) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period4);
                                        } else if (bloodLevels[i] == 5) {
                                            segmentColors[i] = context.getResources().getColor(R.color.circle_period5);
                                        }
                                        // Day i of the period starts i slices after -90 and spans
                                        // one slice; with 11.79° slices, day 2 (i = 1) covers
                                        // -78.21 to -66.43.
                                        segmentArcs[i * 2] = (startAngle + daySweep * i);
                                        segmentArcs[i * 2 + 1] = daySweep;
                                    }
                                }
                            }
                        } else {
                            //占位--1.经期
                            segmentColors = new int[1];
                            // Placeholder mode draws the period as a single default-coloured
                            // segment of fullSweep × periodLength / tempCycle; for loadSampleData
                            // this is 330 × 6 / 32 ≈ 61.88°.
                            segmentArcs = new float[2];
                            segmentColors[0] = context.getResources().getColor(R.color.circle_period_default);
                            segmentArcs[0] = (startAngle);
                            segmentArcs[1] = (fullSweep * (0f + periodLength / tempCycle));
                        }
                        // Ovulation starts 19 slices before the cycle end and lasts ovulationSpan
                        // slices; its double dot sits in the middle of the slice with index cycle
                        // - 14. For 28 days: start -90 + 9 × 11.79 ≈ 16.07°, sweep ≈ 117.86°, dot
                        // at -90 + 14.5 × 11.79 ≈ 80.89°.
                        if (!TextUtils.isEmpty(lastPeriod)
                                && (tempCycle - 14 - 5) >= periodLength) {
                            //2.绘制排卵期
                            ovulateStartAngle = startAngle
                                    + (tempCycle - 14 - 5) * daySweep;
                            ovulateSweep = daySweep * ovulationSpan;
                            float startPos = startAngle
                                    + (tempCycle + 1 - 14 - 1) * daySweep;
                            float endPos = startAngle
                                    + (tempCycle + 1 - 14) * daySweep;
                            ovulateCenterAngle = startPos + ((endPos - startPos) / 2f);
                        }
                        // PMS covers the last pmsDays slices of the cycle; with 28 days and 4 PMS
                        // days it starts at -90 + 24 × 11.79 ≈ 192.86° and ends at 240°, the end
                        // of the ring.
                        if (!TextUtils.isEmpty(lastPeriod) && pmsDays > 0
                                && (tempCycle - pmsDays) >= periodLength) {
                            //3.绘制经前
                            pmsStartAngle = startAngle + (tempCycle - pmsDays) * daySweep;
                            pmsSweep = pmsDays * daySweep;
                        }
                        int selectedMatches = 0;
                        // Without a last period date the days are laid out from
                        // CalendarUtils.getDateDaysAgo with the cycle length, and the ovulation
                        // and PMS segments above have been skipped.
                        if (TextUtils.isEmpty(lastPeriod)) {
                            lastPeriod = CalendarUtils.getDateDaysAgo((int) tempCycle);
                        }
                        // One CircleDay per slice, numbered from 1, with its start, centre and end
                        // angles; the loop runs while i < totalDays, so a fractional count such as
                        // 28.5 yields 29 days.
                        for (int i = 0; i < totalDays; i++) {
                            String dayDate = CalendarUtils.shiftDate(lastPeriod, i, true);
                            float startPos = startAngle + daySweep * i;
                            float endPos = startAngle + daySweep * (i + 1);
                            float centerPos = startPos + ((endPos - startPos) / 2);
                            CircleDay day = new CircleDay(i + 1, dayDate, startPos,
                                    centerPos, endPos);
                            CircleNote note = findNote(dayDate, notes);
                            day.addNote(note);
                            days.add(day);
                            //记录今天的位置
                            if (todayDate.equals(dayDate)) {
                                todayAngle = centerPos;
                            }
                            if (selectedDate.equals(dayDate)) {
                                selectedAngle = centerPos;
                                selectedMatches++;
                            }
                        }
                        // When selectedDate matches no day the selection falls back to today, or
                        // to 0 when today is not on the ring either.
                        if (selectedMatches == 0) {
                            //日期不在范围之内，则选中今天
                            selectedAngle = todayAngle;
                        }
                        if (bounds == null) {
                            postInvalidate();
                        } else {
                            postInvalidate((int) bounds.left,
                                    (int) bounds.top, (int) bounds.right,
                                    (int) bounds.bottom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the first note dated day that has a colic level or sex type above 0, skipping notes
     * with neither; null when notes is null or nothing matches.
     */
    private CircleNote findNote(String day, ArrayList<CircleNote> notes) {
        if (notes != null) {
            for (CircleNote note : notes) {
                if (day.equals(note.date)
                        && (note.colicLevel > 0 || note.sexType > 0)) {
                    return note;
                }
            }
        }
        return null;
    }

    public void setOnStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Receives the selected day's date, its status and feel (both read from the same string
     * resource), a tip or null, and the future flag.
     */
    public interface StatusListener {
        void onStatusChanged(String day, String status, String feel, String tips,
                             boolean future);
    }

}
