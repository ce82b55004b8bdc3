/*
 * Drives the app's real screens under Robolectric against a local API stub server, to check what
 * happens to period data when an account logs in, edits, logs out or loses its session. Each test
 * first builds Home through startApp and then chains helpers, and the order matters. Login hands
 * Home the intent that opens DataSyncPage, firstSetup writes five local days, and openHomeEdit or
 * openSettings pause Home before a child page is built. Checks read the stub's per-phone users and
 * tokens, the shared preferences and row counts in the period tables. Every wait also advances the
 * main looper's clock.
 */
package com.elrevia.ppa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.CalendarPage;
import com.elrevia.ppa.ui.activity.DataSyncPage;
import com.elrevia.ppa.ui.activity.GuideActivity;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.LoginActivity;
import com.elrevia.ppa.ui.activity.ModifyBehaviorPage;
import com.elrevia.ppa.ui.activity.PeriodSetActivity;
import com.elrevia.ppa.ui.activity.SettingActivity;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;
import com.elrevia.ppa.ui.widget.wheel.WheelView;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.elrevia.ppa.TestSupport.byText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync after log-in, uploads, log-out and the forced log-out. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends StubJobTest {
	/**
	 * Read once for the whole class. openHomeEdit compares it, with dashes turned into slashes, to
	 * Home's date text.
	 */
	private static final String TODAY = CalendarUtils.getToday();
	/**
	 * Kept so that helpers can pause, resume or pass new intents to the same Home instance that
	 * startApp built.
	 */
	private ActivityController<HomeActivity> homeCtl;
	private HomeActivity home;

	@Test
	public void syncAfterLoginMergesLocalDays() throws Exception {
		// A 30-day cycle and four period days already on the server, older than anything the
		// device writes.
		ApiStub.User server = serverUser("13900000007", 7, 30, 4);
		startApp();
		firstSetup();
		login("13900000007");
		// Login hands Home an intent for DataSyncPage. openSyncPage builds that page from Home's
		// next started activity.
		DataSyncPage page = openSyncPage();
		final View merge = page.findViewById(R.id.rl_merge_local_data);
		// The merge prompt shows only after the page has compared the server's data with the five
		// local days.
		waitFor(() -> merge.getVisibility() == View.VISIBLE);
		// The state text stays empty while the page waits for a merge choice.
		assertEquals("", ((TextView) page.findViewById(R.id.tv_sync_state)).getText().toString());
		// The server's four days are already stored under the user's own table before any merge.
		assertEquals(4, rows("period_7", null));
		// Back is swallowed while the page syncs.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The page stays open after Back. The first key event does not close it.
		assertFalse(page.isFinishing());

		// Clicking the button labelled 合并 uploads the local days and closes the page.
		byText(merge, "合并").performClick();
		waitFor(page::isFinishing);
		// The success toast and RESULT_OK are how Home learns that the sync finished.
		assertEquals(page.getString(R.string.data_sync_state_sync_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		for (int i = 0; i < 5; i++) {
			// firstSetup recorded today plus the next four days with bloodLevel 2. Each of those
			// dates now exists on the server with that value, while the server's own days carry 3.
			assertEquals(2, server.days.get(CalendarUtils.shiftDate(TODAY, i, true)).getIntValue("bloodLevel"));
		}
		// The local 28-day cycle wins because the server's monthly record has a gmtApp 10 days
		// old.
		assertEquals(28, server.monthliesInfo.getIntValue("cycleDays"));
		// 4 server days plus 5 merged local days, all marked synced with status=1.
		assertEquals(9, rows("period_7", "status=1"));
		// The logged-out table is emptied once its days move into period_7.
		assertEquals(0, rows("period", null));
		// The per-user cycle length in preferences follows the merged setting.
		assertEquals(28, (int) PrefsUtils.getValue(home, Integer.class, "total_day_7"));

		homeResult(page);
		// homeStatus draws the ring, which sets the status text. Today is the first local period
		// day.
		waitFor(() -> home.getString(R.string.home_desc_period).equals(homeStatus()));

		// Synced: the next start does not open the page.
		startApp();
		// Gives Home time to start a sync page if it were going to, before the check below.
		TestSupport.settle(200);
		// No sync page is queued for an account that has already synced.
		assertEquals(null, shadowOf(home).peekNextStartedActivity());
	}

	@Test
	public void cancelledMergeKeepsLocalDaysApart() throws Exception {
		// Same server data as the merge test, under a different phone and uid.
		ApiStub.User server = serverUser("13900000008", 8, 30, 4);
		startApp();
		firstSetup();
		login("13900000008");
		DataSyncPage page = openSyncPage();
		final View merge = page.findViewById(R.id.rl_merge_local_data);
		waitFor(() -> merge.getVisibility() == View.VISIBLE);
		// Clicking the button labelled 不合并 closes the page at once, with no upload.
		byText(merge, "不合并").performClick();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// The server keeps only its own 4 days and its 30-day cycle.
		assertEquals(4, server.days.size());
		assertEquals(30, server.monthliesInfo.getIntValue("cycleDays"));
		// The 5 local days stay in the logged-out table, and the user's table holds only the
		// server's 4.
		assertEquals(5, rows("period", null));
		assertEquals(4, rows("period_8", null));
		homeResult(page);
		// The server's period began 10 days ago, in a 30-day cycle: today is a safe day.
		waitFor(() -> home.getString(R.string.home_desc_safety).equals(homeStatus()));

		// The next start syncs without asking again.
		ShadowToast.reset();
		// The choice is remembered. A fresh Home still opens DataSyncPage, but the page finishes
		// by itself without the merge prompt.
		startApp();
		final DataSyncPage again = openSyncPage();
		waitFor(again::isFinishing);
		assertEquals(View.GONE, again.findViewById(R.id.rl_merge_local_data).getVisibility());
		assertEquals(again.getString(R.string.data_sync_state_sync_success), ShadowToast.getTextOfLatestToast());
		// A second sync leaves both sides as they were, so nothing local is uploaded late.
		assertEquals(5, rows("period", null));
		assertEquals(4, server.days.size());
	}

	@Test
	public void uploadsEditsWhileLoggedIn() throws Exception {
		startApp();
		login("13800000011");
		// The stub creates this user during login, so its uid is read back rather than chosen.
		final ApiStub.User user = stub.users.get("13800000011");
		finishSyncPage();
		// firstSetup runs after login, so its five days go straight into period_<uid> as unsynced
		// rows (status=0).
		firstSetup();
		final String table = "period_" + user.uid;
		assertEquals(5, rows(table, "status=0"));

		// Edit opened and left with Back sends nothing.
		Intent edit = openHomeEdit();
		ActivityController<ModifyBehaviorPage> modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit).setup();
		// Back from the edit page yields a result that Home must treat as no change.
		modify.get().onBackPressed();
		closeAndReturn(modify, home, edit);
		TestSupport.settle(300);
		// After 300 ms of idling, nothing has reached the server.
		assertTrue(user.days.isEmpty());

		// Home (15): sex with a condom on today.
		edit = openHomeEdit();
		modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit).setup();
		// cb_sex enables the sex options, and rb_candom is expected to be stored on the server as
		// sexType 2.
		modify.get().findViewById(R.id.cb_sex).performClick();
		modify.get().findViewById(R.id.rb_candom).performClick();
		modify.get().onOkClick(null);
		closeAndReturn(modify, home, edit);
		// The upload has finished only when the server has today and the local row has turned
		// synced.
		waitFor(() -> user.days.containsKey(TODAY) && rows(table, "status=1") == 1);
		assertEquals(2, user.days.get(TODAY).getIntValue("sexType"));
		assertEquals(2, user.days.get(TODAY).getIntValue("bloodLevel"));
		// The row for today is updated in place with sex_type 2, not duplicated.
		assertEquals(1, rows(table, "date_str='" + TODAY + "' AND status=1 AND sex_type=2"));

		// Calendar (12): the same day changed to medicine.
		homeCtl.pause();
		// Home is paused first so that the calendar activity is started from a Home that is not in
		// front.
		home.findViewById(R.id.cv_home_calendar).performClick();
		ActivityController<CalendarPage> calendar = Robolectric.buildActivity(CalendarPage.class, shadowOf(home).getNextStartedActivity()).setup();
		// The calendar has loaded its data once the selected day is today and shows the earlier
		// sexType 2.
		waitFor(() -> PeriodData.getInstance().getSelectPeriodDay() != null && PeriodData.getInstance().getSelectPeriodDay().getSexType() == 2);
		byText(calendar.get().getWindow().getDecorView(), "记录").performClick();
		// The record button on the calendar starts the same edit page, this time for the
		// calendar's selected day.
		edit = shadowOf(calendar.get()).getNextStartedActivity();
		calendar.pause();
		modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit).setup();
		modify.get().findViewById(R.id.rb_medicine).performClick();
		modify.get().onOkClick(null);
		closeAndReturn(modify, calendar.get(), edit);
		calendar.resume();
		// Medicine is expected as sexType 3. The same row flips again, leaving the other 4 setup
		// days unsynced.
		waitFor(() -> user.days.get(TODAY).getIntValue("sexType") == 3 && rows(table, "status=1 AND sex_type=3") == 1);
		assertEquals(4, rows(table, "status=0"));
		calendar.pause().stop().destroy();
		// Calendar is torn down before Home resumes, so openSettings below finds Home's own next
		// activity.
		homeCtl.resume();

		// Settings, period settings (11): the cycle becomes 30 days.
		ActivityController<SettingActivity> settings = openSettings();
		((View) byText(settings.get().getWindow().getDecorView(), settings.get().getString(R.string.setting_period)).getParent()).performClick();
		// The parent of the period text is the clickable row, so clicking the text alone is not
		// enough.
		ActivityController<PeriodSetActivity> periodSet = Robolectric.buildActivity(PeriodSetActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
		((View) periodSet.get().findViewById(R.id.tv_periodset_total).getParent()).performClick();
		Intent ask = shadowOf(periodSet.get()).getNextStartedActivity();
		ActivityController<DateSelectDialog> dialog = Robolectric.buildActivity(DateSelectDialog.class, ask).setup();
		((WheelView) dialog.get().findViewById(R.id.wv_dateselect_3)).setCurrentItem(15);
		// The test expects wheel item 15 to give a 30-day cycle. Next saves it and closes the
		// dialog.
		dialog.get().findViewById(R.id.btn_dateselect_next).performClick();
		closeAndReturn(dialog, periodSet.get(), ask);
		// Closing the dialog makes PeriodSetActivity upload the monthly settings.
		waitFor(() -> user.monthliesInfo.getIntValue("cycleDays") == 30);
		assertEquals(5, user.monthliesInfo.getIntValue("monthlyDays"));
		// The period length stays at the dialog default of 5, and the new cycle length is also
		// written under the user's key.
		assertEquals(30, (int) PrefsUtils.getValue(home, Integer.class, "total_day_" + user.uid));
	}

	@Test
	public void logsOutAndAnotherPhoneStartsClean() throws Exception {
		ApiStub.User first = serverUser("13900000007", 7, 30, 4);
		startApp();
		login("13900000007");
		finishSyncPage();
		assertEquals(4, rows("period_7", null));
		// The token saved at login must be known to the stub until logout.
		String token = PrefsUtils.getValue(home, String.class, "token");
		assertTrue(stub.tokens.containsKey(token));

		ActivityController<SettingActivity> settings = openSettings();
		final TextView account = settings.get().findViewById(R.id.tv_setting_account);
		assertEquals(settings.get().getString(R.string.setting_logout), account.getText().toString());
		// The same row toggles between logout and login. Its text changes at once, before any
		// network answer.
		account.performClick();
		assertEquals(settings.get().getString(R.string.setting_login), account.getText().toString());
		assertEquals(View.GONE, settings.get().findViewById(R.id.ll_setting_user).getVisibility());
		// Logout drops the token on the server and copies the user's 4 days into the logged-out
		// table.
		waitFor(() -> !stub.tokens.containsKey(token) && rows("period", null) == 4);
		assertEquals(-1L, (long) PrefsUtils.getValue(home, Long.class, "uid"));
		assertEquals(null, PrefsUtils.getValue(home, String.class, "token"));
		// The uid is cleared to -1, and the former uid is kept as uid_previous.
		assertEquals(7L, (long) PrefsUtils.getValue(home, Long.class, "uid_previous"));
		// The logged-out cycle and period lengths take the server user's 30 and 4.
		assertEquals(30, (int) PrefsUtils.getValue(home, Integer.class, "total_day"));
		assertEquals(4, (int) PrefsUtils.getValue(home, Integer.class, "period_day"));
		// The copied days count as new local data for the next login.
		assertFalse(PrefsUtils.getValue(home, Boolean.class, "local_has_not_new_data"));
		assertFalse(PhysiologyApplication.getInstance().sessionActive);

		// Another phone logs in from the same row; the first user's days are only offered.
		account.performClick();
		// Reuses the account row: the click above started LoginActivity from this Settings page.
		login(settings, "13800000012");
		long uid = stub.users.get("13800000012").uid;
		DataSyncPage page = openSyncPage();
		final View merge = page.findViewById(R.id.rl_merge_local_data);
		waitFor(() -> merge.getVisibility() == View.VISIBLE);
		byText(merge, "不合并").performClick();
		// Declining a merge while older days exist opens an extra notice that must be confirmed
		// before the page closes.
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_unsync_tip_dialog).getVisibility());
		byText(page.findViewById(R.id.rl_unsync_tip_dialog), page.getString(R.string.btn_ok)).performClick();
		assertTrue(page.isFinishing());
		homeResult(page);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_add).getVisibility());
		// The new user starts with an empty table and no cycle length (-1), so Home offers the add
		// button.
		assertEquals(0, rows("period_" + uid, null));
		assertEquals(-1, (int) PrefsUtils.getValue(home, Integer.class, "total_day_" + uid));
		assertTrue(stub.users.get("13800000012").days.isEmpty());
		// The first account's server data is untouched by the second login.
		assertEquals(4, first.days.size());
	}

	@Test
	public void forcedLogoutOpensLogin() throws Exception {
		startApp();
		login("13800000013");
		finishSyncPage();
		firstSetup();
		// The uid is not -1 here because login ran before firstSetup.
		final long uid = PrefsUtils.getValue(home, Long.class, "uid");

		// With the stand-in down, a day recorded is kept locally and the user stays logged in.
		int port = stub.getPort();
		// The port is kept so that a new stub can later listen on the same address the app already
		// uses.
		stub.stop();
		Intent edit = openHomeEdit();
		ActivityController<ModifyBehaviorPage> modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit).setup();
		modify.get().findViewById(R.id.cb_sex).performClick();
		modify.get().findViewById(R.id.rb_no_protection).performClick();
		modify.get().onOkClick(null);
		closeAndReturn(modify, home, edit);
		// With no server, the edit is still written locally, with status=0.
		waitFor(() -> rows("period_" + uid, "sex_type=1 AND status=0") == 1);
		// Lets any failed request's handling run before checking that it did not log the user out.
		TestSupport.settle(500);
		assertEquals(uid, (long) PrefsUtils.getValue(home, Long.class, "uid"));
		// A network failure does not open LoginActivity.
		assertEquals(null, shadowOf(home).peekNextStartedActivity());

		// The stand-in comes back without the session: the next day's upload is answered 406.
		stub = ApiStub.start(port);
		// Clears older toasts so that the check below sees only the session-expired one.
		ShadowToast.reset();
		edit = openHomeEdit();
		modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit).setup();
		modify.get().findViewById(R.id.rb_medicine).performClick();
		modify.get().onOkClick(null);
		closeAndReturn(modify, home, edit);
		// A 406 from the new stub, which has no tokens, makes Home start LoginActivity.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1L, (long) PrefsUtils.getValue(home, Long.class, "uid"));
		assertEquals(null, PrefsUtils.getValue(home, String.class, "token"));
		assertEquals(uid, (long) PrefsUtils.getValue(home, Long.class, "uid_previous"));
		// The new stub has no users, so nothing was stored for this account.
		assertTrue(stub.users.isEmpty());
		// The days stay on the device, as logged-out days.
		waitFor(() -> rows("period", "status=0") == 5 && rows("period", "sex_type=3") == 1);
	}

	/** A server user with a 4-day period 10 days ago and a cycle older than any local one. */
	private ApiStub.User serverUser(String phone, long uid, int cycle, int period) {
		ApiStub.User user = new ApiStub.User();
		user.uid = uid;
		user.phone = phone;
		// 864000000 ms is 10 days, so gmtApp is older than any setting or day written during the
		// test.
		long old = System.currentTimeMillis() - 864000000L;
		user.monthliesInfo = new JSONObject();
		user.monthliesInfo.put("userId", uid);
		user.monthliesInfo.put("cycleDays", cycle);
		user.monthliesInfo.put("monthlyDays", period);
		user.monthliesInfo.put("pmsDays", 2);
		user.monthliesInfo.put("gmtApp", old);
		for (int i = 0; i < period; i++) {
			JSONObject day = new JSONObject();
			day.put("userId", uid);
			day.put("bloodLevel", 3);
			// Only the first server day has a colic level. The others use -1 for no value.
			day.put("colicLevel", i == 0 ? 2 : -1);
			day.put("sexType", -1);
			// i = 0..period-1 gives dates 10, 9, 8 and 7 days before today for a 4-day period.
			day.put("dateStr", CalendarUtils.shiftDate(TODAY, 10 - i, false));
			day.put("gmtApp", old);
			user.days.put(day.getString("dateStr"), day);
		}
		// Registered by phone, which login later types, so the stub answers with this uid and
		// data.
		stub.users.put(phone, user);
		return user;
	}

	/** The launcher's Done opens Home with start_app. */
	private void startApp() {
		// Clicking the button with this text on the guide page starts Home with the intent that
		// Home receives here.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		byText(guide.getWindow().getDecorView(), "立即体验").performClick();
		// setup takes Home through create, start and resume.
		homeCtl = Robolectric.buildActivity(HomeActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
		home = homeCtl.get();
	}

	/** Home's add button and the first-time dialog with its defaults: today, 5 days, 28, 3. */
	private void firstSetup() throws Exception {
		// Home starts DateSelectDialog for a result, and the dialog's answer is fed back by hand
		// below.
		home.findViewById(R.id.ll_home_add).performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		ActivityController<DateSelectDialog> dialog = Robolectric.buildActivity(DateSelectDialog.class, ask).setup();
		// Four Next clicks accept each default step in turn. The last click finishes the dialog.
		for (int i = 0; i < 4; i++) {
			dialog.get().findViewById(R.id.btn_dateselect_next).performClick();
		}
		// Robolectric does not deliver results between separately built activities, so the result
		// is passed on explicitly.
		shadowOf(home).receiveResult(ask, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
		dialog.pause().stop().destroy();
		long uid = PrefsUtils.getValue(home, Long.class, "uid");
		// uid -1 means logged out, so the days go to the shared period table. Otherwise they go to
		// period_<uid>. Five rows means the defaults were stored.
		waitFor(() -> rows(uid == -1 ? "period" : "period_" + uid, null) == 5);
	}

	/** Home's avatar opens Settings, whose account row opens LoginActivity; Home comes back to front. */
	private void login(String phone) throws Exception {
		// openSettings pauses Home. Both Settings and Login are destroyed before Home resumes.
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.tv_setting_account).performClick();
		login(settings, phone);
	}

	/**
	 * Expects LoginActivity to be the next activity Settings started.
	 */
	private void login(ActivityController<SettingActivity> settings, String phone) throws Exception {
		ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		final LoginActivity login = loginCtl.get();
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		login.findViewById(R.id.btn_send).performClick();
		// The stub records the SMS code it sends, and the test types it back in.
		waitFor(() -> ApiStub.lastSmsCode(phone) != null);
		((EditText) login.findViewById(R.id.et_auth)).setText(ApiStub.lastSmsCode(phone));
		login.findViewById(R.id.btn_login).performClick();
		// A successful login starts an intent back to Home, which is delivered as Home's new
		// intent.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent back = shadowOf(login).getNextStartedActivity();
		loginCtl.pause().stop().destroy();
		settings.pause().stop().destroy();
		// The new intent is what makes Home queue DataSyncPage, which openSyncPage reads later.
		homeCtl.newIntent(back);
		// onNewIntent starts the ring's worker thread, which races the ring's draw by the screen
		// capture of onResume (CircleView.setData against onDraw); let it end first.
		TestSupport.settle(200);
		// Waits 200 ms between newIntent and resume so the ring's worker thread has ended.
		homeCtl.resume();
	}

	private ActivityController<SettingActivity> openSettings() {
		// Pausing Home before the click matches a real hand-off to a new activity.
		homeCtl.pause();
		home.findViewById(R.id.iv_home_head).performClick();
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	/** The sync page after a log-in with nothing to merge closes with its success toast. */
	private void finishSyncPage() throws Exception {
		// Used after logins whose server account has no days, so the page closes without a prompt.
		final DataSyncPage page = openSyncPage();
		waitFor(page::isFinishing);
		assertEquals(page.getString(R.string.data_sync_state_sync_success), ShadowToast.getTextOfLatestToast());
		homeResult(page);
	}

	/** Home's Edit, once the ring shows today as the selected day. */
	private Intent openHomeEdit() throws Exception {
		final TextView date = home.findViewById(R.id.tv_home_date);
		// Waits until the ring has reported a status and shows today's date, so Edit opens for
		// today.
		waitFor(() -> homeStatus() != null && TODAY.replace("-", "/").equals(date.getText().toString()));
		home.findViewById(R.id.ll_home_edit).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Waits for the page to close and hands its result to the page that opened it. */
	private void closeAndReturn(ActivityController<? extends Activity> page, Activity opener, Intent request) throws Exception {
		// Passes the result to the opener before destroying the page, while the page's result code
		// and intent can still be read.
		waitFor(page.get()::isFinishing);
		shadowOf(opener).receiveResult(request, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
		page.pause().stop().destroy();
	}

	private DataSyncPage openSyncPage() {
		// getNextStartedActivity consumes the intent, so each sync page can be opened only once.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(DataSyncPage.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DataSyncPage.class, intent).setup().get();
	}

	/** Hands a finished page's result back to Home. */
	private void homeResult(Activity page) {
		// receiveResult needs a request intent. One aimed at the page's class stands for the one
		// Home started.
		Intent request = new Intent(home, page.getClass());
		shadowOf(home).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	/** Draws the ring, which reports the selected day's status to Home's texts. */
	private String homeStatus() throws Exception {
		View ring = home.findViewById(R.id.home_cv);
		// Bitmap.createBitmap rejects zero sizes, and the ring may not be laid out yet, so each
		// size is at least 1.
		ring.draw(new Canvas(Bitmap.createBitmap(Math.max(ring.getWidth(), 1), Math.max(ring.getHeight(), 1), Bitmap.Config.ARGB_8888)));
		return ((TextView) home.findViewById(R.id.tv_home_status)).getText().toString();
	}

	private int rows(String table, String where) {
		// A null where counts the whole table. Table and condition are pasted into the SQL as they
		// are.
		Cursor c = PpaDatabaseHelper.getInstance(home).getDatabase().rawQuery(
				"SELECT count(*) FROM " + table + (where == null ? "" : " WHERE " + where), null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** TestSupport.waitFor, with the main looper's clock kept in step, for the pages' postDelayed steps. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(() -> {
			// Moving the looper clock 10 ms on each poll lets postDelayed work on the main thread
			// come due while waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return condition.call();
		});
	}
}
