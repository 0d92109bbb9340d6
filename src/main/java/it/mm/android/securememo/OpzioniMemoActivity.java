package it.mm.android.securememo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.mm.android.securememo.database.MemoStore;
import it.mm.android.securememo.util.ActionTimer;
import it.mm.android.securememo.util.CryptoUtil;

import java.util.Map;

/**
 * Classe per la gestione del menu di opzioni di un memo.
 * - Modificare (apre il memo per modifica)
 * - Elimina (apre una dialog per confermare)
 * - Condividi (lancia il sistema di condivisione dati)
 */
public class OpzioniMemoActivity extends Activity {

    private long memoId;
    private MemoStore memoDatabase;
    private TextView editButton;
    private TextView deleteButton;
    private TextView shareButton;

    /**
     * The options window stays open until the user confirms or cancels.
     */
    private void confirmDelete(final long memoToDelete) {

        // Richiede la conferma all'utente, mostrando
        // una dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        dialog.setMessage(getResources().getText(R.string.label_confirm_delete));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getText(R.string.btn_conferma), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Confirming deletes the memo and closes the options window in one step.
                memoDatabase.deleteMemo(memoToDelete);
                finish();
            }
        });
        dialog.setNegativeButton(getResources().getText(R.string.btn_annulla), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int id) {
                // Cancelling only dismisses the dialog. The options window stays open.
                dialog.cancel();
            }
        });

        // Mostra la dialog
        dialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.opzioni);

        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        // Recupera l'ID del memo
        // Falls back to -1 when the caller passed no id.
        memoId = getIntent().getLongExtra("idMemo", -1);

        memoDatabase = new MemoStore(this);
        // The store stays open for the activity's whole lifetime. onDestroy closes it.
        memoDatabase.open();

        editButton = findViewById(R.id.modifica);
        deleteButton = findViewById(R.id.elimina);
        shareButton = findViewById(R.id.condividi);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());

                    // The editor receives the same memo id.
                    Intent insertMemoIntent = new Intent(getApplicationContext(), InsertMemoActivity.class);
                    insertMemoIntent.putExtra("idMemo", memoId);
                    startActivity(insertMemoIntent);
                }

                // In ogni caso la finestra deve essere chiusa
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());

                    // Elimino il Memo
                    confirmDelete(memoId);
                } else {
                    // With an expired session the tap closes the window without asking for confirmation.
                    finish();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Controllo sul tempo trascorso dall'ultima azione
                if(ActionTimer.isSessionValid()) {
                    ActionTimer.setLastAction(System.currentTimeMillis());

                    // Recupero il testo del memo, lo decripto
                    Map<String, String> memo = memoDatabase.getMemo(memoId);
                    String testoMemo = "";

                    // Decripto
                    if (!memo.isEmpty()) {
                        String textEnc = memo.get("text_memo");
                        try {
                            // This single-argument decrypt is used for memo text, not the
                            // defaultName-keyed form used for the preferences.
                            testoMemo = CryptoUtil.decrypt(textEnc);
                        } catch (Exception e) {
                            // If decryption fails, the localized error label is what gets shared.
                            testoMemo = getResources().getString(R.string.label_error_decryption);
                        }
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    sendIntent.putExtra(Intent.EXTRA_TEXT, testoMemo);
                    sendIntent.setType("text/plain");
                    try {
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.label_condivisione)));
                    } catch (ActivityNotFoundException ex) {
                        // Shown when no activity can handle the send intent.
                        Toast.makeText(OpzioniMemoActivity.this, getResources().getString(R.string.label_error_condivisione), Toast.LENGTH_SHORT).show();
                    }
                }

                // In ogni caso la finestra deve essere chiusa
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // memoDatabase is null if onCreate never reached its assignment.
        if (memoDatabase != null) {
            memoDatabase.close();
        }
    }

}
