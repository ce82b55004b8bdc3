package com.elrevia.ppa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevia.ppa.dao.BaseDao;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.net.Connector;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.utils.ThreadPoolUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API stand-in, waiting for the app's worker threads, and a fresh
 * process state (the app's singletons outlive a Robolectric test).
 */
public final class TestSupport {

	/** Starts the API stand-in on a free port and points the app at it. */
	public static ApiStub startStub() throws Exception {
		ApiStub stub = ApiStub.start(0);
		System.setProperty("ppa.api.host", stub.getBaseUrl() + "/");
		return stub;
	}

	/** Runs the main looper until the condition holds: DAO tasks and requests end on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Starts one DAO operation and waits for its callback: the operation's code, then its data. */
	public static Object[] daoCallback(Consumer<BaseDao.DaoCallback> op) throws Exception {
		final Object[] got = new Object[2];
		op.accept((operation, data) -> {
			got[1] = data;
			got[0] = operation;
		});
		waitFor(() -> got[0] != null);
		return got;
	}

	/** Lets queued work run for a while, for checks that something did not happen. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Drops the singletons that hold the previous test's database, context and looper. */
	public static void reset() throws Exception {
		// Answers still in flight and DAO tasks still running would reach the closed database later,
		// in the next test, and the throw on their thread ends the test JVM (Bugly's handler exits).
		Field pool = ThreadPoolUtils.class.getDeclaredField("executor");
		Field instance = Connector.class.getDeclaredField("instance");
		Field client = Connector.class.getDeclaredField("httpClient");
		pool.setAccessible(true);
		instance.setAccessible(true);
		client.setAccessible(true);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
		Object connector = instance.get(null);
		Dispatcher dispatcher = connector == null ? null : ((OkHttpClient) client.get(connector)).dispatcher();
		if (dispatcher != null) {
			dispatcher.cancelAll();
		}
		Callable<Boolean> quiet = () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
				&& (dispatcher == null || dispatcher.runningCallsCount() == 0);
		waitFor(quiet);
		waitFor(quiet);
		PpaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).release();
		clear(PpaDatabaseHelper.class, "instance");
		clear(com.elrevia.ppa.dao.PeriodDataAccess.class, "instance");
		clear(Connector.class, "instance");
		clear(PeriodData.class, "sPeriodData");
		PhysiologyApplication.activityStack.clear();
	}

	/** The first TextView under the view, itself included, that shows the text; null if none. */
	public static TextView byText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = byText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Draws the activity's window, which runs the views' onDraw, and writes it as a PNG when a file is given. */
	public static Bitmap render(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		if (file != null) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return bitmap;
	}

	public static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
