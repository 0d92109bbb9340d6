/*
 * Screen that picks a list filter stored as the long preference "keyFiltro": -1 for radioTutti, 0
 * for radioNormali, 1 for radioUrgenti. onCreate checks the radio button that matches the stored
 * value. Save maps the checked button back to a value and stores it only while ActionTimer's
 * session is valid. Both buttons close the screen.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.mm.android.securememo.util.ActionTimer;

public class FiltroActivity extends Activity {
    private Button saveButton;
    private Button cancelButton;
    private RadioGroup filterGroup;
    private RadioButton allRadio;
    private RadioButton normalRadio;
    private RadioButton urgentRadio;
    private SharedPreferences prefs;
    /**
     * -1 is also the default when nothing is stored; any value other than -1, 0 or 1 leaves no
     * button checked.
     */
    private long filterValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filtro);
        // Full width, but only as tall as its content, so it shows as a dialog-sized strip.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        filterGroup = findViewById(R.id.filtro);
        allRadio = findViewById(R.id.radioTutti);
        normalRadio = findViewById(R.id.radioNormali);
        urgentRadio = findViewById(R.id.radioUrgenti);
        saveButton = findViewById(R.id.buttonSalva);
        cancelButton = findViewById(R.id.buttonAnnulla);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        filterValue = prefs.getLong("keyFiltro", -1);
        if (filterValue == -1) {
            allRadio.setChecked(true);
        } else if (filterValue == 0) {
            normalRadio.setChecked(true);
        } else if (filterValue == 1) {
            urgentRadio.setChecked(true);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -1 covers radioTutti and also the case where no button is checked.
                long value = -1;
                switch (filterGroup.getCheckedRadioButtonId()) {
                    case (R.id.radioNormali):
                        value = 0;
                        break;
                    case (R.id.radioUrgenti):
                        value = 1;
                        break;
                }

                // With an expired session the choice is discarded, but the screen still closes
                // below.
                if (ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("keyFiltro", value);
                    editor.apply();
                }

                FiltroActivity.this.finish();

            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel saves nothing and only refreshes a still-valid session.
                if (ActionTimer.isSessionValid())
                    ActionTimer.setLastAction(System.currentTimeMillis());
                FiltroActivity.this.finish();
            }

        });
    }
}
