/*
 * Receives the repeating alarm set by BackupScheduler, exports the memos from MemoStore, and
 * writes them through BackupFiles. It then posts one notification with the outcome when the user
 * preference allows it. The store is opened and closed within each run, and any exception is
 * turned into notification text instead of being rethrown.
 */
package it.mm.android.securememo.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import it.mm.android.securememo.R;
import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.BackupFiles;

import java.util.List;

public class AlarmsReceiver extends BroadcastReceiver
{
	private void showNotification(Context context, String text, boolean success)
	{
		int icon = success ? R.drawable.ic_stat_notify_ok : R.drawable.ic_stat_notify_error;

		// Wraps an empty Intent, so tapping the notification sends an empty broadcast and, through
		// auto-cancel, only clears the notification.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		builder.setOngoing(false);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		builder.setTicker(context.getText(R.string.app_name));
		builder.setSmallIcon(icon);
		builder.setContentTitle(context.getText(R.string.app_name));
		builder.setWhen( System.currentTimeMillis() );
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setContentText(text);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(text);
		builder.setStyle(bigTextStyle);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Always uses id 0, so each new backup notification replaces the one before.
		notificationManager.notify(0, builder.build());
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 1000 * 60 * 3 is 180000 ms of elapsed time since boot, which includes any time spent in
		// sleep.
		if (SystemClock.elapsedRealtime() <= 1000 * 60 * 3)
			// skip runs in the first three minutes after boot
			return;

		boolean success = false;
		String notificationText = "";
		if (BackupFiles.isStorageAvailable())
		{
			try
			{
				MemoStore memoDatabase = new MemoStore(context);
				memoDatabase.open();

				List<String> memoLines;
				try
				{
					memoLines = memoDatabase.exportLines(false);
				}
				finally
				{
					memoDatabase.close();
				}

				// With no memos, success stays false and the text stays empty, so no file is
				// written and no notification is posted.
				if (memoLines.size() != 0)
				{
					String fileName = BackupFiles.writeBackup(memoLines, true);
					success = true;
					notificationText = context.getResources().getString(R.string.label_backup_success) + "\n" + fileName;
				}
			}
			catch (Exception e)
			{
				notificationText = context.getResources().getString(R.string.label_backup_error_read_memo) + "\n" + e.getMessage();
			}
		}
		else
			notificationText = context.getResources().getString(R.string.label_backup_error_no_storage);

		// Notifications are on unless the user has turned the preference off.
		boolean showNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNotificationBackup", true);

		if (showNotification && !notificationText.isEmpty())
			showNotification(context, notificationText, success);
	}
}
