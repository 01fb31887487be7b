/*
 * Receives the alarm broadcast scheduled by DYUtil.SetLocalNotification and posts a notification
 * built from its extras, which opens UnityPlayerActivity when tapped.
 */
package com.nortera.dyutil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

public class LocalNotiReceiver extends BroadcastReceiver 
{
	public void onReceive(Context context, Intent intent) 
	{
		// Restrieve the service handle using the Context that is 
		// provided to your BroadcastReceiver
		NotificationManager noti 	= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// These keys must match the ones SetLocalNotification writes, including the "TikerMsg"
		// spelling.
		String			ticker = intent.getStringExtra("TikerMsg");
		String 			title = intent.getStringExtra("Title");
		String 			msg   = intent.getStringExtra("Msg");
		// 6697 applies only when the "id" extra is absent. A notification posted with an id
		// already shown replaces the earlier one.
		int 			fixID = intent.getIntExtra("id", 6697);
		
		Resources resources = context.getResources();
	
		Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	
		Notification.Builder builder = null;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Reads the static field, which holds its initial value unless Instantiate ran in the
			// same process.
			builder = new Notification.Builder(context, DYUtil.NotiChID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}

		builder.setContentIntent(pendingIntent);
		// The icon is found by resource name at runtime; getIdentifier returns 0 if no drawable
		// named "noti_icon" exists.
		builder.setSmallIcon(		resources.getIdentifier("noti_icon", "drawable", context.getPackageName())); // 제목 앞에 나타나는 작은 아이콘
		builder.setContentTitle(	title);
		builder.setContentText(		msg);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);	
		// The ticker is set only for a non-null, non-empty value.
		if( ticker !=null && ticker.length() > 0 )
			builder.setTicker(ticker);// 제목표시줄 메세지
		builder.setAutoCancel(true);

		Notification noti_msg = null;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			noti_msg = builder.build();
		}
		noti.notify(fixID, noti_msg);
	}
}
