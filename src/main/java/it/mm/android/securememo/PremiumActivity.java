/*
 * Builds the upgrade button label from the price PremiumManager reports. On tap it checks the
 * network and billing readiness before calling PremiumManager.purchase, running
 * PremiumManager.init first when billing is not ready. The outcome comes back through
 * onActivityResult, which swaps the offer layout for the success layout or shows an error. Each
 * interaction refreshes ActionTimer's last action while the session is valid, but an expired
 * session blocks no action here.
 */
package it.mm.android.securememo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.mm.android.securememo.premium.PremiumManager;
import it.mm.android.securememo.premium.SetupCallback;
import it.mm.android.securememo.util.ActionTimer;

/**
 * Activity per mostrare la finestra per il passaggio
 * a versione premium. Gestisce l'acquisto del prodotto.
 */
public class PremiumActivity extends Activity {

    // Definizione dei parametri grafici
    private Button upgradeButton;
    private Button closeButton;
    private LinearLayout premiumContentLayout;
    private LinearLayout premiumSuccessLayout;
    private TextView premiumErrorText;

    /**
     * PremiumManager.handleActivityResult decides whether the result belongs to the purchase flow;
     * any result it does not handle goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gestisce il risultato dell'acquisto

        // Controllo sul tempo trascorso dall'ultima azione
        if(ActionTimer.isSessionValid()) {
            ActionTimer.setLastAction(System.currentTimeMillis());
        }

        if(PremiumManager.handleActivityResult(requestCode, resultCode, data)) {
            // A handled result with no purchase shows label_purchase_premium_error and keeps the
            // upgrade offer on screen.
            if (PremiumManager.isPurchased()) {
                // Purchase effettuato. Cambio lo stato dell'interfaccia
                premiumErrorText.setVisibility(TextView.GONE);
                premiumContentLayout.setVisibility(LinearLayout.GONE);
                premiumSuccessLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                // Messaggio di errore
                premiumErrorText.setText(getResources().getString(R.string.label_purchase_premium_error));
                premiumErrorText.setVisibility(TextView.VISIBLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.premium);

        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        // Recupero le variabili grafiche
        upgradeButton = findViewById(R.id.btnUpgrade);
        closeButton = findViewById(R.id.btnClose);
        premiumContentLayout = findViewById(R.id.premiumContent);
        premiumSuccessLayout = findViewById(R.id.premiumSuccess);
        premiumErrorText = findViewById(R.id.premiumError);

        // The label is the base text plus " - " and the price when PremiumManager returns a
        // non-empty price; a null or empty price leaves the base text alone.
        String testoPulsanteUpgrade = getResources().getString(R.string.btn_upgrade);
        String prezzoPremium;

        // Recupero il prezzo
        if(PremiumManager.getPrice() != null) {
            prezzoPremium = PremiumManager.getPrice();
        } else {
            prezzoPremium = "";
        }

        if(!prezzoPremium.equals("")) {
            testoPulsanteUpgrade += " - " + prezzoPremium;
        }

        upgradeButton.setText(testoPulsanteUpgrade);

        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                // Order of checks: no network shows the offline error, a ready manager purchases
                // at once, and otherwise init runs and the purchase is retried from its callback.
                if(PremiumManager.isNetworkAvailable()) {
                    if (PremiumManager.isReady()) {
                        PremiumManager.purchase(PremiumActivity.this);
                    } else {
                        // Setup uses the application context; the callback checks isReady again
                        // and shows label_purchase_premium_error_iab if billing is still not
                        // ready.
                        PremiumManager.init(getApplicationContext(), new SetupCallback() {

                            @Override
                            public void onSetupFinished() {

                                if (PremiumManager.isReady()) {
                                    PremiumManager.purchase(PremiumActivity.this);
                                } else {
                                    // Messaggio di errore
                                    premiumErrorText.setText(getResources().getString(R.string.label_purchase_premium_error_iab));
                                    premiumErrorText.setVisibility(TextView.VISIBLE);
                                }
                            }
                        });
                    }
                } else {
                    // Messaggio di errore
                    premiumErrorText.setText(getResources().getString(R.string.label_purchase_premium_error_offline));
                    premiumErrorText.setVisibility(TextView.VISIBLE);
                }

            }
        });

        // Close only refreshes the timer while the session is valid, then finishes.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                finish();
            }
        });
    }

}
