/*
 * Checks how BaseAPI turns an answer's bytes into exactly one callback and into stored
 * preferences, and how a presenter routes the failures it is handed. Most tests build a
 * ResponseInfo from a JSON body and pass it straight to AccountAPI.onResponse through answer(), so
 * no network is involved; one test sends a real request to a port nothing listens on. Login, cycle
 * and session values live in the application's preferences between calls, and tearDown hands reset
 * to TestSupport after each test.
 */
package com.elrevia.ppa;

import android.app.Application;

import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.ResponseInfo;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.net.BaseAPI;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.ui.activity.LoginActivity;
import com.elrevia.ppa.ui.activity.SettingActivity;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BaseAPI's answer decoding and failure codes, and BasePresenterImpl's routing of failures. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
	/**
	 * The Robolectric application; PrefsUtils reads and writes its preferences in every test here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** What BaseAPI hands its callback, one list per call. */
	private static class Recorder implements BaseAPI.APICallback<Object> {
		/**
		 * Each entry is ["ok", apiId, data] or ["fail", apiId, code, desc], so a test can compare
		 * one whole call with a single Arrays.asList.
		 */
		final List<List<Object>> calls = new ArrayList<>();

		@Override
		public void onSuccess(int apiId, Object data) {
			calls.add(Arrays.asList("ok", apiId, data));
		}

		@Override
		public void onFailure(int apiId, int code, String desc) {
			calls.add(Arrays.asList("fail", apiId, code, desc));
		}
	}

	/** Hands BaseAPI an answer as Connector does, for a request sent with the given body. */
	private List<Object> answer(int apiId, Object sent, String body) {
		// A null body is passed on as null bytes, which is how the missing-body case is fed in.
		// Asserting one recorded call means an answer that reached both callbacks, or neither,
		// fails here.
		Recorder recorder = new Recorder();
		new AccountAPI(app, recorder).onResponse(new ResponseInfo<>(apiId, sent, false,
				body == null ? null : body.getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, recorder.calls.size());
		return recorder.calls.get(0);
	}

	@Test
	public void paramsPairKeysAndValuesUpToTheShorterArray() {
		List<HashMap<String, String>> params = new ArrayList<>();
		// An anonymous subclass's initializer block calls getParams from within AccountAPI's type.
		// Pairing stops at the shorter array: two keys with one value, and one key with two
		// values, both give only phone.
		new AccountAPI(app, new Recorder()) {
			{
				params.add(getParams(new String[]{"phone", "code"}, new String[]{"13900000002"}));
				params.add(getParams(new String[]{"phone"}, new String[]{"13900000002", "1234"}));
			}
		};
		for (HashMap<String, String> sent : params) {
			assertEquals("13900000002", sent.get("phone"));
			// Both maps hold exactly dvcType and phone; dvcType is added by getParams beyond the
			// given pairs, and the TreeSet sorts the keys so HashMap order does not matter.
			assertEquals(Arrays.asList("dvcType", "phone"), new ArrayList<>(new TreeSet<>(sent.keySet())));
		}
	}

	@Test
	public void decodesStatesIntoSuccessOrFailure() {
		// A login answer (state 200) hands the callback null data, while uid, token and
		// periodRemind from the content are stored; uid comes back as the Long 5.
		assertEquals(Arrays.asList("ok", 1, null), answer(1, null,
				"{\"state\":200,\"content\":{\"uid\":5,\"token\":\"t5\",\"phone\":\"13800000005\",\"periodRemind\":1}}"));
		assertEquals(5L, (long) PrefsUtils.getValue(app, Long.class, "uid"));
		assertEquals("t5", PrefsUtils.getValue(app, String.class, "token"));
		assertEquals(1, (int) PrefsUtils.getValue(app, Integer.class, "periodRemind"));

		// State 201 is also a success. The diary list becomes PeriodDay objects in order, and a
		// level missing from an entry reads as -1, as bloodLevel does on the second day.
		List<Object> pulled = answer(12, null, "{\"state\":201,\"content\":{\"monthliesDiaryList\":["
				+ "{\"bloodLevel\":3,\"colicLevel\":2,\"dateStr\":\"2026-01-02\",\"gmtApp\":9},"
				+ "{\"sexType\":4,\"dateStr\":\"2026-01-05\",\"gmtApp\":9}]}}");
		assertEquals("ok", pulled.get(0));
		List<PeriodDay> days = (List<PeriodDay>) pulled.get(2);
		assertEquals(2, days.size());
		assertEquals("2026-01-02", days.get(0).getDateStr());
		assertEquals(3, days.get(0).getBloodLevel());
		assertEquals(2, days.get(0).getColicLevel());
		assertEquals(-1, days.get(1).getBloodLevel());
		assertEquals(4, days.get(1).getSexType());

		// With no content (sendMark 0) the days sent come back, for each upload id.
		ArrayList<PeriodDay> sent = new ArrayList<>(days);
		// For upload ids 12, 15 and 19, assertSame shows the very list that was sent is handed
		// back, not a copy.
		for (int id : new int[]{12, 15, 19}) {
			assertSame(sent, answer(id, sent, "{\"state\":200}").get(2));
		}

		// State 400 fails with the state as code and the content string as desc; a body with no
		// state, a non-JSON body and a null body all fail with code 0 and a null desc.
		assertEquals(Arrays.asList("fail", 16, 400, "手机号码格式错误"), answer(16, null, "{\"state\":400,\"content\":\"手机号码格式错误\"}"));
		assertEquals(Arrays.asList("fail", 13, 0, null), answer(13, null, "{\"content\":{}}"));
		assertEquals(Arrays.asList("fail", 13, 0, null), answer(13, null, "<html>502</html>"));
		assertEquals(Arrays.asList("fail", 13, 0, null), answer(13, null, null));
	}

	@Test
	public void serverCycleIsTakenOnlyWhenNewer() {
		// Cycle keys carry the uid as a suffix, so uid 5 reads and writes timestamp_5, total_day_5
		// and the others.
		PrefsUtils.putValue(app, "uid", 5L);
		PrefsUtils.putValue(app, "timestamp_5", 1000L);
		PrefsUtils.putValue(app, "total_day_5", 28);
		String cycle = "{\"state\":200,\"content\":{\"monthliesInfo\":{\"cycleDays\":%d,\"monthlyDays\":6,\"pmsDays\":2,\"gmtApp\":%d}}}";
		// gmtApp 1000 equals the stored timestamp, so it is not newer: is_server_new_5 is false
		// and total_day_5 keeps 28 although the server sent 40.
		answer(12, null, String.format(cycle, 40, 1000));
		assertFalse(PrefsUtils.getValue(app, Boolean.class, "is_server_new_5"));
		assertEquals(28, (int) PrefsUtils.getValue(app, Integer.class, "total_day_5"));

		// 1200 is newer than 1000, so the cycle is taken through id 19 just as id 12 would: 30, 6
		// and 2 days are stored and the timestamp moves to 1200.
		answer(19, null, String.format(cycle, 30, 1200));
		assertTrue(PrefsUtils.getValue(app, Boolean.class, "is_server_new_5"));
		assertEquals(30, (int) PrefsUtils.getValue(app, Integer.class, "total_day_5"));
		assertEquals(6, (int) PrefsUtils.getValue(app, Integer.class, "period_day_5"));
		assertEquals(2, (int) PrefsUtils.getValue(app, Integer.class, "pms_day_5"));
		assertEquals(1200L, (long) PrefsUtils.getValue(app, Long.class, "timestamp_5"));
	}

	@Test
	public void transportAndCallbackErrorsReportFailureWithServerError() throws Exception {
		int closed;
		// Binding port 0 then closing the socket leaves a just-freed local port that nothing is
		// listening on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The request goes to the host named by the ppa.api.host property, here the closed port.
		System.setProperty("ppa.api.host", "http://127.0.0.1:" + closed + "/");
		final Recorder recorder = new Recorder();
		new AccountAPI(app, recorder).getTips(13);
		// The request completes off the test's thread, so the test polls until the callback
		// arrives.
		waitFor(() -> !recorder.calls.isEmpty());
		// A transport failure reports code -1 with the server_error string.
		assertEquals(Arrays.asList("fail", 13, -1, app.getString(R.string.server_error)), recorder.calls.get(0));

		// A callback that throws on success gets the same failure.
		final List<Object> failures = new ArrayList<>();
		new AccountAPI(app, new BaseAPI.APICallback<Object>() {
			@Override
			public void onSuccess(int apiId, Object data) {
				// The exception from onSuccess is turned into onFailure with the same -1 and
				// server_error.
				throw new IllegalStateException();
			}

			@Override
			public void onFailure(int apiId, int code, String desc) {
				failures.addAll(Arrays.asList(apiId, code, desc));
			}
		}).onResponse(new ResponseInfo<>(17, null, false, "{\"state\":200,\"content\":{\"versionCode\":2}}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList(17, -1, app.getString(R.string.server_error)), failures);
	}

	/**
	 * Failures answered to the presenter Settings uses: 406 and 407 show the message, log out and
	 * open LoginActivity; other states reach the view, except upload (15, 11) failures, which only
	 * clear local_has_not_new_data, and log-out (21) failures, which are dropped.
	 */
	@Test
	public void sessionEndsOnlyOn406And407() {
		// A set-up SettingActivity gives the presenter a real view, so toasts and the start of
		// LoginActivity can be seen.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AccountPresenterImpl<Void> presenter = new AccountPresenterImpl<>(settings);
		AccountAPI api = new AccountAPI(settings, presenter);

		logIn();
		ShadowToast.reset();
		answerTo(api, 22, 500, "服务器错误");
		assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());
		answerTo(api, 15, 500, "服务器错误");
		answerTo(api, 11, 408, "请求超时");
		// Log-out (21) answered with 406 is dropped: no toast, no log out, no LoginActivity.
		answerTo(api, 21, 406, "登录已失效");
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(PrefsUtils.getValue(app, Boolean.class, "local_has_not_new_data"));
		assertEquals(5L, (long) PrefsUtils.getValue(app, Long.class, "uid"));
		assertNull(shadowOf(settings).getNextStartedActivity());

		// Each pair of api id and state ends the session.
		int[][] ends = {{22, 406}, {22, 407}, {15, 406}, {15, 407}, {11, 407}};
		for (int[] end : ends) {
			// Each ending clears uid and token, so the session is set up again before every pair.
			logIn();
			answerTo(api, end[0], end[1], "在其他设备登录" + end[1]);
			assertEquals("在其他设备登录" + end[1], ShadowToast.getTextOfLatestToast());
			assertEquals(-1L, (long) PrefsUtils.getValue(app, Long.class, "uid"));
			assertNull(PrefsUtils.getValue(app, String.class, "token"));
			assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private void logIn() {
		PrefsUtils.putValue(app, "uid", 5L);
		PrefsUtils.putValue(app, "token", "t5");
		// Set true so the test can see upload failures clear it.
		PrefsUtils.putValue(app, "local_has_not_new_data", true);
	}

	/**
	 * The content is the message string, which becomes the failure desc shown in the toast.
	 */
	private static void answerTo(AccountAPI api, int apiId, int state, String message) {
		api.onResponse(new ResponseInfo<>(apiId, null, false,
				("{\"state\":" + state + ",\"content\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8)));
	}
}
