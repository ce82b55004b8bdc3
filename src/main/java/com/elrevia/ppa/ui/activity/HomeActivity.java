/*
 * Runs the home screen, which shows a cycle circle, the status and description for the selected
 * date, and the user's head image. When the date-select presenter has no data, it shows a pulsing
 * add button over sample circle data; otherwise it asks the account presenter for period data.
 * Presenter replies arrive in onResult, keyed by command number, and fill periodStartDate,
 * daysSinceStart, tipsMap and circleNotes; most of them then call refreshCircle, which builds the
 * bleeding array and pushes everything to the circle view. The circle reports back through
 * onStatusChanged to fill the text fields, and child screens started for a result come back
 * through onActivityResult.
 */
package com.elrevia.ppa.ui.activity;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.R;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.data.VersionInfo;
import com.elrevia.ppa.domain.CircleNote;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.presenter.AccountPresenter;
import com.elrevia.ppa.presenter.CalendarPresenter;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.presenter.impl.DateSelectPresenterImpl;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;
import com.elrevia.ppa.ui.dialog.UpdateDialog;
import com.elrevia.ppa.ui.widget.CircleView;
import com.elrevia.ppa.ui.widget.Icon;
import com.elrevia.ppa.utils.AnimUtils;
import com.elrevia.ppa.utils.AppUpdater;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.CircleCrop;
import com.elrevia.ppa.utils.ImageUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 首页
 */
public class HomeActivity extends BaseActivity implements View.OnTouchListener, CircleView.StatusListener {
    private LinearLayout addLayout, statusLayout, descLayout, editLayout;
    private ImageView headImage;
    private TextView dateText, statusText, descTitleText, descContentText;
    private CircleView circleView;
    private Icon calendarIcon;
    /**
     * Handed to getPeriodData as one-element arrays and read back at index 0; the middle array
     * given to each call is a fresh one, so that value is not kept.
     */
    private int[] totalDays = new int[1], pmsDays = new int[1];
    /**
     * set while the add or edit screen is open, so it is not opened twice
     */
    private boolean isAddPending, isEditPending;
    /**
     * The add button's running scale animation; it is cancelled before a new one starts so only
     * one runs at a time.
     */
    private AnimatorSet animator;
    /**
     * Milliseconds of the last back press; reset to 0 after every activity result, so the next
     * back press shows the toast again.
     */
    private long lastBackPressTime;
    private CalendarPresenter dateSelectPresenter;
    private AccountPresenter accountPresenter;
    private SparseArray<List<Tip>> tipsMap;
    /**
     * period start date and the selected date
     */
    private String periodStartDate, selectedDate;
    /**
     * Taken from slot 4 of the presenter's result array, 0 when that slot is empty; it sets the
     * bleeding array length and the span of days an edit covers.
     */
    private int daysSinceStart;
    /**
     * notes shown on the circle
     */
    private ArrayList<CircleNote> circleNotes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        slideBackEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        dateSelectPresenter = new DateSelectPresenterImpl<>(activity);
        accountPresenter = new AccountPresenterImpl<>(activity);
        isAddPending = false;
        isEditPending = false;
        // Fills totalDays and pmsDays before the views are built; selectedDate starts at today.
        dateSelectPresenter.getPeriodData(activity, totalDays, new int[1], pmsDays);
        selectedDate = CalendarUtils.getToday();
        initViews();
        checkVersion();
    }

    /**
     * initialize view
     */
    private void initViews() {
        calendarIcon = findViewById(R.id.cv_home_calendar);
        circleView = findViewById(R.id.home_cv);
        circleView.setOnStatusListener(this);
        addLayout = findViewById(R.id.ll_home_add);
        addLayout.setOnTouchListener(this);
        statusLayout = findViewById(R.id.ll_home_status);
        headImage = findViewById(R.id.iv_home_head);
        dateText = findViewById(R.id.tv_home_date);
        statusText = findViewById(R.id.tv_home_status);
        descTitleText = findViewById(R.id.tv_home_desc_title);
        descContentText = findViewById(R.id.tv_home_desc_content);
        descLayout = findViewById(R.id.ll_home_desc);
        editLayout = findViewById(R.id.ll_home_edit);
        Icon editIcon = findViewById(R.id.cv_home_edit);
        // Made non-clickable so the icon itself does not take the touch.
        editIcon.setClickable(false);
        refreshHomeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The head image is reloaded each time the screen resumes, but only once period data
        // exists.
        if (dateSelectPresenter.hasData(activity)) {
            loadHeadPortrait();
        }
    }

    private void refreshHomeView() {
        if (!dateSelectPresenter.hasData(activity)) {
            calendarIcon.setVisibility(View.GONE);
            circleView.loadSampleData();
            addLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
            descLayout.setVisibility(View.GONE);
            // The previous pulse is cancelled first so repeated refreshes do not stack animations.
            AnimUtils.cancelScaleAnimation(animator, addLayout);
            animator = AnimUtils.startScaleAnimation(addLayout, true, 1800);
        } else {
            calendarIcon.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            descLayout.setVisibility(View.VISIBLE);
            loadPeriodData();
        }
    }

    private void loadHeadPortrait() {
        String url = PrefsUtils.getValue(activity, String.class, "HeadPortrait");
        // The default image is used when no URL is stored or the user is not logged in.
        if (TextUtils.isEmpty(url) || !AccountPresenterImpl.isLogin()) {
            headImage.setImageResource(R.mipmap.user_header_default);
            return;
        }

        // Loaded at 46 dp converted to pixels and cropped to a circle.
        ImageUtils.loadTransformedAvatar(this, url, headImage, AppUtils.dpToPx(this, 46.0F), new CircleCrop(this));
    }

    private void loadPeriodData() {
        // Re-reads the local period values, then requests the period records; the reply comes back
        // through onResult.
        dateSelectPresenter.getPeriodData(activity, totalDays, new int[1], pmsDays);
        accountPresenter.getPeriodDatas();
    }

    public void onClickUserInfo(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        // Request 1004 resets selectedDate to today on return.
        startActivityForResult(intent, 1004);
    }

    /**
     * click calendar icon
     */
    public void onClickCalendar(View v) {
        CalendarPage.startToday(activity, 1003);
    }

    /**
     * click add data
     */
    public void onClickAdd(View v) {
        // The flag blocks a second dialog until onActivityResult clears it for request 1001.
        if (!isAddPending) {
            isAddPending = true;
            Intent intent = new Intent();
            intent.setClass(activity, DateSelectDialog.class);
            if (!dateSelectPresenter.hasData(activity)) {
                // isFirst is set only while there is no saved period data.
                intent.putExtra("isFirst", true);
            }
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshHomeView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press on the add button stops its pulse and shrinks it to 90%, and release restores
        // full size. The pulse is not restarted here. Returning false leaves the click handling to
        // run.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.ll_home_add:
                        AnimUtils.cancelScaleAnimation(animator, addLayout);
                        addLayout.setScaleX(0.9f);
                        addLayout.setScaleY(0.9f);
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                switch (v.getId()) {
                    case R.id.ll_home_add:
                        addLayout.setScaleX(1f);
                        addLayout.setScaleY(1f);
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Click the Edit button to edit data
     */
    public void onClickEdit(View v) {
        if (!isEditPending) {
            isEditPending = true;
            // The displayed date has slashes, so they are turned back into dashes. The presenter's
            // reply is cmd 103, which opens the edit screen with request 1002, whose branch clears
            // the flag.
            selectedDate = dateText.getText().toString().replace("/", "-");
            accountPresenter.getPeriod(selectedDate);
        }
    }

    @Override
    public void onStatusChanged(String date, String title, String descTitle, String descContent, boolean canEdit) {
        // A null argument leaves that field unchanged; dashes in the date are shown as slashes.
        if (date != null)
            dateText.setText(date.replace("-", "/"));
        if (title != null)
            statusText.setText(title);
        if (descTitle != null)
            descTitleText.setText(descTitle);
        if (descContent != null)
            descContentText.setText(descContent);
        // canEdit switches both the shadow background and whether the edit area is enabled.
        if (canEdit) {
            editLayout.setBackgroundResource(R.mipmap.shadow);
            editLayout.setEnabled(true);
        } else {
            editLayout.setBackgroundResource(R.mipmap.shadow_gray);
            editLayout.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // Result code 1001 with data means a start date was picked. Missing extras default to
            // 15 total days, 2 period days and 0 PMS days.
            if (resultCode == 1001 && data != null) {
                String selectedDate = data.getStringExtra("period_start_date");
                totalDays[0] = data.getIntExtra("total_day", 15);
                int periodDay = data.getIntExtra("period_day", 2);
                pmsDays[0] = data.getIntExtra("pms_day", 0);
                statusLayout.setVisibility(View.VISIBLE);
                descLayout.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.GONE);
                calendarIcon.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                descLayout.setVisibility(View.VISIBLE);
                accountPresenter.initPeriod(selectedDate, periodDay);
            }
            // If there is still no data, for example after the dialog was dismissed, the pulse the
            // press stopped in onTouch is started again.
            if (!dateSelectPresenter.hasData(activity)) {
                AnimUtils.cancelScaleAnimation(animator, addLayout);
                animator = AnimUtils.startScaleAnimation(addLayout, true, 1800);
            }
            // The guard is cleared whatever the dialog returned.
            isAddPending = false;
        } else if (requestCode == 1002) {
            if (data != null && resultCode == RESULT_OK) {
                String selectedDate = dateText.getText().toString().replace("/", "-");
                int bleed = data.getIntExtra("bleed", -1);
                int dysmenorrhea = data.getIntExtra("dysmenorrhea", -1);
                boolean isBloodChanged = data.getBooleanExtra("isBlood", false);
                // When the edit screen reports no bleeding change, bleed and dysmenorrhea are sent
                // as -1; the same holds for sexType when isSex is false.
                if (!isBloodChanged) {
                    bleed = -1;
                    dysmenorrhea = -1;
                }
                int sexType = data.getIntExtra("sexType", -1);
                boolean isSexChanged = data.getBooleanExtra("isSex", false);
                if (!isSexChanged) {
                    sexType = -1;
                }
                int sexTypes[] = null;
                // days is the CalendarUtils.daysBetween value between the selected date and the
                // period start, and is compared with daysSinceStart below.
                int days = CalendarUtils.daysBetween(selectedDate, periodStartDate);
                // With bleeding, when there is no start date or days exceeds daysSinceStart, the
                // array spans the stored period length. That length is read under a per-user key
                // unless uid is -1. Its first slot holds the new sexType, and each later slot
                // holds the existing sex type of the date i days on, or -1 without a note.
                if (bleed > 0) {
                    if (TextUtils.isEmpty(periodStartDate) || daysSinceStart < days) {
                        long uid = PrefsUtils.getValue(activity, Long.class, "uid");
                        int pd = PrefsUtils.getValue(activity, Integer.class, uid == -1 ? "period_day" : "period_day_" + uid);
                        sexTypes = new int[pd];
                        for (int i = 0; i < pd; i++) {
                            if (i == 0) {
                                sexTypes[i] = sexType;
                            } else {
                                sexTypes[i] = getSexTypeOfDate(CalendarUtils.shiftDate(selectedDate, i, true));
                            }
                        }
                    } else {
                        sexTypes = new int[]{sexType};
                    }
                } else {
                    // Without bleeding, a date outside the span gets a single entry. Inside it,
                    // num = daysSinceStart - days entries cover the rest. For example,
                    // daysSinceStart 5 and days 2 give 3 entries: the new sexType, then the stored
                    // types of the next two dates.
                    if (TextUtils.isEmpty(periodStartDate) || days > daysSinceStart) {
                        sexTypes = new int[]{sexType};
                    } else {
                        int num = daysSinceStart - days;
                        if (num <= 0) {
                            sexTypes = new int[]{sexType};
                        } else {
                            sexTypes = new int[num];
                            for (int i = 0; i < num; i++) {
                                if (i == 0) {
                                    sexTypes[i] = sexType;
                                } else {
                                    sexTypes[i] = getSexTypeOfDate(CalendarUtils.shiftDate(selectedDate, i, true));
                                }
                            }
                        }
                    }
                }
                accountPresenter.editBehavior(activity, periodStartDate, daysSinceStart, selectedDate, bleed, dysmenorrhea, sexTypes);
            }
            // The edit guard is cleared even when the screen returned no data.
            isEditPending = false;
        } else if (requestCode == 1003) {
            // A missing or empty picked date keeps the previous selectedDate. The refresh below
            // runs even with no data.
            if (data != null) {
                String date = data.getStringExtra("selected_data_str");
                if (!TextUtils.isEmpty(date))
                    selectedDate = date;
                try {
                    String dates[] = selectedDate.split("-");
                    if (dates != null && dates.length == 3) {
                        // Month and day below 10 get a leading zero, so a month of 3 becomes 03
                        // and matches the note dates. Non-numeric parts throw, are caught, and
                        // leave the value as picked.
                        selectedDate = dates[0] + "-" + (Integer.parseInt(dates[1]) < 10 ? "0" + Integer.parseInt(dates[1]) : dates[1])
                                + "-" + (Integer.parseInt(dates[2]) < 10 ? "0" + Integer.parseInt(dates[2]) : dates[2]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            refreshHomeView();
        } else if (requestCode == 1004) {
            selectedDate = CalendarUtils.getToday();
            refreshHomeView();
        } else if (requestCode == 1006) {
            // Takes the date currently shown, with slashes turned back into dashes.
            selectedDate = dateText.getText().toString().replace("/", "-");
            refreshHomeView();
        }
        lastBackPressTime = 0;
    }

    /**
     * Returns the sex type of the first note whose date string equals the given one, or -1 when
     * there are no notes or none match. The date must be in the same dash format as the notes.
     */
    private int getSexTypeOfDate(String date) {
        if (circleNotes != null && circleNotes.size() > 0) {
            for (CircleNote note : circleNotes) {
                if (note.date.equals(date)) {
                    return note.sexType;
                }
            }
        }

        return -1;
    }

    private void refreshCircle() {
        // With no start date, the status prompts for one and the selected date falls back to
        // today.
        if (TextUtils.isEmpty(periodStartDate)) {
            statusText.setText(R.string.add_latest_period_start_time);
            selectedDate = CalendarUtils.getToday();
        }
        float bleedInfo[] = null;
        // Array length: when the last note has bleeding and daysSinceStart is below the note
        // count, all notes are used; otherwise daysSinceStart is used. With 7 notes, the last
        // bleeding and daysSinceStart 4, that is 7; if the last note does not bleed, it is 4. The
        // loop reads that many notes, so circleNotes must hold at least that many.
        if (daysSinceStart > 0 && circleNotes != null && circleNotes.size() > 0) {
            bleedInfo = new float[circleNotes.get(circleNotes.size() - 1).bloodLevel > 0 && daysSinceStart < circleNotes.size() ? circleNotes.size() : daysSinceStart];
            boolean isStart = false;
            String firstDate = "";
            String today = CalendarUtils.getToday();
            for (int i = 0, num = circleNotes.get(circleNotes.size() - 1).bloodLevel > 0 && daysSinceStart < circleNotes.size() ? circleNotes.size() : daysSinceStart; i < num; i++) {
                // Only the first run of bleeding notes on consecutive dates is filled. A bleeding
                // note counts if it is the first one or falls one day after the last counted date,
                // and the first note after the run that fails this ends the loop. With blood
                // levels 0,2,3,0,4 on consecutive dates, only indices 1 and 2 are set.
                if (circleNotes.get(i).bloodLevel > 0 && (TextUtils.isEmpty(firstDate) || CalendarUtils.daysBetween(firstDate, circleNotes.get(i).date) == 1)) {
                    isStart = true;
                    firstDate = circleNotes.get(i).date;
                    // A note dated today, or passing CalendarUtils.isBefore(today, date), keeps
                    // its own blood level; other counted days are set to 5.
                    if (today.equals(circleNotes.get(i).date) || CalendarUtils.isBefore(today, circleNotes.get(i).date)) {
                        bleedInfo[i] = circleNotes.get(i).bloodLevel;
                    } else {
                        bleedInfo[i] = 5;
                    }
                } else {
                    if (isStart) {
                        break;
                    }
                }
            }
        }
        // The day count passed here uses the same rule as the array length. bleedInfo stays null
        // when daysSinceStart is 0 or less or there are no notes.
        circleView.setData(periodStartDate, selectedDate, circleNotes != null && circleNotes.size() > 0 && circleNotes.get(circleNotes.size() - 1).bloodLevel > 0 && daysSinceStart < circleNotes.size() ? circleNotes.size() : daysSinceStart, bleedInfo, pmsDays[0], totalDays[0], tipsMap, circleNotes, false);
        // The calendar icon is hidden only when the start date is empty and all three counts are
        // zero or less.
        if (TextUtils.isEmpty(periodStartDate) && daysSinceStart <= 0 && pmsDays[0] <= 0 && totalDays[0] <= 0) {
            calendarIcon.setVisibility(View.GONE);
        } else {
            calendarIcon.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(periodStartDate)) {
            descLayout.setVisibility(View.GONE);
        } else {
            descLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void onResult(int cmd, T data) {
        super.onResult(cmd, data);
        // cmd 13 carries only the tips map; data of any other type is ignored.
        if (cmd == 13) {
            if (data != null && data instanceof SparseArray) {
                tipsMap = (SparseArray<List<Tip>>) data;
                refreshCircle();
            }
        } else if (cmd == 12 || cmd == 19) {
            // cmd 12 and 19 carry PeriodDay records, which are turned into circle notes in the
            // same order. The period values are re-read before the circle refreshes.
            if (data != null && data instanceof ArrayList) {
                ArrayList<PeriodDay> periodDays = (ArrayList<PeriodDay>) data;
                ArrayList<CircleNote> notes = new ArrayList<>();
                for (int i = 0, num = periodDays.size(); i < num; i++) {
                    PeriodDay pd = periodDays.get(i);
                    notes.add(new CircleNote(pd.getBloodLevel(), pd.getColicLevel(), pd.getSexType(), pd.getDateStr()));
                }
                dateSelectPresenter.getPeriodData(activity, totalDays, new int[1], pmsDays);
                circleNotes = notes;
                refreshCircle();
            }
        } else if (cmd == 114 || cmd == 105) {
            // cmd 114 and 105 carry a SparseArray with tips in slot 1, notes in slot 2, the start
            // date in slot 3 and daysSinceStart in slot 4. Tips are then requested from the
            // network when data exists.
            SparseArray<Object> objectSparseArray = (SparseArray<Object>) data;
            periodStartDate = (String) objectSparseArray.get(3);
            daysSinceStart = objectSparseArray.get(4) != null ? (int) objectSparseArray.get(4) : 0;
            tipsMap = (SparseArray<List<Tip>>) objectSparseArray.get(1);
            circleNotes = (ArrayList<CircleNote>) objectSparseArray.get(2);
            refreshCircle();
            if (dateSelectPresenter.hasData(activity)) {
                accountPresenter.getTipsByNet();
            }
        } else if (cmd == 116) {
            // cmd 116 fills the same four slots but skips a null array and requests no tips.
            SparseArray<Object> objectSparseArray = (SparseArray<Object>) data;
            if (objectSparseArray != null) {
                periodStartDate = (String) objectSparseArray.get(3);
                daysSinceStart = objectSparseArray.get(4) != null ? (int) objectSparseArray.get(4) : 0;
                tipsMap = (SparseArray<List<Tip>>) objectSparseArray.get(1);
                circleNotes = (ArrayList<CircleNote>) objectSparseArray.get(2);
                refreshCircle();
            }
        } else if (cmd == 103) {
            // cmd 103 carries the record for the date being edited, possibly null. Levels and sex
            // type that are not positive are sent as -1, and the isBlood and isSex flags are true
            // only when a value was found.
            PeriodDay pd = (PeriodDay) data;
            Intent edit = new Intent(this, ModifyBehaviorPage.class);
            // Dashes are turned into slashes before the date text is parsed with the Date(String)
            // constructor; its milliseconds are what the edit screen receives.
            edit.putExtra("currentDate", new Date(selectedDate.replace("-", "/")).getTime());
            int colicLevel = -1, bleedLevel = -1, sexType = -1;
            if (pd != null) {
                if (pd.getColicLevel() > 0) {
                    colicLevel = pd.getColicLevel();
                }
                if (pd.getBloodLevel() > 0) {
                    bleedLevel = pd.getBloodLevel();
                }
                if (pd.getSexType() > 0) {
                    sexType = pd.getSexType();
                }
            }
            edit.putExtra("dysmenorrhea", colicLevel);
            edit.putExtra("bleed", bleedLevel);
            edit.putExtra("isBlood", bleedLevel != -1);
            edit.putExtra("isSex", sexType != -1);
            edit.putExtra("sexType", sexType);
            startActivityForResult(edit, 1002);
        } else if (cmd == 17) {
            if (data != null && data instanceof VersionInfo) {
                VersionInfo version = (VersionInfo) data;
                AppUpdater appUpdater = new AppUpdater();
                // The new_version preference is set and the update dialog shown only when the
                // fetched version code requires an update.
                if (appUpdater.isUpdateRequired(this, version.getVersionCode())) {
                    PrefsUtils.putValue(this, "new_version", true);
                    new UpdateDialog(activity, version).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A first press shows the exit toast; a second within 2000 ms finishes every activity.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            AppUtils.showToast(this, R.string.exit_app_after_click_back, Toast.LENGTH_SHORT);
        } else {
            PhysiologyApplication.finishAllActivities();
        }
    }

    @Override
    protected void onDestroy() {
        isAddPending = false;
        isEditPending = false;
        // The pulse animation is cancelled before the presenter is destroyed and the base class
        // tears down.
        AnimUtils.cancelScaleAnimation(animator, addLayout);
        animator = null;
        accountPresenter.onDestroy();
        super.onDestroy();
    }

    private void checkVersion() {
        if (!AppUtils.isNetworkAvailable(activity)) {
            return;
        }

        Date date = new Date();
        // getDate gives the day of the month, 1 to 31. A check runs only when that day differs
        // from the stored one, so a check on the 5th is skipped on any later launch that also
        // falls on a 5th with no check in between.
        int day = date.getDate();
        Integer oldDay = PrefsUtils.getValue(this, Integer.class, "checked_day");
        if (day == oldDay) {
            return;
        }

        accountPresenter.getVersion();
        // The day is stored right after the request is sent, not when a reply arrives.
        PrefsUtils.putValue(this, "checked_day", day);
    }
}
