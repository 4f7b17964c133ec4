// Stand-in for the OneSignal SDK (3.x) and its push service.
package com.onesignal;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal
{
	public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

	public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

	public interface NotificationOpenedHandler { void notificationOpened(OSNotificationOpenResult result); }

	public interface NotificationReceivedHandler { void notificationReceived(OSNotification notification); }

	public interface GetTagsHandler { void tagsAvailable(JSONObject tags); }

	public interface IdsAvailableHandler { void idsAvailable(String playerId, String pushToken); }

	public interface PostNotificationResponseHandler
	{
		void onSuccess(JSONObject response);

		void onFailure(JSONObject response);
	}

	private static LOG_LEVEL s_logLevel = LOG_LEVEL.WARN;
	private static Context s_context;
	private static final String s_playerId = UUID.randomUUID().toString();
	private static final String s_pushToken = UUID.randomUUID().toString();
	private static final Map<String, String> s_tags = new TreeMap<>();
	private static NotificationOpenedHandler s_openedHandler;
	private static NotificationReceivedHandler s_receivedHandler;
	private static OSInFocusDisplayOption s_displayOption;
	private static boolean s_sound, s_vibrate, s_subscribed, s_locationShared;
	private static int s_lastId;

	/**
	 * The app id and project number are ignored and no registration takes place, whereas the SDK
	 * registers the device with the service using them.
	 */
	public static void init(Context context, String appId, String googleProjectNumber, NotificationOpenedHandler openedHandler, NotificationReceivedHandler receivedHandler)
	{
		s_context = context;
		s_openedHandler = openedHandler;
		s_receivedHandler = receivedHandler;
		s_sound = s_vibrate = s_subscribed = s_locationShared = true;
		s_tags.clear();
		context.getApplicationContext().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					OSNotificationPayload payload = new OSNotificationPayload(new JSONObject(intent.getStringExtra("push")));
					s_openedHandler.notificationOpened(new OSNotificationOpenResult(new OSNotification(payload, ((Activity) s_context).isResumed()), intent.getStringExtra("actionId")));
				}
				catch (JSONException e)
				{
					log(LOG_LEVEL.ERROR, e.toString());
				}
			}
		}, new IntentFilter("com.onesignal.OPENED"), Context.RECEIVER_NOT_EXPORTED);
	}

	public static void setInFocusDisplaying(OSInFocusDisplayOption option)
	{
		s_displayOption = option;
	}

	/**
	 * visualLevel is ignored here; the SDK shows messages at or above it as alert dialogs on
	 * screen.
	 */
	public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel)
	{
		s_logLevel = logCatLevel;
	}

	private static void log(LOG_LEVEL level, String message)
	{
		if (level.compareTo(s_logLevel) <= 0)
		{
			Log.println(Log.ASSERT + 1 - level.ordinal(), "OneSignal", message);
		}
	}

	public static void setLocationShared(boolean shared)
	{
		s_locationShared = shared;
	}

	public static void promptLocation()
	{
		if (s_locationShared)
		{
			((Activity) s_context).requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}

	/**
	 * Cancels every notification of the app, whereas the SDK removes only those it posted itself.
	 */
	public static void clearOneSignalNotifications()
	{
		s_context.getSystemService(NotificationManager.class).cancelAll();
	}

	public static void enableSound(boolean enable)
	{
		s_sound = enable;
	}

	public static void enableVibrate(boolean enable)
	{
		s_vibrate = enable;
	}

	public static void setSubscription(boolean enable)
	{
		s_subscribed = enable;
	}

	/**
	 * Answers at once with ids made up for this process, whereas the SDK calls back after the
	 * device has registered with the service.
	 */
	public static void idsAvailable(IdsAvailableHandler handler)
	{
		handler.idsAvailable(s_playerId, s_pushToken);
	}

	public static void sendTag(String key, String value)
	{
		sendTags(new JSONObject(Map.of(key, value)));
	}

	public static void sendTags(String json)
	{
		try
		{
			sendTags(new JSONObject(json));
		}
		catch (JSONException e)
		{
			log(LOG_LEVEL.ERROR, e.toString());
		}
	}

	public static void sendTags(JSONObject tags)
	{
		log(LOG_LEVEL.DEBUG, "sendTags " + tags);
		for (Iterator<String> keys = tags.keys(); keys.hasNext();)
		{
			String key = keys.next();
			s_tags.put(key, tags.optString(key));
		}
	}

	public static void deleteTag(String key)
	{
		s_tags.remove(key);
	}

	public static void deleteTags(String jsonArray)
	{
		try
		{
			JSONArray keys = new JSONArray(jsonArray);
			for (int i = 0; i < keys.length(); i++)
			{
				s_tags.remove(keys.getString(i));
			}
		}
		catch (JSONException e)
		{
			log(LOG_LEVEL.ERROR, e.toString());
		}
	}

	/**
	 * Reads the local map at once, whereas the SDK fetches the player's tags from the service.
	 */
	public static void getTags(GetTagsHandler handler)
	{
		handler.tagsAvailable(new JSONObject(s_tags));
	}

	// The service's part: the push reaches this device if it is among the ids while subscribed.
	public static void postNotification(String json, PostNotificationResponseHandler handler)
	{
		try
		{
			JSONObject push = new JSONObject(json);
			push.getJSONObject("contents").getString("en");
			boolean toThisDevice = s_subscribed && push.getJSONArray("include_player_ids").toString().contains(JSONObject.quote(s_playerId));
			handler.onSuccess(new JSONObject().put("recipients", toThisDevice ? 1 : 0));
			if (toThisDevice)
			{
				arrive(push);
			}
		}
		catch (JSONException e)
		{
			log(LOG_LEVEL.ERROR, e.toString());
			handler.onFailure(new JSONObject(Map.of("errors", new JSONArray(List.of(e.getMessage())))));
		}
	}

	private static void arrive(JSONObject push)
	{
		boolean inFocus = ((Activity) s_context).isResumed();
		boolean extended = false;
		for (ResolveInfo service : s_context.getPackageManager().queryIntentServices(new Intent("com.onesignal.NotificationExtender").setPackage(s_context.getPackageName()), 0))
		{
			try
			{
				extended = ((NotificationExtenderService) Class.forName(service.serviceInfo.name).getConstructor().newInstance()).process(s_context, push);
			}
			catch (ReflectiveOperationException e)
			{
				log(LOG_LEVEL.ERROR, e.toString());
			}
		}
		if (!extended && (!inFocus || s_displayOption != OSInFocusDisplayOption.None))
		{
			show(push, builder -> builder);
		}
		s_receivedHandler.notificationReceived(new OSNotification(new OSNotificationPayload(push), inFocus));
	}

	static void show(JSONObject push, NotificationCompat.Extender extender)
	{
		OSNotificationPayload payload = new OSNotificationPayload(push);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(s_context, "OneSignal")
			.setContentText(payload.body)
			.setDefaults((s_sound ? Notification.DEFAULT_SOUND : 0) | (s_vibrate ? Notification.DEFAULT_VIBRATE : 0))
			.setContentIntent(opened(push, null));
		for (OSNotificationPayload.ActionButton button : payload.actionButtons)
		{
			builder.addAction(0, button.toJSONObject().optString("text"), opened(push, button.toJSONObject().optString("id")));
		}
		s_context.getSystemService(NotificationManager.class).notify(++s_lastId, builder.extend(extender).build());
	}

	private static PendingIntent opened(JSONObject push, String actionId)
	{
		return PendingIntent.getBroadcast(s_context, ++s_lastId, new Intent("com.onesignal.OPENED").putExtra("push", push.toString()).putExtra("actionId", actionId), PendingIntent.FLAG_IMMUTABLE);
	}
}
