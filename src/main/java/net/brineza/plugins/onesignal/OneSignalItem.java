/*
 * Connects the OneSignal push SDK to native code identified by a long reference that is passed to
 * the superclass. The constructor initializes the SDK with this object as both the open and
 * receive handler, and picks how notifications appear while the app is in focus. Instance methods
 * forward tag, subscription, sound, vibration, location and posting calls to OneSignal.
 * Asynchronous results come back through SDK callbacks, which call the static native methods with
 * m_nativeRef and JSON text. The nested extender service rewrites the notification text when the
 * body is JSON with a "loc-key", using a string resource of that name.
 */
package net.brineza.plugins.onesignal;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;
import com.onesignal.OneSignal.LOG_LEVEL;

import java.util.ArrayList;
import java.util.List;

import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class OneSignalItem extends AbstractPluginItem implements
		OneSignal.NotificationOpenedHandler,
		OneSignal.NotificationReceivedHandler
{
	/**
	 * Set once in the constructor; notificationReceived reads it to decide whether native code
	 * must be told about a foreground notification on arrival.
	 */
	private OneSignal.OSInFocusDisplayOption m_displayOption;

	@Keep
	public OneSignalItem(long _nativeRef, String _one_signal_app_id, String google_project_number, boolean inFocusDisplayNotification, boolean inFocusDisplayAlert)
	{
		super(_nativeRef);

		log("Init Java OneSignal item...");

		OneSignal.init(getActivity(), _one_signal_app_id, google_project_number, this,this);

		// The alert flag wins: if both flags are true, InAppAlert is used, and if both are false
		// nothing is shown while in focus (None).
		if (inFocusDisplayAlert)
		{
			m_displayOption = OneSignal.OSInFocusDisplayOption.InAppAlert;
		}
		else if (inFocusDisplayNotification)
		{
			m_displayOption = OneSignal.OSInFocusDisplayOption.Notification;
		}
		else
		{
			m_displayOption = OneSignal.OSInFocusDisplayOption.None;
		}

		OneSignal.setInFocusDisplaying(m_displayOption);
	}

	@Keep
	public static void updateLogLevel(int level)
	{
		// The second argument is the visual (on-screen) level, fixed at NONE, so only the logcat
		// level follows the input.
		OneSignal.setLogLevel(getLogLevel(level), LOG_LEVEL.NONE);
	}

	/**
	 * Maps 0..6 to NONE..VERBOSE in rising verbosity. Negative values give NONE and anything above
	 * 6 is clamped to VERBOSE, e.g. -2 gives NONE and 9 gives VERBOSE.
	 */
	private static OneSignal.LOG_LEVEL getLogLevel(int level) {
		if (level == 0) {
			return OneSignal.LOG_LEVEL.NONE;
		}

		if (level == 1) {
			return OneSignal.LOG_LEVEL.FATAL;
		}

		if (level == 2) {
			return OneSignal.LOG_LEVEL.ERROR;
		}

		if (level == 3) {
			return LOG_LEVEL.WARN;
		}

		if (level == 4) {
			return LOG_LEVEL.INFO;
		}

		if (level == 5) {
			return LOG_LEVEL.DEBUG;
		}

		if (level == 6) {
			return LOG_LEVEL.VERBOSE;
		}

		if (level < 0) {
			return LOG_LEVEL.NONE;
		}

		return LOG_LEVEL.VERBOSE;
	}

	/**
	 * Implemented on the native side; each takes the native reference first so the matching native
	 * object receives the result.
	 */
	@Keep
	public static native void pushNotificationReceived(long nativeRef, String content, String additionalData, String actionId, String buttons, boolean inForeground);
	@Keep
	public static native void tagsReceived(long nativeRef, String tags);
	@Keep
	public static native void idsAvailable(long nativeRef, String playerId, String pushToken);
	@Keep
	public static native void postNotificationSent(long nativeRef, boolean isSuccess, String result);

	@Keep
	public void updateLocationShared(boolean shared) {
		log("OneSignal.setLocationShared(" + shared +")");
		OneSignal.setLocationShared(shared);

		// Turning sharing on also shows the location prompt; turning it off only updates the flag.
		if (shared)
		{
			OneSignal.promptLocation();
		}
	}

	@Keep
	public void clearNotifications()
	{
		OneSignal.clearOneSignalNotifications();
	}

	@SuppressWarnings("unused")
	public void sendTag(String key, String val)
	{
		OneSignal.sendTag(key, val);
	}

	@SuppressWarnings("unused")
	public void sendTags(String jsonObject)
	{
		OneSignal.sendTags(jsonObject);

	}

	@SuppressWarnings("unused")
	public void getTags()
	{
		OneSignal.getTags(new OneSignal.GetTagsHandler()
		{
			@Override
			public void tagsAvailable(JSONObject tags) {
				// A null tag set is sent as "{}" so native code always receives a JSON object
				// string.
				tagsReceived(m_nativeRef, tags == null ? "{}" : tags.toString());
			}
		});
	}

	@SuppressWarnings("unused")
	public void deleteTag(String key)
	{
		OneSignal.deleteTag(key);
	}

	@SuppressWarnings("unused")
	public void deleteTags(String jsonArray)
	{
		OneSignal.deleteTags(jsonArray);
	}


	/**
	 * Replaces all existing tags with one tag per channel, valued 1: it fetches the current tags
	 * asynchronously, deletes their keys, then sends the new set. For example, old {a:1,b:2} with
	 * channels ["x"] ends as {x:1}. Duplicate channels collapse to one key, and an empty array
	 * still deletes every old tag.
	 */
	@SuppressWarnings("unused")
	public void updateChannels(final String[] channels)
	{
		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable(JSONObject oldTags) {
				if (oldTags != null && oldTags.length() > 0) {
					OneSignal.deleteTags(oldTags.names().toString());
				}

				JSONObject newTags = new JSONObject();
				for (String channel : channels)	{
					try {
						newTags.put(channel, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				OneSignal.sendTags(newTags);
			}
		});
	}

	@SuppressWarnings("unused")
	public void idsAvailable()
	{
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable(String playerId, String registrationId) {
				// The class name is needed because inside the handler the simple name idsAvailable
				// finds only the handler's own two-argument method.
				OneSignalItem.idsAvailable(m_nativeRef, playerId, registrationId);
			}
		});
	}

	@Keep
	public void enableSound(boolean enabled)
	{
		OneSignal.enableSound(enabled);
	}

	@Keep
	public void enableVibrate(boolean enabled)
	{
		OneSignal.enableVibrate(enabled);
	}

	@Keep
	public void setSubscription(boolean enable)
	{
		OneSignal.setSubscription(enable);
	}

	@Keep
	public void postNotification(String json)
	{
		// Both outcomes reach native code through postNotificationSent, with a success flag and
		// the response JSON as text.
		OneSignal.postNotification(json, new OneSignal.PostNotificationResponseHandler()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				postNotificationSent(m_nativeRef, true, response.toString());
			}

			@Override
			public void onFailure(JSONObject response)
			{
				postNotificationSent(m_nativeRef, false, response.toString());
			}
		});
	}

	@Keep
	public void promptLocation()
	{
		OneSignal.promptLocation();
	}

	@Override
	public void notificationOpened(OSNotificationOpenResult result) {
		OSNotification osNotification = result.notification;
		// An opened notification passes the open result along, so the tapped action ID is
		// forwarded.
		callPushNotificationReceived(osNotification, result, osNotification.isAppInFocus);
	}

	@Override
	public void notificationReceived(OSNotification notification) {
		final boolean inFocus = notification.isAppInFocus;
		// With None the SDK shows nothing in focus, so native code is told on arrival. With the
		// other options native code only hears about the notification when it is opened.
		final boolean isNativeDisplaying = (m_displayOption == OneSignal.OSInFocusDisplayOption.None);

		if (inFocus && isNativeDisplaying) {
			callPushNotificationReceived(notification, null, inFocus);
		}
	}

	/**
	 * additionalData becomes null when absent, and actionId is "" when there is no open result.
	 * buttons is always a JSON array string, "[]" when there are no action buttons.
	 */
	private void callPushNotificationReceived(OSNotification osNotification, OSNotificationOpenResult result, boolean inForeground)
	{
		final String content = osNotification.payload.body;
		final String additionalData = osNotification.payload.additionalData == null ? null : osNotification.payload.additionalData.toString();
		final String actionId = result == null ? "" : result.action.actionID;
		final JSONArray buttonsArr = new JSONArray();
		if (osNotification.payload.actionButtons != null)
		{
			for (OSNotificationPayload.ActionButton button: osNotification.payload.actionButtons)
			{
				buttonsArr.put(button.toJSONObject());
			}
		}

		final String buttons = buttonsArr.toString();

		pushNotificationReceived(m_nativeRef, content, additionalData, actionId, buttons, inForeground);
	}



	@Keep
	public static class NotificationExtender extends NotificationExtenderService {
		protected final String LOG_TAG = getClass().getSimpleName();


		/**
		 * Returns locKey unchanged when there is no context, and the resolved text when the app
		 * package has a string resource of that name. Otherwise it returns null, because
		 * getIdentifier gives 0 for no match.
		 */
		private static String getLocalizedString(Context context, String locKey) {
			if (context == null) {
				return locKey;
			}

			final String packageName = context.getPackageName();
		 	int resId = context.getResources().getIdentifier(locKey, "string", packageName);
		 	if (resId != 0)	{
				 return context.getString(resId);
			}

			return null;
		}

		@Override
		protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
			final OSNotificationPayload payload = receivedResult.payload;
			// The body is parsed as JSON; a plain-text body throws JSONException, which is caught
			// below, so false is returned and the SDK shows the notification as usual. True is
			// returned only after displaying with the override.
			if (payload.body != null && payload.body.length()>0) {
				try {
					final JSONObject jPayload = new JSONObject(payload.body);
					if (jPayload.has("loc-key")) {
						final String locKey = jPayload.getString("loc-key");
						final JSONArray locArgs = jPayload.has("loc-args") ? jPayload.getJSONArray("loc-args") : null;
						final List params = new ArrayList();
						if (locArgs != null) {
							for (int i=0; i<locArgs.length(); i++) {
								params.add(locArgs.getString(i));
							}
						}
						OverrideSettings overrideSettings = new OverrideSettings();
						overrideSettings.extender = new NotificationCompat.Extender() {
							@Override
							public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
								if (locKey != null && locKey.length() > 0) {
									String localizedMessage = getLocalizedString(getApplicationContext(), locKey);
									// Without a matching resource the builder is returned
									// unchanged.
									if (localizedMessage != null) {
										if (params.size() > 0)	{
											// loc-args fill the format specifiers in order, e.g. a
											// resource "Level %s done" with loc-args ["3"] gives
											// "Level 3 done".
											localizedMessage = String.format(localizedMessage, params.toArray());
										}

										builder.setTicker(localizedMessage);
										builder.setContentText(localizedMessage);
										builder.setStyle(new NotificationCompat.BigTextStyle().bigText(localizedMessage));
									}
								}

								return builder;
							}
						};
						displayNotification(overrideSettings);
						return true;
					}
				}
				catch (JSONException ignored) {

				}
			}

			return false;
		}
	}
}
