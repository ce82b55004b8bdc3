/*
 * Drives three user paths against the API stub and Robolectric shadows: the log-in screen's two
 * links, the once-a-day update offer, and push payloads turned into notifications. The update test
 * changes static ApiStub fields and the saved "checked_day", so tearDown puts the version fields
 * back to the code 1 and "1.0" the other tests expect. Screens are reached through
 * SettingsJobTest's helpers: startApp, openSettings and tap, with next taking the activity that
 * the current one started.
 */
package com.elrevia.ppa;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrevia.ppa.service.GTPushService;
import com.elrevia.ppa.service.PushReceiveService;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.LoginActivity;
import com.elrevia.ppa.ui.activity.SettingActivity;
import com.elrevia.ppa.ui.activity.WebActivity;
import com.elrevia.ppa.ui.dialog.UpdateDialog;
import com.elrevia.ppa.utils.PrefsUtils;
import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static com.elrevia.ppa.SettingsJobTest.clickText;
import static com.elrevia.ppa.SettingsJobTest.next;
import static com.elrevia.ppa.SettingsJobTest.openSettings;
import static com.elrevia.ppa.SettingsJobTest.startApp;
import static com.elrevia.ppa.SettingsJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log-in screen's links, the update offer and push messages. */
@RunWith(RobolectricTestRunner.class)
public class LinksUpdatePushJobTest extends StubJobTest {
	/**
	 * Runs after each test so a raised server version cannot make later tests in the same JVM see
	 * an update offer.
	 */
	@After
	public void tearDown() throws Exception {
		ApiStub.versionCode = 1;
		ApiStub.version = "1.0";
	}

	@Test
	public void linksOpenTheirPages() {
		HomeActivity home = startApp();
		SettingActivity settings = openSettings(home);
		tap(settings.findViewById(R.id.tv_setting_account));
		LoginActivity login = next(settings, LoginActivity.class);
		// Row i pairs with ids[i] below, so the two arrays must stay in the same order.
		String[][] links = {{"服务协议", "http://www.vendor.example/ap/agreement.html"}, {"隐私政策", "http://www.vendor.example/ap/privacy.html"}};
		int[] ids = {R.id.tv_server, R.id.tv_privacy};
		for (int i = 0; i < ids.length; i++) {
			tap(login.findViewById(ids[i]));
			WebActivity web = next(login, WebActivity.class);
			assertEquals(links[i][0], ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
			assertEquals(links[i][1], shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
			// Leaving through the page's back label must finish the web activity before the loop
			// taps the next link.
			clickText(web, "返回");
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void updateOfferedForHigherCodeOnlineOnceADay() throws Exception {
		// A lower code than the app's 1 offers nothing.
		ApiStub.versionCode = 0;
		HomeActivity home = startApp();
		// settle gives Home time to finish its check, so the null dialog below shows that nothing
		// was offered, not that the check had yet to run.
		TestSupport.settle(1000);
		assertNull(ShadowDialog.getLatestDialog());

		// The next day the server has a higher code; offline, Home doesn't ask.
		int today = PrefsUtils.getValue(home, Integer.class, "checked_day");
		// Moves the saved day to a different value in 1 to 28 so the next start counts as a new
		// day: 5 becomes 6, and 28 wraps to 1.
		PrefsUtils.putValue(home, "checked_day", today % 28 + 1);
		ApiStub.versionCode = 2;
		ApiStub.version = "1.1";
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Kept so the connection can be restored after the offline start below.
		NetworkInfo online = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		startApp();
		TestSupport.settle(1000);
		assertNull(ShadowDialog.getLatestDialog());
		network.setActiveNetworkInfo(online);
		startApp();
		// The offer arrives only after the version request returns, so the test polls instead of
		// asserting at once.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本1.1", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(ApiStub.versionDesc, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		tap(dialog.findViewById(R.id.btn_ok));
		assertFalse(dialog.isShowing());
		// Accepting the offer clears the stored new_version flag as well as closing the dialog.
		assertFalse(PrefsUtils.getValue(home, Boolean.class, "new_version"));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		// The download must be a single request for the APK under the stub's base URL, titled with
		// the app name and described with the server's version code.
		assertEquals(stub.getBaseUrl() + "/download/ppa.apk", request.getUri().toString());
		assertEquals("示例应用", request.getTitle().toString());
		assertEquals("新版本 2", request.getDescription().toString());

		// Once a day: started again, Home doesn't ask.
		ShadowDialog.reset();
		startApp();
		TestSupport.settle(1000);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pushShowsNotificationThatOpensHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The Application started the push service and registered the receiving one.
		assertEquals(GTPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		String[][] payloads = {
				{"{\"title\":\"经期提醒\",\"type\":1,\"content\":\"预计明天来月经\"}", "经期提醒", "预计明天来月经"},
				{"{\"type\":2}", "消息推送提示", "消息推送内容"}};
		for (String[] payload : payloads) {
			PushManager.getInstance().transmit(app, payload[0].getBytes("UTF-8"));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(PushReceiveService.class.getName(), started.getComponent().getClassName());
			// Creates the receiving service with the intent it was started with and runs one start
			// command (flags 0, start id 1), which posts the notification.
			Robolectric.buildService(PushReceiveService.class, started).create().startCommand(0, 1);
			// The count is still 1 after the second payload, so its notification takes the first
			// one's place.
			assertEquals(1, shadowOf(notifications).size());
			Notification notification = shadowOf(notifications).getNotification(0);
			assertEquals(payload[1], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(payload[2], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Sending the content intent must start Home.
			notification.contentIntent.send();
			assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
