/*
 * Runs DYUtil's calls in the order a game might make them, pressing buttons where a dialog needs
 * an answer. For each call it prints one line with the result, followed by any new messages that
 * reached NativeListener. The printed counter makes each print show only messages logged since the
 * previous one, so the output reads as a sequence of call, result and callbacks.
 */
package com.nortera.dyutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part, as a game's scripts do: starts the activity, calls DYUtil one call after another,
 * presses what a person would press, and prints what each call returns and what reaches NativeListener.
 * An example, not a test: run it with -Dtest=UnityExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnityExample
{
	/**
	 * Index of the first logged message not yet printed; sentToUnity returns the whole log every
	 * time, so this keeps earlier messages from being repeated.
	 */
	private int printed;

	private void print(String call, Object result)
	{
		System.out.println(call + " -> " + result);
		List<String> sent = DYUtilTest.sentToUnity();
		for (; printed < sent.size(); printed++)
			System.out.println("    NativeListener got " + sent.get(printed));
	}

	@Test
	public void run()
	{
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		// Uses a game-like group tag and channel id; the print reads the channel back to show that
		// it landed in that group.
		DYUtil.Instantiate(activity, "SS6_CN", "GameSS6");
		NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
		print("Instantiate(activity, \"SS6_CN\", \"GameSS6\")", "channel " + notificationManager.getNotificationChannel("GameSS6").getId()
				+ " in group " + notificationManager.getNotificationChannel("GameSS6").getGroup());

		DYUtil.AppQuitDialog("Quit the game?");
		AlertDialog quitDialog = (AlertDialog)ShadowDialog.getLatestDialog();
		print("AppQuitDialog(\"Quit the game?\")", "dialog showing: " + quitDialog.isShowing() + "; pressing No");
		// Pressing No sends AppQuitDialogResult(No), which appears under the next print once the
		// looper has idled.
		quitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print("  pressed No", "dialog showing: " + quitDialog.isShowing());

		DYUtil.SetLocalNotification(1, 5000, "Energy full", "Come back and play!", "Your energy is full");
		AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
		// Trigger time minus the current time shows the delay: close to the 5000 ms requested,
		// less whatever time passed since scheduling.
		print("SetLocalNotification(1, 5000, ...)", "alarm at +" + (shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) + " ms");
		// Fires the alarm now rather than waiting, so LocalNotiReceiver posts notification 1 under
		// id 96698.
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(notificationManager).getNotification(1 + 96697);
		print("  alarm fired", "notification " + (1 + 96697) + ": \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
				+ notification.extras.getString(Notification.EXTRA_TEXT) + "\" / ticker \"" + notification.tickerText + "\"; tap opens "
				+ shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());

		DYUtil.SetLocalNotification(2, 60000, "Daily reward", "Your reward is waiting", "");
		DYUtil.SetLocalNotification(3, 90000, "Event", "A new event has begun", "");
		// The count shows what remains after cancelling id 2, which leaves id 3's alarm scheduled.
		DYUtil.CancelNotification(2);
		print("CancelNotification(2)", "alarms left: " + shadowOf(alarmManager).getScheduledAlarms().size());

		print("checkDrawOverlays()", DYUtil.checkDrawOverlays());
		DYUtil.requestDrawOverlays();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Nothing is started when the overlay permission is already granted, so the print covers
		// both outcomes.
		print("requestDrawOverlays()", started == null ? "nothing opened" : "opened " + started.getAction() + " " + started.getData());

		// what a device with a SIM has, and Robolectric's has not: a network country and an ANDROID_ID
		shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be815");
		print("getCountry()", "\"" + DYUtil.getCountry() + "\"");
		print("getUniqueID()", DYUtil.getUniqueID());

		// Shows the notice page in a 1080 by 1920 dialog with the checkbox enabled, using the
		// given checkbox and button labels.
		DYUtil.showWebView("https://example.com/notice", 1080, 1920, true, "Don't show today", "Close");
		Dialog webDialog = ShadowDialog.getLatestDialog();
		print("showWebView(\"https://example.com/notice\", ...)", "dialog showing: " + webDialog.isShowing() + "; pressing Close");
		// find matches classes exactly, so the CheckBox, itself a Button subclass, is skipped and
		// the Close button is the one pressed.
		WebViewUITest.find(webDialog.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print("  pressed Close", "dialog showing: " + webDialog.isShowing());

		DYUtil.toastMsg("Saved!");
		print("toastMsg(\"Saved!\")", "toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
	}
}
