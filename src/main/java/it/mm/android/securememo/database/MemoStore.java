/*
 * Wraps the memo table with insert, update, delete, query, export and import operations. Memo text
 * is encrypted with CryptoUtil when a memo is added or updated, and decrypted in search, preview
 * export and textLength. Callers must call open first, because open creates the helper and the
 * writable database that every other method uses, and close when they are done. Listing methods
 * return each row as a map from column name to string value, and listAll and listByType return the
 * text still encrypted as stored.
 */
package it.mm.android.securememo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.mm.android.securememo.util.CryptoUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MemoStore{
	
	/**
	 * dbHelper and db stay null until open runs; context is used only by open to build the helper.
	 */
	private Context context;
	private MemoDbHelper dbHelper;
	private SQLiteDatabase db;
	
	public MemoStore(Context c){
		context = c;
	}
	
	/**
	 * Writes the given strings without encrypting them, so text imported through importLines is
	 * stored exactly as it appears in the imported line.
	 */
	private void insertRow(String timestamp, String type, String text){
		ContentValues cv = new ContentValues();
		cv.put("timestamp_memo", timestamp);
		cv.put("type_memo", type);
		cv.put("text_memo", text);
		db.insert("memo", null, cv);
	}
	
	private Cursor queryByType(long t){
		return db.rawQuery("SELECT _id, timestamp_memo, type_memo, text_memo FROM memo WHERE type_memo = "+
				t+" ORDER BY timestamp_memo DESC", new String[]{});
	}
	
	/**
	 * Puts higher type values first, then the newest timestamp, and uses the highest id to break
	 * ties between equal timestamps.
	 */
	private Cursor queryAll(){
		return db.rawQuery("SELECT _id, timestamp_memo, type_memo, text_memo FROM memo ORDER BY "+
				"type_memo DESC,timestamp_memo DESC,_id DESC", new String[]{});
	}
	
	/**
	 * Encrypts the text with CryptoUtil's default key and stamps the current time in milliseconds.
	 * Returns the new row id, or -1 when encryption or the insert fails, because exceptions are
	 * printed and swallowed.
	 */
	public long addMemo(int type, String text){
		
		long inserted = -1;
		
		try {
			
			text = CryptoUtil.encrypt(text);
			
			ContentValues cv = new ContentValues();
			cv.put("timestamp_memo", System.currentTimeMillis());
			cv.put("type_memo", type);
			cv.put("text_memo", text);
			inserted =  db.insert("memo", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return inserted;
		
	}
	
	/**
	 * Walks every row in queryAll order, decrypts each text and keeps rows whose text contains
	 * what, ignoring case. For example, "milk" matches a memo reading "Buy MILK", and an empty
	 * what matches every row. The maps hold the decrypted text, and a decryption failure is thrown
	 * out of the method.
	 */
	public List<Map<String,String>> search(String what) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        Cursor cur = queryAll();
 
        while (cur.moveToNext()) {
            String text = cur.getString(cur.getColumnIndex("text_memo"));
            text  = CryptoUtil.decrypt(text);
            
            if(text.toUpperCase().indexOf(what.toUpperCase())!=-1){
                Map<String,String> m = new HashMap<String,String>();
                m.put("_id", cur.getString(cur.getColumnIndex("_id")));
                m.put("timestamp_memo", cur.getString(cur.getColumnIndex("timestamp_memo")));
                m.put("type_memo", cur.getString(cur.getColumnIndex("type_memo")));
                m.put("text_memo", text);
                results.add(m);
            }
        }
        
        cur.close();
        
        return results;
	}
	
	/**
	 * In preview mode it returns readable blocks in queryAll order: decrypted, numbered from 1,
	 * with type 0 labelled Normal and any other type Urgent. Otherwise it returns one line per row
	 * in id order, as timestamp$type$text with the text still encrypted, which is the format
	 * importLines parses.
	 */
	public List<String> exportLines(boolean previewMode) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		
		List<String> lines = new ArrayList<String>();

		Cursor c;
		
		if(previewMode){
			c = db.rawQuery("SELECT _id, timestamp_memo, type_memo, text_memo " +
					"FROM memo ORDER BY type_memo DESC,timestamp_memo DESC,_id DESC", new String[]{});
			while(c.moveToNext()){
				String s = c.getString(c.getColumnIndex("text_memo"));
				String t = c.getString(c.getColumnIndex("type_memo"));
				s = CryptoUtil.decrypt(s);
				String lab = t.equals("0") ? "Normal" : "Urgent";
				// getPosition is zero-based and the additions run left to right, so position 0
				// gives 0+1 = 1 before concatenation, producing "1 - ..." rather than "01 - ...".
				s = c.getPosition()+1+" - "+lab+"\n"+s+"\n";
				lines.add(s);
			}
		}else{
			c = db.query("memo", new String[]{"_id","timestamp_memo","type_memo","text_memo"},
					null, null, null, null, "_id");
			while(c.moveToNext()){
				String s = c.getString(c.getColumnIndex("text_memo"));
				String t = c.getString(c.getColumnIndex("type_memo"));
				s = c.getString(c.getColumnIndex("timestamp_memo"))+"$"+t+"$"+s;
				lines.add(s);
			}
		}
		c.close();
	    
		return lines;
	}
	
	public void close(){
		dbHelper.close();		
	}
	
	public void deleteMemo(long id){
		db.delete("memo", "_id = ?", new String[]{id+""});
	}
	
	/**
	 * Checks and inserts each line in turn outside a transaction, so a bad line throws after the
	 * lines before it have already been inserted.
	 */
	public void importLines(List<String> lines) throws Exception{
		for(int i=0; i<lines.size(); i++){
			String l = lines.get(i);
			int n = 0;
			int t = 0;
			// Each line must hold exactly two '$' separators.
			while(t!=-1){
				t = l.indexOf("$",t);
				if(t!=-1){
					n++;
					t++;
				}
			}
			
			if(n!=2) throw new Exception("Formato file scorretto");

			// StringTokenizer skips empty tokens, so a line such as "123$$abc" passes the count
			// check but then throws NoSuchElementException at the third nextToken.
			StringTokenizer st = new StringTokenizer(l,"$");
			insertRow(st.nextToken(), st.nextToken(), st.nextToken());
		}
	}
	
	public void open(){
		dbHelper = new MemoDbHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Encrypts the new text with the default key, and changes the timestamp only when
	 * updateTimestamp is set. Returns true only if exactly one row changed, so a missing id or any
	 * encryption error gives false.
	 */
	public boolean updateMemo(long id, int type, String text, boolean updateTimestamp){
		
		boolean updated = false;
		
		try {
			
			text = CryptoUtil.encrypt(text);
			
			ContentValues cv = new ContentValues();
			if(updateTimestamp){
				cv.put("timestamp_memo", System.currentTimeMillis());
			}
			cv.put("type_memo", type);
			cv.put("text_memo", text);
			int u = db.update("memo", cv, "_id = ?", new String[]{id+""});
		
			updated = u==1;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return updated;
			
	}
	
	/**
	 * Inside one transaction, decrypts each row's text with oldKey, encrypts it with newKey and
	 * writes it back. The first failed update or exception stops the loop, and the transaction is
	 * marked successful only if every row updated, so endTransaction otherwise rolls back all
	 * changes. Returns whether the transaction was committed.
	 */
	public boolean reencryptAll(String oldKey, String newKey){
		
        db.beginTransaction();
        
        Cursor cur = queryAll();
        boolean isSuccess = true;
        
        while (cur.moveToNext()) {
            try {
            	
            	String text = cur.getString(cur.getColumnIndex("text_memo"));
						
        		text = CryptoUtil.decrypt(oldKey, text);
        		text = CryptoUtil.encrypt(newKey, text);
            	
            	ContentValues cv = new ContentValues();
        		cv.put("text_memo", text);
        		String id = cur.getString(cur.getColumnIndex("_id"));
        		long i = db.update("memo", cv, "_id = ?", new String[]{id});
        		isSuccess = i==1;
        		if(!isSuccess) break;
        		
     		} catch (Exception e) {
     			e.printStackTrace();
     			isSuccess = false;
     			break;
     		}     		
        }
        
        if(isSuccess) db.setTransactionSuccessful();

        db.endTransaction();
        
		if (cur!=null) {
			cur.close();
		}
		
		return isSuccess;
		
	}
	
	/**
	 * Returns the type and the stored, still encrypted text for the id, or an empty map when no
	 * row matches. _id and timestamp are selected but are not put in the map.
	 */
	public Map<String,String> getMemo(long id){
		
		Map<String,String> selected = new HashMap<String,String>();
		
		Cursor cur = db.query(
				"memo", 
				new String[]{"_id","timestamp_memo","type_memo","text_memo"}, 
				"_id = ?", 
				new String[]{id+""}, 
				null, 
				null, 
				null);
		
		if(cur.moveToFirst()){
			selected.put("type_memo", cur.getString(cur.getColumnIndex("type_memo")));
			selected.put("text_memo", cur.getString(cur.getColumnIndex("text_memo")));
		}
		
		cur.close();
		
		return selected;

	}
	
	/**
	 * Deleting the sqlite_sequence row restarts autoincrement ids at 1 for the next insert.
	 */
	public void deleteAll(){
		db.delete("memo", null, null);
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'memo'");
	}
	
	public int count(){
		Cursor cur = db.rawQuery("SELECT * FROM memo", null);
		int c = cur.getCount();
		cur.close();
		return c;
	}
 
	/**
	 * Returns the length of the decrypted text, or 0 when no row matches. If decryption throws, s
	 * still holds the stored text, so that text's length is returned instead.
	 */
	public int textLength(long id){

		Cursor cur = db.rawQuery("SELECT text_memo FROM memo WHERE _id = ?", new String[]{id+""});
		
		int l = 0;
		
		if(cur.moveToFirst()){
			String s = cur.getString(cur.getColumnIndex("text_memo"));
			try {
				s = CryptoUtil.decrypt(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			l = s.length();
		}
		
		cur.close();
		
		return l;	
	}
	
	public List<Map<String,String>> listAll(){
        
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        Cursor cur = queryAll();
 
        while (cur.moveToNext()) {
            Map<String,String> m = new HashMap<String,String>();
            m.put("_id", cur.getString(cur.getColumnIndex("_id")));
            m.put("timestamp_memo", cur.getString(cur.getColumnIndex("timestamp_memo")));
            m.put("type_memo", cur.getString(cur.getColumnIndex("type_memo")));
            m.put("text_memo", cur.getString(cur.getColumnIndex("text_memo")));
            results.add(m);
        }
        
        cur.close();
        
        return results;
	}
	
public List<Map<String,String>> listByType(long type){
        
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        Cursor cur = queryByType(type);
 
        while (cur.moveToNext()) {
            Map<String,String> m = new HashMap<String,String>();
            m.put("_id", cur.getString(cur.getColumnIndex("_id")));
            m.put("timestamp_memo", cur.getString(cur.getColumnIndex("timestamp_memo")));
            m.put("type_memo", cur.getString(cur.getColumnIndex("type_memo")));
            m.put("text_memo", cur.getString(cur.getColumnIndex("text_memo")));
            results.add(m);
        }
        
        cur.close();
        
        return results;
	}
	

}
