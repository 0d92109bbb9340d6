/*
 * Main screen of the memo app: it lists the stored memos, decrypting each one for display, and
 * offers insert, filter, search, password, key, import/export, share and delete-all actions. Every
 * action is gated by the static inactivity clock in ActionTimer. A handler first calls
 * isSessionValid and then pushes lastAction forward. If the session has expired, it calls
 * refreshMemoList instead, which swaps the list for the session-expired panel. Startup runs in
 * this order: disclaimer dialog, then the storage permission request, then preparation of the
 * export directory. The single MemoStore opened in onCreate is shared by every handler and closed
 * in onDestroy. Premium state decides whether ads are shown and whether search and key encryption
 * open directly or send the user to PremiumActivity; the premium screen returns with request code
 * 76 and the insert screen with 77.
 */
package it.mm.android.securememo;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.premium.AmazonStoreCheck;
import it.mm.android.securememo.premium.PremiumManager;
import it.mm.android.securememo.premium.SetupCallback;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.AppPreferences;
import it.mm.android.securememo.util.BackupFiles;
import it.mm.android.securememo.util.CryptoUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

    private ImageButton menuButton;
    private ImageButton searchButton;
    private ImageButton premiumButton;
    private LinearLayout menuBar;
    private LinearLayout warningLayout;
    private LinearLayout sessionExpiredLayout;
    private TextView warningText;
    private ImageView closeWarningButton;
    private Button insertMemoButton;
    private TextView memoCountText;
    private TextView activeFilterText;
    private ListView memoList;
    private ImageView filterButton;
    private ImageView passwordButton;
    private ImageView keyButton;
    private ImageView importExportButton;
    private ImageView settingsButton;
    private ImageView logoutButton;
    private Button closeButton;
    private FrameLayout  adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Set to true only inside the PremiumManager setup callback. Until that callback runs, search
     * and key encryption fall through to PremiumActivity even for premium users, unless
     * amazonStore is true.
     */
    private boolean premiumEnabled;
    /**
     * When true, the 50-memo limit, the ads and the premium gating of search and key encryption
     * are all bypassed, and the premium button and ad container stay hidden.
     */
    private boolean amazonStore;
    private SharedPreferences prefs;
    
    private MemoStore memoDatabase;
    /**
     * Reloaded from the "keyFiltro" preference on every refresh: -1 means no filter, 0 means
     * normal memos, and any other value is labelled as urgent.
     */
    private long filterKey;
    /**
     * Mirrors the visibility of menuBar; onActivityResult resets it to false, so the menu is
     * closed whenever a child screen returns.
     */
    private boolean menuOpen = false;
    /**
     * Id of the one memo shown with its full text; -1 means none. Every other memo longer than 180
     * characters is cut short by the adapter in refreshMemoList.
     */
    private long selectedMemoId = -1;
    /**
     * Most recent share file; each share overwrites this reference, and only the file it points to
     * is deleted in onDestroy.
     */
    private File tempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.app_bar_bgcolor)));
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_bgcolor));
        }

        // Ottiene il canale a proprietà persistenti per il salvataggio delle info di app
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // AppPreferences gets the same default preferences instance that this activity reads and
        // writes.
        AppPreferences.init(prefs);

        LayoutInflater factory = LayoutInflater.from(this);
        // The checkbox layout is inflated and wired up before the flag is checked; it is used only
        // when the dialog is actually built.
        View layout = factory.inflate(R.layout.checkbox_disclaimer, null);
        CheckBox dontRemindCheckbox = layout.findViewById(R.id.checkbox);

        dontRemindCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton checkbox, boolean checked) {

                SharedPreferences.Editor editor = prefs.edit();
                // The flag is stored inverted: ticking "don't remind" writes false, so the next
                // launch skips the dialog, and unticking writes true again. The write happens at
                // toggle time, so it persists even if the user then presses cancel.
                editor.putBoolean("keyFlagDisclaimer", !checked);
                editor.apply();
            }
        });

        // Defaults to true, so the disclaimer always appears on first launch.
        if (prefs.getBoolean("keyFlagDisclaimer", true)) {

            String dialogTitle = getResources().getString(R.string.label_disclaimer_title);

            AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            dialogBuilder.setView(layout);
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            dialogBuilder.setTitle(dialogTitle);

            dialogBuilder.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // The storage permission is requested only after the disclaimer is accepted;
                    // the negative button closes the activity without asking.
                    requestStoragePermission();
                }
            });

            dialogBuilder.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });

            dialogBuilder.show();
        } else {

            requestStoragePermission();
        }

        // With readAgain false, the premium preference defaults are written only if they have
        // never been applied, so user choices are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_premium, false);

        // Bottoni attivi nell'app
        menuButton = findViewById(R.id.menu);
        searchButton = findViewById(R.id.search);
        premiumButton = findViewById(R.id.premium);

        menuBar = findViewById(R.id.barraMenu);
        warningLayout = findViewById(R.id.layoutMsgWarning);
        sessionExpiredLayout = findViewById(R.id.sessionExpired);
        warningText = findViewById(R.id.msgWarning);
        closeWarningButton = findViewById(R.id.btnCloseMsgWarning);
        insertMemoButton = findViewById(R.id.insertMemo);
        memoCountText = findViewById(R.id.numeroMemo);
        activeFilterText = findViewById(R.id.filtroAttivo);

        memoList = findViewById(R.id.elencoMemo);
        filterButton = findViewById(R.id.btnFilter);
        passwordButton = findViewById(R.id.btnPassword);
        keyButton = findViewById(R.id.btnKey);
        importExportButton = findViewById(R.id.btnImportExport);
        settingsButton = findViewById(R.id.btnSettings);
        logoutButton = findViewById(R.id.btnLogout);
        closeButton = findViewById(R.id.buttonChiudi);
        adContainer = findViewById(R.id.adContainerView);

        // Creiamo un unico oggetto di accesso al database dei memo che ci consenta di
        // gestire le operazioni sui dati che ci sono necessarie.
        memoDatabase = new MemoStore(this);
        // Opened once for the lifetime of the activity; every click handler, the adapter and
        // onActivityResult assume it stays open until onDestroy closes it.
        memoDatabase.open();

        // Momento dell'ultimo tentativo di accesso non riuscito, se presente
        long keyFreeze = prefs.getLong("keyFreeze", -1);

        // -1 is the sentinel for no stored failed-access time; any other value is shown as a date
        // formatted for the device locale.
        if (keyFreeze != -1) {

            java.util.Date date = new java.util.Date(keyFreeze);
            warningText.setText(getResources().getString(R.string.label_tentativo_accesso) + " " + date.toLocaleString());
            warningLayout.setVisibility(View.VISIBLE);
        }

        closeWarningButton.setOnClickListener(new OnClickListener() {

            // Viene richiamato alla chiusura del messaggio di avviso di tentativo
            // di accesso da parte di persona non autorizzata
            @Override
            public void onClick(View v) {

                // keyFreeze is removed and the warning hidden only while the session is valid;
                // otherwise the refresh shows the expired panel and the warning stays stored.
                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    SharedPreferences.Editor propsEditor = prefs.edit();
                    propsEditor.remove("keyFreeze");
                    propsEditor.apply();
                    warningLayout.setVisibility(View.GONE);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        } );

        insertMemoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());

                    // Free-version cap: with 50 or more memos stored and no stored premium flag,
                    // the warning box is reused to show the limit message. For example, a count of
                    // 50 blocks the insert, while 49 opens InsertMemoActivity.
                    if (!amazonStore && !PremiumManager.hasStoredPremium() && memoDatabase.count() >= 50) {

                        warningText.setText(R.string.label_max_number_memo);
                        warningLayout.setVisibility(View.VISIBLE);
                    } else {

                        Intent openWindow = new Intent(getApplicationContext(), InsertMemoActivity.class);
                        // Request code 77 lets onActivityResult recognise a return from the insert
                        // screen and possibly show an interstitial.
                        startActivityForResult(openWindow, 77);
                    }
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike most handlers, the menu toggles even after the session has expired; only
                // the timer refresh depends on validity.
                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                if (menuOpen) {

                    menuBar.setVisibility(View.GONE);
                    menuOpen = false;
                    // Blue background marks the closed state and orange the open state;
                    // onActivityResult restores blue when it closes the bar.
                    menuButton.setBackgroundResource(R.drawable.btn_blue);
                } else {

                    menuBar.setVisibility(View.VISIBLE);
                    menuOpen = true;
                    menuButton.setBackgroundResource(R.drawable.btn_orange);
                }
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                // Settings open without a session check, so the timeout preference can still be
                // changed after expiry.
                Intent openWindow = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                startActivityForResult(openWindow, 0);
            }
        });

        premiumButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                Intent openWindow = new Intent(getApplicationContext(), PremiumActivity.class);
                // Request code 76 tells onActivityResult to re-check the purchase state when the
                // premium screen returns.
                startActivityForResult(openWindow, 76);
            }
        });

        filterButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Intent openWindow = new Intent(getApplicationContext(), FiltroActivity.class);
                    startActivityForResult(openWindow, 0);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        passwordButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Intent openWindow = new Intent(getApplicationContext(), PasswordActivity.class);
                    startActivityForResult(openWindow, 0);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        keyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Intent openWindow = null;
                    int rcode = 0;

                    // && binds tighter than ||, so this reads (premiumEnabled && isPremium()) ||
                    // amazonStore. A premium user whose setup callback has not run yet still lands
                    // on PremiumActivity unless amazonStore is true.
                    if (premiumEnabled && PremiumManager.isPremium() || amazonStore) {

                        openWindow = new Intent(getApplicationContext(), KeyEncryptionActivity.class);
                    } else {

                        openWindow = new Intent(getApplicationContext(), PremiumActivity.class);
                        rcode = 76;
                    }

                    // rcode is 0 for the key screen and 76 for the premium screen, so only the
                    // premium path triggers the purchase check on return.
                    startActivityForResult(openWindow, rcode);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        importExportButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Intent openWindow = new Intent(getApplicationContext(), ImportExportActivity.class);
                    startActivityForResult(openWindow, 0);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Intent openWindow;
                    int rcode = 0;

                    // Same gate as the key button: search opens only for confirmed premium users
                    // or when amazonStore is set.
                    if (premiumEnabled && PremiumManager.isPremium() || amazonStore) {

                        openWindow = new Intent(getApplicationContext(), RicercaActivity.class);
                    } else {

                        openWindow = new Intent(getApplicationContext(), PremiumActivity.class);
                        rcode = 76;
                    }

                    startActivityForResult(openWindow, rcode);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        logoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Logout simply ends the activity; the session timer itself is not reset here.
                finish();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });

        memoList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    // Each row is one of the maps built by MemoStore.listAll or listByType, and
                    // "_id" holds the memo id as a string, hence the parse.
                    Map<?, String> map = (Map<?, String>) parent.getItemAtPosition(position);
                    long memoId = Long.valueOf(map.get("_id"));
                    long textLength = memoDatabase.textLength(memoId);

                    // Only memos longer than 180 characters, as reported by textLength, toggle
                    // expansion. For example, tapping a 250-character memo selects it, and tapping
                    // it again sets selectedMemoId back to -1; shorter memos ignore taps.
                    if (textLength > 180) {

                        if (memoId == selectedMemoId) {

                            selectedMemoId = -1;
                        } else {

                            selectedMemoId = memoId;
                        }

                        refreshMemoList();
                        // refreshMemoList installs a new adapter, which resets the scroll. This
                        // call puts the tapped row back on screen, 40 pixels below the top of the
                        // list.
                        memoList.setSelectionFromTop(position, 40);
                    }
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }
            }
        });

        memoList.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    Map<?, String> map = (Map<?, String>) parent.getItemAtPosition(position);
                    long memoId = Long.valueOf(map.get("_id"));
                    Intent openWindow = new Intent(getApplicationContext(), OpzioniMemoActivity.class);
                    openWindow.putExtra("idMemo", memoId);
                    startActivityForResult(openWindow, 0);
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }

                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });

        // The store check runs before premium setup, because it decides whether
        // PremiumManager.init is called at all.
        amazonStore = AmazonStoreCheck.isAmazonStore(getApplicationContext());

        if (!amazonStore) {

            // Al termine della verifica premium di Google Play si decide se mostrare
            // l'icona premium e la pubblicità oppure nasconderle.
            PremiumManager.init(getApplicationContext(), new SetupCallback() {

                @Override
                public void onSetupFinished() {

                    premiumEnabled = true;

                    if (PremiumManager.isPremium()) {

                        premiumButton.setVisibility(View.GONE);
                        adContainer.setVisibility(View.GONE);
                    } else {

                        // Non-premium users see the key icon in its "off" state; onActivityResult
                        // switches it back after a purchase.
                        keyButton.setImageResource(R.drawable.key_off);
                        premiumButton.setVisibility(View.VISIBLE);
                        loadInterstitialAd();
                        loadBannerAd();
                    }
                }
            });
        } else {

            premiumButton.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        }

        // Starts the session clock at creation, so the refreshMemoList call from the following
        // onResume finds a valid session.
        ActionTimer.setLastAction(System.currentTimeMillis());
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder dialogBuilder;

        // Handle item selection
        switch (item.getItemId()) {

            // Opens the store listing; if no installed app can handle the intent, a store-specific
            // error toast replaces the crash.
            case R.id.menuVoto:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                try {

                    Intent marketIntent = null;

                    if (amazonStore) {

                        marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=it.mm.android.securememo"));
                        // Only the web link for the amazonStore case adds FLAG_ACTIVITY_NEW_TASK.
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {

                        marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=it.mm.android.securememo"));
                    }

                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {

                    if (amazonStore) {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_market_amazon), Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_market_google), Toast.LENGTH_SHORT).show();
                    }
                }

                // Each handled case returns true to mark the menu selection as consumed.
                return true;

            // Same pattern as the rating entry, but it opens the publisher's app list.
            case R.id.menuAltreApp:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                try {

                    Intent marketsearchIntent = null;

                    if (amazonStore) {

                        marketsearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=it.mm.android.securememo&showAll=1"));
                        marketsearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {

                        marketsearchIntent = new Intent(Intent.ACTION_VIEW);
                        marketsearchIntent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
                    }

                    startActivity(marketsearchIntent);
                } catch (ActivityNotFoundException e) {

                    if (amazonStore) {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_market_amazon), Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_market_google), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;

            case R.id.menuContatti:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                // The contacts screen is started without a request code, so it never reaches
                // onActivityResult and leaves the menu bar as it is.
                Intent contactsIntent = new Intent(this, ContactActivity.class);
                startActivity(contactsIntent);
                return true;

            case R.id.menuDisclaimer:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                }

                Intent disclaimerIntent = new Intent(this, DisclaimerActivity.class);
                // The disclaimer screen uses request code 0, so its return only closes the menu
                // bar.
                startActivityForResult(disclaimerIntent, 0);
                return true;

            // Exports every memo as text lines into a file and hands it to a chooser. The
            // confirmation dialog cannot be dismissed by tapping outside, so the user must pick a
            // button.
            case R.id.menuShare:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    dialogBuilder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                    dialogBuilder.setMessage(getResources().getText(R.string.label_confirm_share_all));
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ActionTimer.setLastAction(System.currentTimeMillis());

                            try {

                                List<String> lines = memoDatabase.exportLines(true);

                                // With no memos to export, no file is written and only a toast is
                                // shown.
                                if (lines.size() == 0) {

                                    Toast.makeText(getApplicationContext(), R.string.label_export_no_memo, Toast.LENGTH_LONG).show();
                                } else {

                                    tempFile = BackupFiles.writeShareFile(MainActivity.this, lines);
                                    // The authority string must match the FileProvider declared
                                    // for the app, or getUriForFile throws and the catch below
                                    // shows the export error.
                                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "it.mm.android.securememo.fileprovider", tempFile);
                                    
                                    ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(MainActivity.this);
                                    intentBuilder.setStream(uri);
                                    Intent shareIntent = intentBuilder.getIntent();
                                    shareIntent.setType("text/plain");
                                    // The read grant lets the receiving app open the content URI
                                    // without any storage permission of its own.
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    // Verifica se è presente un'App che possa eseguire l'azione richiesta
                                    if (shareIntent.resolveActivity(getPackageManager()) != null) {

                                        startActivity(Intent.createChooser(shareIntent, getString(R.string.label_condivisione)));
                                    } else {

                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.label_error_condivisione), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {

                                // Any failure while reading memos, writing the file or building
                                // the URI ends here as a generic export-error toast.
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.label_export_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    dialogBuilder.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ActionTimer.setLastAction(System.currentTimeMillis());
                            dialog.cancel();
                        }
                    });

                    dialogBuilder.create().show();
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }

                return true;

            // Deletes every memo after confirmation; the refresh then shows an empty list and a
            // count of 0.
            case R.id.menuSvuota:

                if (ActionTimer.isSessionValid()) {

                    ActionTimer.setLastAction(System.currentTimeMillis());
                    dialogBuilder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                    dialogBuilder.setMessage(getResources().getText(R.string.label_confirm_delete_all));
                    dialogBuilder.setCancelable(false);

                    dialogBuilder.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ActionTimer.setLastAction(System.currentTimeMillis());
                            // deleteAll runs before the refresh, so the rebuilt adapter already
                            // sees the emptied store.
                            memoDatabase.deleteAll();
                            refreshMemoList();
                        }
                    });

                    dialogBuilder.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ActionTimer.setLastAction(System.currentTimeMillis());
                            dialog.cancel();
                        }
                    });

                    dialogBuilder.create().show();
                } else {

                    // Sessione scaduta: aggiorna la schermata
                    refreshMemoList();
                }

                return true;

            default:
                // Unrecognised items are also reported as handled.
                return true;
        }
    }

    /**
     * Runs after onCreate and after every child screen closes, so edits, filter changes and
     * session expiry are all reflected in the list.
     */
    protected void onResume() {
        super.onResume();

        if (bannerAd != null) {

            // The banner is paused in onPause and resumed here, but only once it has been created.
            bannerAd.resume();
        }
        
        refreshMemoList();

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the premium screen returns with a completed purchase, ads and the premium button
        // are removed at once and the key icon is restored. The insert branch shows an
        // interstitial only when more than one memo exists, so the very first memo is never
        // followed by an ad.
        if (requestCode == 76 && PremiumManager.isPurchased() && PremiumManager.isPremium()) {

            if (bannerAd != null) {

                bannerAd.destroy();

            }

            premiumButton.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            keyButton.setImageResource(R.drawable.key);
        } else if (requestCode == 77 && memoDatabase.count() > 1) {

            // Al rientro dall'inserimento, con più di un memo, mostra l'annuncio a schermo intero
            showInterstitialAd();
        }

        // Whatever screen returned, the menu bar is closed and its button reset to blue.
        menuBar.setVisibility(View.GONE);
        menuOpen = false;
        menuButton.setBackgroundResource(R.drawable.btn_blue);
    }

    protected void onDestroy() {
        super.onDestroy();

        // Removes the last file written for sharing; earlier share files whose reference was
        // overwritten are not touched here.
        if (tempFile != null) {

            tempFile.delete();
        }

        if (bannerAd != null) {

            bannerAd.destroy();
        }

        if (memoDatabase != null) {

            // Closes the connection opened in onCreate; the null check covers an activity
            // destroyed before memoDatabase was assigned.
            memoDatabase.close();
        }
    }

    public void onPause() {
        super.onPause();

        if (bannerAd != null) {

            bannerAd.pause();
        }
    }

    private void requestStoragePermission() {

        // Request code 0x64 ties this request to the matching case in onRequestPermissionsResult;
        // if the permission is already granted, the export directory is prepared immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Richiede i permessi all'avvio dell'app
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x64);
        } else {

            exportToDirectory();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 0x64: {

                // An empty grantResults array, as happens when the request is interrupted, is
                // treated the same as a denial and shows the no-backup dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    exportToDirectory();
                } else {

                    AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                    dialogBuilder.setMessage(getResources().getText(R.string.label_no_backup));
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Any exception from preparing the directory is reported by showing its message as a toast;
     * the app carries on either way.
     */
    private void exportToDirectory() {

        try {

            // The localized string is passed into BackupFiles for it to use; the shown code does
            // nothing more with it here.
            BackupFiles.prepareExportDirectory(getResources().getString(R.string.label_export_nodir));
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private AdSize buildAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Converts the screen width from pixels to density-independent units and truncates to an
        // int. For example, 1080 px at density 2.75 gives 392.7, which becomes 392.
        int adWidth = (int) (adWidthPixels / density);

        // The adaptive banner height is chosen by the ads library from this width and the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a new AdView every time it is called; it is called only from the premium setup
     * callback for non-premium users.
     */
    private void loadBannerAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        // Cretare un oggetto AdView per le inserzioni pubblicitarie a banner.
        bannerAd = new AdView(this);

        // Imposta l'id dell'unità dell'inserzione pubblicitaria.
        bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Dimensione calcolata sulla larghezza dello schermo
        AdSize adSize = buildAdSize();

        // Imposta la dimensione adattativa dell'annuncio.
        bannerAd.setAdSize(adSize);

        // Inizia il caricamento dell'annuncio in questa Vista.
        bannerAd.loadAd(adRequest);

        // The container is made visible only after the banner is attached, since it is hidden for
        // premium users and when amazonStore is set.
        adContainer.addView(bannerAd);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and starts loading a fresh interstitial; showInterstitialAd calls this again after
     * each display so the next one is ready.
     */
    private void loadInterstitialAd() {

        // Crea l'annuncio a schermo intero da usare nell'app.
        interstitialAd = new InterstitialAd(this);

        // Imposta l'id dell'unità dell'annuncio a schermo intero.
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Richiede l'annuncio
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }

    private void refreshMemoList() {

        // Imposta il timeout di sessione con il valore del menu di preferenze
        ActionTimer.setTimeout(Integer.parseInt(prefs.getString("sessionExpiration", "5")));

        if (ActionTimer.isSessionValid()) {

            // Sessione valida: aggiorna il momento dell'ultima azione
            ActionTimer.setLastAction(System.currentTimeMillis());
        } else {

            // Restituisce la sessione scaduta per cui c'è stato un tempo lungo di pausa
            // dall'utilizzo dell'applicazione
            memoList.setVisibility(View.GONE);
            sessionExpiredLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Re-read on every refresh, so a filter chosen in FiltroActivity applies as soon as this
        // screen resumes.
        filterKey = prefs.getLong("keyFiltro", -1);
        List<Map<String, String>> elencoMemo = null;

        if (filterKey == -1) {

            activeFilterText.setVisibility(View.GONE);
            elencoMemo = memoDatabase.listAll();
        } else {

            // l'utente ha impostato un filtro per tipo di memo
            activeFilterText.setVisibility(View.VISIBLE);
            int filtroColore;
            String filtroMemo;

            // 0 gets the "normal" label and colour; any other value that is not -1 gets the
            // "urgent" ones, and listByType receives the raw key either way.
            if (filterKey == 0) {

                filtroMemo = getResources().getString(R.string.label_filtro_normali);
                filtroColore = getResources().getColor(R.color.filtro_attivo_normali);
            } else {

                filtroMemo = getResources().getString(R.string.label_filtro_urgenti);
                filtroColore = getResources().getColor(R.color.filtro_attivo_urgenti);
            }

            activeFilterText.setTextColor(filtroColore);
            activeFilterText.setText(getResources().getText(R.string.label_filtro) + ": " + filtroMemo);
            elencoMemo = memoDatabase.listByType(filterKey);
        }

        // The count shows how many memos are in the current list, so with a filter active it is
        // the filtered total.
        memoCountText.setText("" + elencoMemo.size());

        // SimpleAdapter binds "text_memo" to the row's TextView, and the getView override below
        // replaces that stored text with the decrypted version.
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                elencoMemo,
                R.layout.item,
                new String[]{"text_memo"},
                new int[]{R.id.memo} ) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView memoText = view.findViewById(R.id.memo);

                //Get the map of data for that position
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) getItem(position);
                String testo = map.get("text_memo");
                String testoClaro = null;

                try {

                    // Each row is decrypted every time it is drawn, including when it is recycled
                    // while scrolling; if decryption fails, an error label is shown instead of
                    // crashing the list.
                    testoClaro = CryptoUtil.decrypt(testo);
                } catch (Exception e) {

                    e.printStackTrace();
                    testoClaro = getResources().getString(R.string.label_error_decryption);
                }

                // Rows other than the selected one are cut to their first 180 characters plus
                // "...". For example, a 250-character memo shows 183 characters, while a
                // 180-character memo is left whole.
                if (Long.valueOf(map.get("_id")) != selectedMemoId && testoClaro.length() > 180) {

                    testoClaro = testoClaro.substring(0, 180) + "...";
                }

                // Sfondo del memo in base al tipo (normale o urgente)
                String tipoMemo = map.get("type_memo");

                // A type of "0" gets the normal background; any other value gets the urgent one.
                if (tipoMemo.equals("0")) {

                    memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_normal));
                } else {

                    memoText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_urgent));
                }

                // Dimensione del testo
                String textSize = prefs.getString("textSize", "small");

                if (textSize.equals("medium")) {

                    memoText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Medium);
                } else if (textSize.equals("large")) {

                    memoText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
                } else {

                    memoText.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
                }

                // Colore del testo
                memoText.setTextColor(getResources().getColor(R.color.memo_text_color));
                // Testo decifrato
                memoText.setText(testoClaro);

                return view;
            }
        };

        // Assegnamo l'adapter alla lista
        memoList.setAdapter(adapter);
    }

    public void showInterstitialAd() {

        // The ad is shown only outside the amazonStore case, for non-premium users, and only once
        // it has finished loading; otherwise nothing happens and no reload is started.
        if (!amazonStore && !PremiumManager.isPremium() && interstitialAd != null && interstitialAd.isLoaded()) {

            // After showing, a new interstitial is loaded for the next insert.
            interstitialAd.show();
            // Loads the next one for later inserts.
            loadInterstitialAd();
        }
    }
}
