package com.elrevia.ppa;

import android.os.Looper;

import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.net.Connector;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.utils.ThreadPoolUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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

	/** Lets queued work run for a while, for checks that something did not happen. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Ends the requests and DAO tasks still on their way, which would reach the next test's main
	 * looper, then drops the singletons that hold this test's database, context and looper.
	 */
	public static void reset() throws Exception {
		Field client = Connector.class.getDeclaredField("httpClient");
		client.setAccessible(true);
		((OkHttpClient) client.get(Connector.getInstance(RuntimeEnvironment.getApplication()))).dispatcher().cancelAll();
		Field executor = ThreadPoolUtils.class.getDeclaredField("executor");
		executor.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(null);
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			Thread.sleep(10);
		}
		PpaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).release();
		clear(PpaDatabaseHelper.class, "instance");
		clear(com.elrevia.ppa.dao.PeriodDataAccess.class, "instance");
		clear(Connector.class, "instance");
		PhysiologyApplication.activityStack.clear();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
