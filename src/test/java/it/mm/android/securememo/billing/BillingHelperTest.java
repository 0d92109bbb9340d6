/*
 * Checks BillingHelper against the bound store service. startSetup reports asynchronously, so
 * tests wait for its result. launchPurchaseFlow then stays pending until handleActivityResult
 * delivers the store's answer for the same request code. Purchase data is accepted only when its
 * signature verifies against the base64 public key given to the constructor, and the helper runs
 * one flow at a time until release.
 */
package it.mm.android.securememo.billing;

import static it.mm.android.securememo.AppHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import it.mm.android.securememo.exceptions.ErrorDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private static final String JSON = "{\"productId\":\"it.mm.android.securememo.premium\",\"purchaseState\":0}";

    /**
     * One-element arrays let the listener lambdas hand their results back to the test.
     */
    private final ErrorDetail[] result = new ErrorDetail[1];
    private final Purchase[] bought = new Purchase[1];

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and base64-encodes the result without line breaks,
     * the form the helper checks against the matching public key.
     */
    private static String sign(KeyPair keys, String json) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private void purchase(BillingHelper helper, Activity activity) {
        // Only result is cleared; bought keeps the last purchase unless the listener overwrites
        // it.
        result[0] = null;
        helper.launchPurchaseFlow(activity, "it.mm.android.securememo.premium", 10001, (r, p) -> {
            result[0] = r;
            bought[0] = p;
        }, "");
    }

    private static Intent answer(String json, String signature) {
        // RESPONSE_CODE 0 is the store's OK code, so the outcome turns on the purchase data and
        // its signature.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void onlyPurchasesSignedWithTheAppKeyAreAccepted() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        bindStore();
        helper.startSetup(r -> result[0] = r);
        waitFor(() -> result[0] != null);
        assertTrue(result[0].isSuccess());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        purchase(helper, activity);
        // A launched flow reports nothing until handleActivityResult gets its answer.
        assertNull(result[0]);
        // Request code 5 is not the pending 10001, so the call returns false and the flow stays
        // open for the next line.
        assertFalse(helper.handleActivityResult(5, Activity.RESULT_OK, answer(JSON, sign(keys, JSON))));
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, answer(JSON, sign(keys, JSON))));
        assertTrue(result[0].isSuccess());
        assertEquals("it.mm.android.securememo.premium", bought[0].getSku());
        assertEquals(0, bought[0].getPurchaseState());

        purchase(helper, activity);
        String forged = JSON.replace("premium", "other");
        // The data now names another product while the signature is still that of the original
        // JSON, so verification fails. The listener is called with a failure and a null purchase,
        // which replaces the earlier purchase in bought.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, answer(forged, sign(keys, JSON))));
        assertTrue(result[0].isFailure());
        assertNull(bought[0]);
    }

    @Test
    public void oneOperationAtATimeUntilReleased() throws Exception {
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(), "");
        bindStore();
        helper.startSetup(r -> result[0] = r);
        waitFor(() -> result[0] != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        purchase(helper, activity);
        assertNull(result[0]);
        purchase(helper, activity);
        // A second launch while the first is pending fails at once; after release, a new launch
        // waits again.
        assertTrue(result[0].isFailure());
        helper.release();
        purchase(helper, activity);
        assertNull(result[0]);
    }

    @Test
    public void withoutTheStoreSetupFails() {
        new BillingHelper(RuntimeEnvironment.getApplication(), "").startSetup(r -> result[0] = r);
        // Without the bound store, the failure is reported before startSetup returns, so no wait
        // is needed.
        assertTrue(result[0].isFailure());
    }
}
