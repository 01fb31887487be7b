/*
 * Exercises DYUtil's static entry points against a Robolectric UnityPlayerActivity. Each test
 * first instantiates DYUtil with a tag and a channel name, then drives one feature and checks the
 * Android state it leaves behind: notification channels, scheduled alarms, shown dialogs, started
 * activities or toasts. Messages to the game are observed through the log, since
 * UnityPlayer.UnitySendMessage writes each one under the tag "Unity". sentToUnity turns those log
 * entries back into a list, and the other test classes in the package use it too.
 */
package com.nortera.dyutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.Manifest;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DYUtilTest
{
	private UnityPlayerActivity activity;
	private AlarmManager alarmManager;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		// Every test calls DYUtil only after this; the tag becomes the notification channel group
		// and the channel id is checked below.
		DYUtil.Instantiate(activity, "TestTag", "TestChannel");
		alarmManager = activity.getSystemService(AlarmManager.class);
	}

	/** What the Unity stand-in was sent, as "NativeListener.method(param)". */
	static List<String> sentToUnity()
	{
		// Runs queued main-looper tasks first, so messages posted from there are logged before the
		// log is read; entries build up over a test, so each call returns all of them, oldest
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			sent.add(item.msg);
		return sent;
	}

	@Test
	public void instantiateCreatesChannelGroupAndChannel()
	{
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// The tag serves as both the id and the name of the channel group, and the channel is
		// placed inside that group.
		assertEquals("TestTag", manager.getNotificationChannelGroup("TestTag").getName());
		NotificationChannel channel = manager.getNotificationChannel("TestChannel");
		assertEquals("TestTag", channel.getGroup());
	}

	@Test
	public void quitDialogAnswersYesForYesAndNoForNoAndCancel()
	{
		DYUtil.AppQuitDialog("Quit?");
		// A second request while the first dialog is still up must not stack another dialog, as
		// the count of one below checks.
		DYUtil.AppQuitDialog("Quit?");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("NativeListener.AppQuitDialogResult(Yes)"), sentToUnity());

		DYUtil.AppQuitDialog("Quit?");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The log keeps growing within the test, so the No answer is the second entry and the
		// cancel answer the third.
		assertEquals("NativeListener.AppQuitDialogResult(No)", sentToUnity().get(1));
		DYUtil.AppQuitDialog("Quit?");
		// Cancelling the dialog without a button, as back would, reports No just as the negative
		// button does.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("NativeListener.AppQuitDialogResult(No)", sentToUnity().get(2));
	}

	@Test
	public void setLocalNotificationSchedulesExactWakeUpAlarmForReceiver()
	{
		// Taken before scheduling so the trigger time can be checked as now plus the 60000 ms
		// delay, within a 1000 ms tolerance.
		long now = System.currentTimeMillis();
		DYUtil.SetLocalNotification(1, 60000, "Title", "Text", "Ticker");
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.isAllowWhileIdle());
		// A window length of zero marks an exact alarm rather than an inexact, batched one.
		assertEquals(0, alarm.getWindowLengthMs());
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
		// The alarm's PendingIntent must target LocalNotiReceiver, which posts the notification
		// when the alarm fires.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalNotiReceiver.class.getName(), intent.getComponent().getClassName());
		assertTrue(shadowOf(alarm.operation).isImmutable()); // Android 12+ refuses one without
	}

	@Test
	public void cancelNotificationRemovesOnlyThatAlarm()
	{
		DYUtil.SetLocalNotification(1, 60000, "One", "Text", "");
		DYUtil.SetLocalNotification(2, 60000, "Two", "Text", "");
		DYUtil.CancelNotification(1);
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The remaining alarm's request code is its id offset by 96697, so 2 + 96697 = 96699
		// identifies notification 2; cancelling id 1 removed only the alarm with code 96698.
		assertEquals(2 + 96697, shadowOf(alarms.get(0).operation).getRequestCode());
	}

	@Test
	public void drawOverlaysOpensSettingsOnlyWhenNotGranted()
	{
		// With the permission denied, requestDrawOverlays opens the overlay settings screen for
		// this app's package; once it is granted nothing starts, so getNextStartedActivity returns
		// null.
		ShadowSettings.setCanDrawOverlays(false);
		assertFalse(DYUtil.checkDrawOverlays());
		DYUtil.requestDrawOverlays();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		assertEquals("package:com.nortera.dyutil", settings.getDataString());

		ShadowSettings.setCanDrawOverlays(true);
		assertTrue(DYUtil.checkDrawOverlays());
		DYUtil.requestDrawOverlays();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void getCountryReturnsNetworkCountry()
	{
		shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
		assertEquals("kr", DYUtil.getCountry());
	}

	@Test
	public void getUniqueIDIsNamedFromAndroidIdOrDeviceId()
	{
		// The ID is derived from ANDROID_ID: the same value gives the same ID on repeated calls,
		// and a different value gives a different ID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		String first = DYUtil.getUniqueID();
		assertEquals(first, DYUtil.getUniqueID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
		assertNotEquals(first, DYUtil.getUniqueID());

		// For this particular ANDROID_ID the ID is instead a name-based UUID of the device ID's
		// UTF-8 bytes, which needs READ_PHONE_STATE granted so the device ID can be read.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes(StandardCharsets.UTF_8)).toString(), DYUtil.getUniqueID());
	}

	@Test
	public void toastMsgShowsMessage()
	{
		DYUtil.toastMsg("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
