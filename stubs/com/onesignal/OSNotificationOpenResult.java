// Stand-in for the OneSignal SDK's OSNotificationOpenResult.
package com.onesignal;

public class OSNotificationOpenResult
{
	public static class Action
	{
		// null for the body
		public final String actionID;

		Action(String actionID)
		{
			this.actionID = actionID;
		}
	}

	public final OSNotification notification;
	public final Action action;

	OSNotificationOpenResult(OSNotification notification, String actionID)
	{
		this.notification = notification;
		action = new Action(actionID);
	}
}
