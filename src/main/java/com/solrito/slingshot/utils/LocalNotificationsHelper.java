/*
 * Posts a system notification built from a map holding a title, a message and an optional chat
 * flag, but only when the app's own process is not running in the foreground. The notification
 * opens MainActivity with the chat flag passed as an extra and cancels itself when tapped. The
 * foreground check scans the running processes for one named like the package with foreground
 * importance.
 */
package com.solrito.slingshot.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;

import java.util.HashMap;
import java.util.List;

public class LocalNotificationsHelper {

	public static void buildAndDisplayNotificationWithOptions(HashMap<String, Object> notificationDictionary, Context context)
	{
		String title = (String) notificationDictionary.get("title");
		String msg = (String) notificationDictionary.get("message");

		//Notifications are only displayed while Slingshot is not
		//in the foreground.
		Boolean isChatMessage = false;
		// The key is optional; when it is absent the flag stays false.
		if(notificationDictionary.containsKey("isChatMessage"))
		{
			isChatMessage = (Boolean) notificationDictionary.get("isChatMessage");
		}

		if(!isSlingshotInForeground(context))
		{
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			int icon = R.drawable.ic_stat_notify;        // icon from resources
			long when = java.lang.System.currentTimeMillis();  // notification time

			Notification notification = new Notification(icon, msg, when);

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("notificationForChatMessage", isChatMessage);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top and reuses it
			// rather than stacking a new instance.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so the chat flag matches the latest notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(context, title, msg,pendingIntent ); 
			// A fixed id of 0 makes each new notification replace the one still shown instead of
			// adding another.
			int NOTIFICATION_ID = 0;
			long vibrate[] = new long[2];
			notification.vibrate = vibrate;
			notification.flags = notification.FLAG_AUTO_CANCEL | notification.FLAG_SHOW_LIGHTS;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Returns true only when getRunningAppProcesses lists a process whose name equals this package
	 * and whose importance is foreground; a null list counts as not in the foreground.
	 */
	private static boolean isSlingshotInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo ai : processes)
				if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& ai.processName.equals(packageName))
					return true;
		}

		return false;
	}

}
