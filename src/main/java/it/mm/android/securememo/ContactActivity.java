/*
 * Screen with two buttons. One opens a chooser to send an email to a fixed contact address with a
 * preset subject; the other cancels. Each button refreshes ActionTimer's last-action time only
 * while the session is still valid, then closes the screen. If no app can send the email, a toast
 * is shown instead.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import it.mm.android.securememo.util.ActionTimer;

public class ContactActivity extends Activity {
    private Button emailButton;
    private Button cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contatti);
        emailButton = findViewById(R.id.buttonEmail);
        cancelButton = findViewById(R.id.buttonAnnulla);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An expired session is not refreshed from this screen.
                if (ActionTimer.isSessionValid())
                    ActionTimer.setLastAction(System.currentTimeMillis());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.object_email));
                try {
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
                    // Finishes only once the chooser has started; on ActivityNotFoundException the
                    // screen stays open and shows the toast.
                    ContactActivity.this.finish();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ContactActivity.this, getResources().getString(R.string.error_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionTimer.isSessionValid())
                    ActionTimer.setLastAction(System.currentTimeMillis());
                finish();
            }
        });
    }
}
