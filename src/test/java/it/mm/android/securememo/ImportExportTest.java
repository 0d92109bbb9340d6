/*
 * Drives the import/export screen under Robolectric: each test seeds memos or files, opens the
 * screen from the main list, clicks export or import and reads the status message the screen
 * shows. Export writes a backup into the SecureMemo folder on external storage, and the file name
 * follows the success label in the message. Import opens a file picker, and the picker's choice or
 * dismissal is reported back to the import/export screen. The tests share state through the
 * database, the preferences and that folder, so each test starts by committing the returning-user
 * preferences before launching.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Opens the import/export screen from the main list and returns its controller, so a test can
     * later hand a finished picker back to it with returnTo.
     */
    private ActivityController<Activity> screen() throws Exception {
        returningUser().commit();
        Activity main = launch().get();
        view(main, R.id.btnImportExport).performClick();
        return follow(main);
    }

    /**
     * Clicks an action, accepts the dialog through confirm() and returns the text of the message
     * line; tests that expect a picker call follow afterwards.
     */
    private String choose(Activity screen, int label) {
        view(screen, label).performClick();
        confirm();
        return ((TextView) view(screen, R.id.msgImportExport)).getText().toString();
    }

    /**
     * The folder under external storage that export writes to and import lists; the bad-file test
     * creates it itself because no export ran there.
     */
    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), "SecureMemo");
    }

    @Test
    public void exportWritesTheBackupFileAndShowsItsName() throws Exception {
        seed(0, "first");
        seed(1, "second");
        Activity screen = screen().get();
        String message = choose(screen, R.id.esporta);
        assertTrue(message.startsWith(string(R.string.label_export_ok)));
        // The message is the success label, a newline and then the file name, so the name is
        // everything after the first newline.
        String name = message.substring(message.indexOf('\n') + 1);
        // Two seeded memos give two lines, one line per memo in the backup.
        assertEquals(2, Files.readAllLines(new File(folder(), name).toPath()).size());
    }

    @Test
    public void exportWithoutMemosOrStorageSaysSo() throws Exception {
        Activity screen = screen().get();
        assertEquals(string(R.string.label_export_no_memo), choose(screen, R.id.esporta));
        // The no-memo case is checked first, because once storage is removed both export and
        // import report the missing card instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(string(R.string.label_import_export_no_sd), choose(screen, R.id.esporta));
        assertEquals(string(R.string.label_import_export_no_sd), choose(screen, R.id.importa));
    }

    @Test
    public void importReadsTheChosenFileBack() throws Exception {
        seed(0, "kept memo");
        ActivityController<Activity> screen = screen();
        choose(screen.get(), R.id.esporta);
        // Empties the database directly, so a memo found after the import can only come from the
        // backup file.
        MemoStore store = new MemoStore(RuntimeEnvironment.getApplication());
        store.open();
        store.deleteAll();
        store.close();

        choose(screen.get(), R.id.importa);
        Activity files = follow(screen.get()).get();
        ListView list = view(files, R.id.listFiles);
        // The folder holds only the file exported above, so the list has one entry.
        assertEquals(1, list.getCount());
        // Back pressed while the import runs leaves the screen open until the import ends.
        List<Runnable> running = new ArrayList<>();
        // Queued runnables hold the import task, so the back press is tested while the import is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        list.performItemClick(null, 0, 0);
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(files.isFinishing());
        // Running the queued task lets the import end, and the picker then finishes itself.
        running.forEach(Runnable::run);
        waitFor(files::isFinishing);
        // Hands the picker's result back to the import/export screen so it can show the outcome.
        returnTo(screen, files);

        assertEquals(string(R.string.label_import_ok), ((TextView) view(screen.get(), R.id.msgImportExport)).getText().toString());
        // The stored text is encrypted, so it is decrypted before the comparison.
        assertEquals("kept memo", CryptoUtil.decrypt(memos().get(0).get("text_memo")));
    }

    @Test
    public void importReportsBadFileBackAndMissingFiles() throws Exception {
        ActivityController<Activity> screen = screen();
        // With no file in the folder, import reports that there is no file and opens no picker.
        assertEquals(string(R.string.label_import_no_file), choose(screen.get(), R.id.importa));

        // The only entry is a text file that is not a backup, so the click on position 0 picks it.
        folder().mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder(), "bad.txt"))) {
            writer.write("not a backup\n");
        }
        choose(screen.get(), R.id.importa);
        Activity files = follow(screen.get()).get();
        ((ListView) view(files, R.id.listFiles)).performItemClick(null, 0, 0);
        waitFor(files::isFinishing);
        returnTo(screen, files);
        assertEquals(string(R.string.label_import_error), ((TextView) view(screen.get(), R.id.msgImportExport)).getText().toString());

        choose(screen.get(), R.id.importa);
        files = follow(screen.get()).get();
        // Back on an idle picker finishes it with result code 2, which the screen shows as a
        // cancelled import.
        files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(files).getResultCode());
        returnTo(screen, files);
        assertEquals(string(R.string.label_import_cancelled), ((TextView) view(screen.get(), R.id.msgImportExport)).getText().toString());

        // Closed another way (a tap outside the list), nothing is imported: it reports cancelled too.
        choose(screen.get(), R.id.importa);
        files = follow(screen.get()).get();
        files.finish();
        returnTo(screen, files);
        assertEquals(string(R.string.label_import_cancelled), ((TextView) view(screen.get(), R.id.msgImportExport)).getText().toString());
    }
}
