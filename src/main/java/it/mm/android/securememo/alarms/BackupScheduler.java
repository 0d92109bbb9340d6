/*
 * Sets or cancels a repeating wake-up alarm that sends a broadcast to AlarmsReceiver. The start
 * time and the interval are read from the default shared preferences each time schedule is called.
 */
package it.mm.android.securememo.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class BackupScheduler {
  private AlarmManager  alarmManager;
  private PendingIntent backupIntent;
  private SharedPreferences preferences;
  private boolean keepDate;

  // When keepDate is false, only the hour and minute of the saved time are used, applied to today

  public BackupScheduler(Context context, boolean keepDate) {
    this.keepDate = keepDate;
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    Intent intent = new Intent(context, AlarmsReceiver.class);
    // The PendingIntent is built the same way in every instance, so cancel also clears an alarm
    // set through another instance.
    this.backupIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
  }

  public void cancel() {
    if (alarmManager != null) {
      alarmManager.cancel(backupIntent);
    }
  }

  public void schedule() {
    // With no saved time, the alarm starts now. The frequency is stored as a string of
    // milliseconds, and the default 86400000 is one day.
    long backupDate = preferences.getLong("timeBackup", System.currentTimeMillis());
    long backupFrequency = Long.parseLong(preferences.getString("frequencyBackup", "86400000"));

    Calendar backupTime = Calendar.getInstance();
    backupTime.setTimeInMillis(backupDate);

    if (!keepDate) {
      // Starts from the current moment, so seconds and milliseconds come from now. For example, a
      // saved 08:30 three days ago becomes today at 08:30:ss.
      Calendar setCalendar = Calendar.getInstance();
      setCalendar.set(Calendar.HOUR_OF_DAY, backupTime.get(Calendar.HOUR_OF_DAY));
      setCalendar.set(Calendar.MINUTE, backupTime.get(Calendar.MINUTE));
      backupTime.setTimeInMillis(setCalendar.getTimeInMillis());
    }

    // If the start time has already passed, AlarmManager fires the alarm right away and then
    // repeats it at the set interval.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, backupTime.getTimeInMillis(), backupFrequency, backupIntent);
  }

}
