/*
 * Search screen backed by a MemoStore that is opened in onCreate and closed in onDestroy. A search
 * stores its key in searchKey and calls showResults, which rebuilds the whole list adapter from
 * memoDatabase.search. The tap handler and the return from the options screen both call
 * showResults again with that saved key. The tap handler changes highlightedId first, and the
 * adapter reads it to decide which memo is shown in full.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;

import java.util.List;
import java.util.Map;

/**
 * Search screen: lists memos matching a key, a tap expands or collapses a long memo, and a long
 * press opens the options screen for one memo. Every handler first checks ActionTimer.isSessionValid()
 * and closes the screen instead when the session has expired.
 */
public class RicercaActivity extends Activity
{

	private EditText	keyInput;
	private ImageButton	searchButton;
	private TextView	memoCountText;
	private ListView	memoList;
	private TextView	noMemoText;
	private LinearLayout	memoCountHeader;
	private SharedPreferences preferences;
	/**
	 * Last key that was searched. It stays "" until the first search, and every later refresh
	 * reruns this key.
	 */
	private String	searchKey = "";

	private MemoStore memoDatabase;

	/**
	 * Id of the one memo shown in full; -1 means none, so every long memo is truncated.
	 */
	private long	highlightedId = -1;

	/**
	 * Replaces the visible state with one of three outcomes: the no-result label, the count header
	 * plus a fresh adapter, or the error label when the search throws.
	 */
	private void showResults(String key)
	{
		try
		{

			List<Map<String,String>> result = memoDatabase.search(key);

			if (result.size() == 0)
			{
				noMemoText.setVisibility(View.VISIBLE);
				noMemoText.setText(getResources().getString(R.string.label_no_result));
				noMemoText.setTextColor(getResources().getColor(R.color.main_text_color));
				memoCountHeader.setVisibility(View.GONE);
				memoList.setVisibility(View.GONE);
			}
			else
			{
				noMemoText.setVisibility(View.GONE);
				memoCountHeader.setVisibility(View.VISIBLE);
				// Converts the count to a String, because setText(int) would treat the number as a
				// resource id.
				memoCountText.setText("" + result.size());

				SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), result, R.layout.item, new String[] { "text_memo" }, new int[] { R.id.memo })
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						View v = super.getView(position, convertView, parent);
						TextView textView = v.findViewById(R.id.memo);

						@SuppressWarnings("unchecked")
						Map<String, String> item = (Map<String, String>)getItem(position);

						String memoText = item.get("text_memo");

						// long memos are truncated unless they are the expanded one
						String text = Long.valueOf(item.get("_id")) != highlightedId && memoText.length()>180 ?
								memoText.substring(0, 180) + "..." : memoText;

						textView.setText(text);

						// A type of "0" gets the normal shape; any other value, including an
						// unknown one, gets the urgent shape.
						if (item.get("type_memo").equals("0"))
							textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_normal));
						else
							textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_urgent));

						// Any value other than "medium" or "large", including the "small" default,
						// falls back to the small appearance.
						String textSize = preferences.getString("textSize", "small");
						if(textSize.equals("medium") )
							textView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
						else if(textSize.equals("large") )
							textView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
						else
							textView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);

						// Comes after setTextAppearance because the appearance also sets a text
						// color, which would otherwise replace this one.
						textView.setTextColor(getResources().getColor(R.color.memo_text_color));

						return v;
					}
				};
				memoList.setVisibility(View.VISIBLE);
				memoList.setAdapter(adapter);
			}
		}
		catch (Exception e)
		{
			// Any failure in the search or in building the adapter ends here and hides the list.
			e.printStackTrace();

			noMemoText.setVisibility(View.VISIBLE);
			noMemoText.setText(getResources().getString(R.string.label_error_search));
			noMemoText.setTextColor(getResources().getColor(R.color.error_color));
			memoCountHeader.setVisibility(View.GONE);
			memoList.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (memoDatabase != null)
			memoDatabase.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Runs whatever the result code is, so edits made on the options screen show up in the
		// list.
		showResults(searchKey);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ricerca);

		// Fills the width but only as much height as the content needs, so the screen looks like a
		// dialog.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		memoCountHeader = findViewById(R.id.headerNumeroMemo);
		noMemoText = findViewById(R.id.noMemo);
		keyInput = findViewById(R.id.chiave);
		searchButton = findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (ActionTimer.isSessionValid())
				{
					// Refreshes the session timestamp before doing the work, so each action
					// extends the session.
					ActionTimer.setLastAction(System.currentTimeMillis());
					if (keyInput.getText().length() > 0)
					{
						searchKey = keyInput.getText().toString();
						showResults(searchKey);
					}
					else
					{
						// Only the label changes here; the previous results and the count header
						// stay visible under the error.
						noMemoText.setVisibility(View.VISIBLE);
						noMemoText.setText(getResources().getString(R.string.label_no_key));
						noMemoText.setTextColor(getResources().getColor(R.color.error_color));
					}
				}
				else
					finish();
			}
		});
		memoCountText = findViewById(R.id.numeroMemo);
		memoList = findViewById(R.id.elencoMemo);

		memoDatabase = new MemoStore(this);
		memoDatabase.open();

		memoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (ActionTimer.isSessionValid())
				{
					ActionTimer.setLastAction(System.currentTimeMillis());
					@SuppressWarnings("unchecked")
					long memoId = Long.valueOf(((Map<String, String>)parent.getItemAtPosition(position)).get("_id"));
					// Reads the length from the store rather than from the list row, which may
					// hold truncated text. Memos of 180 characters or fewer ignore the tap.
					if (memoDatabase.textLength(memoId) > 180)
					{
						// Tapping the expanded memo collapses it. Tapping another memo expands
						// that one instead, because only one id is kept.
						if (memoId == highlightedId)
							highlightedId = -1;
						else
							highlightedId = memoId;
						showResults(searchKey);
					}
				}
				else
					finish();
			}
		});

		memoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (ActionTimer.isSessionValid())
				{
					ActionTimer.setLastAction(System.currentTimeMillis());
					@SuppressWarnings("unchecked")
					long memoId = Long.valueOf(((Map<String, String>)parent.getItemAtPosition(position)).get("_id"));

					Intent intent = new Intent(getApplicationContext(), OpzioniMemoActivity.class);
					intent.putExtra("idMemo", memoId);
					// Request code 0 is not checked; onActivityResult refreshes the list whatever
					// the request.
					startActivityForResult(intent, 0);
				}
				else
					finish();
				// Returns true even when the screen is closing, so the long press is consumed and
				// no ordinary click follows it.
				return true;
			}
		});

	}
}
