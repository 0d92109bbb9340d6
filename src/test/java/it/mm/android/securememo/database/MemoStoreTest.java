/*
 * Exercises MemoStore and CryptoUtil on a store opened fresh before each test, with AppPreferences
 * reading the test preferences. Imported lines hold three parts split by $, and re-encryption must
 * leave every row as it was if any row fails.
 */
package it.mm.android.securememo.database;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;

import it.mm.android.securememo.AppConstants;
import it.mm.android.securememo.util.AppPreferences;
import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemoStoreTest {

    private MemoStore store;

    @Before
    public void open() {
        AppPreferences.init(prefs());
        store = new MemoStore(RuntimeEnvironment.getApplication());
        store.open();
    }

    @Test
    public void importRefusesALineWithoutTwoSeparatorsKeepingTheRowsBefore() {
        // The middle line has only one separator, so import stops there with an exception; the row
        // imported before it stays, giving a count of 1.
        List<String> lines = Arrays.asList("1$0$first", "2$1", "3$0$third");
        assertThrows(Exception.class, () -> store.importLines(lines));
        assertEquals(1, store.count());
        // A line with three separators is refused as well, and nothing is added.
        assertThrows(Exception.class, () -> store.importLines(Arrays.asList("1$0$a$b")));
        assertEquals(1, store.count());
    }

    @Test
    public void reencryptionRollsEveryRowBackWhenOneFails() throws Exception {
        store.addMemo(0, "under the default key");
        // The imported row is encrypted under another key, so re-encrypting from the default key
        // fails on it and returns false; listAll must then match the snapshot taken before.
        store.importLines(Arrays.asList("5$1$" + CryptoUtil.encrypt("another key", "not readable")));
        List<Map<String, String>> before = store.listAll();
        assertFalse(store.reencryptAll(AppConstants.defaultName, "new key"));
        assertEquals(before, store.listAll());
    }

    @Test
    public void deleteAllRestartsIdsAtOne() {
        store.addMemo(0, "a");
        store.addMemo(0, "b");
        store.deleteAll();
        assertEquals(0, store.count());
        // After deleteAll, the next id handed out is 1 again.
        assertEquals(1, store.addMemo(0, "c"));
    }

    @Test
    public void memosUseTheUserKeyOnceSetAndAWrongKeyThrows() throws Exception {
        String plain = CryptoUtil.encrypt("some text");
        assertEquals("some text", CryptoUtil.decrypt(AppConstants.defaultName, plain));

        // keyKey holds the user key encrypted under the default name; from then on, encrypt
        // without a key uses the user key.
        prefs().edit().putString("keyKey", CryptoUtil.encrypt(AppConstants.defaultName, "user key")).commit();
        String cipher = CryptoUtil.encrypt("some text");
        // The cipher text holds no $, the separator that import lines are split on.
        assertFalse(cipher.contains("$"));
        assertEquals("some text", CryptoUtil.decrypt(cipher));
        assertEquals("some text", CryptoUtil.decrypt("user key", cipher));
        assertThrows(Exception.class, () -> CryptoUtil.decrypt(AppConstants.defaultName, cipher));
    }
}
