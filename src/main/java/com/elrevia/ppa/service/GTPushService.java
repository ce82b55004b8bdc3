package com.elrevia.ppa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service the app hands to PushManager.initialize.
 */
public class GTPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
