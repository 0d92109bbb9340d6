/*
 * Exercises the per-memo actions reached from the main list: adding, editing, deleting, sharing
 * and filtering, plus the memo cap on installs without premium. Tests seed rows, drive the screens
 * by clicks and then read the raw stored rows through memos(). They decrypt the text column to
 * check that what is stored is the ciphertext of what was typed. Screens opened from the list are
 * followed and, once finished, handed back with returnTo so the list refreshes its count.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemoJobsTest {

    /**
     * Commits the returning-user preferences first, so no first-start dialog gets in the way, then
     * launches the main list.
     */
    private ActivityController<? extends Activity> main() throws Exception {
        returningUser().commit();
        return launch();
    }

    /** Long press on the first memo opens its options. */
    private Activity options(Activity main) throws Exception {
        ListView list = view(main, R.id.elencoMemo);
        // Calls the list's long-click listener for position 0, the first memo, and follows the
        // options screen it starts.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        return follow(main).get();
    }

    @Test
    public void addingNeedsTypeAndTextThenStoresTheMemoEncrypted() throws Exception {
        ActivityController<? extends Activity> main = main();
        view(main.get(), R.id.insertMemo).performClick();
        Activity insert = follow(main.get()).get();

        // Saving with nothing filled in fails on the type first, so the text check is reached only
        // once a type is picked.
        view(insert, R.id.buttonSalva).performClick();
        assertEquals(string(R.string.label_obbligatorio_tipo), ShadowToast.getTextOfLatestToast());
        view(insert, R.id.noteUrgent).performClick();
        view(insert, R.id.buttonSalva).performClick();
        assertEquals(string(R.string.label_obbligatorio_testo), ShadowToast.getTextOfLatestToast());
        ((EditText) view(insert, R.id.memo)).setText("call the bank");
        view(insert, R.id.buttonSalva).performClick();
        assertTrue(insert.isFinishing());

        Map<String, String> row = memos().get(0);
        // The urgent choice is stored as type 1.
        assertEquals("1", row.get("type_memo"));
        // The stored text differs from the typed text but decrypts back to it.
        assertNotEquals("call the bank", row.get("text_memo"));
        assertEquals("call the bank", CryptoUtil.decrypt(row.get("text_memo")));
        returnTo(main, insert);
        assertEquals("1", ((TextView) view(main.get(), R.id.numeroMemo)).getText().toString());
    }

    @Test
    public void theFiftyMemoCapStopsFreeInstalls() throws Exception {
        // Fifty seeded memos reach the cap, so insert starts no screen and the limit message
        // appears instead.
        for (int i = 0; i < 50; i++) seed(0, "memo " + i);
        Activity main = main().get();
        view(main, R.id.insertMemo).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(string(R.string.label_max_number_memo), ((TextView) view(main, R.id.msgWarning)).getText().toString());
    }

    @Test
    public void editingLoadsTheMemoAndMoveToTopRenewsItsTime() throws Exception {
        seed(0, "old text");
        long before = Long.parseLong(memos().get(0).get("timestamp_memo"));
        // Waits a few milliseconds so the renewed timestamp can be strictly greater than the
        // seeded one.
        Thread.sleep(5);
        Activity options = options(main().get());
        view(options, R.id.modifica).performClick();
        Intent edit = shadowOf(options).getNextStartedActivity();
        // The first seeded row has id 1, and the edit intent carries that id.
        assertEquals(1, edit.getLongExtra("idMemo", -1));
        // The options screen only requested the edit screen, so the test starts that intent
        // itself.
        Activity insert = start(edit).get();

        EditText text = view(insert, R.id.memo);
        assertEquals("old text", text.getText().toString());
        // The move-to-top box is visible when an existing memo is edited.
        assertEquals(View.VISIBLE, view(insert, R.id.flagMoveTop).getVisibility());
        text.setText("new text");
        ((CheckBox) view(insert, R.id.flagMoveTop)).setChecked(true);
        view(insert, R.id.buttonSalva).performClick();

        Map<String, String> row = memos().get(0);
        assertEquals("new text", CryptoUtil.decrypt(row.get("text_memo")));
        // The type was not touched, so it stays 0.
        assertEquals("0", row.get("type_memo"));
        // Ticking move-to-top rewrites the timestamp with the save time.
        assertTrue(Long.parseLong(row.get("timestamp_memo")) > before);

        // Under another key the text can't be read: the screen shows the error, and Save is off
        // so the label can't overwrite the stored memo.
        prefs().edit().putString("keyKey", CryptoUtil.encrypt(AppConstants.defaultName, "other key")).commit();
        insert = start(edit).get();
        assertEquals(string(R.string.label_error_decryption), ((EditText) view(insert, R.id.memo)).getText().toString());
        assertFalse(view(insert, R.id.buttonSalva).isEnabled());
    }

    @Test
    public void deletingAsksThenRemovesTheMemo() throws Exception {
        seed(0, "to delete");
        Activity options = options(main().get());
        view(options, R.id.elimina).performClick();
        // Deletion waits for the confirmation dialog; confirming removes the row and closes the
        // options screen.
        confirm();
        assertTrue(memos().isEmpty());
        assertTrue(options.isFinishing());
    }

    @Test
    public void sharingSendsTheDecryptedText() throws Exception {
        seed(1, "shared secret");
        Activity options = options(main().get());
        view(options, R.id.condividi).performClick();
        Intent chooser = shadowOf(options).getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped SEND intent carries the decrypted text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("shared secret", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theFilterIsSavedAndTheListFollowsIt() throws Exception {
        seed(0, "normal");
        seed(1, "urgent");
        ActivityController<? extends Activity> main = main();
        view(main.get(), R.id.btnFilter).performClick();
        Activity filter = follow(main.get()).get();
        view(filter, R.id.radioNormali).performClick();
        view(filter, R.id.buttonSalva).performClick();
        // The normal filter is stored as 0 under keyFiltro.
        assertEquals(0, prefs().getLong("keyFiltro", -1));
        returnTo(main, filter);

        // With the normal filter, only one of the two seeded memos is counted, and the
        // active-filter label names that filter.
        assertEquals("1", ((TextView) view(main.get(), R.id.numeroMemo)).getText().toString());
        assertEquals(string(R.string.label_filtro) + ": " + string(R.string.label_filtro_normali),
                ((TextView) view(main.get(), R.id.filtroAttivo)).getText().toString());
    }
}
