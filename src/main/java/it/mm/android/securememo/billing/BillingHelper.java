/*
 * Binds the store's billing service and checks that it supports in-app items, then runs inventory
 * queries and purchase flows against it, reporting each outcome as an ErrorDetail. startSetup has
 * to connect first, because both operations need the bound service. beginOperation then lets one
 * operation run at a time through the operationRunning flag. Inventory queries run on a new thread
 * and post their result to the main looper, where the flag is cleared. A purchase flow stays open
 * until handleActivityResult or release clears it. Each purchase the store returns must pass an
 * RSA signature check before a Purchase is built.
 */
package it.mm.android.securememo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import it.mm.android.securememo.exceptions.CodedException;
import it.mm.android.securememo.exceptions.ErrorDetail;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service, version 3 of its protocol. Only one asynchronous
 * operation (inventory query or purchase flow) runs at a time: it ends when its listener is
 * called, or when release() is called.
 */
public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(ErrorDetail result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(ErrorDetail result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(ErrorDetail result, Purchase purchase);
    }

    /**
     * This protocol version is passed to every service call, and isBillingSupported must answer 0
     * for it during setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final String base64PublicKey;
    /**
     * The inventory thread posts its result through this handler, so the listener runs and
     * operationRunning is cleared on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects; null before that and after a disconnect. beginOperation
     * refuses to start while it is null.
     */
    private IInAppBillingService service;
    /**
     * True from beginOperation until the result is posted back, the purchase result is handled, a
     * purchase start fails, or release() is called.
     */
    private boolean operationRunning;
    /**
     * The request code and listener of the open purchase flow. handleActivityResult matches
     * results against this code and ignores them while the listener is null.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        // The explicit package restricts the bind to the store's own service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // This runs asynchronously after startSetup returns, so on success the listener
                // hears the outcome only from here.
                service = IInAppBillingService.Stub.asInterface(binder);
                ErrorDetail result;
                try {
                    int code = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    // Any nonzero answer from the store is passed on unchanged as the failure
                    // code.
                    result = code == 0 ? new ErrorDetail(0, "Setup successful.")
                            : new ErrorDetail(code, "In-app billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new ErrorDetail(-1001, "Remote exception during setup.");
                }
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, new operations fail in beginOperation with -1011 until
                // onServiceConnected sets the service again.
                service = null;
            }
        };

        // When no service answers the intent or binding fails, the listener is called at once with
        // code 3, and no connection callback follows.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new ErrorDetail(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Ends the asynchronous operation in progress, so that the next one can start.
     */
    public void release() {
        // Clearing the listener also makes handleActivityResult ignore a purchase result that
        // arrives after the release.
        operationRunning = false;
        purchaseListener = null;
    }

    private void beginOperation(String name) throws CodedException {
        // The in-progress check comes first, so a second call while an operation runs gets -1010
        // even if the service has since gone.
        if (operationRunning) {
            throw new CodedException(-1010, "Can't start " + name + ": another operation is in progress.");
        }
        if (service == null) {
            throw new CodedException(-1011, "Can't start " + name + ": billing is not set up.");
        }
        operationRunning = true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final OnInventoryListener listener) {
        try {
            // A refused start is reported to the listener at once, on the calling thread, with a
            // null inventory.
            beginOperation("inventory query");
        } catch (CodedException e) {
            listener.onQueryInventoryFinished(e.getDetail(), null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = null;
                // Starts as success and is replaced only if queryInventory throws; in that case
                // the inventory stays null.
                ErrorDetail result = new ErrorDetail(0, "Inventory refresh successful.");
                try {
                    inventory = queryInventory(querySkuDetails, skus);
                } catch (CodedException e) {
                    result = e.getDetail();
                }
                final Inventory inv = inventory;
                final ErrorDetail res = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared just before the listener runs, so the listener can
                        // start the next operation.
                        operationRunning = false;
                        listener.onQueryInventoryFinished(res, inv);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws CodedException {
        Inventory inventory = new Inventory();
        try {
            String token = null;
            // Owned items come back in pages. A null token asks for the first page, and each
            // reply's continuation token fetches the next until the token is null or empty.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, token);
                checkResponse(owned, "Error querying owned items.");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signature lists are parallel: entry i of one is signed by entry i of
                // the other. A single purchase that fails verification throws and fails the whole
                // query.
                for (int i = 0; data != null && i < data.size(); i++) {
                    inventory.add(verifiedPurchase(data.get(i), signatures.get(i)));
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && !token.isEmpty());

            // Item details are fetched only when they are asked for and at least one sku is given.
            if (querySkuDetails && skus != null && !skus.isEmpty()) {
                Bundle request = new Bundle();
                // The list is copied into an ArrayList because putStringArrayList takes that type.
                request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, request);
                checkResponse(details, "Error querying item details.");
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                for (int i = 0; list != null && i < list.size(); i++) {
                    inventory.add(new SkuDetails(list.get(i)));
                }
            }
        } catch (RemoteException e) {
            // Remote failures map to -1001 and unparsable JSON to -1002, matching the codes used
            // in setup and in handleActivityResult.
            throw new CodedException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new CodedException(-1002, "Bad response from the store.", e);
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        try {
            beginOperation("purchase flow");
        } catch (CodedException e) {
            listener.onPurchaseFinished(e.getDetail(), null);
            return;
        }

        try {
            // The returned Bundle carries the store's purchase screen as a PendingIntent under
            // BUY_INTENT.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            checkResponse(buy, "Unable to buy item.");
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the screen starts, so a result that
            // comes back can be matched.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The store screen reports to the activity's result callback. The operation stays
            // running until handleActivityResult or release ends it.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (CodedException e) {
            // A failed start releases the operation before reporting, so the listener can start
            // another operation.
            release();
            listener.onPurchaseFinished(e.getDetail(), null);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            release();
            listener.onPurchaseFinished(new ErrorDetail(-1004, "Unable to start the purchase screen."), null);
        }
    }

    /**
     * Returns false for another request code. Otherwise reports the purchase, or the failure, to
     * the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: the code may belong to another request, and a released flow has
        // no listener.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The listener is copied because release() nulls the field. Releasing before the callback
        // lets the listener begin a new operation.
        OnPurchaseFinishedListener listener = purchaseListener;
        release();

        Purchase purchase = null;
        ErrorDetail result = new ErrorDetail(0, "Purchase successful.");
        try {
            if (data == null) {
                throw new CodedException(-1002, "No data in the purchase result.");
            }
            // A missing RESPONSE_CODE reads as 0, so the verdict then rests on resultCode alone.
            int code = responseCode(data.getExtras());
            if (resultCode == Activity.RESULT_CANCELED) {
                throw new CodedException(-1005, "Purchase canceled.");
            }
            // For example, RESULT_OK with code 7 reports 7, while any result other than OK or
            // CANCELED with code 0 reports -1006.
            if (resultCode != Activity.RESULT_OK || code != 0) {
                throw new CodedException(code != 0 ? code : -1006, "Problem purchasing item.");
            }
            // Missing purchase data or signature extras fail verification with -1003.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (CodedException e) {
            result = e.getDetail();
        } catch (JSONException e) {
            result = new ErrorDetail(-1002, "Bad purchase data.");
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    private void checkResponse(Bundle bundle, String message) throws CodedException {
        int code = responseCode(bundle);
        if (code != 0) {
            throw new CodedException(code, message);
        }
    }

    /**
     * The store leaves the code out when it is 0, and may send it as an int or a long.
     */
    private static int responseCode(Bundle bundle) {
        // A null Bundle, a missing key or a non-numeric value all give 0. intValue reads both
        // Integer and Long.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private Purchase verifiedPurchase(String json, String signature) throws CodedException, JSONException {
        // Verification comes before parsing, so JSON that fails the signature check never becomes
        // a Purchase.
        if (json == null || signature == null || !verify(json, signature)) {
            throw new CodedException(-1003, "Purchase signature verification failed.");
        }
        return new Purchase(json);
    }

    /**
     * SHA1withRSA over the purchase JSON, against the X.509 key given in Base64.
     */
    private boolean verify(String json, String signature) {
        try {
            // The public key is decoded and rebuilt on each call; nothing is cached.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
