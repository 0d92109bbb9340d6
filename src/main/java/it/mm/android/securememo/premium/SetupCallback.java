/*
 * Called when PremiumManager's setup has settled premium status and price.
 */
package it.mm.android.securememo.premium;

public interface SetupCallback {
    void onSetupFinished();
}
