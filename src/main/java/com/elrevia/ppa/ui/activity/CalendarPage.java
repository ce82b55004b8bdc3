/*
 * Shows months as a vertical RecyclerView list, one MonthView per month counted from startYear and
 * startMonth, followed by one footer item whose height follows the tip panel. The selected day
 * lives in the PeriodData singleton. initSelectedDate seeds it from the launch extras, and
 * scrollToDate, onClickGotoToday, the day-click listener and showTip change or read it, then
 * rebind the list so each MonthView redraws. showTip also fills the tip panel and sets tipHeight,
 * which the footer picks up on the next bind. Editing goes to ModifyBehaviorPage with request code
 * 1002, and its result is held until onResume and passed to the presenter; a message 0 on handler,
 * which the presenter is given, refreshes the list and tip through onToggle(false).
 */
package com.elrevia.ppa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevia.ppa.R;
import com.elrevia.ppa.callback.SwitchCallback;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.impl.CalendarPagePresenterImpl;
import com.elrevia.ppa.ui.widget.MonthView;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.DateUtils;
import com.elrevia.ppa.utils.LogUtils;

import java.util.Calendar;

/**
 * The activity itself is handed to CalendarPagePresenterImpl as its SwitchCallback argument.
 */
public class CalendarPage extends BaseActivity implements SwitchCallback {
	//需要显示月数
	private int monthCount = 0;
	//开始显示的年份
	private int startYear = 2016;
	//开始显示的月份
	private int startMonth = 10;
	/**
	 * Pixel height of one week row; a month item is weeks times this plus the ovulation-radius
	 * dimension tall.
	 */
	private int rowHeight;
	private int tipHeightMax;
	/**
	 * Footer height applied in onBindViewHolder; showTip sets it to tipHeightMin, or to
	 * tipHeightMax when the selected day has a colic level or sex type above zero.
	 */
	private int tipHeight;
	private int tipHeightMin;
	private TextView contentText;
	private RelativeLayout tipLayout;
	private TextView tipTitle1;
	private TextView pmsText;
	private TextView sexText;
	private TextView tipTitle2;
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private CalendarAdapter adapter;
	private CalendarPagePresenterImpl presenter;
	/**
	 * Adapter position last seen as first visible; starting at -1 makes the first onScrolled call
	 * update the title.
	 */
	private int currentPosition = -1;
	/**
	 * Today's date is read once when the activity object is built, with the month made 1-based;
	 * scrollToDate falls back to it and setupList sizes the list from it.
	 */
	private int todayYear = Calendar.getInstance().get(Calendar.YEAR);
	private int todayMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
	private int todayDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	/**
	 * Used as a negative scroll offset, so a jumped-to month is placed with its first
	 * monthTitleHeight pixels above the list's top edge.
	 */
	private int monthTitleHeight;
	//标记传入的数据
	private int dateTime,bleedLevel,dysmenorrheaLevel,sexType;
	//当前是否需要刷新
	private boolean pendingRefresh;
	/**
	 * Shared by onClickBack, onClickGotoToday and onClickEditPeriod, so of two such clicks less
	 * than 500 ms apart only the first runs.
	 */
	private long lastClickTime = 0;

	/**
	 * 启动日历页面，日历页初始化默认月份为当前日期所在月份
	 * @param act 宿主Activity
	 * @param requestCode 请求代码
	 */
	public static void startToday(Activity act, int requestCode){
		// mTodayTime is passed on as a value in seconds; startAtDateTime multiplies it by 1000.
		startAtDateTime(act,PeriodData.getInstance().mTodayTime,requestCode);
	}

	/**
	 * 启动日历页面，日历页初始化默认月份为给定日期所在月份
	 * @param act 宿主activity
	 * @param dateTime 日期时间值
	 * @param requestCode 请求代码
	 */
	public static void startAtDateTime(Activity act,int dateTime, int requestCode){
		// The 1000L makes the product long, so a seconds value does not overflow int on the way to
		// milliseconds. The formatted text is split on '-' and read as year, month and day; any
		// other number of parts launches nothing.
		String[] data = DateUtils.formatDate(dateTime * 1000L).split("-");
		if(data.length == 3){
			startAtDate(act,dateTime, Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2]), requestCode);
		}
	}

	/**
	 * 启动日历页面，并指定年月日
	 */
	public static void startAtDate(Activity act,int dateTime, int year, int month, int day, int requestCode){
		Intent intent = new Intent(act, CalendarPage.class);
		intent.putExtra("calendar_show_datetime",dateTime);
		intent.putExtra("calendar_show_year", year);
		intent.putExtra("calendar_show_month", month);
		intent.putExtra("calendar_show_day", day);
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * Message what 0 redraws the list and refreshes the tip for the current selection without
	 * scrolling; other codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					onToggle(false);
					break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_list);
		// Dimensions are read before setupList runs, because binding month items and the first
		// scrollToDate use them.
		rowHeight = getResources().getDimensionPixelSize(R.dimen.calendar_day_row_height);
		tipHeightMin = getResources().getDimensionPixelSize(R.dimen.calendar_tip_height_min);
		tipHeightMax = getResources().getDimensionPixelSize(R.dimen.calendar_tip_height_max);
		monthTitleHeight = getResources().getDimensionPixelSize(R.dimen.calendar_month_title_view_height);
		contentText = findViewById(R.id.tv_content);
		tipLayout = findViewById(R.id.rl_tip);
		tipTitle1 = findViewById(R.id.tv_tip_title1);
		tipTitle2 = findViewById(R.id.tv_tip_title2);
		pmsText = findViewById(R.id.tv_tip_pms);
		sexText = findViewById(R.id.tv_tip_sex);
		recyclerView = findViewById(R.id.rv_calendar);
		// The presenter must exist before setupList, which calls presenter.start, and
		// initSelectedDate must run before setupList, whose scrollToDate reads the selection.
		presenter = new CalendarPagePresenterImpl(new AccountAPI(CalendarPage.this),PeriodDataAccess.getInstance(CalendarPage.this), handler, this);
		initSelectedDate();
		setupList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The edit result is applied here, not in onActivityResult; Android calls onActivityResult
		// before onResume, so the flag and levels set there are ready. dateTime is the day saved
		// by onClickEditPeriod.
		if(pendingRefresh){
			pendingRefresh = false;
			presenter.periodDataChanged(dateTime, bleedLevel, dysmenorrheaLevel, sexType);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002 is the request code onClickEditPeriod uses; an extra missing from the result reads
		// as -1.
		if(requestCode == 1002 && resultCode == Activity.RESULT_OK){
			pendingRefresh = true;
			dysmenorrheaLevel = data.getIntExtra("dysmenorrhea", -1);
			bleedLevel = data.getIntExtra("bleed", -1);
			sexType = data.getIntExtra("sexType", -1);
		}
	}

	@Override
	public void onBackPressed() {
		// Back finishes through finishWithSelection instead of the default, so the caller gets
		// RESULT_OK.
		finishWithSelection();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the selected date is always returned with RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithSelection();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void finishWithSelection(){
		Intent intent = new Intent();
		// The caller receives PeriodData's selected date string under selected_data_str.
		intent.putExtra("selected_data_str", PeriodData.getInstance().getSelectedDateStr());
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending what-0 messages are dropped so onToggle does not run after the views are torn
		// down.
		handler.removeMessages(0);
	}

	@Override
	public void onSuccess(int code) {

	}

	@Override
	public void onErrorMessage(int code, String msg) {
		// A null message logs the unknown-error text; a null or empty one shows the sync-failed
		// text in the toast.
		LogUtils.logInfo("Calendar", "edit failed : " + code + " -> " + (msg == null ? getString(R.string.unknown_error) : msg));
		AppUtils.showToast(activity, TextUtils.isEmpty(msg) ? getString(R.string.data_sync_state_sync_failed) : msg,Toast.LENGTH_SHORT);
	}

	public void onClickBack(View v){
		// Ignored unless more than 500 ms have passed since the last accepted click on any of the
		// debounced buttons.
		if(System.currentTimeMillis() - lastClickTime > 500){
			lastClickTime = System.currentTimeMillis();
			finishWithSelection();
		}
	}

	/*
	* 跳到当前日期
	*/
	public void onClickGotoToday(View v){
		if(System.currentTimeMillis() - lastClickTime > 500){
			lastClickTime = System.currentTimeMillis();
			// Selecting today first makes scrollToDate target its month and show its tip.
			PeriodData.getInstance().setSelectDayTime(todayYear,todayMonth,todayDay);
			scrollToDate(true);
		}
	}

	/**
	 * 编辑行为
	 */
	public void onClickEditPeriod(View v){
		if(System.currentTimeMillis() - lastClickTime > 500){
			lastClickTime = System.currentTimeMillis();
			// day is null when the selected date has no record; the edit page then gets -1 for all
			// three levels. The local sexType hides the field of the same name, which only
			// onActivityResult sets.
			PeriodDay day = PeriodData.getInstance().getSelectPeriodDay();
			// Saved in the field so onResume can report the edit against this date.
			dateTime = PeriodData.getInstance().mSelectDayTime;
			int dysmenorrhea = -1,bleed = -1,sexType = -1;
			if(day != null){
				dysmenorrhea = day.getColicLevel();
				bleed = day.getBloodLevel();
				sexType = day.getSexType();
			}
			// Launched for result with 1002, which onActivityResult matches.
			ModifyBehaviorPage.launch(CalendarPage.this,dysmenorrhea, bleed, dateTime,sexType, 1002);
		}
	}

	/**
	 * 什么都不做
	 */
	public void onClickNull(View v){
	}

	public void scrollToDate(boolean tip) { 
		// Month offset of the selection from the start month, which is also its adapter position;
		// for month 2 of the year after startYear it is 1 * 12 + (2 - 10) = 4, and positions 0 to
		// 4 run from month 10 to month 2.
		int monthNum = (PeriodData.getInstance().mSelectYear - startYear)*12 + (PeriodData.getInstance().mSelectMonth - startMonth);
		// A selection before the first month, or at or past the item count, is replaced by today,
		// and the stored selection is reset to today too.
		if(adapter.getItemCount() <= monthNum || monthNum < 0){
			monthNum =  (todayYear - startYear)*12 + (todayMonth - startMonth);
			PeriodData.getInstance().setSelectDayTime(todayYear,todayMonth,todayDay);
		}
		// With tip true the tip panel is filled for the selection as it now stands.
		if(tip){
			showTip(true,getString(R.string.date_str1,PeriodData.getInstance().mSelectYear, PeriodData.getInstance().mSelectMonth, PeriodData.getInstance().mSelectDay),PeriodData.getInstance().mSelectYear,PeriodData.getInstance().mSelectMonth, PeriodData.getInstance().mSelectDay);
		}

		layoutManager.scrollToPositionWithOffset(monthNum,-monthTitleHeight);
		layoutManager.setStackFromEnd(true);
		// Rebinding redraws every MonthView for the new selection and resizes the footer to the
		// current tipHeight.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 从启动参数初始化选中日期
	 */
    private void initSelectedDate(){
        Intent intent = getIntent();
        if(intent != null){
			// Each missing extra falls back on its own to the matching part of today's date.
			int year = intent.getIntExtra("calendar_show_year",todayYear);
			int month = intent.getIntExtra("calendar_show_month", todayMonth);
			int day = intent.getIntExtra("calendar_show_day",todayDay);
			PeriodData.getInstance().setSelectDayTime(year, month, day);
        }else{
            // Without a launch intent the selection starts at today.
            PeriodData.getInstance().setSelectDayTime(todayYear,todayMonth,todayDay);
        }
    }

	private void setupList() {
		if(adapter == null){
            // The adapter is created only once, even if setupList runs again.
            adapter = new CalendarAdapter();
        }
		if(todayYear > startYear){
			// Item count is the month span from startYear plus one footer; with today in month 2
			// of the year after startYear it is 12 + 2 + (12 - 10 + 1) + 1 = 18 items, the last
			// being the footer.
			monthCount = (todayYear - startYear)*12 + todayMonth + (12 - startMonth + 1) + 1;
		}
		// The scroll listener keeps the header text on the first visible month.
		recyclerView.addOnScrollListener(new CalendarScrollListener());
		// The layout manager is stored in the field because scrollToDate, called next, scrolls
		// through it.
		recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		// false jumps to the selected month without filling the tip panel.
		scrollToDate(false);
		presenter.start();
	}

	@Override
	public void onToggle(boolean animate) {
		// Makes sure the tip panel is shown; with animate true the list scrolls to the selection
		// and fills the tip, otherwise it is rebound in place and the tip refilled.
		if(tipLayout.getVisibility() != View.VISIBLE){
			tipLayout.setVisibility(View.VISIBLE);
		}
		if(animate){
			scrollToDate(true);
		}else{
			this.adapter.notifyDataSetChanged();
			showTip(true,getString(R.string.date_str1,PeriodData.getInstance().mSelectYear, PeriodData.getInstance().mSelectMonth, PeriodData.getInstance().mSelectDay),PeriodData.getInstance().mSelectYear,PeriodData.getInstance().mSelectMonth, PeriodData.getInstance().mSelectDay);
		}
	}


  	public void updateTitle(int markpos) {
		int index = startMonth + markpos;
		// Turns an adapter position into year and month: index counts months from month 1 of
		// startYear, so position 2 gives index 12, year startYear + 11 / 12 = startYear and month
		// 12, while position 3 gives index 13, year startYear + 1 and month 1.
		int year = this.startYear + (index - 1) / 12;
		int month = (index % 12 == 0 ? 12 : index % 12);
		contentText.setText(getString(R.string.date_title, year, month));
	}

	/**
	 * Holds one item per month plus a final footer item; its position maths matches updateTitle.
	 */
	private class CalendarAdapter extends RecyclerView.Adapter<MonthViewHolder>{

		/**
		 * Scratch values overwritten on each bind; they do not say which month any holder shows.
		 */
		int currentYear;
		int currentMonth;
		int lastRow;

		@Override
		public int getItemViewType(int position) {
			// Only the last position is the footer type 1; all others are month type 0.
			if(position < getItemCount()-1){
				return 0;
			}
			else{
				return 1;
			}
		}

		@Override
		public MonthViewHolder onCreateViewHolder(ViewGroup parentView, int itemType) {
			// Each view type has its own layout, and MonthViewHolder looks up the matching views
			// for that type.
			View view = itemType == 0 ? LayoutInflater.from(CalendarPage.this).inflate(R.layout.item_calendar_list, parentView, false) :
					LayoutInflater.from(CalendarPage.this).inflate(R.layout.item_calendar_list_footer, parentView, false);
			return new MonthViewHolder(view, itemType);
		}

		@Override
		public void onBindViewHolder(final MonthViewHolder holder, int position) {
			if(position < getItemCount()-1) {
				int index = startMonth + position;
				currentYear = startYear + (index - 1) / 12;
				currentMonth = (index % 12 == 0 ? 12 : index % 12);
				lastRow = 0;
				int weeks = weeksInMonth(currentYear, currentMonth);
				holder.titleView.setText(getString(R.string.month_title, currentMonth));
				holder.monthView.setRows(weeks);
				holder.monthView.setSelfYearMonth(currentYear, currentMonth);
				// Height is rows times rowHeight plus the ovulation radius, so a 6-week month is 6
				// * rowHeight plus that radius.
				holder.monthView.getLayoutParams().height = (weeks)* rowHeight + getResources().getDimensionPixelSize(R.dimen.calendar_ovulation_radius);
				// A fresh listener captures this bind's year and month, since currentYear and
				// currentMonth change on the next bind.
				holder.monthView.setOnDateClickListener(new DateClickListener(currentYear,currentMonth));
				holder.monthView.invalidate();
			}else{
				// Footer height follows tipHeight as last set by showTip.
				holder.footerView.getLayoutParams().height = tipHeight;
			}
		}

		@Override
		public int getItemCount() {
			return monthCount;
		}

		/**
		 * Returns how many week rows a month needs, treating DateUtils' first-day value plus one
		 * as the 1-based column of day 1.
		 */
		private int weeksInMonth(int year, int month) {
			int totalDays = DateUtils.getDaysInMonth(year, month);
			int firstDayOfWeek = DateUtils.getFirstDayOfWeek(year, month) + 1;
			int weeks;
			// A 31-day month starting in column 6 fills columns 6 to 36 and needs 6 rows, while
			// one starting in column 5 ends at 35 and fits in 5; 30-day months spill only from
			// column 7, 29 days fit in 5 rows, and 28 days need 4 only when starting in column 1.
			if (totalDays == 31) {
				weeks = firstDayOfWeek <= 5 ? 5 : 6;
			} else if (totalDays == 30) {
				weeks = firstDayOfWeek <= 6 ? 5 : 6;
			} else if (totalDays == 29){
				weeks = 5;
			}else{
				weeks = firstDayOfWeek <= 1 ? 4 : 5;
			}
			return weeks;
		}

	}

	/**
	 * Only the views of its own type are looked up and the others stay null, so a footer holder
	 * has no titleView or monthView.
	 */
	private class MonthViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout rootLayout;
		TextView titleView;
		MonthView monthView;
		View footerView;

		MonthViewHolder(View itemView, int type) {
			super(itemView);
			if(type == 0){
				monthView = itemView.findViewById(R.id.v_month_date);
				rootLayout = itemView.findViewById(R.id.rl_root);
				titleView = itemView.findViewById(R.id.v_title);
			}else{
				footerView = itemView.findViewById(R.id.calendar_footer);
			}
		}
	}

	private class DateClickListener implements MonthView.OnDateClickListener {

		/**
		 * Fixed at bind time, so a click reports the month this view showed when it was bound.
		 */
		private int year, month;

		DateClickListener(int year, int month) {
			this.year = year;
			this.month = month;
		}

		@Override
		public void onDateSelected(int day) {
			// Today is read fresh at click time, not from the page's today fields.
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
			int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			int selectNum = DateUtils.toTimestamp(year, month, day);
			int todayNum = DateUtils.toTimestamp(currentYear,currentMonth,currentDay);
			//未来时间的点击不响应
			if(selectNum <= todayNum){
				String title = getString(R.string.date_str1,year,month,day);
				// The tip panel's tag holds the current tip title, so clicking the day already
				// selected skips showTip; the list is rebound either way.
				if(!title.equals(tipLayout.getTag())){
					showTip(true,title,year,month,day);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With show true this also stores the selection in PeriodData, which must happen before
	 * getSelectPeriodDay reads it; with show false it only hides the panel.
	 */
	public void showTip(boolean show,String tip,int year,int month,int day) {
		if(show){
			PeriodData.getInstance().setSelectDayTime(year, month, day);
			tipLayout.setTag(tip);
			setVisibilityIfChanged(tipLayout, View.VISIBLE);
			tipTitle2.setText(tip);
			PeriodDay periodDay = PeriodData.getInstance().getSelectPeriodDay();
			// The predicted ovulation and PMS lists are checked against this DateUtils.toTimestamp
			// value, so their entries must use the same units.
			int dayTime = DateUtils.toTimestamp(year, month, day);
			// Label priority is recorded bleeding above zero, then predicted ovulation, then PMS,
			// else the safe label.
			if(periodDay != null && periodDay.getBloodLevel() > 0){
				tipTitle1.setText(getString(R.string.period_blood));
			}else if(PeriodData.getInstance().mPredictOvulationTimeList.contains(dayTime)){
				tipTitle1.setText(R.string.period_ovulation);
			}else if(PeriodData.getInstance().mPMSTimeList.contains(dayTime)){
				tipTitle1.setText(R.string.period_pms);
			}else{
				tipTitle1.setText(R.string.period_safe);
			}
			// Starts at the minimum and grows to the maximum if the colic or sex line is shown;
			// the footer picks this up on the next rebind.
			tipHeight = tipHeightMin;
			if(periodDay != null) {
				if (periodDay.getColicLevel() > 0) {
					tipHeight = tipHeightMax;
					setVisibilityIfChanged(pmsText, View.VISIBLE);
					pmsText.setText(presenter.getColicDesc(periodDay.getColicLevel()));
				}else{
					setVisibilityIfChanged(pmsText, View.GONE);
				}
				if(periodDay.getSexType() > 0){
					tipHeight = tipHeightMax;
					setVisibilityIfChanged(sexText, View.VISIBLE);
					sexText.setText(presenter.getSexualLifeWayDesc(periodDay.getSexType()));
				}else{
					setVisibilityIfChanged(sexText, View.GONE);
				}
			}else{
				setVisibilityIfChanged(pmsText, View.GONE);
				setVisibilityIfChanged(sexText, View.GONE);
			}
		}else{
			setVisibilityIfChanged(tipLayout, View.GONE);
		}
	}

	/**
	 * Skips setVisibility when the view already has that state.
	 */
	private void setVisibilityIfChanged(View view,int visibility) {
		if(view.getVisibility() != visibility){
			view.setVisibility(visibility);
		}
	}

	class CalendarScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int position = layoutManager.findFirstVisibleItemPosition();
			// The title changes only when a different item becomes first visible, not on every
			// scrolled pixel.
			if(currentPosition != position){
				currentPosition = position;
				updateTitle(currentPosition);
			}
		}

	}


}
