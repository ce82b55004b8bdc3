/*
 * Paints one month as a grid of seven columns by rowCount rows and turns a tap on a day up to
 * today into a selection. Each draw pass sizes the cells from the view's current size and clears
 * dayGrid. Then, for every day of selfYear/selfMonth, it finds the row and column from the weekday
 * of the 1st and draws the row divider, a bar or ovulation mark taken from the PeriodData
 * singleton's lists, the colic and sex dots, today's ring, the selected-day disc and finally the
 * number on top. dayGrid is filled only while drawing, and handleDayClick reads it back, so taps
 * resolve against the layout of the last draw. setSelfYearMonth must be called before the first
 * draw.
 */
package com.elrevia.ppa.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.elrevia.ppa.R;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthView extends View {

    /**
     * Single Paint reused by every draw helper; each helper sets the color it needs and puts the
     * stroke width back to 0, so the next helper starts from a known width.
     */
    private Paint paint;

    private int selfYear;
    private int selfMonth;
    /**
     * Timestamp of the current date from DateUtils.toTimestamp, fixed when the view is built; days
     * whose timestamp exceeds it count as future, are greyed and cannot be selected.
     */
    private int today;

    /**
     * Position of the last ACTION_DOWN; the click is resolved at these coordinates, not where the
     * finger lifts.
     */
    private int downX, downY;
    /**
     * Bounds of the cell under the ACTION_DOWN; touchActive turns false once a move leaves them,
     * which cancels the click.
     */
    private boolean touchActive;
    private int touchLeft, touchRight, touchTop, touchBottom;

    /**
     * Cell size in pixels, recomputed in prepareDrawing on every draw; they stay 0 until the view
     * has been drawn once.
     */
    private float cellWidth, cellHeight;

    private DisplayMetrics displayMetrics;

    private int backgroundColor = Color.parseColor("#F6F6F6");

    private int colicDotColor = Color.parseColor("#fbc571");
    private int ovulationColor = Color.parseColor("#F6A472");
    private int dividerColor = Color.parseColor("#E8E8E8");

    private int textColor = Color.parseColor("#262626");
    private int inactiveTextColor = Color.parseColor("#BABABA");

    private int bloodLevel4Color = Color.parseColor("#D23580");
    private int bloodLevel3Color = Color.parseColor("#EF3C92");
    private int bloodLevel2Color = Color.parseColor("#FD54A5");
    private int bloodLevel1Color = Color.parseColor("#FF86BF");
    private int bloodLevel0Color = Color.parseColor("#FFB2D6");

    private int selectedColor = Color.parseColor("#997FF5");
    private int sexDotColor = Color.parseColor("#E2B2FF");

    private int dayTextSize;
    private int lovePointRadius;
    private int ovulationRadius;
    private int barHeight;
    private int dayDivider;
    private int currentDayStroke;
    private int flagRadius;
    private int doubleBarHeight;
    /**
     * Day number shown in each [row][column] cell, 0 for cells without a day; always six by seven
     * whatever rowCount is.
     */
    private int[][] dayGrid = new int[6][7];
    /**
     * Number of rows the view height is split into; it sets the cell height and which rows may get
     * a divider.
     */
    private int rowCount = 6;

    /**
     * Rows whose divider has already been drawn in the current pass, so each row gets one line
     * though several days share it.
     */
    private List<Integer> drawnRowDividers;

    private OnDateClickListener dateClickListener;


    /**
     * Only constructor, taking the AttributeSet used when the view is inflated from layout XML;
     * all sizes are read from dimension resources once here.
     */
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        downX = 0;
        downY = 0;
        displayMetrics = this.getResources().getDisplayMetrics();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so one is added; DateUtils is thus fed 1-based months, the
        // same convention setSelfYearMonth and handleDayClick pass on.
        this.today = DateUtils.toTimestamp(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        this.dayTextSize = getResources().getDimensionPixelSize(R.dimen.calendar_day_text_size);
        this.lovePointRadius = getResources().getDimensionPixelSize(R.dimen.calendar_love_point_radius);
        this.ovulationRadius = getResources().getDimensionPixelSize(R.dimen.calendar_ovulation_radius);
        this.barHeight = getResources().getDimensionPixelSize(R.dimen.calendar_period_data_line_height);
        this.dayDivider = getResources().getDimensionPixelSize(R.dimen.calendar_day_divide);
        this.currentDayStroke = getResources().getDimensionPixelSize(R.dimen.calendar_current_day_rude);
        this.flagRadius = getResources().getDimensionPixelSize(R.dimen.calendar_flag_radius);
        this.doubleBarHeight = this.barHeight * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareDrawing();

        setBackgroundColor(backgroundColor);

        paint.setTextSize(dayTextSize);

        int daysInMonth = DateUtils.getDaysInMonth(selfYear, selfMonth);
        int firstDayOfWeek = DateUtils.getFirstDayOfWeek(selfYear, selfMonth);

        int firstDaySec = DateUtils.toTimestamp(selfYear, selfMonth, 1);

        for (int day = 1; day <= daysInMonth; day++) {
            // Column and row counted from the 1st's column: with firstDayOfWeek 3, day 1 goes to
            // row 0 column 3, and day 5 gives 5 + 3 - 1 = 7, so row 1 column 0.
            int dayInWeek = (day + firstDayOfWeek - 1) % 7;
            int weekInMonth = ((day + firstDayOfWeek - 1) / 7);
            dayGrid[weekInMonth][dayInWeek] = day;

            int dayX = (int) (cellWidth * dayInWeek + (cellWidth - paint.measureText(String.valueOf(day))) / 2);
            // ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down until the glyphs' middle lies on the cell's centre line.
            int dayY = (int) (cellHeight * weekInMonth + cellHeight / 2f - (paint.ascent() + paint.descent()) / 2);

            // Called for every day but draws at most once per row; rows holding no day get no
            // divider.
            drawRowDivider(weekInMonth, canvas);

            // one day is 86400 seconds
            int currentDaySec = firstDaySec + (day - 1) * 86400;
            // Days after today are shown in the inactive color and get the lightest bar.
            int actualColor = textColor;
            boolean isFuture = false;
            if (currentDaySec > today) {
                isFuture = true;
                actualColor = inactiveTextColor;
            }

            boolean hasColic = false;
            PeriodDay periodDay = null;
            int bloodLevel = -1;
            int colicLevel = -1;
            // The lists are checked in order, so a recorded bleeding day wins over a predicted one
            // and a predicted bleeding day wins over the ovulation prediction; a day gets at most
            // one bar.
            if (PeriodData.getInstance().mRealBloodTimeList.contains(currentDaySec)) {
                periodDay = PeriodData.getInstance().mBloodPeriodDayArr.get(currentDaySec);
                if (periodDay != null) {
                    bloodLevel = periodDay.getBloodLevel();
                    colicLevel = periodDay.getColicLevel();
                } else {
                    // A recorded day without a PeriodDay entry falls back to level 2 and keeps
                    // colicLevel -1, so it gets no colic dot.
                    bloodLevel = 2;
                }
                // A future day is forced to level 0, the lightest color, whatever was recorded.
                if (isFuture) {
                    bloodLevel = 0;
                }
                drawDayBar(0, bloodLevel, weekInMonth, dayInWeek, canvas);
                if (colicLevel > 0) {
                    hasColic = true;
                }
            } else if (PeriodData.getInstance().mPredictBloodTimeList.contains(currentDaySec)) {
                bloodLevel = 2;
                if (isFuture) {
                    bloodLevel = 0;
                }
                drawDayBar(0, bloodLevel, weekInMonth, dayInWeek, canvas); // 绘制预测的红色条
            } else if (PeriodData.getInstance().mPredictOvulationTimeList.contains(currentDaySec)) {
                // 预测排卵期
                drawBarAt(3, weekInMonth, dayInWeek, canvas);
                // The ovulation circle is drawn only for days also in mPredictRealOTimeList, on
                // top of the ovulation bar just drawn.
                if (PeriodData.getInstance().mPredictRealOTimeList.contains(currentDaySec)) {
                    drawOvulation(weekInMonth, dayInWeek, canvas);
                }
            }

            boolean hasLovePoint = false;
            // The sex flag comes from the bleeding-day entry when it has one; a missing entry or
            // one with sexType 0 falls through to the mSexPeriodDayArr lookup.
            if (periodDay != null && periodDay.getSexType() > 0) {
                hasLovePoint = true;
            } else {
                PeriodDay sexDay = PeriodData.getInstance().mSexPeriodDayArr.get(currentDaySec);
                if (sexDay != null) {
                    if (sexDay.getSexType() > 0) {
                        hasLovePoint = true;
                    }
                }
            }

            // Two dots sit side by side at 40% and 60% of the cell width; a single dot is centred.
            if (hasColic && hasLovePoint) {
                drawDot(1, false, weekInMonth, dayInWeek, canvas);
                drawDot(2, false, weekInMonth, dayInWeek, canvas);
            } else {
                if (hasColic) {
                    drawDot(1, true, weekInMonth, dayInWeek, canvas);
                } else if (hasLovePoint) {
                    drawDot(2, true, weekInMonth, dayInWeek, canvas);
                }
            }

            if (currentDaySec == today) {
                drawDayRing(weekInMonth, dayInWeek, day, canvas);
            }

            // Drawn after today's ring with the same radius as a filled disc, so a selected today
            // shows as a disc; the number then turns white to stay readable on it.
            if (PeriodData.getInstance().mSelectDayTime == currentDaySec) {
                drawSelectedDay(weekInMonth, dayInWeek, canvas);
                actualColor = Color.WHITE;
            }

            // The number is drawn last so bars, dots and circles never cover it.
            paint.setColor(actualColor);
            canvas.drawText(String.valueOf(day), dayX, dayY, paint);
        }
    }


    /**
     * Month is 1-based as passed to DateUtils; nothing is redrawn here, so the change shows at the
     * next draw.
     */
    public void setSelfYearMonth(int year, int month) {
        this.selfYear = year;
        this.selfMonth = month;
    }


    /**
     * Fill plus a stroke of currentDayStroke makes the disc reach half a stroke beyond flagRadius,
     * the same outer edge as today's ring; the style stays FILL_AND_STROKE afterwards.
     */
    private void drawSelectedDay(int row, int column, Canvas canvas) {
        paint.setColor(selectedColor);
        float cellCenterX = cellWidth * column + cellWidth * 0.5f;
        float cellCenterY = cellHeight * row + cellHeight * 0.5f;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(currentDayStroke);
        canvas.drawCircle(cellCenterX, cellCenterY, flagRadius, paint);
        paint.setStrokeWidth(0.0f);
    }

    /**
     * The circle is centred on the same line as the day bars, 2 × dayDivider above the cell's
     * bottom, so it sits on the ovulation bar.
     */
    private void drawOvulation(int row, int column, Canvas canvas) {
        float cellCenterX = cellWidth * column + cellWidth * 0.5f;
        float cellBottom = cellHeight * row + cellHeight - dayDivider * 2f;

        //绘制
        paint.setColor(ovulationColor);
        canvas.drawCircle(cellCenterX, cellBottom, ovulationRadius, paint);
        paint.setColor(Color.parseColor("#F9CDB3"));
        // Lighter inner disc of radius barHeight / 2 (integer division), leaving a band of
        // ovulationColor around it.
        canvas.drawCircle(cellCenterX, cellBottom, barHeight / 2, paint);
    }

    /**
     * Draws an outline only; the style is put back to FILL_AND_STROKE because drawDot and
     * drawOvulation draw filled circles without setting a style themselves.
     */
    private void drawDayRing(int row, int column, int day, Canvas canvas) {
        paint.setColor(selectedColor);
        float cellCenterX = cellWidth * column + cellWidth * 0.5f;
        float cellCenterY = cellHeight * row + cellHeight * 0.5f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(currentDayStroke);
        canvas.drawCircle(cellCenterX, cellCenterY, flagRadius, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0f);
    }

    /**
     * dotType 1 is colic, any other value the sex dot; isAlone centres the dot, otherwise colic
     * shifts left and sex right so both fit. Dots sit 10% of the cell height below the cell top.
     */
    private void drawDot(int dotType, boolean isAlone, int row, int column, Canvas canvas) {
        int dotColor;
        float cellStartX = cellWidth * column;
        float dotCenterX = 0;
        if (dotType == 1) {
            dotColor = colicDotColor;
            dotCenterX = isAlone ? cellStartX + cellWidth * 0.5f : cellStartX + cellWidth * 0.4f;
        } else {
            dotColor = sexDotColor;
            dotCenterX = isAlone ? cellStartX + cellWidth * 0.5f : cellStartX + cellWidth * 0.6f;
        }
        float dotCenterY = cellHeight * row + cellHeight * 0.1f;
        paint.setColor(dotColor);
        canvas.drawCircle(dotCenterX, dotCenterY, lovePointRadius, paint);
    }

    /**
     * The line spans the full view width with thickness dayDivider, centred dayDivider above the
     * row's bottom, so it lies inside that row's cells.
     */
    private void drawRowDivider(int row, Canvas canvas) {
        if (row < rowCount && !drawnRowDividers.contains(row)) {
            drawnRowDividers.add(row);
            float cellBottom = cellHeight * row + cellHeight;
            paint.setColor(dividerColor);
            paint.setStrokeWidth(dayDivider);
            canvas.drawLine(0, cellBottom - dayDivider, this.getWidth(), cellBottom - dayDivider, paint);
            paint.setStrokeWidth(0.0f);
        }
    }

    /**
     * A non-zero type selects the ovulation color in drawDayBar, which then ignores the blood
     * level passed.
     */
    private void drawBarAt(int type, int row, int column, Canvas canvas) {
        drawDayBar(type, 0, row, column, canvas);
    }

    /**
     * type 0 picks a blood color by level, with 0, -1 and any value outside 1–4 all giving the
     * lightest; any other type gives ovulationColor.
     */
    private void drawDayBar(int type, int bloodLevel, int row, int column, Canvas canvas) {
        if (type == 0) {
            if (bloodLevel == 1) {
                paint.setColor(bloodLevel1Color);
            } else if (bloodLevel == 2) {
                paint.setColor(bloodLevel2Color);
            } else if (bloodLevel == 3) {
                paint.setColor(bloodLevel3Color);
            } else if (bloodLevel == 4) {
                paint.setColor(bloodLevel4Color);
            } else {
                paint.setColor(bloodLevel0Color);
            }
        } else {
            paint.setColor(ovulationColor);
        }

        // A horizontal line across the whole cell at 2 × dayDivider above its bottom; with the
        // Paint's default butt caps, bars of neighbouring days meet edge to edge as one band.
        float startX = column * cellWidth;
        float startY = cellHeight * row + cellHeight - dayDivider * 2;
        float stopX = cellWidth * column + cellWidth;
        float stopY = cellHeight * row + cellHeight - dayDivider * 2;

        paint.setStrokeWidth(barHeight);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
        paint.setStrokeWidth(0.0f);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                touchActive = true;
                // Cell indices of the press point, turned back into the pixel bounds that
                // ACTION_MOVE checks against.
                int columnFrom0 = (int) (downX / cellWidth);
                int rowFrom0 = (int) (downY / cellHeight);
                touchLeft = (int) (columnFrom0 * cellWidth);
                touchRight = (int) (touchLeft + cellWidth);
                touchTop = (int) (rowFrom0 * cellHeight);
                touchBottom = (int) (touchTop + cellHeight);
                break;

            case MotionEvent.ACTION_UP:
                if (touchActive) {
                    handleDayClick(downX, downY);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchActive) {
                    if (event.getX() < touchLeft || event.getX() > touchRight
                            || event.getY() < touchTop || event.getY() > touchBottom) {
                        touchActive = false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Runs at the start of every onDraw, so size changes and setRows take effect on the next draw.
     */
    private void prepareDrawing() {
        cellWidth = getWidth() * 1f / 7;
        // Reserves one ovulation radius of height below the last row: a 600 px tall view with a 12
        // px radius and 6 rows gets cells (600 - 12) / 6 = 98 px tall.
        cellHeight = (getHeight() - this.getResources().getDimensionPixelSize(R.dimen.calendar_ovulation_radius)) * 1f / rowCount;

        if (drawnRowDividers == null) {
            drawnRowDividers = new ArrayList<Integer>();
        } else {
            drawnRowDividers.clear();
        }

        clearGrid();
    }

    private void clearGrid() {
        for (int week = 0; week < 6; week++) {
            for (int day = 0; day < 7; day++) {
                dayGrid[week][day] = 0;
            }
        }
    }

    public void setRows(int rows) {
        this.rowCount = rows;
    }

    public int getRows() {
        return this.rowCount;
    }

    /**
     * Maps the press point back to a cell through the cell sizes and dayGrid from the last draw.
     */
    private void handleDayClick(int x, int y) {
        int row = (int) (y / cellHeight);
        int col = (int) (x / cellWidth);
        // touches below the last row or outside the grid select nothing
        if (row < 0 || row >= dayGrid.length || col < 0 || col >= dayGrid[row].length) {
            return;
        }
        // 0 marks a cell before the 1st or after the month's last day.
        int day = dayGrid[row][col];
        if (day == 0) {
            return;
        }

        // Only today and earlier can be selected; a later day is ignored and the listener is not
        // called. The selection is stored in PeriodData before the listener runs.
        if (DateUtils.toTimestamp(selfYear, selfMonth, day) <= today) {
            PeriodData.getInstance().setSelectDayTime(selfYear, selfMonth, day);
            if (dateClickListener != null) {
                dateClickListener.onDateSelected(day);
            }
        }
    }

    public void setOnDateClickListener(OnDateClickListener dateClickListener) {
        this.dateClickListener = dateClickListener;
    }

    /**
     * Receives the 1-based day of the month of a successful selection; year and month are those
     * set through setSelfYearMonth.
     */
    public interface OnDateClickListener {
        void onDateSelected(int day);
    }

}
