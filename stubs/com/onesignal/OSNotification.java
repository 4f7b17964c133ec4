// Stand-in for the OneSignal SDK's OSNotification.
package com.onesignal;

public class OSNotification
{
	public final OSNotificationPayload payload;
	public final boolean isAppInFocus;

	OSNotification(OSNotificationPayload payload, boolean isAppInFocus)
	{
		this.payload = payload;
		this.isAppInFocus = isAppInFocus;
	}
}
