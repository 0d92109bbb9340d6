/*
 * Checks the main memo list: how seeded memos are shown, shortened and styled, plus the
 * first-start disclaimer, the failed-access warning, session expiry and the close and logout
 * buttons. Each test writes its preferences before launch, because the main screen reads them as
 * it starts. It then inspects the views or the preferences the screen left.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.mm.android.securememo.util.ActionTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * 250 'x' characters, longer than the 180 that a list row shows before it cuts a memo.
     */
    private static final String LONG = new String(new char[250]).replace('\0', 'x');

    /**
     * Builds a fresh row from the adapter, so each check sees the text as the adapter renders it
     * after the latest tap.
     */
    private TextView row(Activity main, int position) {
        ListView list = view(main, R.id.elencoMemo);
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.memo);
    }

    @Test
    public void listShowsDecryptedMemosCutAndExpandedOnTap() throws Exception {
        seed(0, "short memo");
        // Type 1 is urgent and type 0 is normal, as the row backgrounds below confirm.
        seed(1, LONG);
        returningUser().putString("textSize", "large").commit();
        Activity main = launch().get();

        assertEquals("2", ((TextView) view(main, R.id.numeroMemo)).getText().toString());
        // Urgent memos come first.
        TextView urgent = row(main, 0);
        // The 250-character memo shows its first 180 characters followed by three dots.
        assertEquals(LONG.substring(0, 180) + "...", urgent.getText().toString());
        assertEquals(R.drawable.shape_urgent, shadowOf(urgent.getBackground()).getCreatedFromResId());
        TextView normal = row(main, 1);
        assertEquals("short memo", normal.getText().toString());
        assertEquals(R.drawable.shape_normal, shadowOf(normal.getBackground()).getCreatedFromResId());
        // The large text size gives 22 scaled pixels, so the expected size is 22 times the scaled
        // density, within half a pixel.
        assertEquals(22 * main.getResources().getDisplayMetrics().scaledDensity, normal.getTextSize(), 0.5f);

        ListView list = view(main, R.id.elencoMemo);
        list.performItemClick(null, 0, 0);
        assertEquals(LONG, row(main, 0).getText().toString());
        list.performItemClick(null, 0, 0);
        // A second tap cuts the memo again: 180 characters plus "..." makes 183.
        assertEquals(183, row(main, 0).getText().length());
    }

    @Test
    public void firstStartShowsTheDisclaimerWhoseBoxStopsIt() throws Exception {
        launch();
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(string(R.string.label_disclaimer)));
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        // With the box ticked, confirming stores the disclaimer flag as false, so the disclaimer
        // is not shown on later starts.
        confirm();
        assertFalse(prefs().getBoolean("keyFlagDisclaimer", true));
    }

    @Test
    public void aFailedAccessShowsItsWarningUntilDismissed() throws Exception {
        // A freeze timestamp in the preferences is what brings up the failed-access warning.
        returningUser().putLong("keyFreeze", System.currentTimeMillis()).commit();
        Activity main = launch().get();
        assertEquals(View.VISIBLE, view(main, R.id.layoutMsgWarning).getVisibility());
        assertTrue(((TextView) view(main, R.id.msgWarning)).getText().toString().startsWith(string(R.string.label_tentativo_accesso)));
        view(main, R.id.btnCloseMsgWarning).performClick();
        assertEquals(View.GONE, view(main, R.id.layoutMsgWarning).getVisibility());
        // Dismissing the warning also removes the stored timestamp, so the warning does not return
        // on the next start.
        assertFalse(prefs().contains("keyFreeze"));
    }

    @Test
    public void anExpiredSessionShowsTheExpiredLayout() throws Exception {
        returningUser().putString("sessionExpiration", "1").commit();
        ActivityController<? extends Activity> main = launch();
        // The last action is set two minutes back, past the sessionExpiration of 1, and the pause
        // and resume make the screen check the session again.
        ActionTimer.setLastAction(System.currentTimeMillis() - 2 * 60 * 1000L);
        main.pause().resume();
        assertEquals(View.VISIBLE, view(main.get(), R.id.sessionExpired).getVisibility());
        assertEquals(View.GONE, view(main.get(), R.id.elencoMemo).getVisibility());
        // Insert does nothing but refresh the screen.
        view(main.get(), R.id.insertMemo).performClick();
        // While the session is expired, the insert tap starts no activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void closeAndLogoutFinish() throws Exception {
        Activity main = launch().get();
        view(main, R.id.buttonChiudi).performClick();
        assertTrue(main.isFinishing());
        // A second launch is needed because the first activity is already finishing.
        main = launch().get();
        view(main, R.id.btnLogout).performClick();
        assertTrue(main.isFinishing());
    }
}
