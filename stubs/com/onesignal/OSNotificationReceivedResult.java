// Stand-in for the OneSignal SDK's OSNotificationReceivedResult.
package com.onesignal;

public class OSNotificationReceivedResult
{
	public final OSNotificationPayload payload;

	OSNotificationReceivedResult(OSNotificationPayload payload)
	{
		this.payload = payload;
	}
}
