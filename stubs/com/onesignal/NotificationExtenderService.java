// Stand-in for the OneSignal SDK's NotificationExtenderService.
package com.onesignal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service
{
	public static class OverrideSettings
	{
		public NotificationCompat.Extender extender;
	}

	private JSONObject m_push;

	protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

	boolean process(Context context, JSONObject push)
	{
		attachBaseContext(context);
		m_push = push;
		return onNotificationProcessing(new OSNotificationReceivedResult(new OSNotificationPayload(push)));
	}

	/**
	 * Returns nothing here, unlike the SDK, which returns an OSNotificationDisplayedResult.
	 */
	protected void displayNotification(OverrideSettings overrideSettings)
	{
		OneSignal.show(m_push, overrideSettings.extender);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
