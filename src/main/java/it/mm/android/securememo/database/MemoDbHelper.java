/*
 * Opens the app's SQLite database and, when it is first created, builds the single memo table that
 * MemoStore reads and writes. The schema is at version 1 and has no migration steps.
 */
package it.mm.android.securememo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDbHelper extends SQLiteOpenHelper{
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "secure_memo";
	
	public MemoDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
        // Memo ids use AUTOINCREMENT, so ids of deleted rows are not reused unless their
        // sqlite_sequence row is cleared, as MemoStore.deleteAll does.
        String DATABASE_CREATE =
            "CREATE TABLE memo (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "timestamp_memo INTEGER NOT NULL, "+
            "type_memo INTEGER NOT NULL, "+
            "text_memo TEXT NOT NULL);";

        db.execSQL(DATABASE_CREATE);
        
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The schema has a single version, so there is nothing to migrate.
		
	}

}
