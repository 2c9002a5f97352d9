/*
 * Edits one client handed in as a serialized "datClient" extra. onCreate fills the name, note,
 * rate and three status checkboxes from it. The OK button, or Back, validates the fields, writes
 * them back into the same object and inserts or updates it through Main.db. The result code tells
 * the caller what happened: RESULT_OK with the saved client in the intent, 3 on cancel, 0 after
 * deleting from the menu, and 2 when no client was supplied. The checkbox listeners untick the
 * other two boxes whenever one is ticked, so the saved state is a single value.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Activity for editing the details of a Client
 */
public class ActClient extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
    private Button cmdOk,cmdCancel;
    private EditText txtClient,txtNote,txtRate;
    private CheckBox chkObsolete,chkDefNonBill,chkDefBill;
    private Intent intent;
    private DatClient datClient;
    private DialogInterface dlgDelete;
    private Resources res;
    private static final int MENU_DELETE = 2;
    private static final int MENU_HELP = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.setTheme(this);
        intent = getIntent();
        res = getResources();
        String action = intent.getAction();
        datClient = (DatClient)intent.getSerializableExtra("datClient");
        // Without a client object there is nothing to edit, so the activity closes at once with
        // result 2.
        if (null == datClient) {
            setResult(2);
            finish();
            return;
        }
        // Only the title depends on the action; insert versus update is decided later from rowid.
        if (action.equals(Intent.ACTION_INSERT)) {
            setTitle(Main.title + res.getString(R.string.newClient));
        } else {
            setTitle(Main.title + res.getString(R.string.editClient));
        }
        setContentView(R.layout.edit_client);
        txtClient = (EditText)findViewById(R.id.textClient);
        txtClient.setText(datClient.client);
        txtNote = (EditText)findViewById(R.id.textNote);
        txtNote.setText(datClient.note);
        txtRate = (EditText)findViewById(R.id.textRate);
        // A rate of 0 is shown as an empty field rather than a formatted zero; the key listener
        // limits input to the same number of decimals used for display.
        txtRate.setText(datClient.rate == 0 ? "" :  Format.formatDecimal(datClient.rate, Main.decimalsRate));
        txtRate.setKeyListener(InputDecimal.getInstance(Main.decimalsRate));

        // state: 1 = obsolete, 2 = default non-billable, 3 = default billable
        chkObsolete = (CheckBox)findViewById(R.id.checkObsolete);
        chkObsolete.setChecked(datClient.state == 1);
        chkObsolete.setOnClickListener(this);
        chkDefNonBill = (CheckBox)findViewById(R.id.checkDefNonBill);
        chkDefNonBill.setChecked(datClient.state == 2);
        chkDefNonBill.setOnClickListener(this);
        chkDefBill = (CheckBox)findViewById(R.id.checkDefBill);
        chkDefBill.setChecked(datClient.state == 3);
        chkDefBill.setOnClickListener(this);

        cmdOk = (Button)findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);
        cmdCancel = (Button)findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_DELETE, 0, R.string.removeClient).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP:
                Main.showHelp(this, "ActClient");
                break;

            case MENU_DELETE:
                // The dialog is kept in dlgDelete so onClick(DialogInterface, int) can tell it
                // apart; only the Yes button routes there, while No just dismisses.
                dlgDelete = new AlertDialog.Builder(this)
                    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datClient.client)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.deleteConfirmationClient)
                    .setNegativeButton(R.string.noButton,null)
                    .setPositiveButton(R.string.yesButton,this)
                    .setCancelable(false)
                    .show();
                break;
            }
        // Handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves instead of discarding: it runs the same path as OK, so a blank name or a
        // database error keeps the activity open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(cmdOk);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dlgDelete) {
            // A non-zero return from deleteClient counts as failure and leaves the screen open; on
            // success, result 0 tells the list to refresh.
            if (0 != Main.db.deleteClient(datClient)) {
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveClient);
            } else {
                setResult(0);
                finish();
            }
        }
    }

    public void onClick(View view) {
        if (view == cmdOk) {
            String client = txtClient.getText().toString().trim(),
                    rate = txtRate.getText().toString().trim(),
                    note = txtNote.getText().toString().trim();
            // The rate is parsed with Main.decimalsRate decimals, matching the formatting in
            // onCreate, and stored as an int.
            long r = Format.parseDecimal(rate, Main.decimalsRate);
            int rc, msg;

            // Later checks win, but the listeners keep only one box ticked, so state is 0 when
            // none is ticked, else 1, 2 or 3; e.g. only default billable ticked gives 3.
            int state = chkObsolete.isChecked() ? 1 : 0;
            if (chkDefNonBill.isChecked()) state = 2;
            if (chkDefBill.isChecked()) state = 3;
            if (client.length() == 0) {
                Toast.makeText(this, R.string.msgClient, Toast.LENGTH_LONG).show();
                txtClient.requestFocus();
                return;
            }
            // A rowid of 0 marks a client not yet in the database, so it is inserted; otherwise it
            // is updated.
            if (datClient.rowid == 0) {
                datClient.client = client;
                datClient.note = note;
                datClient.state = state;
                datClient.rate = (int)r;
                rc = Main.db.insertClient(datClient);
                msg = R.string.msgClientInserted;
            } else {
                // If nothing changed the update is skipped: rc 0 still closes with RESULT_OK, and
                // msg 0 suppresses the toast.
                if (datClient.client.equals(client) && datClient.note.equals(note) && datClient.rate == r && datClient.state == state) {
                    rc = 0;
                    msg = 0;
                } else {
                    datClient.client = client;
                    datClient.note = note;
                    datClient.state = state;
                    datClient.rate = (int)r;
                    rc = Main.db.updateClient(datClient);
                    msg = R.string.msgClientUpdated;
                }
            }
            // rc comes from insertClient or updateClient: 0 is success, 1 and 2 get their own
            // messages, and any other value gets a generic database error; on failure the activity
            // stays open for another try.
            switch (rc) {
                case 0:
                    if (msg > 0) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    // The edited object goes back in the launching intent so the caller receives
                    // the saved values.
                    intent.putExtra("datClient", datClient);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 1:
                    Main.showMessage(this, R.string.errorDb, R.string.msgSaveClient);
                    break;
                case 2:
                    Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
                    break;
                default:
                    Main.showMessage(this, R.string.errorDb, R.string.msgDbError);
                    break;
            }
        } else if (view == cmdCancel) {
            setResult(3);
            finish();
        } else if (view == chkObsolete) {
            // Ticking one status box clears the other two; unticking leaves all clear, which saves
            // as state 0.
            if (chkObsolete.isChecked()) {
                chkDefNonBill.setChecked(false);
                chkDefBill.setChecked(false);
            }
        } else if (view == chkDefNonBill) {
            if (chkDefNonBill.isChecked()) {
                chkObsolete.setChecked(false);
                chkDefBill.setChecked(false);
            }
        } else if (view == chkDefBill) {
            if (chkDefBill.isChecked()) {
                chkObsolete.setChecked(false);
                chkDefNonBill.setChecked(false);
            }
        }
    }

}
