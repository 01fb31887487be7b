/*
 * Checks what LocalNotiReceiver posts when an alarm scheduled by DYUtil.SetLocalNotification goes
 * off. The fire helper schedules the alarm, fires it and reads back the notification, and the
 * tests compare its title, text, ticker, channel, icon and tap target with what was passed in.
 */
package com.nortera.dyutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotiReceiverTest
{
	private UnityPlayerActivity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		DYUtil.Instantiate(activity, "TestTag", "TestChannel");
	}

	/**
	 * Fires the next scheduled alarm at once instead of waiting 1000 ms, and idles the main looper
	 * so the receiver's broadcast is handled. It then looks the notification up under id plus
	 * 96697, so 3 becomes 96700, and returns null if nothing was posted there.
	 */
	private Notification fire(int id, String ticker)
	{
		DYUtil.SetLocalNotification(id, 1000, "Title", "Text", ticker);
		AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id + 96697);
	}

	@Test
	public void firedAlarmPostsNotificationThatOpensUnity()
	{
		Notification notification = fire(3, "Ticker");
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText);
		assertEquals("TestChannel", notification.getChannelId());
		// The small icon comes from a drawable named noti_icon, which must exist in the package
		// for this lookup to return nonzero.
		int icon = activity.getResources().getIdentifier("noti_icon", "drawable", activity.getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, notification.getSmallIcon().getResId());
		// Tapping the notification must open UnityPlayerActivity through an immutable
		// PendingIntent.
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
	}

	@Test
	public void emptyTickerSetsNone()
	{
		// An empty ticker string leaves tickerText unset rather than setting it to an empty
		// string.
		assertNull(fire(4, "").tickerText);
	}
}
