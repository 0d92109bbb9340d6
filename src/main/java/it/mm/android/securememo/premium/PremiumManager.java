/*
 * Tracks whether the premium upgrade is owned, keeping its state in static fields shared by every
 * caller. init must run first: it stores the context and prefs and then calls setup. When offline,
 * setup restores the saved flag and price; otherwise it starts BillingHelper, queries the
 * inventory for the premium SKU, saves the outcome to PremiumPrefs and invokes the callback. When
 * the inventory shows the item is not owned, premium-only settings are reset and memos are
 * re-encrypted with the default key. purchase proceeds only after an inventory query has
 * succeeded.
 */
package it.mm.android.securememo.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import it.mm.android.securememo.AppConstants;
import it.mm.android.securememo.alarms.BackupScheduler;
import it.mm.android.securememo.billing.BillingHelper;
import it.mm.android.securememo.exceptions.ErrorDetail;
import it.mm.android.securememo.billing.Inventory;
import it.mm.android.securememo.billing.Purchase;
import it.mm.android.securememo.billing.SkuDetails;
import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.CryptoUtil;

import java.util.Arrays;

public class PremiumManager {

    /**
     * ready becomes true only after a successful inventory query, and purchased reflects only the
     * outcome of purchase attempts.
     */
    private static Context context;
    private static BillingHelper billingHelper;
    private static boolean premium;
    private static String price;
    private static boolean ready;
    private static boolean purchased;
    private static PremiumPrefs premiumPrefs;

    /**
     * If setup has not reached ready, it returns at once with purchased false. Otherwise it
     * launches the flow with request code 10001, and the listener sets and saves premium only for
     * a successful result on the premium SKU.
     */
    public static void purchase(final Activity activity){

        if(!PremiumManager.isReady()){
            purchased = false;
            return;
        }

        billingHelper.release();
        billingHelper.launchPurchaseFlow(activity, "it.mm.android.securememo.premium", 10001,
                new BillingHelper.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(ErrorDetail result, Purchase purchase) {

                        if (result.isFailure()) {
                            Log.e("SecureMemo", "Purchasing error: "+result);
                            purchased = false;
                            return;
                        }else{

                            // A purchase result for any other SKU leaves every flag untouched.
                            if (!purchase.getSku().equals("it.mm.android.securememo.premium")) return;

                            purchased = true;
                            premium = true;
                            premiumPrefs.setPremium(true);

                        }

                    }
                }, "");

    }

    public static void init(Context c, SetupCallback callback){
        context = c;
        premiumPrefs = new PremiumPrefs(c);
        setup(callback);
    }

    /**
     * ready is cleared first, so purchase is refused until this run's inventory query succeeds.
     * Offline runs and failed setups leave it false.
     */
    private static void setup(final SetupCallback callback){

        PremiumManager.ready = false;

        // Offline, the last saved flag and price are used without creating billingHelper.
        if(!isNetworkAvailable()){
            premium = premiumPrefs.isPremium();
            price = premiumPrefs.getPrice();
            if(callback!=null) callback.onSetupFinished();
        }else{
            KeyProvider k = new KeyProvider();
            billingHelper = new BillingHelper(PremiumManager.context, k.getKey());

            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(ErrorDetail result) {
                    if (result.isSuccess()) {

                        String[] skus = {"it.mm.android.securememo.premium"};

                        billingHelper.release();
                        billingHelper.queryInventoryAsync(true, Arrays.asList(skus),
                                new BillingHelper.OnInventoryListener() {
                                    @Override
                                    public void onQueryInventoryFinished(ErrorDetail result, Inventory inv) {

                                        // On an inventory failure, a saved premium flag is kept.
                                        // Only a user not already marked premium has the flag and
                                        // price reset and saved.
                                        if (result.isFailure()) {

                                            if(!premiumPrefs.isPremium()){
                                                Log.e("SecureMemo", "Inventory error: "+result);
                                                premium = false;
                                                price = "";
                                                premiumPrefs.setPremium(premium);
                                                premiumPrefs.setPrice(price);
                                            }else{
                                                premium = true;
                                                price = premiumPrefs.getPrice();
                                            }

                                            if(callback!=null) callback.onSetupFinished();
                                            return;

                                        } else {

                                            ready = true;

                                            SkuDetails skuDetails = inv.getSkuDetails("it.mm.android.securememo.premium");
                                            if(skuDetails!=null)
                                                price = skuDetails.getPrice();

                                            Purchase purchase = inv.getPurchase("it.mm.android.securememo.premium");
                                            if(purchase!=null){

                                                // State 0 grants premium and states 1 and 2 revoke
                                                // it. Any other value is logged and then falls
                                                // through into the 1 and 2 case, so it also revokes
                                                // premium and resets the settings.
                                                switch (purchase.getPurchaseState()){

                                                    case 0:
                                                        premium = true;
                                                        break;

                                                    default:
                                                        Log.e("SecureMemo", "Stato acquisto non gestito. Versione BASE.");

                                                    case 1:
                                                    case 2:
                                                        PremiumManager.resetLegacySettings();
                                                        premium = false;

                                                }

                                            }else{
                                                // No purchase record counts as not owned.
                                                PremiumManager.resetLegacySettings();
                                                premium = false;
                                            }

                                            // Both values are saved so that the offline branch of
                                            // a later setup can restore them.
                                            premiumPrefs.setPrice(price);
                                            premiumPrefs.setPremium(premium);

                                            if(callback!=null) callback.onSetupFinished();

                                        }

                                    }
                                }
                        );

                    } else {

                        // When setup fails, a saved premium flag is kept, as in the inventory
                        // failure branch.
                        if(!premiumPrefs.isPremium()){
                            Log.e("SecureMemo", "IAB setup error: "+result);
                            premium = false;
                            price = "";
                            premiumPrefs.setPremium(premium);
                            premiumPrefs.setPrice(price);
                        }else{
                            premium = true;
                            price = premiumPrefs.getPrice();
                        }

                        if(callback!=null) callback.onSetupFinished();

                    }
                }
            });
        }

    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs the context stored by init, and returns false when there is no active network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo==null) return false;
        return activeNetworkInfo.isConnected();
    }

    static void resetLegacySettings(){
        revertLegacySettings();
    }

    // Turns off premium-only settings and re-encrypts the memos with the default key.
    private static void revertLegacySettings(){

            SharedPreferences stdPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = stdPrefs.edit();

            // Backup is turned off and its schedule cancelled only when it was enabled.
            boolean enableBackup = stdPrefs.getBoolean("enableBackup", false);
            if(enableBackup){
                editor.putBoolean("enableBackup", false);
                BackupScheduler bs = new BackupScheduler(context, false);
                bs.cancel();
            }

            // Session expiration and text size are set to "5" and "small" whatever their earlier
            // values.
            editor.putString("sessionExpiration", "5");
            editor.putString("textSize", "small");

            try{

                // An empty keyKey skips re-encryption. Otherwise the value is decrypted with
                // AppConstants.defaultName to get the key the memos are decrypted with, and
                // reencryptAll switches them to defaultName.
                String oldKey = stdPrefs.getString("keyKey","");

                if(!oldKey.isEmpty()){

                    oldKey = CryptoUtil.decrypt(AppConstants.defaultName, oldKey);

                    MemoStore ds = new MemoStore(context);
                    ds.open();
                    boolean ok = ds.reencryptAll(oldKey, AppConstants.defaultName);
                    ds.close();

                    // The key flag and stored key are cleared only when every memo was
                    // re-encrypted. On failure the transaction rolled back, so both stay as they
                    // were.
                    if(ok){
                        editor.putBoolean("keyFlagKey", false);
                        editor.putString("keyKey", "");
                        Log.d("SecureMemo", "Reverted");
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            // apply runs even after a caught exception, so the backup, session and text size
            // changes are saved in every case.
            editor.apply();

    }

    public static String getPrice(){
        return price;
    }

    public static boolean isReady(){
        return ready;
    }

    public static boolean isPremium(){
        return premium;
    }

    public static boolean isPurchased(){
        return purchased;
    }

    /**
     * Reads prefs directly, so it returns the last saved value even before setup finishes; init
     * must have run.
     */
    public static boolean hasStoredPremium(){
        return premiumPrefs.isPremium();
    }

}
