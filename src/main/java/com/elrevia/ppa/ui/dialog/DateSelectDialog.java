/*
 * Shows a bottom-docked picker with year, month and day wheels that collects a period start date,
 * period length, cycle length and PMS day count. pageType picks the page. When isFirst is true the
 * pages run as a wizard from 0 to 3 through onClickNext and onClickPre, and the last step returns
 * everything in a result Intent. Otherwise only the single requested page is shown, and it is
 * saved straight away. Wheel listeners write the picked values into the selected* and *Days
 * fields, which the mode methods, the validation and the save step then read.
 */
package com.elrevia.ppa.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrevia.ppa.R;
import com.elrevia.ppa.presenter.CalendarPresenter;
import com.elrevia.ppa.presenter.impl.DateSelectPresenterImpl;
import com.elrevia.ppa.ui.activity.BaseActivity;
import com.elrevia.ppa.ui.widget.wheel.AbstractWheelAdapter;
import com.elrevia.ppa.ui.widget.wheel.OnWheelChangedListener;
import com.elrevia.ppa.ui.widget.wheel.WheelView;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.CalendarUtils;

import java.util.ArrayList;

public class DateSelectDialog extends BaseActivity {

    private TextView titleView;

    private TextView hintView;

    private Button preButton;

    private Button nextButton;

    private WheelView yearWheel;

    private WheelView monthWheel;

    private WheelView dayWheel;

    /**
     * The adapters are replaced whenever a list changes, such as the months of a new year or the
     * days of a new month, so the listeners read these fields at call time instead of holding
     * their own copy.
     */
    private DateWheelAdapter yearAdapter;

    private DateWheelAdapter monthAdapter;

    private DateWheelAdapter dayAdapter;

    /**
     * 当前选中的年
     **/
    private int selectedYear;

    /**
     * 当前选中的月
     **/
    private int selectedMonth;

    /**
     * 当前选中的日
     **/
    private int selectedDay;

    /**
     * 设置的月经周期天数
     **/
    private int totalDays;

    /**
     * 设置的行经期天数
     **/
    private int periodDays;

    /**
     * 设置的经前综合症天数
     **/
    private int pmsDays = -1;

    /**
     * 选择时间页面标志位，0=设置初潮日期，1=设置月经长，2=设置月经周期，3=设置经前综合症天数
     **/
    private int pageType;

    /**
     * 本地数据默认值
     **/
    private final int defaultValue = 0;

    /**
     * 是否是首次进入
     */
    private boolean isFirst;

    /**
     * Supplies every option list and index lookup, and loads and stores the period settings.
     */
    private CalendarPresenter dateSelectPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        slideBackEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dateselect);

        // 获取打开页面类型
        pageType = getIntent().getIntExtra("page", 0);
        dateSelectPresenter = new DateSelectPresenterImpl<>(activity);
        // 判断是否首次进入
        isFirst = getIntent().getBooleanExtra("isFirst", false);

        // 设置窗口显示位置
        Display d = this.getWindowManager().getDefaultDisplay();
        // Docks the window to the bottom edge at the full display width.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.y = 0;
        p.width = d.getWidth();
        p.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(p);

        titleView = findViewById(R.id.tv_dataselect_title);
        hintView = findViewById(R.id.tv_dataselect_hint);
        preButton = findViewById(R.id.btn_dateselect_pre);
        nextButton = findViewById(R.id.btn_dateselect_next);

        // Must run after dateSelectPresenter and isFirst are assigned, because it reads both.
        initLocalData();

        yearWheel = findViewById(R.id.wv_dateselect_1);
        yearWheel.setWheelBackground(R.color.white);
        yearWheel.setVisibleItems(5);
        // The year and month wheels only take part in the wizard's date page, so they only get
        // change listeners in that flow.
        if (isFirst) {
            yearWheel.addChangingListener(new OnWheelChangedListener() {

                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // A new year can offer a different month list, so the month adapter is
                    // rebuilt. The wheel only wraps around when it has at least 5 entries.
                    selectedYear = yearAdapter.parseValue(yearWheel.getCurrentItem());

                    ArrayList<String> months = dateSelectPresenter.getMonths(selectedYear);
                    monthAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getMonths(selectedYear));
                    monthWheel.setViewAdapter(monthAdapter);
                    if (months.size() < 5) {
                        monthWheel.setCyclic(false);
                    } else {
                        monthWheel.setCyclic(true);
                    }

                    // If the previous month is not in the new year's list, the wheel is centred.
                    // For example, a 7-item list goes to index 3, and that month becomes the
                    // selection.
                    if (dateSelectPresenter.getMonthIndex(selectedMonth) == -1) {
                        monthWheel.setCurrentItem(monthAdapter.getItemsCount() / 2);
                        selectedMonth = monthAdapter.parseValue(monthWheel.getCurrentItem());
                    } else {
                        monthWheel.setCurrentItem(dateSelectPresenter.getMonthIndex(selectedMonth));
                        updateDays();
                    }
                }
            });
        }

        monthWheel = findViewById(R.id.wv_dateselect_2);
        monthWheel.setWheelBackground(R.color.white);
        monthWheel.setVisibleItems(5);
        if (isFirst) {
            monthWheel.addChangingListener(new OnWheelChangedListener() {

                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // The day count depends on the month, so the day list is rebuilt on every
                    // month change.
                    selectedMonth = monthAdapter.parseValue(monthWheel.getCurrentItem());
                    updateDays();
                }
            });
        }

        dayWheel = findViewById(R.id.wv_dateselect_3);
        dayWheel.setWheelBackground(R.color.white);
        dayWheel.setVisibleItems(5);
        dayWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The wheel value is stored in the field that belongs to the current page. The
                // same day wheel serves all four pages.
                if (pageType == 0) {
                    selectedDay = dayAdapter.parseValue(dayWheel.getCurrentItem());
                } else if (pageType == 2) {
                    totalDays = dayAdapter.parseValue(dayWheel.getCurrentItem());
                } else if (pageType == 1) {
                    periodDays = dayAdapter.parseValue(dayWheel.getCurrentItem());
                } else if (pageType == 3) {
                    pmsDays = dayAdapter.parseValue(dayWheel.getCurrentItem());
                }
            }
        });

        // In the wizard the first page is the date page, so all three wheels are filled here,
        // using today from initLocalData as the start selection.
        if (isFirst) {
            yearAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getYears());
            yearWheel.setViewAdapter(yearAdapter);
            yearWheel.setCyclic(false);

            ArrayList<String> months = dateSelectPresenter.getMonths(selectedYear);
            monthAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getMonths(selectedYear));
            monthWheel.setViewAdapter(monthAdapter);
            if (months.size() < 5) {
                monthWheel.setCyclic(false);
            } else {
                monthWheel.setCyclic(true);
            }

            // The day list is built from whatever items the wheels are on before the
            // setCurrentItem calls below.
            dayAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getDays(yearAdapter.parseValue(yearWheel.getCurrentItem()),
                    monthAdapter.parseValue(monthWheel.getCurrentItem())));
            dayWheel.setViewAdapter(dayAdapter);
            dayWheel.setCyclic(true);

            // If a month or day index is not found (-1), the wheel falls back to its first item.
            yearWheel.setCurrentItem(dateSelectPresenter.getYearIndex(selectedYear));

            int monthIndex = dateSelectPresenter.getMonthIndex(selectedMonth);
            monthWheel.setCurrentItem(monthIndex == -1 ? 0 : monthIndex);// 当前月份不在month集合范围里则默认选中索引为0的
            int dayIndex = dateSelectPresenter.getDayIndex(selectedDay);
            dayWheel.setCurrentItem(dayIndex == -1 ? 0 : dayIndex);
        } else {
            // totalDays, periodDays and pmsDays hold the stored values, or their fallbacks, from
            // initLocalData.
            switch (pageType) {
                case 1:
                    showPeriodDayMode();
                    break;
                case 2:
                    showTotalDayMode();
                    break;
                case 3:
                    showPmsDayMode();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wheel adapter over a list of labels. Each label is a number followed by one final character,
     * which parseValue strips.
     */
    private class DateWheelAdapter extends AbstractWheelAdapter {

        private ArrayList<String> items = new ArrayList<String>();

        private SparseArray<TextView> itemViews = new SparseArray<TextView>();

        public DateWheelAdapter(Context context, ArrayList<String> items) {
            super(context, R.layout.dateselect_item, 0);
            this.items = items;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the item layout. The label from items is then
            // put into its text view.
            View view = super.getItem(index, convertView, parent);
            TextView textView = view.findViewById(R.id.tv_dateselect_item);
            textView.setText(items.get(index));

            itemViews.put(index, textView);
            return view;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns an empty label for an index past the end or for an empty list, instead of
            // throwing.
            return items.size() > 0 && index < items.size() ? items.get(index) : "";
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public void onCurrentItemChanged(View oldItem, View newItem) {
            TextView oldText = null;
            if (oldItem != null) {
                oldText = oldItem.findViewById(R.id.tv_dateselect_item);
            }
            if (oldText != null) {
                oldText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                oldText.setTextColor(getResources().getColor(R.color.dateselect_item_text_default));
            }

            TextView text = null;
            if (newItem != null) {
                text = newItem.findViewById(R.id.tv_dateselect_item);
            }
            if (text != null) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                text.setTextColor(getResources().getColor(R.color.dateselect_item_text_select));
            }
        }

        /**
         * Drops the last character and parses the rest. For example, a label "15" plus one
         * trailing character yields 15. An index past the end, or an empty list, yields 0.
         */
        public int parseValue(int option) {
            int value = 0;
            if (items.size() > 0 && option < items.size()) {
                String item = items.get(option);
                String str = item.substring(0, item.length() - 1);
                value = Integer.parseInt(str);
            }
            return value;
        }
    }

    /**
     * 根据当月情况，更新天数列表
     */
    private void updateDays() {
        // Reads the year and month from the wheels' current items rather than from selectedYear or
        // selectedMonth.
        ArrayList<String> days = dateSelectPresenter.getDays(yearAdapter.parseValue(yearWheel.getCurrentItem()),
                monthAdapter.parseValue(monthWheel.getCurrentItem()));
        dayAdapter = new DateWheelAdapter(activity, days);
        dayWheel.setViewAdapter(dayAdapter);
        if (days.size() < 5) {
            dayWheel.setCyclic(false);
        } else {
            dayWheel.setCyclic(true);
        }

        // 设置的日期如果大于当月天数，重新设置成月天数中部
        if (selectedDay > dayAdapter.getItemsCount()) {
            // With a 30-item list, for example, the wheel lands on index 15, and selectedDay takes
            // that item's value.
            dayWheel.setCurrentItem(dayAdapter.getItemsCount() / 2);
            selectedDay = dayAdapter.parseValue(dayWheel.getCurrentItem());
        }
    }

    /**
     * 初始化本地数据及参数
     */
    private void initLocalData() {
        // 获取数据
        int[] total_day = new int[1];
        int[] period_day = new int[1];
        int[] pms_day = new int[1];
        // Each one-element array is an out-parameter that the presenter fills with a stored value.
        dateSelectPresenter.getPeriodData(activity, total_day, period_day, pms_day);

        if (isFirst) {
            String today = CalendarUtils.getToday();
            // Today's string is split on "-" into year, month and day. This only happens in the
            // wizard, where the date page is shown.
            selectedYear = Integer.parseInt(today.split("-")[0]);
            selectedMonth = Integer.parseInt(today.split("-")[1]);
            selectedDay = Integer.parseInt(today.split("-")[2]);
        }
        // A stored cycle or period length of 0 or less falls back to 28 or 5. For PMS only a
        // negative value falls back to 3, so a stored 0 is kept.
        totalDays = total_day[0] <= 0 ? 28 : total_day[0];
        periodDays = period_day[0] <= 0 ? 5 : period_day[0];
        pmsDays = pms_day[0] < 0 ? 3 : pms_day[0];
    }

    /**
     * 初始化日期选择样式：年、月、日
     */
    private void showDateMode() {
        // Rebuilds the date page when the wizard steps back to page 0. It sets up the wheels the
        // same way onCreate does and makes the hidden wheels visible again.
        titleView.setText(getString(R.string.datedialog_title1));
        hintView.setText("");
        yearAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getYears());
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setVisibility(View.VISIBLE);

        monthAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getMonths(selectedYear));
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setVisibility(View.VISIBLE);

        dayAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getDays(yearAdapter.parseValue(yearWheel.getCurrentItem()),
                monthAdapter.parseValue(monthWheel.getCurrentItem())));
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibility(View.VISIBLE);
        dayWheel.setCyclic(true);

        yearWheel.setCurrentItem(dateSelectPresenter.getYearIndex(selectedYear));

        int monthIndex = dateSelectPresenter.getMonthIndex(selectedMonth);
        monthWheel.setCurrentItem(monthIndex == -1 ? 0 : monthIndex);
        int dayIndex = dateSelectPresenter.getDayIndex(selectedDay);
        dayWheel.setCurrentItem(dayIndex == -1 ? 0 : dayIndex);

        preButton.setText(getString(R.string.datedialog_btn_pre));
    }

    /**
     * 初始化月经周期选择样式
     */
    private void showTotalDayMode() {
        // The cycle-length page uses only the day wheel, positioned at the index of the current
        // totalDays.
        titleView.setText(getString(R.string.datedialog_title2));
        hintView.setText(getString(R.string.datedialog_totalday_hnit));

        yearWheel.setVisibility(View.GONE);
        monthWheel.setVisibility(View.GONE);

        dayAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getTotalDays());
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibility(View.VISIBLE);
        dayWheel.setCyclic(true);
        dayWheel.setCurrentItem(dateSelectPresenter.getTotalDayIndex(totalDays));

        // A single-page edit offers cancel and OK. The wizard offers back and next.
        if (!isFirst) {
            preButton.setText(getString(R.string.btn_cancel));
            nextButton.setText(getString(R.string.btn_ok));
        } else {
            preButton.setText(getString(R.string.datedialog_btn_pre));
            nextButton.setText(getString(R.string.datedialog_btn_next));
        }
    }

    /**
     * 初始化月经长选择样式
     */
    private void showPeriodDayMode() {
        titleView.setText(getString(R.string.datedialog_title3));
        hintView.setText(getString(R.string.datedialog_periodday_hnit));

        yearWheel.setVisibility(View.GONE);
        monthWheel.setVisibility(View.GONE);

        dayAdapter = new DateWheelAdapter(activity, dateSelectPresenter.getPeriodDays());
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibility(View.VISIBLE);
        dayWheel.setCyclic(true);
        dayWheel.setCurrentItem(dateSelectPresenter.getPeriodDayIndex(periodDays));

        if (!isFirst) {
            preButton.setText(getString(R.string.btn_cancel));
            nextButton.setText(getString(R.string.btn_ok));
        } else {
            preButton.setText(getString(R.string.datedialog_btn_pre));
            nextButton.setText(getString(R.string.datedialog_btn_next));
        }
    }

    /**
     * 初始化经前综合症天数选择样式
     */
    private void showPmsDayMode() {
        titleView.setText(getString(R.string.datedialog_title4));
        hintView.setText(getString(R.string.datedialog_pmsday_hnit));

        yearWheel.setVisibility(View.GONE);
        monthWheel.setVisibility(View.GONE);

        // The PMS options are built from the current cycle and period lengths, so this page must
        // come after both of those have been picked.
        ArrayList<String> days = dateSelectPresenter.getPmsDays(totalDays, periodDays);
        dayAdapter = new DateWheelAdapter(activity, days);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setVisibility(View.VISIBLE);
        // Clamps to the last index when the list has no item for the stored value. For example, 4
        // options with pmsDays 4 or 6 gives 3.
        if (days.size() <= pmsDays) {
            pmsDays = days.size() - 1;
        }

        if (days.size() < 5) {
            dayWheel.setCyclic(false);
        } else {
            dayWheel.setCyclic(true);
        }
        dayWheel.setCurrentItem(dateSelectPresenter.getPmsDayIndex(pmsDays));

        if (!isFirst) {
            preButton.setText(getString(R.string.btn_cancel));
            nextButton.setText(getString(R.string.btn_ok));
        } else {
            // Only the next button is relabelled here, because this is the wizard's last page.
            nextButton.setText(getString(R.string.btn_done));
        }
    }

    /**
     * Outside the wizard this closes without saving or setting a result. In the wizard it steps
     * back one page, and stepping back from page 0 (pageType -1) closes the picker.
     */
    public void onClickPre(View v) {
        if (!isFirst) {
            finish();
        } else {
            pageType = pageType - 1;
            switch (pageType) {
                case 0:
                    showDateMode();
                    break;
                case 1:
                    showPeriodDayMode();
                    break;
                case 2:
                    showTotalDayMode();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * 提交前输入验证
     */
    private boolean isInputInvalid() {
        // Returns true when the input is rejected, after showing a toast. Pages with no rule
        // always pass.
        boolean result = true;
        if (isFirst && pageType == 0) {
            // The date string is built without zero padding, for example year-3-5, and checked
            // against today. A future start date is refused.
            if (CalendarUtils.isAfter(selectedYear + "-" + selectedMonth + "-" + selectedDay,
                    CalendarUtils.getToday())) {
                AppUtils.showToast(activity, getString(R.string.datedialog_startdate_toast));
            } else {
                result = false;
            }
        } else if (pageType == 3) {
            // The period and PMS days must fit inside one cycle. For example, 28 against 5 + 3
            // passes, but 7 against 5 + 3 is refused.
            if (totalDays < periodDays + pmsDays) {
                AppUtils.showToast(activity, getString(R.string.datedialog_pmsday_toast));
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void onClickNext(View v) {
        if (!isInputInvalid()) {
            if (isFirst) {
                // Advances one page. Moving past page 3 lands in the default branch, which
                // finishes the wizard.
                pageType = pageType + 1;
                switch (pageType) {
                    case 1:
                        showPeriodDayMode();
                        break;
                    case 2:
                        showTotalDayMode();
                        break;
                    case 3:
                        showPmsDayMode();
                        break;
                    default:
                        // Month and day are zero-padded here. For example, month 3 becomes "03".
                        String selectedDate = isFirst ? selectedYear + "-"
                                + (selectedMonth < 10 ? "0" + selectedMonth : selectedMonth) + "-"
                                + (selectedDay < 10 ? "0" + selectedDay : selectedDay) : null;

                        dateSelectPresenter.savePeriodData(activity, totalDays, periodDays, pmsDays);

                        Intent intent = new Intent();
                        if (isFirst) {
                            intent.putExtra("period_start_date", selectedDate);
                        }
                        intent.putExtra("total_day", totalDays);
                        intent.putExtra("period_day", periodDays);
                        intent.putExtra("pms_day", pmsDays);
                        intent.putExtra("isFirst", isFirst);
                        // Result code 1001 carries the start date, the three day counts and the
                        // isFirst flag back to the caller.
                        setResult(1001, intent);
                        finish();
                        break;
                }
            } else {
                // After a cycle or period length change, PMS is shrunk to what still fits. For
                // example, cycle 21 and period 20 cut PMS 3 down to 1.
                if ((pageType == 1 || pageType == 2) && totalDays - periodDays < pmsDays) {
                    pmsDays = totalDays - periodDays;
                }
                dateSelectPresenter.savePeriodData(activity, totalDays, periodDays, pmsDays);

                // A single-page edit returns 1001 with no data, because the values were already
                // saved through the presenter.
                setResult(1001);
                finish();
            }
        }
    }
}
