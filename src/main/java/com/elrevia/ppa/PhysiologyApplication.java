/*
 * Application class that, on creation, publishes itself as a static instance, starts crash
 * reporting and the push SDK, and loads the saved user. Other code reaches it through getInstance,
 * which returns null until onCreate has run; AppConfig.getApiUrl relies on it for getFullVersion.
 * The icon typeface and the current user are loaded lazily and cached, and the static
 * activityStack list is what finishAllActivities walks.
 */
package com.elrevia.ppa;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.elrevia.ppa.domain.User;
import com.elrevia.ppa.lifecycle.LifecycleMonitor;
import com.elrevia.ppa.service.GTPushService;
import com.elrevia.ppa.service.PushReceiveService;
import com.elrevia.ppa.utils.PrefsUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class PhysiologyApplication extends Application {

	private static PhysiologyApplication instance;
	private User currentUser;
	private Typeface iconTypeface;
	public Bitmap bitmap;
	public boolean sessionActive;

	public static List<Activity> activityStack = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance is non-null for everything that runs after this point.
		instance = this;
		LifecycleMonitor.attachApplication(this);
		CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		//个推
		PushManager.getInstance().initialize(this.getApplicationContext(), GTPushService.class);
		PushManager.getInstance().registerPushIntentService(getApplicationContext(), PushReceiveService.class);

		// Called for its side effect: fills the cached user from saved preferences.
		getCurrentUser();

	}

	public void setBitmap(Bitmap bp){
		bitmap = bp;
	}

	public void onInit() {
	}
	public Typeface getIconTypeface() {
		if (iconTypeface == null) {
			iconTypeface = Typeface.createFromAsset(getAssets(),"iconfont.ttf");
		}
		return iconTypeface;
	}

	public static PhysiologyApplication getInstance() {
		return instance;
	}

	public String getVersionName() {
		String versionName = null;
		try {
			String pkName = this.getPackageName();
			// Any failure leaves versionName null, which getFullVersion treats as empty.
			versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	public String getChannelCode() {
		return "55";
	}

	public String getFullVersion() {
		String version = "";
		String versionName = getVersionName();
		String channelCode = getChannelCode();
		// Both parts must be non-empty; for version name 1.2.0 and channel 55 the result is
		// 1.2.055, otherwise it is an empty string.
		if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(channelCode)) {
			version = versionName + channelCode;
		}
		return version;
	}
	public User getCurrentUser() {
		// Read from preferences once and cached; clearCurrentUser empties the cache so the next
		// call reads again.
		if (currentUser == null) {
			currentUser = PrefsUtils.getUser(this);
		}
		return currentUser;
	}

	public void clearCurrentUser() {
		currentUser = null;
	}

	public static void finishAllActivities() {
		int count = activityStack.size();
		for (int i = 0; i < count; i++) {
			Activity activity = activityStack.get(i);
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

}
