/*
 * Drives the main list's options menu: rating, other apps, the contacts and disclaimer screens,
 * sharing all memos as a file and deleting all memos. It also checks the notification channel that
 * the application creates. Each menu test commits the returning-user preferences, launches the
 * list and then reads the intents, toasts or files that the menu item produced.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Activity main() throws Exception {
        returningUser().commit();
        return launch().get();
    }

    @Test
    public void rateAndOtherAppsOpenTheStoreOrSayItIsMissing() throws Exception {
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.menuVoto);
        // Rating opens a market URI that names the app's package.
        assertEquals(Uri.parse("market://details?id=it.mm.android.securememo"), shadowOf(main).getNextStartedActivity().getData());

        // With activity checking on, an intent that no activity handles cannot be started, so the
        // other-apps item falls back to its error toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menuAltreApp);
        assertEquals(string(R.string.error_market_google), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsAndDisclaimerOpenTheirScreens() throws Exception {
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.menuContatti);
        Activity contacts = follow(main).get();
        view(contacts, R.id.buttonEmail).performClick();
        // The email button starts a chooser, and its wrapped intent carries the contact address.
        Intent send = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(main).clickMenuItem(R.id.menuDisclaimer);
        Activity disclaimer = follow(main).get();
        assertTrue(texts(disclaimer.getWindow().getDecorView()).contains(string(R.string.label_disclaimer)));
        view(disclaimer, R.id.buttonOk).performClick();
        assertTrue(disclaimer.isFinishing());
    }

    @Test
    public void shareAllSendsAFileOfTheDecryptedMemos() throws Exception {
        seed(1, "first secret");
        // An app on the device that takes shared text.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // Registers that activity with a filter for plain-text SEND in the default category, so a
        // plain-text share can resolve to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.menuShare);
        // Sharing waits for a confirmation dialog.
        confirm();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served by the app's file provider, so the test reads it back through the
        // content resolver.
        assertEquals("it.mm.android.securememo.fileprovider", file.getAuthority());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(main.getContentResolver().openInputStream(file)))) {
            // The seeded urgent memo is written as the heading line "1 - Urgent" followed by its
            // decrypted text.
            assertEquals("1 - Urgent", reader.readLine());
            assertEquals("first secret", reader.readLine());
        }
    }

    @Test
    public void deleteAllEmptiesTheListAfterConfirming() throws Exception {
        seed(0, "a");
        seed(0, "b");
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.menuSvuota);
        confirm();
        // After confirming, the memo counter drops to 0.
        assertEquals("0", ((TextView) view(main, R.id.numeroMemo)).getText().toString());
    }

    @Test
    public void theApplicationCreatesTheNotificationChannel() {
        // No activity is launched here: the application alone has registered the channel named
        // default.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("default"));
    }
}
