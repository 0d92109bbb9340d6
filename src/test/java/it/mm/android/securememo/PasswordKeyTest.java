/*
 * Covers the password and encryption-key screens opened from the main list. Both screens have an
 * enable box, two fields that must match and not be empty, a save button and an error line; save()
 * fills the fields and reads that line. The key tests also check that stored memos are
 * re-encrypted under the new key, or moved back under the default name. Without premium, the key
 * and search buttons lead to the upgrade screen instead.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeyTest {

    /**
     * Clicks a main-list button and returns the screen it started.
     */
    private Activity screen(Activity main, int button) throws Exception {
        view(main, button).performClick();
        return follow(main).get();
    }

    /**
     * Fills both fields, presses save and returns what the error line then shows, so each call
     * checks one attempt.
     */
    private String save(Activity screen, int field1, String value1, int field2, String value2) {
        ((EditText) view(screen, field1)).setText(value1);
        ((EditText) view(screen, field2)).setText(value2);
        view(screen, R.id.buttonSalva).performClick();
        return ((TextView) view(screen, R.id.messaggio_errore)).getText().toString();
    }

    /**
     * The raw stored text of the first memo, still encrypted.
     */
    private String storedMemoText() {
        return memos().get(0).get("text_memo");
    }

    @Test
    public void passwordIsSetOnlyWhenBothFieldsMatchAndCanBeTurnedOff() throws Exception {
        returningUser().commit();
        Activity main = launch().get();
        Activity screen = screen(main, R.id.btnPassword);
        assertTrue(screen instanceof PasswordActivity);
        ((CheckBox) view(screen, R.id.flagAttiva)).setChecked(true);
        // Mismatched fields and empty fields are both rejected, and neither attempt turns the
        // password flag on.
        assertEquals(string(R.string.label_set_password_errore), save(screen, R.id.password_1, "a", R.id.password_2, "b"));
        assertEquals(string(R.string.label_error_empty_pwd), save(screen, R.id.password_1, "", R.id.password_2, ""));
        assertFalse(prefs().getBoolean("keyFlagPassword", false));
        save(screen, R.id.password_1, "pw", R.id.password_2, "pw");
        assertTrue(screen.isFinishing());
        assertTrue(prefs().getBoolean("keyFlagPassword", false));
        // The password is stored encrypted under the default name.
        assertEquals("pw", CryptoUtil.decrypt(AppConstants.defaultName, prefs().getString("keyPassword", "")));

        screen = screen(main, R.id.btnPassword);
        ((CheckBox) view(screen, R.id.flagAttiva)).setChecked(false);
        view(screen, R.id.buttonSalva).performClick();
        assertFalse(prefs().getBoolean("keyFlagPassword", true));
    }

    @Test
    public void aKeyReencryptsTheMemosAndTurningItOffRestoresTheDefault() throws Exception {
        // Premium is cached and no store answers: the key screen opens directly.
        returningUser().putBoolean("is_premium", true).commit();
        seed(0, "memo text");
        Activity main = launch().get();
        Activity screen = screen(main, R.id.btnKey);
        assertTrue(screen instanceof KeyEncryptionActivity);
        // Turning the key off when none was ever set leaves the memos under the default name.
        view(screen, R.id.buttonSalva).performClick();
        assertEquals(string(R.string.label_set_no_key), ((TextView) view(screen, R.id.messaggio_errore)).getText().toString());
        assertFalse(prefs().getBoolean("keyFlagKey", true));
        assertEquals("memo text", CryptoUtil.decrypt(AppConstants.defaultName, storedMemoText()));

        screen = screen(main, R.id.btnKey);
        ((CheckBox) view(screen, R.id.flagAttiva)).setChecked(true);
        assertEquals(string(R.string.label_set_key_errore), save(screen, R.id.key_1, "k1", R.id.key_2, "k2"));
        assertEquals(string(R.string.label_error_empty_key), save(screen, R.id.key_1, "", R.id.key_2, ""));
        assertEquals(string(R.string.label_set_key_ok), save(screen, R.id.key_1, "k1", R.id.key_2, "k1"));
        assertTrue(prefs().getBoolean("keyFlagKey", false));
        // After saving, the stored text decrypts with k1, and also through the one-argument
        // decrypt now that k1 is the key in use.
        assertEquals("memo text", CryptoUtil.decrypt("k1", storedMemoText()));
        assertEquals("memo text", CryptoUtil.decrypt(storedMemoText()));

        // The same key again is refused and leaves the memos as they are.
        String before = storedMemoText();
        screen = screen(main, R.id.btnKey);
        assertEquals(string(R.string.label_set_key_equal), save(screen, R.id.key_1, "k1", R.id.key_2, "k1"));
        assertEquals(before, storedMemoText());

        ((CheckBox) view(screen, R.id.flagAttiva)).setChecked(false);
        view(screen, R.id.buttonSalva).performClick();
        assertEquals(string(R.string.label_set_no_key), ((TextView) view(screen, R.id.messaggio_errore)).getText().toString());
        // Turning the key off clears keyKey to an empty string and puts the memo back under the
        // default name.
        assertEquals("", prefs().getString("keyKey", null));
        assertEquals("memo text", CryptoUtil.decrypt(AppConstants.defaultName, storedMemoText()));
    }

    @Test
    public void withoutPremiumKeyAndSearchOpenTheUpgrade() throws Exception {
        returningUser().commit();
        Activity main = launch().get();
        // Without the premium flag, the key and search buttons both open the upgrade screen.
        assertTrue(screen(main, R.id.btnKey) instanceof PremiumActivity);
        assertTrue(screen(main, R.id.search) instanceof PremiumActivity);
    }
}
