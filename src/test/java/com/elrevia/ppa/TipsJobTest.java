/*
 * Checks the tip download that Home starts when it loads its data while online, using a local API
 * stub server. Preferences and five period days are written first so that today falls in the PMS
 * phase. A first Home is built with no network to show that no tips are fetched. A second Home,
 * built online, fills the tip table, which must match the stub's tips file in order. Drawing the
 * window then makes the ring pick a tip whose type is 4.
 */
package com.elrevia.ppa;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After Home's data loads online, /tip/all fills the tip table and the ring shows a tip of the day's phase. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipsJobTest extends StubJobTest {
	@Test
	public void homeFetchesStoresAndShowsTipOfPhase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// These logged-out keys give a 28-day cycle, a 5-day period and 3 PMS days.
		PrefsUtils.putValue(app, "total_day", 28);
		PrefsUtils.putValue(app, "period_day", 5);
		PrefsUtils.putValue(app, "pms_day", 3);
		// A period that began 26 days ago: today is day 27 of 28, in the 3 PMS days.
		ArrayList<PeriodDay> rows = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// i = 0..4 gives dates 26 down to 22 days ago. Day 1 of the cycle is 26 days ago, so
			// today is day 27, within days 26 to 28.
			rows.add(new PeriodDay(0, 0, 2, -1, -1, CalendarUtils.shiftDate(CalendarUtils.getToday(), 26 - i, false), 1));
		}
		final boolean[] stored = {false};
		// The write runs on a DAO thread. The callback only sets a flag that waitFor polls.
		PeriodDataAccess.getInstance(app).replacePeriodDays(rows, (op, data) -> stored[0] = true);
		waitFor(() -> stored[0]);

		// Offline, Home loads its data but fetches no tips.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the app treat itself as offline. The original info is kept
		// to restore later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Idles for 1.5 s so that a fetch, had one started, would have stored rows.
		TestSupport.settle(1500);
		assertEquals(0, tips().size());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The stub serves 9 tips, all of which are stored.
		waitFor(() -> tips().size() == 9);
		List<String> expected = new ArrayList<>(), pms = new ArrayList<>();
		// The expected list is built from the same file the stub serves, in file order. Its desc
		// field corresponds to the table's title column.
		for (Object o : JSON.parseArray(new String(Files.readAllBytes(ApiStub.tipsFile.toPath()), "UTF-8"))) {
			JSONObject tip = (JSONObject) o;
			expected.add(tip.getInteger("type") + "|" + tip.getString("desc") + "|" + tip.getString("content"));
			// Type 4 is taken as the PMS tip type, matching the PMS status asserted below.
			if (tip.getInteger("type") == 4) {
				pms.add(tip.getString("content"));
			}
		}
		assertEquals(expected, tips());

		final TextView tip = home.findViewById(R.id.tv_home_desc_content);
		// Drawing the whole window runs the ring's onDraw, which picks the tip. The loop repeats
		// until the text appears.
		waitFor(() -> {
			View root = home.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			return tip.getText().length() > 0;
		});
		// The chosen tip must be one of the PMS tips from the file, not just any of the 9.
		assertTrue(tip.getText() + " is no PMS tip", pms.contains(tip.getText().toString()));
		assertEquals(home.getString(R.string.home_desc_pms), ((TextView) home.findViewById(R.id.tv_home_status)).getText().toString());
	}

	/** The logged-out tip table as type|title|content, in row order. */
	private static List<String> tips() {
		// Ordering by _id shows that the rows were inserted in the server's order.
		Cursor c = PpaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery("SELECT type, title, content FROM tip ORDER BY _id", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2));
		}
		c.close();
		return rows;
	}
}
