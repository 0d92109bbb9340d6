/*
 * Shows the disclaimer layout with no title bar. Its button closes the screen after refreshing the
 * static session timer that every screen shares.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import it.mm.android.securememo.util.ActionTimer;

/**
 * Shows the disclaimer of the start dialog, with one button that closes it.
 */
public class DisclaimerActivity extends Activity {

	private Button okButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disclaimer);
        
        this.okButton = this.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last action is recorded only while the session is still valid, so this click
				// cannot revive an expired session.
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				finish();
			}
		});
    }
	
}
