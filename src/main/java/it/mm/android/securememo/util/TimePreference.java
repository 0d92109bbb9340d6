/*
 * A dialog preference that opens a TimePicker set to the stored time, or to now when nothing is
 * stored. On OK it saves today's date at the chosen hour and minute as epoch milliseconds.
 */
package it.mm.android.securememo.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Lets the user pick a time of day and stores it as a long (milliseconds), as BackupScheduler
 * reads "timeBackup".
 */
public class TimePreference extends DialogPreference {

    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
        picker = new TimePicker(getContext());
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(time.get(Calendar.MINUTE));
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        Calendar time = Calendar.getInstance();
        // Seconds and milliseconds keep their current values, so the saved value is today at the
        // picked time plus the current seconds.
        time.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        time.set(Calendar.MINUTE, picker.getCurrentMinute());
        long value = time.getTimeInMillis();
        // The value is saved only if the change listener accepts it. notifyChanged then refreshes
        // the shown summary.
        if (callChangeListener(value)) {
            persistLong(value);
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        // No summary is shown until a time has been saved, so the default of 0 is never formatted.
        if (!getSharedPreferences().contains(getKey())) return null;
        return DateFormat.getTimeFormat(getContext()).format(getPersistedLong(0));
    }
}
