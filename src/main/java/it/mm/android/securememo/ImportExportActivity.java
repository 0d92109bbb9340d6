/*
 * Shows a screen for exporting memos to a backup file or starting an import from one. Each tap on
 * either label first checks the session: an expired session closes the screen, and a valid one
 * refreshes the last-action time and asks for confirmation. A confirmed export reads lines from
 * the memo store, writes them through BackupFiles and shows the outcome in the message view. A
 * confirmed import opens ImportFilesActivity for a result, and onActivityResult turns its result
 * code into a message. The store is opened in onCreate and closed in onDestroy.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.BackupFiles;

import java.util.List;

public class ImportExportActivity extends Activity {

	private TextView exportLabel;
	private TextView importLabel;
	private TextView messageView;
	private Button closeButton;
	
	private MemoStore memoStore;	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String message = "";
		switch(resultCode) {
			case 0:
				message = getResources().getString(R.string.label_import_ok);
				messageView.setTextColor(getResources().getColor(R.color.main_text_color));
				break;
			case 1:
				message = getResources().getString(R.string.label_import_error);
				messageView.setTextColor(getResources().getColor(R.color.error_color));
				break;
			case 2:
				message = getResources().getString(R.string.label_import_cancelled);
				messageView.setTextColor(getResources().getColor(R.color.error_color));
				break;
			case 3:
				message = getResources().getString(R.string.label_session_expired);
				messageView.setTextColor(getResources().getColor(R.color.error_color));
				break;
		}
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.import_export);
        // Fills the width and wraps the height, so the window sizes like a dialog over the
        // previous screen.
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        // The export handler uses this store, so it has to be open before any tap can reach the
        // dialogs.
        this.memoStore = new MemoStore(this);
        this.memoStore.open();
        
        this.exportLabel = this.findViewById(R.id.esporta);
        this.importLabel = this.findViewById(R.id.importa);
        this.messageView = this.findViewById(R.id.msgImportExport);
        this.closeButton = this.findViewById(R.id.buttonChiudi);
        
        this.exportLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the session has expired, the tap closes the screen instead of opening the
				// dialog.
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
					AlertDialog.Builder exportDialog = new AlertDialog.Builder(ImportExportActivity.this, R.style.CustomAlertDialog);
					exportDialog.setMessage(getResources().getText(R.string.label_confirm_export));
			    	// Not cancelable, so only the confirm or cancel button closes the dialog.
			    	exportDialog.setCancelable(false);
			    	exportDialog.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {		
							// If storage is unavailable, only the no-SD message is shown, and the
							// close button keeps its old label.
							if (BackupFiles.isStorageAvailable()) {
								try {  		
									List<String> lines = memoStore.exportLines(false);
									// An empty export gives the no-memo message and writes no
									// file.
									if (lines.size() == 0) {
				    					messageView.setVisibility(View.VISIBLE);
				    					messageView.setTextColor(getResources().getColor(R.color.error_color));
				    					messageView.setText(getResources().getString(R.string.label_export_no_memo));
			    					} else {
			    						// writeBackup returns the file name, which is shown on a
			    						// second line under the success label.
			    						String filename = BackupFiles.writeBackup(lines, false);
			    						messageView.setVisibility(View.VISIBLE);
				    					messageView.setTextColor(getResources().getColor(R.color.main_text_color));
				    					messageView.setText(getResources().getString(R.string.label_export_ok) + "\n" + filename);	
					    			}
									
								} catch (Exception e) {
									// Any exception from reading the store or writing the file
									// shows the error label followed by the exception message.
									e.printStackTrace();
									messageView.setVisibility(View.VISIBLE);
			    					messageView.setTextColor(getResources().getColor(R.color.error_color));
			    					messageView.setText(getResources().getString(R.string.label_export_error) + "\n" + e.getMessage());	
								}
								// The close button is relabelled after every export attempt that
								// reached storage, whether it worked or failed.
								closeButton.setText(R.string.btn_chiudi);
							} else {
		    					messageView.setVisibility(View.VISIBLE);
		    					messageView.setTextColor(getResources().getColor(R.color.error_color));
		    					messageView.setText(getResources().getString(R.string.label_import_export_no_sd));
		    				}
						}
			    	});
			    	exportDialog.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();							
						}
			        });
			    	AlertDialog alert = exportDialog.create();
			    	alert.show();
				} else {
					finish();
				}
			}
		});
        
        this.importLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
					AlertDialog.Builder importDialog = new AlertDialog.Builder(ImportExportActivity.this, R.style.CustomAlertDialog);
					importDialog.setMessage(getResources().getText(R.string.label_confirm_import));
			    	importDialog.setCancelable(false);
			    	importDialog.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {		
							// ImportFilesActivity opens only when import storage exists and holds
							// at least one file. Otherwise a message explains why.
							if (BackupFiles.isImportStorageAvailable()) {
								int files = BackupFiles.countImportFiles();
								
								if (files > 0) {
									Intent intent = new Intent(getApplicationContext(), ImportFilesActivity.class);
				    				// Request code 0. The outcome comes back through
				    				// onActivityResult as codes 0 to 3.
				    				startActivityForResult(intent, 0);
								} else {
									messageView.setVisibility(View.VISIBLE);
					    			messageView.setTextColor(getResources().getColor(R.color.error_color));
					    			messageView.setText(getResources().getString(R.string.label_import_no_file));
								}
			    			} else {
			    				messageView.setVisibility(View.VISIBLE);
				    			messageView.setTextColor(getResources().getColor(R.color.error_color));
				    			messageView.setText(getResources().getString(R.string.label_import_export_no_sd));
			    			}
							// Unlike export, the close button is relabelled in every import
							// branch.
							closeButton.setText(R.string.btn_chiudi);
						}
			    	});
			    	importDialog.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();							
						}
			        });
			    	AlertDialog alert = importDialog.create();
			    	alert.show();
				} else {
					finish();
				}
			}
		});
        
        this.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards the close in case onCreate stopped before the store was created.
		if (this.memoStore != null) {
        	this.memoStore.close();
        }
	}
    
}
