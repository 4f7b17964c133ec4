// Stand-in for the OneSignal SDK's OSNotificationPayload.
package com.onesignal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSNotificationPayload
{
	public static class ActionButton
	{
		private final JSONObject m_json;

		ActionButton(JSONObject json)
		{
			m_json = json;
		}

		public JSONObject toJSONObject()
		{
			// Returns the stored JSON itself; the SDK builds a new object from id, text and icon.
			return m_json;
		}
	}

	public final String body;
	public final JSONObject additionalData;
	public final List<ActionButton> actionButtons = new ArrayList<>();

	OSNotificationPayload(JSONObject push)
	{
		body = push.optJSONObject("contents").optString("en");
		additionalData = push.optJSONObject("data");
		JSONArray buttons = push.optJSONArray("buttons");
		for (int i = 0; buttons != null && i < buttons.length(); i++)
		{
			actionButtons.add(new ActionButton(buttons.optJSONObject(i)));
		}
	}
}
