/*
 * Checks how the premium state settled at start-up drives the main list and the upgrade screen.
 * With bindStore a billing store answers; without it, setup fails. settledMain waits until setup
 * has called back either way, because only then do the premium button and the ad container change.
 * The cached is_premium and price preferences keep the state across starts when setup fails or the
 * device is offline, and a store answer with no purchase resets the premium-only settings and the
 * key. An install from another store is checked on its own: no cap, no ads, and direct access to
 * key and search.
 */
package it.mm.android.securememo;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import it.mm.android.securememo.premium.PremiumManager;
import it.mm.android.securememo.util.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The product id that the upgrade asks the store for; the store's price for it is shown on the
     * upgrade button.
     */
    private static final String SKU = "it.mm.android.securememo.premium";

    /** The memo list once the premium setup has called back. */
    private ActivityController<? extends Activity> settledMain() throws Exception {
        ActivityController<? extends Activity> main = launch();
        View premium = view(main.get(), R.id.premium);
        View ads = view(main.get(), R.id.adContainerView);
        // Setup has called back once the premium button shows or the ads are hidden; both views
        // are fetched once, before waitFor polls this condition.
        waitFor(() -> premium.getVisibility() == View.VISIBLE || ads.getVisibility() == View.GONE);
        return main;
    }

    private String upgrade(Activity screen) {
        view(screen, R.id.btnUpgrade).performClick();
        // Returns the premium error text that the click leaves, which says why the purchase could
        // not start.
        return ((TextView) view(screen, R.id.premiumError)).getText().toString();
    }

    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void setupThroughTheStoreComesBackUnpaidAndShowsAds() throws Exception {
        bindStore();
        returningUser().commit();
        ActivityController<? extends Activity> main = settledMain();
        assertTrue(PremiumManager.isReady());
        assertFalse(PremiumManager.isPremium());
        ImageView key = view(main.get(), R.id.btnKey);
        // The key button shows its off icon when the user is not premium.
        assertEquals(R.drawable.key_off, shadowOf(key.getDrawable()).getCreatedFromResId());
        FrameLayout ads = view(main.get(), R.id.adContainerView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The ad container holds an ad view as its first child.
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // The interstitial shows after an insert once there is more than one memo.
        for (int memo = 1; memo <= 2; memo++) {
            view(main.get(), R.id.insertMemo).performClick();
            Activity insert = follow(main.get()).get();
            view(insert, R.id.noteNormal).performClick();
            ((EditText) view(insert, R.id.memo)).setText("memo " + memo);
            view(insert, R.id.buttonSalva).performClick();
            returnTo(main, insert);
            Dialog ad = dialog();
            // A dialog counts as the interstitial only when its only text is "Ad"; it must appear
            // after the second insert and not after the first.
            assertEquals(memo == 2, ad != null && texts(ad.getWindow().getDecorView()).equals("Ad\n"));
        }
    }

    @Test
    public void upgradeShowsThePriceAndAPurchaseScreenWithoutPaymentIsAnError() throws Exception {
        // The store lists the premium item at 1.99, and the upgrade button appends that price to
        // its label.
        bindStore().addItem(SKU, "1.99");
        returningUser().commit();
        Activity main = settledMain().get();
        view(main, R.id.premium).performClick();
        Activity screen = follow(main).get();
        assertEquals(string(R.string.btn_upgrade) + " - 1.99", ((Button) view(screen, R.id.btnUpgrade)).getText().toString());

        upgrade(screen);
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        // The purchase is launched through an intent sender; its saved intent is started by hand
        // so the purchase screen's result can be passed back to the upgrade screen.
        Intent purchaseScreen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Activity store = start(purchaseScreen).get();
        // The purchase screen closes at once without a payment, and its result goes to the upgrade
        // screen's onActivityResult.
        assertTrue(store.isFinishing());
        shadowOf(screen).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        assertEquals(string(R.string.label_purchase_premium_error), ((TextView) view(screen, R.id.premiumError)).getText().toString());
        assertFalse(PremiumManager.isPremium());
    }

    @Test
    public void upgradeOfflineOrWithoutStoreSaysWhy() throws Exception {
        returningUser().commit();
        Activity main = settledMain().get();
        view(main, R.id.premium).performClick();
        Activity screen = follow(main).get();
        // Without a bound store the upgrade reports a billing error; once offline it reports the
        // offline error instead.
        assertEquals(string(R.string.label_purchase_premium_error_iab), upgrade(screen));
        offline();
        assertEquals(string(R.string.label_purchase_premium_error_offline), upgrade(screen));
    }

    @Test
    public void aCachedPremiumFlagSurvivesAFailedSetupAndOfflineStarts() throws Exception {
        returningUser().putBoolean("is_premium", true).putString("price", "2.49").commit();
        Activity main = settledMain().get();
        assertTrue(PremiumManager.isPremium());
        // When setup fails, the cached flag alone hides the premium button and the ads.
        assertEquals(View.GONE, view(main, R.id.premium).getVisibility());
        assertEquals(View.GONE, view(main, R.id.adContainerView).getVisibility());

        offline();
        // A second start while offline keeps both the cached flag and the cached price.
        settledMain();
        assertTrue(PremiumManager.isPremium());
        assertEquals("2.49", PremiumManager.getPrice());
    }

    @Test
    public void noPurchaseRevertsThePremiumSettingsAndTheKey() throws Exception {
        seed(0, "memo");
        returningUser().putBoolean("is_premium", true).commit();
        Activity main = settledMain().get();
        // A key set while premium.
        view(main, R.id.btnKey).performClick();
        Activity key = follow(main).get();
        ((android.widget.CheckBox) view(key, R.id.flagAttiva)).setChecked(true);
        ((EditText) view(key, R.id.key_1)).setText("k");
        ((EditText) view(key, R.id.key_2)).setText("k");
        view(key, R.id.buttonSalva).performClick();
        // Premium-only settings are written directly, so their reset can be observed.
        prefs().edit().putBoolean("enableBackup", true).putString("sessionExpiration", "30").putString("textSize", "large").commit();

        // On the next start the store answers, with no purchase.
        bindStore();
        // With the store answering and no purchase, setup turns backup off, sets session expiry to
        // 5, text size to small and clears the key, and the memo ends up under the default name.
        settledMain();
        assertTrue(PremiumManager.isReady());
        assertFalse(PremiumManager.isPremium());
        assertFalse(prefs().getBoolean("enableBackup", true));
        assertEquals("5", prefs().getString("sessionExpiration", ""));
        assertEquals("small", prefs().getString("textSize", ""));
        assertEquals("", prefs().getString("keyKey", null));
        assertEquals("memo", CryptoUtil.decrypt(AppConstants.defaultName, memos().get(0).get("text_memo")));
    }

    @Test
    public void anAmazonInstallHasNoCapNoAdsAndOpensKeyAndSearch() throws Exception {
        // Marks the app as installed by another store, which takes it off the premium path.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        // Fifty memos block insert on other installs, so reaching the insert screen shows there is
        // no cap here.
        for (int i = 0; i < 50; i++) seed(0, "memo " + i);
        returningUser().commit();
        Activity main = launch().get();
        assertEquals(View.GONE, view(main, R.id.premium).getVisibility());
        assertEquals(View.GONE, view(main, R.id.adContainerView).getVisibility());
        view(main, R.id.insertMemo).performClick();
        assertTrue(follow(main).get() instanceof InsertMemoActivity);
        view(main, R.id.btnKey).performClick();
        assertTrue(follow(main).get() instanceof KeyEncryptionActivity);
        view(main, R.id.search).performClick();
        assertTrue(follow(main).get() instanceof RicercaActivity);
    }
}
