/*
 * Checks the password screen that the launcher opens once a password is set. lockedLauncher stores
 * the password, encrypted under AppConstants.defaultName, and confirms that CheckPasswordActivity
 * comes up. enter types a password, presses the button and returns the error text. The attempt
 * count and the freeze are kept in preferences, so they carry over to a new launch.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUnlockTest {

    private Activity lockedLauncher() throws Exception {
        returningUser().putBoolean("keyFlagPassword", true)
                .putString("keyPassword", CryptoUtil.encrypt(AppConstants.defaultName, "secret")).commit();
        Activity screen = launch().get();
        assertTrue(screen instanceof CheckPasswordActivity);
        return screen;
    }

    private String enter(Activity screen, String password) {
        ((EditText) view(screen, R.id.password)).setText(password);
        ((Button) view(screen, R.id.buttonEntra)).performClick();
        return ((TextView) view(screen, R.id.errorMsg)).getText().toString();
    }

    @Test
    public void withoutPasswordTheLauncherOpensTheMemoList() throws Exception {
        assertTrue(launch().get() instanceof MainActivity);
    }

    @Test
    public void rightPasswordOpensTheMemoList() throws Exception {
        Activity screen = lockedLauncher();
        enter(screen, "secret");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyAndWrongPasswordsCountDownThenLockForFiveMinutes() throws Exception {
        Activity screen = lockedLauncher();
        assertEquals(string(R.string.label_error_empty_pwd), enter(screen, ""));
        // An empty password only shows its own error and uses no attempt: the first wrong one
        // leaves 2, so three wrong entries are allowed.
        assertEquals(string(R.string.label_error_accesso) + " 2", enter(screen, "wrong"));
        assertEquals(string(R.string.label_error_accesso) + " 1", enter(screen, "wrong"));
        // The third wrong entry gives the final message with a 5-minute lock, disables the button
        // and stores keyFreeze.
        assertTrue(enter(screen, "wrong").startsWith(string(R.string.label_error_finale) + " 5 "));
        assertFalse(view(screen, R.id.buttonEntra).isEnabled());
        assertTrue(prefs().contains("keyFreeze"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The lock holds when the app starts again.
        assertFalse(view(lockedLauncher(), R.id.password).isEnabled());
    }

    @Test
    public void aStaleAttemptCountExpires() throws Exception {
        // Two failures recorded six minutes ago are treated as expired, so a wrong entry counts
        // from a fresh start and leaves 2 again, not 1.
        prefs().edit().putInt("keyNumeroTentativi", 2)
                .putLong("keyTimeTentativi", System.currentTimeMillis() - 6 * 60 * 1000L).commit();
        assertEquals(string(R.string.label_error_accesso) + " 2", enter(lockedLauncher(), "wrong"));
    }
}
