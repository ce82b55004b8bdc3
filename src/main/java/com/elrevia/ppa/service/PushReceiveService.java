/*
 * Receives events from the igexin push SDK service. On a transmitted message it decodes the
 * payload as UTF-8 JSON and posts a notification built from it. On a new client id it saves that
 * id to preferences. The other callbacks take no action.
 */
package com.elrevia.ppa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.elrevia.ppa.AppConfig;
import com.elrevia.ppa.R;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.utils.PrefsUtils;

public class PushReceiveService extends GTIntentService {
	
    @Override
	public void onReceiveServicePid(Context context,
			int pid) {
		
	}
	
    @Override
	public void onReceiveMessageData(Context context,
			GTTransmitMessage msg) {
		// Any failure in decoding, parsing or posting is printed, and the message is dropped
		// without a notification.
		try {
			String content = new String(msg.getPayload(), "utf-8");
			showNotification(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotification(String content) {
		// These fallback title and text are used when the JSON lacks the title or content keys.
		String title = "消息推送提示";
		String message = "消息推送内容";
		Integer type = 0;
		JSONObject object= JSON.parseObject(content);
		if(object.containsKey("title")){
			title = object.getString("title");
		}
		if(object.containsKey("type")){
			type = object.getIntValue("type");
		}
		if(object.containsKey("content")){
			message = object.getString("content");
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);
		// Tapping the notification opens HomeActivity, and auto-cancel removes it after the tap.
		Intent intent = new Intent(this,HomeActivity.class);
		PendingIntent pendingIntent= PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		// A fixed id of 0 makes each new push replace the previous notification instead of
		// stacking.
		manager.notify(0,builder.getNotification());
	}
	
	@Override
	public void onReceiveClientId(Context context, String clientId) {
		Log.i("TAG","clientid = "+clientId);
		// Stored under AppConfig.pushClientIdKey, overwriting any earlier id.
		PrefsUtils.putValue(context, AppConfig.pushClientIdKey, clientId);
	}
	
	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		
	}
	
    @Override
	public void onReceiveCommandResult(Context context,
			GTCmdMessage cmd) {
		
	}

}
