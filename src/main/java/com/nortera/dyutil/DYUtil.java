/*
 * Static bridge between a Unity game and Android services. Instantiate must run first: it stores
 * the Activity and the notification tag and channel ID, and most other methods read m_activity.
 * Local notifications are scheduled through AlarmManager as a broadcast to LocalNotiReceiver, and
 * they are cancelled by rebuilding a matching PendingIntent from the same offset request code.
 * Results go back to Unity through UnitySendMessage. UI work (quit dialog, toast, web view,
 * overlay settings screen) is posted to the UI thread, so these methods can be called from Unity's
 * own thread.
 */
package com.nortera.dyutil;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DYUtil {

	private static final String TAG = "DYUtil";
	/**
	 * Set only by Instantiate; it is null before that, so methods that use it throw
	 * NullPointerException if called earlier.
	 */
	private static Activity m_activity;
	/**
	 * Non-null while the quit dialog is showing; AppQuitDialog uses it to avoid stacking a second
	 * dialog.
	 */
	private static AlertDialog mAlertDialog;
	/**
	 * Created on the first showWebView call and reused afterwards.
	 */
	private static WebViewUI mWebViewUI;

	/**
	 * Used as the channel group ID, the group name and the channel's visible name; Instantiate
	 * replaces it.
	 */
	public static String NotiTag 	= "SS6_CN";
	/**
	 * LocalNotiReceiver posts to this channel on Android 8.0+, so it must match the channel
	 * created in createNotificationChannel.
	 */
	public static String NotiChID 	= "GameSS6";
	
	/**
	 * Shows a Yes/No dialog and reports "Yes" or "No" to Unity's AppQuitDialogResult. A cancel,
	 * such as the back key, also reports "No". While a dialog is already open, further calls are
	 * ignored, including their new message.
	 */
	public static void AppQuitDialog(final String msg)
	{
		Log.v(TAG,"AppQuitDialog :" + msg);
		m_activity.runOnUiThread( new Runnable(){  
			public void run(){
				
				if(mAlertDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setMessage(msg);
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							// Clearing the field before reporting lets the next AppQuitDialog call
							// open a new dialog.
							if (mAlertDialog != null){
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
							UnitySendMessage("AppQuitDialogResult", "Yes");
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							if (mAlertDialog != null){
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
							UnitySendMessage("AppQuitDialogResult", "No");
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (mAlertDialog != null){
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
							UnitySendMessage("AppQuitDialogResult", "No");
						}
					});

					mAlertDialog = builder.create();
					mAlertDialog.show();
				}
			}
		});
	}

	/**
	 * Adds the same offset as SetLocalNotification, so id 3 becomes request code 96700 and matches
	 * the scheduled alarm. PendingIntent matching ignores extras, so this bare Intent still finds
	 * it. Both the alarm and the PendingIntent are cancelled.
	 */
	public static void CancelNotification(int id)
	{
		id += 96697;
		
		AlarmManager am = (AlarmManager)m_activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(m_activity, LocalNotiReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(m_activity, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(sender);
		sender.cancel();
	}

	/**
	 * Must be called before the other methods. On Android 8.0+ it creates the channel after the
	 * fields are set, so the channel uses the new tag and ID.
	 */
	public static void Instantiate(Activity activity, String tag, String channelID)
	{
		Log.v(TAG,"Instantiate");
		m_activity 		= activity;
		NotiTag 		= tag;
		NotiChID 		= channelID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}		
	}
	
	/**
	 * Schedules a broadcast at the current wall-clock time plus delayMillis, waking the device
	 * (for example, 60000 fires one minute from now). The offset id is both the PendingIntent
	 * request code and the notification id the receiver posts with.
	 */
	public static void SetLocalNotification(int id, long delayMillis, String title, String message, String ticker)
	{
		int notiGap 		= 96697;
		int fixID 			= id + notiGap;
		
		AlarmManager am = (AlarmManager)	m_activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent 	= new Intent(		m_activity, LocalNotiReceiver.class);
		 
		// Add any values to be passed to the BroadcastReceiver in the extras property.
		intent.putExtra("TikerMsg", ticker);
		intent.putExtra("Title", 	title);
		intent.putExtra("Msg", 		message);
		// The receiver reads this as the notification id; it falls back to its own default only if
		// this extra is missing.
		intent.putExtra("id",		fixID);
		
		// On 6.0+ the exact alarm still fires in Doze idle mode. On 4.4 to 5.x setExact is used,
		// and earlier versions use set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			am.setExactAndAllowWhileIdle(  AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +delayMillis, PendingIntent.getBroadcast(m_activity, fixID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		else
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				am.setExact(	AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +delayMillis, PendingIntent.getBroadcast(m_activity, fixID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
			else		
				am.set(			AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +delayMillis, PendingIntent.getBroadcast(m_activity, fixID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));	
		}
	}

	/**
	 * Every callback goes to the Unity game object "NativeListener"; methodName selects the method
	 * on it and param is its single string argument.
	 */
	public static void 	UnitySendMessage(String methodName, String param)
	{
		UnityPlayer.UnitySendMessage("NativeListener", methodName, param);
	}

	/**
	 * Below Android 6.0 there is no runtime overlay check, so the method returns true.
	 */
	public static boolean checkDrawOverlays()
	{
		boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!Settings.canDrawOverlays(m_activity))
            {
                retVal = false;
            }
        }
		return retVal;
	}

	/**
	 * The group and the channel share NotiTag, and the channel is assigned to that group. Private
	 * lock-screen visibility hides notification content on a secure lock screen.
	 */
	public static void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			NotificationChannelGroup channelGroup 	= new NotificationChannelGroup(NotiTag, NotiTag);
			NotificationManager mManager = getManager();
			mManager.createNotificationChannelGroup(channelGroup);

			NotificationChannel notificationChannel = new NotificationChannel(NotiChID, NotiTag, NotificationManager.IMPORTANCE_DEFAULT);

			notificationChannel.setGroup(NotiTag);		
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			mManager.createNotificationChannel(notificationChannel);
		}			
	}

    
    /**
     * Returns the network country ISO code. Only an exception, such as a null TelephonyManager,
     * falls back to the app locale's country.
     */
    public static String getCountry()
	{
		Log.v(TAG, "getCountry");
        String m_sCountry;
		
        try {
            TelephonyManager tm = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
            m_sCountry = tm.getNetworkCountryIso();
            Log.v(TAG, "TelephonyManager m_sCountry : " + m_sCountry);
        } catch (Exception e) {
            m_sCountry = m_activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
            Log.v(TAG, "Locale m_sCountry : " + m_sCountry);
        }
        return m_sCountry;
    }
    
	private static NotificationManager getManager()
	{
		return (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE);

	}
	
	/**
	 * Turns the Android ID's UTF-8 bytes into a name-based UUID, so the same ID always gives the
	 * same result. When the Android ID equals the fixed constant below, it uses the telephony
	 * device ID instead. That requires READ_PHONE_STATE on 6.0+. Otherwise it returns a random
	 * UUID that differs on every call.
	 */
	public static String getUniqueID()
	{
		UUID uuid = null;
		
		String androidID = Settings.Secure.getString(m_activity.getContentResolver(),Settings.Secure.ANDROID_ID);
		try 
		{
			if(!"9774d56d682e549c".equals(androidID))
		    {
		    	uuid = UUID.nameUUIDFromBytes(androidID.getBytes("utf8"));
		    }
		    else
		    {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		        { // 안드 6.0 이상
		            int res = PermissionChecker.checkSelfPermission(m_activity, Manifest.permission.READ_PHONE_STATE);
		            if(res == PackageManager.PERMISSION_GRANTED)
		            {
		                final TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		                final String deviceId = tm.getDeviceId();
		                if(deviceId != null)
		                    uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
		                else
		                    uuid = UUID.randomUUID();
		            }
		            else
		                uuid = UUID.randomUUID();
		        }
		        else
		        { // 안드 6.0 미만
		            final TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		            final String deviceId = tm.getDeviceId();
		            if(deviceId != null)
		                uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
		            else
		                uuid = UUID.randomUUID();
		        }
		    }
		} 
		catch (UnsupportedEncodingException e) 
		{
		    // UTF-8 is a charset every Java platform must support, so this only converts the
		    // checked exception.
		    throw new RuntimeException(e);
		}
		return uuid.toString();
	}

	/**
	 * Opens this package's overlay-permission settings page only when the permission is missing.
	 * The outcome is not reported back, so the caller must call checkDrawOverlays again later.
	 */
	public static void requestDrawOverlays()
	{
        if (!checkDrawOverlays())
        {
        	m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + m_activity.getPackageName()));
					m_activity.startActivity(settingsIntent);
				}
			});
        }
	}
	
	/**
	 * runOnUiThread runs its action immediately when already on the UI thread, so CreateWebView's
	 * inner runnable finishes before SetVisibleWebView runs. The WebViewUI is built on first use,
	 * so its control sizes come from the screen metrics at that moment.
	 */
	public static void showWebView(final String url, final int wid, final int hei, final boolean bCheckBoxShow, final String checkBoxText, final String closeText)
	{
		m_activity.runOnUiThread( new Runnable(){
			public void run(){
				if(mWebViewUI == null)
					mWebViewUI = new WebViewUI(m_activity);
				mWebViewUI.CreateWebView(m_activity, url, null, wid, hei, bCheckBoxShow, checkBoxText, closeText);
				mWebViewUI.SetVisibleWebView(m_activity);
			}
		});
	}

	public static void 	toastMsg(final String msg) 
	{
		m_activity.runOnUiThread( new Runnable(){
			public void run(){
				Toast.makeText(m_activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
