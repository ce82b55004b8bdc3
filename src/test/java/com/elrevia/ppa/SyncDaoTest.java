package com.elrevia.ppa;

import android.app.Application;
import android.database.Cursor;

import com.elrevia.ppa.dao.BaseDao;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** The DAO operations the sync, the uploads and the log-out rest on, each on its own table. */
@RunWith(RobolectricTestRunner.class)
public class SyncDaoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PeriodDataAccess dao = PeriodDataAccess.getInstance(app);

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void userTableOpsOfTheHistorySync() throws Exception {
		logIn(5);
		// 101: the server's days replace the user's table as synced rows.
		run(cb -> dao.replaceSyncedPeriodDaysWithCallback(days(day("2026-01-01", 3, -1), day("2026-01-02", 2, -1)), cb), 101);
		assertEquals("2026-01-01/3/-1/1 2026-01-02/2/-1/1", dump("period_5"));
		// 116: edits are saved unsynced, and 109 lists only those.
		run(cb -> dao.updatePeriodDays(days(day("2026-01-02", 4, -1), day("2026-01-03", -1, 2)), cb), 116);
		List<PeriodDay> unsynced = (List<PeriodDay>) run(cb -> dao.loadUnsyncedPeriods(cb), 109);
		assertEquals(2, unsynced.size());
		assertEquals("2026-01-02", unsynced.get(0).getDateStr());
		assertEquals(4, unsynced.get(0).getBloodLevel());
		assertEquals("2026-01-03", unsynced.get(1).getDateStr());
		// 108: the uploaded days are marked synced, one not stored is added synced; null marks all.
		run(cb -> dao.markPeriodDaysSyncedWithCallback(days(day("2026-01-03", -1, 2), day("2026-01-04", 1, -1)), cb), 108);
		assertEquals("2026-01-01/3/-1/1 2026-01-02/4/-1/0 2026-01-03/-1/2/1 2026-01-04/1/-1/1", dump("period_5"));
		run(cb -> dao.markPeriodDaysSyncedWithCallback(null, cb), 108);
		assertEquals(0, ((List<?>) run(cb -> dao.loadUnsyncedPeriods(cb), 109)).size());
		run(cb -> dao.replaceSyncedPeriodDaysWithCallback(null, cb), 101);
		assertEquals("", dump("period_5"));
		assertEquals("", dump("period"));
	}

	@Test
	public void baseTableOpsOfLoggedOutDays() throws Exception {
		// Logged out, the first setup (114) writes unsynced rows to "period".
		run(cb -> dao.replacePeriodDays(days(day("2026-02-01", 2, -1), day("2026-02-02", 2, -1)), cb), 114);
		run(cb -> dao.markPeriodDaysSyncedWithCallback(days(day("2026-02-01", 2, -1)), cb), 108);
		assertEquals("2026-02-01/2/-1/1 2026-02-02/2/-1/0", dump("period"));

		// Logged in, 107 offers the logged-out days: the unsynced ones, or all for another user.
		logIn(5);
		List<PeriodDay> offered = (List<PeriodDay>) run(cb -> dao.loadPeriodDays(false, cb), 107);
		assertEquals(1, offered.size());
		assertEquals("2026-02-02", offered.get(0).getDateStr());
		assertEquals(2, ((List<?>) run(cb -> dao.loadPeriodDays(true, cb), 107)).size());

		// 119 at log-out: the user's table replaces "period", statuses kept.
		run(cb -> dao.replaceSyncedPeriodDaysWithCallback(days(day("2026-03-01", 3, -1)), cb), 101);
		run(cb -> dao.updatePeriodDays(days(day("2026-03-09", -1, 4)), cb), 116);
		dao.restorePeriodDays(5);
		waitFor(() -> "2026-03-01/3/-1/1 2026-03-09/-1/4/0".equals(dump("period")));

		// 121 after a merge: "period" is emptied.
		assertEquals(Boolean.TRUE, run(cb -> dao.clearPeriodDays(cb), 121));
		assertEquals("", dump("period"));
		assertEquals(2, dump("period_5").split(" ").length);
	}

	private void logIn(long uid) {
		PrefsUtils.putValue(app, "uid", uid);
		PpaDatabaseHelper.getInstance(app).createTables();
	}

	/** Starts one DAO operation and waits for its callback, which must carry the operation's code. */
	private static Object run(Consumer<BaseDao.DaoCallback> op, int code) throws Exception {
		Object[] got = TestSupport.daoCallback(op);
		assertEquals(code, got[0]);
		return got[1];
	}

	private static PeriodDay day(String date, int blood, int sex) {
		return new PeriodDay(0, 0, blood, -1, sex, date, 1000);
	}

	private static ArrayList<PeriodDay> days(PeriodDay... days) {
		return new ArrayList<>(Arrays.asList(days));
	}

	/** date/blood/sex/status of each row, by date. */
	private String dump(String table) {
		Cursor c = PpaDatabaseHelper.getInstance(app).getDatabase().rawQuery(
				"SELECT date_str, blood, sex_type, status FROM " + table + " ORDER BY date_str", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(rows.length() == 0 ? "" : " ").append(c.getString(0)).append('/').append(c.getInt(1))
					.append('/').append(c.getInt(2)).append('/').append(c.getInt(3));
		}
		c.close();
		return rows.toString();
	}
}
