/*
 * Shows the app settings, loading the premium preference set when PremiumManager or
 * AmazonStoreCheck allows it and the standard set otherwise. Changes to the three backup
 * preferences set a flag. On Back, that flag makes BackupScheduler schedule or cancel the backup
 * to match the enableBackup value. Each list preference shows a readable summary. It is found by
 * looking up the stored value's position in a values array and taking the same position in a
 * matching description array.
 */
package it.mm.android.securememo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import it.mm.android.securememo.alarms.BackupScheduler;
import it.mm.android.securememo.premium.AmazonStoreCheck;
import it.mm.android.securememo.premium.PremiumManager;
import it.mm.android.securememo.util.ActionTimer;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ImpostazioniActivity extends PreferenceActivity {

	/**
	 * Set by a change to enableBackup, timeBackup or frequencyBackup. backupEnabled mirrors the
	 * newest enableBackup value.
	 */
	private boolean settingsChanged;
    private boolean backupEnabled;

    @Override
    public void onBackPressed() {
	    // The screen closes first. Rescheduling happens afterwards and only if a backup setting
	    // changed.
	    super.onBackPressed();
		
        if (ActionTimer.isSessionValid()) {
			ActionTimer.setLastAction(System.currentTimeMillis());
        }

		if (this.settingsChanged) {
			BackupScheduler scheduler = new BackupScheduler(getApplicationContext(), false);
			// When backup is on, it is scheduled with the current settings. When it is off, any
			// schedule is cancelled.
			if (this.backupEnabled) {
				scheduler.schedule();
			} else {
				scheduler.cancel();
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(PremiumManager.isPremium() || AmazonStoreCheck.isAmazonStore(getApplicationContext())) {
        	addPreferencesFromResource(R.xml.preferences_premium);
        } else {
        	addPreferencesFromResource(R.xml.preferences);
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This is the starting value, with false when the preference was never stored. It is used
        // on Back if only the time or frequency changed.
        this.backupEnabled = sp.getBoolean("enableBackup", false);
        
        Preference enableBkpPref = findPreference("enableBackup");
        enableBkpPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				settingsChanged = true;
				// The cast requires enableBackup to be a boolean preference.
				backupEnabled = (Boolean)newValue; 
				return true;
			}
		});
        
        Preference timeBkpPref = findPreference("timeBackup");
        timeBkpPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				settingsChanged = true;
				return true;
			}
		});
        
        Preference frequencyBkpPref = findPreference("frequencyBackup");
        // The stored value must appear in frequencyValues, and the two arrays must line up by
        // position. For example, if 86400000 is the third value, the third description is shown.
        String valoreFrequencyBackup = sp.getString("frequencyBackup", "86400000");
        String descrizioneFrequencyBackup = getResources().getStringArray(R.array.frequencyDescription)[Arrays.asList(getResources().getStringArray(R.array.frequencyValues)).indexOf(valoreFrequencyBackup)];
        frequencyBkpPref.setSummary(descrizioneFrequencyBackup);
        
        frequencyBkpPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				settingsChanged = true;
				// Uses newValue because the new value is saved only after this listener returns
				// true.
				preference.setSummary(getResources().getStringArray(R.array.frequencyDescription)[Arrays.asList(getResources().getStringArray(R.array.frequencyValues)).indexOf(newValue)]);
				return true;
			}
		});
        
        Preference sessioneScadePref = findPreference("sessionExpiration");
        // A session expiration change only updates its summary. It does not set settingsChanged,
        // so backup scheduling is left as it was.
        String valoreSessioneScade = sp.getString("sessionExpiration", "5");
        String descrizioneSessioneScade = getResources().getStringArray(R.array.expirationDescription)[Arrays.asList(getResources().getStringArray(R.array.expirationValues)).indexOf(valoreSessioneScade)];
        sessioneScadePref.setSummary(descrizioneSessioneScade);
        sessioneScadePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				preference.setSummary(getResources().getStringArray(R.array.expirationDescription)[Arrays.asList(getResources().getStringArray(R.array.expirationValues)).indexOf(newValue)]);
				return true;
			}
		});
        
        Preference textSizePref = findPreference("textSize");
        // Same lookup as frequency, with small as the default.
        String textSize = sp.getString("textSize", "small");
        String descrizioneTextSize = getResources().getStringArray(R.array.sizeDescription)[Arrays.asList(getResources().getStringArray(R.array.sizeValues)).indexOf(textSize)];
        textSizePref.setSummary(descrizioneTextSize);
        textSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				preference.setSummary(getResources().getStringArray(R.array.sizeDescription)[Arrays.asList(getResources().getStringArray(R.array.sizeValues)).indexOf(newValue)]);
				return true;
			}
		});
    }
}
