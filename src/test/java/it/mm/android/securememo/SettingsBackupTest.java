/*
 * Checks the settings screen and BackupScheduler against Robolectric's shadow AlarmManager,
 * storage and notifications. The settings helper opens the screen from the main screen's button,
 * and click performs a preference click and then drains the main looper so any work it posts has
 * run. Going back from settings is what schedules or cancels the backup alarm. Firing that alarm
 * writes a backup file and a notification only when memos exist and enough uptime has passed.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.widget.TimePicker;

import it.mm.android.securememo.alarms.BackupScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    private PreferenceActivity settings() throws Exception {
        Activity main = launch().get();
        view(main, R.id.btnSettings).performClick();
        return (PreferenceActivity) follow(main).get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Gives now moved back by daysAgo days with the hour and minute replaced, while seconds and
     * milliseconds stay those of now; for example at(3, 8, 30) is three days back at 08:30.
     */
    private Calendar at(int daysAgo, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    @SuppressWarnings("deprecation")
    private void click(PreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        // Without idling, the dialog or change posted by the click would not exist yet when the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theBaseFileShowsSummariesAndLocksPremiumSettings() throws Exception {
        // Without the premium flag, the backup switch and the text size stay disabled, while their
        // summaries still show the defaults.
        returningUser().commit();
        PreferenceActivity screen = settings();
        assertFalse(screen.findPreference("enableBackup").isEnabled());
        assertFalse(screen.findPreference("textSize").isEnabled());
        assertEquals("Every day", screen.findPreference("frequencyBackup").getSummary());
        assertEquals("5 minutes", screen.findPreference("sessionExpiration").getSummary());
        assertEquals("Small", screen.findPreference("textSize").getSummary());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void backupChangesScheduleOrCancelTheAlarmOnBack() throws Exception {
        returningUser().putBoolean("is_premium", true).commit();
        PreferenceActivity screen = settings();
        assertTrue(screen.findPreference("enableBackup").isEnabled());

        // The first click turns backup on; the second opens the time dialog, which is then read
        // back from the DialogPreference.
        click(screen, "enableBackup");
        click(screen, "timeBackup");
        AlertDialog dialog = (AlertDialog) ((DialogPreference) screen.findPreference("timeBackup")).getDialog();
        TimePicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.setHour(7);
        picker.setMinute(30);
        // The positive button saves the picked time as epoch millis under timeBackup; only its
        // hour and minute are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(prefs().getLong("timeBackup", 0));
        assertEquals(7, chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, chosen.get(Calendar.MINUTE));

        screen.onBackPressed();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 86,400,000 ms is 24 hours, matching the default Every day frequency.
        assertEquals(86400000L, alarm.getIntervalMs());

        // Back finished the first screen, so a fresh one is opened; clicking enableBackup again
        // turns it off, and going back then leaves no alarm.
        screen = settings();
        click(screen, "enableBackup");
        screen.onBackPressed();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Walks the dialog's views depth-first and returns the first TimePicker found, or null when
     * the tree holds none.
     */
    private static TimePicker findPicker(android.view.View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TimePicker found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutKeepDateTheSavedHourAndMinuteApplyToday() {
        // A time saved three days back at 08:30 gives a trigger today at 08:30, so only its hour
        // and minute carry over.
        prefs().edit().putLong("timeBackup", at(3, 8, 30).getTimeInMillis()).commit();
        new BackupScheduler(RuntimeEnvironment.getApplication(), false).schedule();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        Calendar today = at(0, 8, 30);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
    }

    @Test
    public void theAlarmWritesABackupAfterThreeMinutesOfUptimeAndNotifies() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        new BackupScheduler(RuntimeEnvironment.getApplication(), false).schedule();

        // No memos: nothing written, nothing shown.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // Moving the clock 4 minutes puts uptime past the three-minute mark, so the empty result
        // here comes from having no memos.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        seed(0, "memo");
        // The same alarm is still scheduled and fires again now that one memo exists, giving one
        // notification and one AutoBackup_ file in SecureMemo.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        String[] files = new File(Environment.getExternalStorageDirectory(), "SecureMemo").list();
        assertEquals(1, files.length);
        assertTrue(files[0].startsWith("AutoBackup_"));
    }

    @Test
    public void theAlarmSkipsTheFirstThreeMinutesAfterBoot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        seed(0, "memo");
        new BackupScheduler(RuntimeEnvironment.getApplication(), false).schedule();
        // Fired with no time advanced, the alarm falls inside the first three minutes, so not even
        // the SecureMemo folder is created.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SecureMemo").exists());
    }
}
