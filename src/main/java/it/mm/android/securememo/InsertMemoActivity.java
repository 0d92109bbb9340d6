/*
 * Creates a new memo or edits an existing one. When the idMemo extra is positive, the memo is
 * loaded from the store, its text is decrypted and its type is preselected. The user picks normal
 * (0) or urgent (1) and writes the text. Save checks both, then calls updateMemo or addMemo. Every
 * tap and every text change refreshes the session time while the session is valid.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.CryptoUtil;

import java.util.Map;

public class InsertMemoActivity extends Activity implements TextWatcher {
	
	/**
	 * Stays -1 for a new memo. A positive id read from the intent switches the screen to edit
	 * mode.
	 */
	private long memoId;
	/**
	 * -1 means no type chosen yet, and Save refuses to go on until the user picks 0 or 1.
	 */
	private int memoType;
	private TextView normalNote;
    private TextView urgentNote;
    private CheckBox moveTopCheckBox;
	private EditText memoText;
	private Button saveButton;
	private Button cancelButton;
	
	private MemoStore memoStore;
	
	public InsertMemoActivity() {
		this.memoId = -1;
		this.memoType = -1;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inserisci);
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        this.normalNote = this.findViewById(R.id.noteNormal);
        this.urgentNote = this.findViewById(R.id.noteUrgent);
        this.moveTopCheckBox = this.findViewById(R.id.flagMoveTop);
        this.memoText = this.findViewById(R.id.memo);
        // The activity is its own watcher, so each edit keeps the session alive.
        this.memoText.addTextChangedListener(this);
        this.saveButton = this.findViewById(R.id.buttonSalva);
        this.cancelButton = this.findViewById(R.id.buttonAnnulla);
        
        // A missing extra gives -1, which means insert mode.
        this.memoId = getIntent().getLongExtra("idMemo", -1);
        
        this.memoStore = new MemoStore(this);
        this.memoStore.open();
        
        this.normalNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				memoType = 0;
				// The chosen label turns bold and the text box takes that type's background. The
				// urgent handler mirrors this.
				normalNote.setTextAppearance(getApplicationContext(), R.style.boldText);
				urgentNote.setTextAppearance(getApplicationContext(), R.style.normalText);
				memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_normal));
			}
		});
        
        this.urgentNote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				memoType = 1;
				
				urgentNote.setTextAppearance(getApplicationContext(), R.style.boldText);
				normalNote.setTextAppearance(getApplicationContext(), R.style.normalText);
				memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_urgent));
			}
		});
        
        this.saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the session has expired, nothing is saved and the screen closes, so the
				// edits are lost.
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				
				    if  (memoType == -1) {
				    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.label_obbligatorio_tipo), Toast.LENGTH_SHORT).show();
						return;
				    }
				    
					if (memoText.getText().length() == 0) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.label_obbligatorio_testo), Toast.LENGTH_SHORT).show();
						return;
					}

					// Only updates pass the move-to-top box. In insert mode the box stays hidden
					// and is ignored.
					if (memoId > 0) {
						memoStore.updateMemo(memoId, memoType, memoText.getText().toString(), moveTopCheckBox.isChecked());
					} else {
						memoStore.addMemo(memoType, memoText.getText().toString());
					}
				}
				finish();
			}
		});
        
        this.cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
				}
				finish();
			}
		});
        
        if (memoId > 0) {
        	this.moveTopCheckBox.setVisibility(View.VISIBLE);
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
        	// On screens with density below 2, the text box is limited to 5 lines in edit mode.
        	if(metrics.density < 2) {
        		memoText.setLines(5);
        	}
        	// An empty map leaves the fields blank and the type unset, so Save asks for a type.
        	Map<String, String> memo = memoStore.getMemo(memoId);
    		
    		if (!memo.isEmpty()) {
    			// Any stored type other than 0 is shown as urgent. For example, "1" selects
    			// urgent.
    			long type = Long.valueOf(memo.get("type_memo"));
	            String testo = memo.get("text_memo");
	            String text;
				try {
					// Memo text is stored encrypted. If decryption fails, the field shows the
					// error label instead of the text, and Save is off so the label can't
					// replace the stored memo.
					text = CryptoUtil.decrypt(testo);
				} catch (Exception e) {
					text = getResources().getString(R.string.label_error_decryption);
					saveButton.setEnabled(false);
				}
	            memoText.setText(text);
	            
	            if (type == 0) {
	            	memoType = 0;
					normalNote.setTextAppearance(getApplicationContext(), R.style.boldText);
					urgentNote.setTextAppearance(getApplicationContext(), R.style.normalText);
					memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_normal));
	            } else {
	            	memoType = 1;
	            	urgentNote.setTextAppearance(getApplicationContext(), R.style.boldText);
					normalNote.setTextAppearance(getApplicationContext(), R.style.normalText);
					memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_urgent));
	            }
    		}
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.memoStore != null) {
        	this.memoStore.close();
        }
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (ActionTimer.isSessionValid()) {
			ActionTimer.setLastAction(System.currentTimeMillis());
		}
	}
}
