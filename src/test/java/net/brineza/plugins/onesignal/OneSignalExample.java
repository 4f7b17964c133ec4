/*
 * Drives OneSignalItem as the tests do. NativeSide records each native callback in s_calls, start
 * builds a resumed activity and a fresh item, and post sends a push aimed at this device through
 * the item. The run test walks one session from tags to tapping a button.
 */
package net.brineza.plugins.onesignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

// Plays the native side, as the tests do; NativeSide prints and keeps its callbacks.
@RunWith(RobolectricTestRunner.class)
public class OneSignalExample
{
	@Implements(OneSignalItem.class)
	public static class NativeSide
	{
		private static void call(Object... args)
		{
			System.out.println(Arrays.toString(args));
			s_calls.add(Arrays.asList(args));
		}

		@Implementation
		protected static void pushNotificationReceived(long ref, String content, String data, String actionId, String buttons, boolean inForeground)
		{
			call("pushNotificationReceived", ref, content, data, actionId, buttons, inForeground);
		}

		@Implementation
		protected static void tagsReceived(long ref, String tags)
		{
			call("tagsReceived", ref, tags);
		}

		@Implementation
		protected static void idsAvailable(long ref, String playerId, String pushToken)
		{
			call("idsAvailable", ref, playerId, pushToken);
		}

		@Implementation
		protected static void postNotificationSent(long ref, boolean isSuccess, String result)
		{
			call("postNotificationSent", ref, isSuccess, result);
		}
	}

	static final List<List<Object>> s_calls = new ArrayList<>();
	static final String BUTTONS = "[{\"id\":\"b1\",\"text\":\"OK\"}]";

	static ActivityController<Activity> s_activity;
	static OneSignalItem s_item;

	static void start(boolean inFocusDisplayNotification, boolean inFocusDisplayAlert)
	{
		s_activity = Robolectric.buildActivity(Activity.class).setup();
		// Set before the item is built, so getActivity returns this activity from the start.
		AbstractPluginItem.setActivity(s_activity.get());
		s_item = new OneSignalItem(7, "app", "123", inFocusDisplayNotification, inFocusDisplayAlert);
		// Cleared last, so callbacks made while the item is built are not counted.
		s_calls.clear();
	}

	static void post(String body)
	{
		// idsAvailable makes the last call [idsAvailable, 7, playerId, pushToken], so get(2) below
		// is the player id; quote keeps a body that is itself JSON a plain string.
		s_item.idsAvailable();
		s_item.postNotification("{\"contents\":{\"en\":" + JSONObject.quote(body) + "},\"data\":{\"k\":\"v\"},\"buttons\":" + BUTTONS + ",\"include_player_ids\":[\"" + last().get(2) + "\"]}");
	}

	static List<Object> last()
	{
		return s_calls.get(s_calls.size() - 1);
	}

	static List<Notification> shown()
	{
		return shadowOf(s_activity.get().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void run() throws Exception
	{
		start(false, false);
		s_item.sendTag("level", "3");
		s_item.getTags();
		post("Hello");
		s_activity.pause();
		post("Hello");
		// Taps the first button of the first notification shown; idling the main looper then
		// delivers the broadcast, so the opened handler runs.
		shown().get(0).actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
	}
}
