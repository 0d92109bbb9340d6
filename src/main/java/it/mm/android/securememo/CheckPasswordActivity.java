/*
 * Password gate run at launch. When the preference flag is set, it compares the typed text with
 * the stored password decrypted through CryptoUtil and opens MainActivity on a match; otherwise it
 * opens MainActivity at once. Failed attempts are counted in preferences with a timestamp. The
 * third failure disables input and stores a freeze time, which onCreate checks to keep input
 * disabled for five minutes.
 */
package it.mm.android.securememo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.mm.android.securememo.util.CryptoUtil;

public class CheckPasswordActivity extends Activity {
    private Button enterButton;
    private EditText passwordField;
    private TextView errorView;
    private SharedPreferences.Editor prefsEditor;
    private String storedPassword;
    /**
     * Restored from preferences only when the saved count is recent; reaching 3 triggers the lock.
     */
    private int failedAttempts = 0;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Kept as a field because the click listener writes through it; apply saves
        // asynchronously.
        prefsEditor = prefs.edit();

        if (prefs.getBoolean("keyFlagPassword", false)) {
            setContentView(R.layout.check_password);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.app_bar_bgcolor)));
            }
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_bgcolor));
            }

            passwordField = findViewById(R.id.password);
            enterButton = findViewById(R.id.buttonEntra);
            errorView = findViewById(R.id.errorMsg);

            // -1 means no freeze has been recorded. 300000 ms is five minutes, so with a freeze at
            // time T input stays disabled until T+300000.
            long freeze = prefs.getLong("keyFreeze", -1);
            long newTime = System.currentTimeMillis();

            // Input stays locked for five minutes after too many failed attempts
            if (freeze != -1 && newTime < (freeze + 300000L)) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getResources().getString(R.string.label_error_finale) + " 5 " + getResources().getString(R.string.label_error_finale_bis));
                passwordField.setEnabled(false);
                enterButton.setEnabled(false);
            }

            int storedAttempts;
            // Example: 2 failures saved at time T. Reopening at T+4 min restores 2, so one more
            // failure locks. At T+6 min the count starts again from 0. A missing timestamp reads
            // as -1, so the count is reset.
            if ((storedAttempts = prefs.getInt("keyNumeroTentativi", 0)) != 0) {
                if (newTime > prefs.getLong("keyTimeTentativi", -1) + 300000L)
                    failedAttempts = 0;
                else
                    failedAttempts = storedAttempts;
            }

            storedPassword = prefs.getString("keyPassword", "");
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputPassword = "" + passwordField.getText();

                    if (!inputPassword.equals("")) {
                        try {
                            // If decryption throws, the catch below shows a decryption error and
                            // the attempt is not counted.
                            if (inputPassword.equals((CryptoUtil.decrypt(AppConstants.defaultName, storedPassword)))) {
                                // Clearing the count and timestamp means the next launch starts
                                // with no prior failures.
                                prefsEditor.remove("keyNumeroTentativi");
                                prefsEditor.remove("keyTimeTentativi");
                                prefsEditor.apply();

                                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(mainActivityIntent);
                                finish();
                            } else {
                                errorView.setVisibility(View.VISIBLE);
                                failedAttempts++;

                                // Third failure: shows the five-minute message, disables both
                                // controls and saves the freeze time checked in onCreate.
                                if (failedAttempts == 3) {
                                    errorView.setText(getResources().getString(R.string.label_error_finale)
                                            + " 5 "
                                            + getResources().getString(R.string.label_error_finale_bis));
                                    passwordField.setEnabled(false);
                                    enterButton.setEnabled(false);

                                    prefsEditor.putLong("keyFreeze", System.currentTimeMillis());
                                    prefsEditor.apply();
                                } else {
                                    // Shows the attempts left: 2 after the first failure, 1 after
                                    // the second.
                                    errorView.setText(getResources().getString(R.string.label_error_accesso)
                                            + " "
                                            + (3 - failedAttempts));
                                    prefsEditor.putInt("keyNumeroTentativi", failedAttempts);
                                    prefsEditor.putLong("keyTimeTentativi", System.currentTimeMillis());
                                    prefsEditor.apply();
                                }
                            }
                        } catch (Exception ex) {
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(getResources().getString(R.string.label_error_decryption));
                            ex.printStackTrace();
                        }
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getResources().getString(R.string.label_error_empty_pwd));
                    }
                }
            });
        } else {
            // Password protection is off, so the screen is skipped.
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        }
    }
}
