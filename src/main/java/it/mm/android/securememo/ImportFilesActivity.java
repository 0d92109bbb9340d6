/*
 * Lists the import files, imports the one the user taps and reports the outcome to the calling
 * screen as a result code. The code is 0 for success, 1 for failure, 2 for cancel and 3 for an
 * expired session. The import runs in an AsyncTask behind a progress bar, and the screen finishes
 * when it is done. The visible progress bar also blocks Back while the import runs.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.BackupFiles;

import java.io.File;
import java.util.List;

public class ImportFilesActivity extends Activity {

	private ProgressBar progressBar;
	private ListView fileList;
	private String[] fileNames;
	
	private MemoStore memoStore;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any way out other than a finished import reports 2 (cancelled).
        setResult(2);
        
        // Entering the screen refreshes the session only if it is still valid. An expired session
        // is caught on the next tap.
        if (ActionTimer.isSessionValid()) {
			ActionTimer.setLastAction(System.currentTimeMillis());
		}
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_files);
        this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        this.memoStore = new MemoStore(this);
        this.memoStore.open();
        
        this.progressBar = this.findViewById(R.id.attesa);
        this.fileList = this.findViewById(R.id.listFiles);
        
		// Only the file names are kept. The tapped name is what gets passed to readImportFile.
		File[] listFiles = BackupFiles.listImportFiles();
		fileNames = new String[listFiles.length];
		for (int i = 0; i < listFiles.length; i++) {
			fileNames[i] = listFiles[i].getName();
		}

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_file, fileNames);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
				if (ActionTimer.isSessionValid()) {
					ActionTimer.setLastAction(System.currentTimeMillis());
					// The list is hidden so a second file cannot be tapped while an import runs,
					// and a tap outside no longer closes the screen under it.
					fileList.setVisibility(View.GONE);
					setFinishOnTouchOutside(false);
					progressBar.setVisibility(View.VISIBLE);
				
					String file = (String)parent.getItemAtPosition(position);
					try {
						Class.forName("android.os.AsyncTask");
						// The task reads and imports the file off the UI thread and finishes the
						// screen in onPostExecute.
						ImportTask task = new ImportTask();
				        task.execute(file);
					} catch (Throwable e1) {
						// AsyncTask not available: import on the current thread
						try {
							List<String> lines = BackupFiles.readImportFile(file);
					        memoStore.importLines(lines);
					        setResult(0);
						} catch (Exception e2) {
							e2.printStackTrace();
							setResult(1);
						} finally {
							finish();
						}
					}
				} else {
					// Code 3 makes the caller show the session-expired message.
					setResult(3);
					finish();
				}
			}
        });
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.memoStore != null) {
        	this.memoStore.close();
        }
	}
	
	/**
	 * doInBackground sets the result code on the worker thread. onPostExecute then finishes on the
	 * UI thread, so the code is always set before finish.
	 */
	public class ImportTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object... params) {
        	try {
        		// params[0] is the file name handed to execute.
        		List<String> lines = BackupFiles.readImportFile((String)params[0]);
        		memoStore.importLines(lines);
				setResult(0);
			} catch (Exception e) {
				e.printStackTrace();
				setResult(1);
			}
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            finish();
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is ignored while an import runs (the progress bar shows), so the store stays
			// open and the caller sees its result.
			if (progressBar.getVisibility() == View.VISIBLE) {
				return true;
			}
			// Back while idle reports cancellation, the same as the default set in onCreate.
			setResult(2);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
