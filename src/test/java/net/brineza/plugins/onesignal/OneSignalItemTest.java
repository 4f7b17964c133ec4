/*
 * Tests OneSignalItem against the OneSignal stub, asserting on the native calls recorded in
 * s_calls, logs, permission requests and posted notifications. Each test begins with a resumed
 * activity and in-focus pushes shown as notifications.
 */
package net.brineza.plugins.onesignal;

import static net.brineza.plugins.onesignal.OneSignalExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OneSignalItemTest
{
	@Before
	public void setUp()
	{
		start(true, false);
	}

	@Test
	public void logLevelIsMappedAndClamped()
	{
		for (int level = -1; level < 8; level++)
		{
			ShadowLog.clear();
			OneSignalItem.updateLogLevel(level);
			s_item.sendTag("a", "1");
			// sendTag logs at DEBUG, which the stub prints only at DEBUG or VERBOSE, so only
			// levels 5 to 7 must reach those.
			assertEquals(level > 4, !ShadowLog.getLogsForTag("OneSignal").isEmpty());
		}
	}

	@Test
	public void locationIsAskedForOnlyWhileShared()
	{
		s_item.updateLocationShared(false);
		s_item.promptLocation();
		assertNull(shadowOf(s_activity.get()).getLastRequestedPermission());
		s_item.updateLocationShared(true);
		// The request comes from updateLocationShared(true) alone, as promptLocation is not called
		// again.
		assertNotNull(shadowOf(s_activity.get()).getLastRequestedPermission());
	}

	@Test
	public void tagsAreSentDeletedAndGot()
	{
		s_item.sendTag("a", "1");
		s_item.sendTags("{\"b\":\"2\",\"c\":\"3\"}");
		s_item.getTags();
		s_item.deleteTag("a");
		s_item.deleteTags("[\"b\"]");
		s_item.getTags();
		// Only tagsReceived is recorded, so tag edits leave no calls.
		assertEquals("[[tagsReceived, 7, {\"a\":\"1\",\"b\":\"2\",\"c\":\"3\"}], [tagsReceived, 7, {\"c\":\"3\"}]]", s_calls.toString());
	}

	@Test
	public void channelsReplaceAllTags()
	{
		s_item.sendTag("old", "x");
		s_item.updateChannels(new String[] {"news", "sport"});
		s_item.getTags();
		assertEquals("{\"news\":\"1\",\"sport\":\"1\"}", last().get(2));
	}

	@Test
	public void postAimedAtThePlayerIdReachesThisDeviceAndBadPostFails()
	{
		post("Hi");
		assertNotNull(s_calls.get(0).get(3));
		// Call 0 is post's idsAvailable, index 3 its push token; the last is postNotificationSent,
		// as the stub answers before delivering.
		assertTrue(last().get(3).toString().endsWith("\"recipients\":1}"));
		assertEquals(1, shown().size());
		s_item.postNotification("{");
		assertEquals(false, last().get(2));
	}

	@Test
	public void pushInFocusReachesTheNativeSideOnlyWithTheNoneOption()
	{
		start(false, false);
		post("Hi");
		assertEquals("[pushNotificationReceived, 7, Hi, {\"k\":\"v\"}, , " + BUTTONS + ", true]", last().toString());
		s_activity.pause();
		post("Hi");
		// 5 is three calls from the first post plus two from the second, so a push arriving while
		// paused is not forwarded.
		assertEquals(5, s_calls.size());
		start(false, true);
		post("Hi");
		// With InAppAlert only the two calls made by post are recorded, so the push is not
		// forwarded.
		assertEquals(2, s_calls.size());
		assertEquals(2, shown().size());
	}

	@Test
	public void openedNotificationReachesTheNativeSide() throws Exception
	{
		post("Hi");
		shown().get(0).contentIntent.send();
		shown().get(0).actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		// Call 2 is the body tap, with a null actionId; the button tap puts b1 at index 4.
		assertEquals("[pushNotificationReceived, 7, Hi, {\"k\":\"v\"}, null, " + BUTTONS + ", true]", s_calls.get(2).toString());
		assertEquals("b1", last().get(4));
	}

	@Test
	public void soundAndVibrateAreSwitched()
	{
		s_item.enableSound(false);
		post("Hi");
		s_item.enableVibrate(false);
		post("Hi");
		// Sound off leaves only vibrate; both off leave 0.
		assertEquals(Notification.DEFAULT_VIBRATE, shown().get(0).defaults);
		assertEquals(0, shown().get(1).defaults);
	}

	@Test
	public void noPushWhileUnsubscribed()
	{
		s_item.setSubscription(false);
		post("Hi");
		s_item.setSubscription(true);
		post("Hi");
		assertEquals(1, shown().size());
	}

	@Test
	public void clearRemovesShownNotifications()
	{
		post("Hi");
		s_item.clearNotifications();
		assertEquals(0, shown().size());
	}

	@Test
	public void onlyAKnownLocKeyIsLocalized()
	{
		for (String body : new String[] {"Hi", "{\"a\":1}", "{\"loc-key\":\"unknown\"}", "{\"loc-key\":\"new_items\",\"loc-args\":[\"3\"]}"})
		{
			post(body);
			// Clearing each round keeps get(0) on this body's notification.
			assertEquals(body.contains("new_items") ? "3 new items" : body, shown().get(0).extras.getString(Notification.EXTRA_TEXT));
			s_item.clearNotifications();
		}
	}
}
