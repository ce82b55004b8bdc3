package com.elrevia.ppa.dao;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.elrevia.ppa.TestSupport;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.CircleNote;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The DAO operations of the calendar, Home's load and the tips, on the logged-out tables. */
@RunWith(RobolectricTestRunner.class)
public class PeriodDaoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PeriodDataAccess dao = PeriodDataAccess.getInstance(app);

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void storesQueriesUpsertsAndMarksDaysSynced() throws Exception {
		PrefsUtils.putValue(app, "total_day", 28);
		PrefsUtils.putValue(app, "period_day", 5);
		ArrayList<PeriodDay> days = new ArrayList<>(Arrays.asList(day("2026-10-20", 2, -1, -1), day("2026-11-01", 2, -1, -1),
				day("2026-11-02", 3, 3, -1), day("2026-11-03", 2, -1, 2), day("2026-11-10", -1, -1, -1), day("2026-11-15", -1, -1, 1)));
		SparseArray<Object> home = result(callback -> dao.replacePeriodDays(days, callback));
		// Home's load: the latest run of blood days, the days from its start, the unsynced rows.
		assertEquals("2026-11-01", home.get(3));
		assertEquals(3, home.get(4));
		List<String> notes = new ArrayList<>();
		for (CircleNote note : (List<CircleNote>) home.get(2)) {
			notes.add(note.date + ":" + note.bloodLevel + "/" + note.colicLevel + "/" + note.sexType);
		}
		assertEquals(Arrays.asList("2026-11-01:2/-1/-1", "2026-11-02:3/3/-1", "2026-11-03:2/-1/2", "2026-11-15:-1/-1/1"), notes);
		assertEquals(6, ((List<?>) home.get(5)).size());

		// The calendar's load skips days with neither blood nor sex.
		List<PeriodDay> all = result(callback -> dao.queryPeriodsFrom(null, callback));
		assertEquals(5, all.size());

		// The calendar's edits: an existing day is updated, a new one inserted, all left unsynced.
		dao.markPeriodDaysSynced(null);
		waitFor(() -> !rows().contains(":0"));
		dao.updatePeriodList(Arrays.asList(day("2026-11-03", 4, -1, 2), day("2026-11-04", 2, -1, -1)));
		waitFor(() -> rows().contains("2026-11-04"));
		dao.updatePeriodWithList(day("2026-11-15", -1, -1, 3), new ArrayList<>(Arrays.asList(day("2026-11-02", -1, -1, -1))));
		waitFor(() -> rows().contains("2026-11-15:-1/-1/3:0"));
		assertEquals("2026-10-20:2/-1/-1:1 2026-11-01:2/-1/-1:1 2026-11-02:-1/-1/-1:0 2026-11-03:4/-1/2:0 2026-11-04:2/-1/-1:0 "
				+ "2026-11-10:-1/-1/-1:1 2026-11-15:-1/-1/3:0", rows());

		// The server's answer marks the sent days synced and adds the ones missing here.
		dao.markPeriodDaysSynced(new ArrayList<>(Arrays.asList(day("2026-11-03", 4, -1, 2), day("2026-11-20", 2, -1, -1))));
		waitFor(() -> rows().contains("2026-11-20"));
		assertTrue(rows().contains("2026-11-03:4/-1/2:1") && rows().contains("2026-11-20:2/-1/-1:1") && rows().contains("2026-11-04:2/-1/-1:0"));
	}

	@Test
	public void savedTipsReplaceTheOldAndLoadByType() throws Exception {
		dao.saveTips(new ArrayList<>(Arrays.asList(new Tip(0, 1, "a", "period tip"), new Tip(0, 3, "b", "ovulation tip"))));
		waitFor(() -> tips(result(callback -> dao.loadHomeData(callback))).equals("[[a:period tip], [], [b:ovulation tip], []]"));
		dao.saveTips(new ArrayList<>(Arrays.asList(new Tip(0, 4, "c", "pms tip 1"), new Tip(0, 4, "d", "pms tip 2"))));
		waitFor(() -> tips(result(callback -> dao.loadHomeData(callback))).equals("[[], [], [], [c:pms tip 1, d:pms tip 2]]"));
	}

	@Test
	public void upgradeRebuildsTheTablesAndKeepsTheDatabaseWritable() throws Exception {
		PpaDatabaseHelper.getInstance(app).getDatabase().execSQL("INSERT INTO period (date_str, blood) VALUES ('2026-11-01', 2)");
		TestSupport.reset();
		Field version = PpaDatabaseHelper.class.getDeclaredField("version");
		version.setAccessible(true);
		version.set(null, 2);
		try {
			SQLiteDatabase database = PpaDatabaseHelper.getInstance(app).getDatabase();
			assertTrue(database.isOpen() && !database.isReadOnly());
			assertEquals("", rows());
		} finally {
			version.set(null, 1);
		}
	}

	private static PeriodDay day(String date, int blood, int colic, int sex) {
		return new PeriodDay(0, 0, blood, colic, sex, date, 1);
	}

	/** Runs a DAO operation and waits for what its callback gets on the main thread. */
	@SuppressWarnings("unchecked")
	private static <T> T result(Consumer<BaseDao.DaoCallback> call) throws Exception {
		return (T) TestSupport.daoCallback(call)[1];
	}

	private static String tips(SparseArray<Object> home) {
		List<List<String>> types = new ArrayList<>();
		SparseArray<List<Tip>> tips = (SparseArray<List<Tip>>) home.get(1);
		for (int type = 1; type <= 4; type++) {
			List<String> list = new ArrayList<>();
			for (Tip tip : tips.get(type)) {
				list.add(tip.desc + ":" + tip.content);
			}
			types.add(list);
		}
		return types.toString();
	}

	/** The logged-out period table as "date:blood/colic/sex:status", by date. */
	private static String rows() {
		Cursor c = PpaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery("SELECT date_str, blood, colic, sex_type, status FROM period ORDER BY date_str", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(rows.length() > 0 ? " " : "").append(c.getString(0)).append(':').append(c.getInt(1)).append('/')
					.append(c.getInt(2)).append('/').append(c.getInt(3)).append(':').append(c.getInt(4));
		}
		c.close();
		return rows.toString();
	}
}
