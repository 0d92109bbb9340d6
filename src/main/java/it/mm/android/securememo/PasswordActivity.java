/*
 * Lets the user turn an app password on or off, or change it, in the default shared preferences.
 * The flag is stored under "keyFlagPassword" and the password under "keyPassword", encrypted with
 * AppConstants.defaultName. onCreate decrypts the stored password into both fields and matches
 * their enabled state to the saved flag before attaching listeners. Save either stores the checked
 * and matching password and closes, or clears only the flag, and it does nothing but close once
 * the ActionTimer session has expired.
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

import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.CryptoUtil;

public class PasswordActivity extends Activity {

	private TextView infoText;
	private Button buttonSalva;
	private Button buttonAnnulla;
	private EditText password1;
	private EditText password2;
	/**
	 * Loaded once for the initial screen; Save writes through a fresh editor from sp and does not
	 * update these fields.
	 */
	private boolean passwordFlagSet;
	private String passwordValue;
	private SharedPreferences sp;
	private CheckBox passwordFlag;
	private TextView messaggioErrore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.set_password);
	    
	    getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
	    
	    infoText = findViewById(R.id.info);
	    passwordFlag = findViewById(R.id.flagAttiva);
	    password1 = findViewById(R.id.password_1);
	    password2 = findViewById(R.id.password_2);
	    messaggioErrore = findViewById(R.id.messaggio_errore);
	    buttonSalva = findViewById(R.id.buttonSalva);
	    buttonAnnulla = findViewById(R.id.buttonAnnulla);
	    
	    sp = PreferenceManager.getDefaultSharedPreferences(this);
	    passwordFlagSet = sp.getBoolean("keyFlagPassword", false);
	    passwordValue = sp.getString("keyPassword", "");
	    
	    String decPassword = "";
	    try {
	    	// A decryption exception is only printed, leaving decPassword and so both fields
	    	// empty.
	    	decPassword = CryptoUtil.decrypt(AppConstants.defaultName, passwordValue);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // Imposto lo stato iniziale in base allo stato
	    // salvato nelle preferences
	    passwordFlag.setChecked(passwordFlagSet);
	    password1.setText(decPassword);
	    password2.setText(decPassword);
	    // The checkbox listener is attached only later, so restoring the saved state does not open
	    // the info screen; the field state is applied directly here.
	    if(passwordFlag.isChecked()) {
	    	password1.setEnabled(true);
		    password1.setFocusableInTouchMode(true);
		    password1.requestFocus();
		    password2.setEnabled(true);
		    password2.setFocusableInTouchMode(true);
	    } else {
	    	password1.setEnabled(false);
		    password1.setFocusable(false);
		    password2.setEnabled(false);
		    password2.setFocusable(false);
	    }
	    
	    infoText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Controllo sul tempo trascorso dall'ultima azione
				if(ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				
				Intent infoPasswordIntent = new Intent(PasswordActivity.this, InfoPasswordActivity.class);
				startActivity(infoPasswordIntent);
			}
		});

	    // Unchecking only disables the two fields and keeps their text, so checking again shows
	    // what was typed before.
	    passwordFlag.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	    	
	    	@Override
	    	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {

				// Controllo sul tempo trascorso dall'ultima azione
				boolean sessionValid = ActionTimer.isSessionValid();
	    		if(isChecked) {
					if(sessionValid) {
						ActionTimer.setLastAction(System.currentTimeMillis());
					}

		    	    // Mostro un messaggio di avviso
		    	    infoText.performClick();

	    			password1.setEnabled(true);
	    			password1.setFocusableInTouchMode(true);
	    			password1.requestFocus();
	    			password2.setEnabled(true);
	    			password2.setFocusableInTouchMode(true);
	    		} else {
					if(sessionValid) {
						ActionTimer.setLastAction(System.currentTimeMillis());
					}

					password1.setEnabled(false);
	    			password1.setFocusable(false);
	    			password2.setEnabled(false);
	    			password2.setFocusable(false);
	    		}
	    	}
	    });
	    
	    
	    buttonSalva.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Controllo sul tempo trascorso dall'ultima azione
				if(ActionTimer.isSessionValid()) {
					// Saving runs only while the session is valid. Otherwise
					// the tap just closes the window.
					ActionTimer.setLastAction(System.currentTimeMillis());

					// Faccio un controllo formale sulle password
					// prima di salvarla
					SharedPreferences.Editor spe = sp.edit();
					// The unchecked case goes to the else branch, which clears keyFlagPassword and
					// leaves the encrypted keyPassword stored.
					if (passwordFlag.isChecked()) {
						String p1 = password1.getText().toString();
						String p2 = password2.getText().toString();
						// Example: "1234" twice passes, while "1234" and "1243" shows
						// label_set_password_errore and keeps the window open.
						if (p1.equals(p2)) {
							// Ok, la password corrisponde
							if (!p1.equals("")) {
								try {
									// Encryption runs before the editor is filled, so if it throws
									// nothing is written and label_error_encryption is shown.
									String encPsw = CryptoUtil.encrypt(AppConstants.defaultName, p1);
									spe.putBoolean("keyFlagPassword", true);
									spe.putString("keyPassword", encPsw);
									spe.apply();

									// The window closes only after a successful write; the empty,
									// mismatch and encryption error paths keep it open with
									// messaggioErrore shown.
									finish();
								} catch (Exception e) {
									// Qualcosa è andato storto nell'encryption
									e.printStackTrace();
									messaggioErrore.setText(getResources().getString(R.string.label_error_encryption));
									messaggioErrore.setVisibility(TextView.VISIBLE);
								}
							} else {
								messaggioErrore.setText(getResources().getString(R.string.label_error_empty_pwd));
								messaggioErrore.setVisibility(TextView.VISIBLE);
							}
						} else {
							messaggioErrore.setText(getResources().getString(R.string.label_set_password_errore));
							messaggioErrore.setVisibility(TextView.VISIBLE);
						}
					} else {
						spe.putBoolean("keyFlagPassword", false);
						spe.apply();

						finish();
					}
				} else {
					// With an expired session the tap closes the window without saving.
					finish();
				}
			}
		});
	    
	    // Cancel never writes the preferences.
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

	}


}
