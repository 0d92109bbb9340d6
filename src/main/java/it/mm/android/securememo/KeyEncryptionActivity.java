/*
 * Lets the user switch a memo encryption key on or off, or change it, and re-encrypts the stored
 * memos to match. onCreate reads the on/off flag "keyFlagKey" and the encrypted key "keyKey" from
 * the default shared preferences. It decrypts the key with AppConstants.defaultName to prefill
 * both fields, then wires the listeners. Save validates the two entries, decrypts the stored key
 * again and calls reencryptMemos from the old key to the new one, with defaultName used when no
 * key is stored. Preferences are written only when that re-encryption reports success. Each
 * listener refreshes ActionTimer's last action only while the session is valid, and once it has
 * expired Save just closes the window.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.CryptoUtil;

public class KeyEncryptionActivity extends Activity {

    private TextView infoText;
    private Button buttonSalva;
    private Button buttonAnnulla;
    private Button buttonChiudi;
    private CheckBox keyFlag;
    private EditText key1;
    private EditText key2;
    /**
     * Flag and encrypted key as read in onCreate, used only to restore the screen; Save reads
     * "keyKey" from sp again instead of relying on keyValue.
     */
    private boolean keyFlagSet;
    private String keyValue;
    private SharedPreferences sp;
    private TextView messaggioErrore;

    /**
     * Re-encrypts every memo from currentKey to newKey. The result decides
     * whether the caller saves the new key to the preferences. A fresh store is opened for each
     * call and closed before returning.
     */
    private boolean reencryptMemos(String currentKey, String newKey) {

        // Each call builds its own MemoStore on the application context; open must come before
        // reencryptAll, and close runs once reencryptAll has returned.
        MemoStore memoStore = new MemoStore(getApplicationContext());

        memoStore.open();
        // The boolean from reencryptAll is returned unchanged; callers treat false as a failed
        // re-encryption and leave the preferences untouched.
        boolean result = memoStore.reencryptAll(currentKey, newKey);
        memoStore.close();

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_key);

        // Stretches the dialog-style window to the full width while its height follows the
        // content.
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        infoText = findViewById(R.id.info);
        keyFlag = findViewById(R.id.flagAttiva);
        key1 = findViewById(R.id.key_1);
        key2 = findViewById(R.id.key_2);
        messaggioErrore = findViewById(R.id.messaggio_errore);
        buttonSalva = findViewById(R.id.buttonSalva);
        buttonAnnulla = findViewById(R.id.buttonAnnulla);
        buttonChiudi = findViewById(R.id.buttonChiudi);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are false and an empty string when nothing has been saved yet.
        keyFlagSet = sp.getBoolean("keyFlagKey", false);
        keyValue = sp.getString("keyKey", "");

        String decKey = "";
        try {
            // If decryption throws, the trace is printed and decKey stays empty, so both fields
            // start blank instead of the screen failing.
            decKey = CryptoUtil.decrypt(AppConstants.defaultName, keyValue);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Imposto lo stato iniziale in base allo stato
        // salvato nelle preferences
        keyFlag.setChecked(keyFlagSet);
        // Both fields get the same value, so an untouched pair already passes the equality check
        // in Save.
        key1.setText(decKey);
        key2.setText(decKey);
        // The checkbox listener is attached later, so the setChecked above does not fire it and
        // the info screen does not open on start. The field state is therefore set here by hand to
        // match.
        if(keyFlag.isChecked()) {
            key1.setEnabled(true);
            key1.setFocusableInTouchMode(true);
            key1.requestFocus();
            key2.setEnabled(true);
            key2.setFocusableInTouchMode(true);
        } else {
            key1.setEnabled(false);
            key1.setFocusable(false);
            key2.setEnabled(false);
            key2.setFocusable(false);
        }

        // Opens InfoKeyActivity; the checkbox listener reuses this through performClick to show
        // the notice whenever the key is switched on.
        infoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                Intent infoKeyIntent = new Intent(KeyEncryptionActivity.this, InfoKeyActivity.class);
                startActivity(infoKeyIntent);
            }
        });

        // Any toggle enables Save. Unchecking also empties both fields, so switching the key back
        // on means typing it again.
        keyFlag.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                // Abilito il pulsante setKey
                buttonSalva.setEnabled(true);

                if (isChecked) {

                    // Mostro un messaggio di avviso
                    infoText.performClick();

                    key1.setEnabled(true);
                    key1.setFocusableInTouchMode(true);
                    key1.requestFocus();
                    key2.setEnabled(true);
                    key2.setFocusableInTouchMode(true);
                } else {
                    key1.setText("");
                    key2.setText("");
                    key1.setEnabled(false);
                    key1.setFocusable(false);
                    key2.setEnabled(false);
                    key2.setFocusable(false);
                }
            }
        });
        // Tapping either field counts as user activity and enables Save.
        key1.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick (View view) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                buttonSalva.setEnabled(true);
            }
        });
        key2.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick (View view) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                buttonSalva.setEnabled(true);
            }
        });
        // In the key-on branch, validation errors and crypto exceptions leave Save and Cancel in
        // place for another try, and once reencryptMemos has run, successful or not, they are
        // replaced by Close. The key-off branch always ends with Close.
        buttonSalva.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    // Saving runs only while the session is valid. Otherwise
                    // the tap just closes the window (see the else branch).
                    ActionTimer.setLastAction(System.currentTimeMillis());

                    // Faccio un controllo formale sulle password
                    // prima di salvarla
                    SharedPreferences.Editor spe = sp.edit();
                    // Checked means set or change a key; unchecked means move the memos back to
                    // AppConstants.defaultName in the else branch.
                    if (keyFlag.isChecked()) {
                        String k1 = key1.getText().toString();
                        String k2 = key2.getText().toString();
                        // Example: "abc" and "abd" stop here with label_set_key_errore, while
                        // "abc" twice goes on to the empty check.
                        if (k1.equals(k2)) {
                            // Ok, la chiave corrisponde
                            if (!k1.equals("")) {
                                // Impedisco di usare come chiave quella già impostata
                                try {
                                    // Only a non-empty stored value is decrypted; an empty one
                                    // stays empty and later selects AppConstants.defaultName as
                                    // the key the memos are re-encrypted from.
                                    String oldKey = sp.getString("keyKey", "");
                                    if (!oldKey.isEmpty()) {
                                        oldKey = CryptoUtil.decrypt(AppConstants.defaultName, oldKey);
                                    }

                                    // The new key is encrypted before any memo is touched, so an
                                    // exception here reaches the catch with no re-encryption done.
                                    String encNewKey = CryptoUtil.encrypt(AppConstants.defaultName, k1);

                                    // Example: the stored key decrypts to "abc" and the user
                                    // enters "abc", so the error is shown and nothing changes.
                                    // With nothing stored, oldKey is "" and any non-empty entry
                                    // passes.
                                    if (oldKey.equals(k1)) {
                                        messaggioErrore.setText(getResources().getString(R.string.label_set_key_equal));
                                        messaggioErrore.setVisibility(TextView.VISIBLE);
                                    } else {
                                        // oldKey sarà la vecchia password oppure il nome predefinito se non c'era
                                        boolean result = reencryptMemos(oldKey.isEmpty() ? AppConstants.defaultName : oldKey, k1);

                                        // Flag and encrypted key are saved only when reencryptAll
                                        // reports success, so the preferences are not switched to
                                        // a key the memos were not moved to.
                                        if (result) {
                                            // Password aggiornata, salvo su Preferences
                                            spe.putBoolean("keyFlagKey", true);
                                            spe.putString("keyKey", encNewKey);
                                            spe.apply();

                                            messaggioErrore.setTextColor(getResources().getColor(R.color.set_key_ok));
                                            messaggioErrore.setText(getResources().getString(R.string.label_set_key_ok));
                                            messaggioErrore.setVisibility(TextView.VISIBLE);
                                        } else {
                                            // Qualcosa è andato storto nell'aggiornamento della password
                                            messaggioErrore.setText(getResources().getString(R.string.label_set_key_error));
                                            messaggioErrore.setVisibility(TextView.VISIBLE);
                                        }

                                        // Rimuovo i pulsanti, faccio vedere il tasto chiudi
                                        buttonSalva.setVisibility(TextView.GONE);
                                        buttonAnnulla.setVisibility(TextView.GONE);
                                        buttonChiudi.setVisibility(TextView.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    // Qualcosa è andato storto nell'encryption/decryption
                                    e.printStackTrace();
                                    // Reached when decrypting the old key, encrypting the new one
                                    // or reencryptMemos throws; the buttons stay so the user can
                                    // retry.
                                    messaggioErrore.setText(getResources().getString(R.string.label_set_key_error));
                                    messaggioErrore.setVisibility(TextView.VISIBLE);
                                }
                            } else {
                                messaggioErrore.setText(getResources().getString(R.string.label_error_empty_key));
                                messaggioErrore.setVisibility(TextView.VISIBLE);
                            }
                        } else {
                            messaggioErrore.setText(getResources().getString(R.string.label_set_key_errore));
                            messaggioErrore.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        // Chiave disattivata: riporto il database alla chiave generica
                        try {
                            // Same handling of the stored key as the key-on branch; with nothing
                            // stored, the memos go from defaultName to defaultName.
                            String oldKey = sp.getString("keyKey", "");

                            if (!oldKey.isEmpty()) {
                                oldKey = CryptoUtil.decrypt(AppConstants.defaultName, oldKey);
                            }

                            // Riencripto il Database con la chiave generica
                            boolean result = reencryptMemos(oldKey.isEmpty() ? AppConstants.defaultName : oldKey, AppConstants.defaultName);

                            // On success the flag is cleared and keyKey emptied, so a later key
                            // change re-encrypts from AppConstants.defaultName.
                            if (result) {
                                // Password rimossa, salvo su Preferences
                                spe.putBoolean("keyFlagKey", false);
                                spe.putString("keyKey", "");
                                spe.apply();

                                messaggioErrore.setTextColor(getResources().getColor(R.color.set_key_ok));
                                messaggioErrore.setText(getResources().getString(R.string.label_set_no_key));
                                messaggioErrore.setVisibility(TextView.VISIBLE);
                            } else {
                                messaggioErrore.setText(getResources().getString(R.string.label_set_key_error));
                                messaggioErrore.setVisibility(TextView.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            messaggioErrore.setText(getResources().getString(R.string.label_set_key_error));
                            messaggioErrore.setVisibility(TextView.VISIBLE);
                        }

                        // Rimuovo i pulsanti, faccio vedere il tasto chiudi
                        buttonSalva.setVisibility(TextView.GONE);
                        // This runs after the try, so Close replaces Save and Cancel even when the
                        // key-off re-encryption failed or threw.
                        buttonAnnulla.setVisibility(TextView.GONE);
                        buttonChiudi.setVisibility(TextView.VISIBLE);
                    }
                } else {

                    // With an expired session nothing is validated or written.
                    finish();
                }
            }
        });
        // Cancel and Close only refresh the timer and finish; neither touches the preferences or
        // the memos.
        buttonAnnulla.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                finish();
            }
        });
        buttonChiudi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                finish();
            }
        });
    }


}
