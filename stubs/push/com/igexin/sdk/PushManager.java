// A plain stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {
	private static final PushManager instance = new PushManager();
	private Class intentServiceClass;

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Starts the app's push service.
	 */
	public void initialize(Context context, Class serviceClass) {
		context.startService(new Intent(context, serviceClass));
	}

	/**
	 * The given GTIntentService subclass receives the messages that arrive.
	 */
	public void registerPushIntentService(Context context, Class serviceClass) {
		intentServiceClass = serviceClass;
	}

	/**
	 * A message arrives: the registered intent service is started with its payload and hands it to
	 * onReceiveMessageData.
	 */
	public void transmit(Context context, byte[] payload) {
		context.startService(new Intent(context, intentServiceClass).putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
	}
}
