/*
 * Drives the memo search screen under Robolectric. Memos are seeded through AppHost, and the main
 * screen's search button opens RicercaActivity. The search helper types a key, runs it, and reads
 * back either the no-result message or the match count. Matched rows are then read through the
 * list adapter, expanded by a click and opened by a long click.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * "needle " plus 200 'y' characters makes 207 in all, long enough that the list row shows the
     * memo shortened.
     */
    private static final String LONG = "needle " + new String(new char[200]).replace('\0', 'y');

    private String search(Activity screen, String key) {
        ((EditText) view(screen, R.id.chiave)).setText(key);
        view(screen, R.id.search).performClick();
        TextView none = view(screen, R.id.noMemo);
        // The no-memo label is visible for an empty key or for no match; otherwise the count label
        // holds the number of matches.
        return none.getVisibility() == View.VISIBLE ? none.getText().toString()
                : ((TextView) view(screen, R.id.numeroMemo)).getText().toString();
    }

    private String row(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.memo)).getText().toString();
    }

    @Test
    public void searchMatchesDecryptedTextIgnoringCase() throws Exception {
        returningUser().putBoolean("is_premium", true).commit();
        seed(0, "Buy MILK");
        long longId = seed(1, LONG);
        seed(0, "something else");
        Activity main = launch().get();
        view(main, R.id.search).performClick();
        Activity screen = follow(main).get();
        assertTrue(screen instanceof RicercaActivity);

        assertEquals(string(R.string.label_no_key), search(screen, ""));
        assertEquals(string(R.string.label_no_result), search(screen, "zzz"));
        assertEquals("1", search(screen, "milk"));
        ListView list = view(screen, R.id.elencoMemo);
        assertEquals("Buy MILK", row(list));

        assertEquals("1", search(screen, "NEEDLE"));
        // Collapsed, the 207-character memo shows as 183 characters; the item click at position 0
        // below shows it whole.
        assertEquals(183, row(list).length());
        list.performItemClick(null, 0, 0);
        assertEquals(LONG, row(list));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // -1 is the default, so a missing idMemo extra would fail against the seeded id.
        assertEquals(longId, shadowOf(screen).getNextStartedActivity().getLongExtra("idMemo", -1));
    }
}
