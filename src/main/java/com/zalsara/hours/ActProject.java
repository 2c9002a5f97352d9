/*
 * Edits a project's client, name, note, rate and state, then inserts or updates it in Main.db, or
 * deletes it after a confirmation. The client is picked in ActClients and lives only in the client
 * button's text, which onSaveInstanceState keeps across recreation. The other fields are plain
 * views filled from datProject in onCreate. On OK the views are read, a project with rowid 0 is
 * inserted, and a stored one is updated only when some field differs. The three check boxes stand
 * for one state value, and their click handlers keep at most one of them ticked.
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
 * Edit screen for one project passed in as the "datProject" extra. It returns RESULT_OK with the
 * saved project, RESULT_CANCELED after a delete, 3 on Cancel, and 2 when no project was supplied.
 */
public class ActProject extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
    private Intent intent;
    private Resources res;
    private Button cmdOk, cmdCancel, cmdClient;
    private CheckBox chkObsolete, chkDefNonBill, chkDefBill;
    private EditText txtProject, txtNote, txtRate;
    /**
     * The project being edited; its fields are overwritten only just before the database call in
     * onClick.
     */
    private DatProject datProject;
    /**
     * Held only so onClick(DialogInterface, int) can recognise the delete confirmation.
     */
    private DialogInterface dlgDelete;

    private final static int MENU_HELP = Menu.FIRST;
    private final static int MENU_DELETE = Menu.FIRST+1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Main.setTheme(this);
	intent = getIntent();
	res = getResources();
	datProject = (DatProject) intent.getSerializableExtra("datProject");
	// The extra is required; without it the screen returns 2 and closes before any view is set up.
	if (datProject == null) {
	    setResult(2);
	    finish();
	    return;
	}
	// The title follows the action, while the choice between insert and update in onClick follows
	// rowid.
	setTitle(Main.title + res.getString(Intent.ACTION_INSERT.equals(intent.getAction()) ? R.string.newProject : R.string.editProject));
	setContentView(R.layout.edit_project);

	cmdClient = (Button) findViewById(R.id.textClient);
	cmdClient.setText(datProject.client);
	cmdClient.setOnClickListener(this);
	txtProject = (EditText) findViewById(R.id.textProject);
	txtProject.setText(datProject.project);
	txtNote = (EditText) findViewById(R.id.textNote);
	txtNote.setText(datProject.note);
	txtRate = (EditText) findViewById(R.id.textRate);
	// The rate is a scaled integer with Main.decimalsRate decimals; zero is shown as an empty
	// field.
	txtRate.setText((datProject.rate == 0) ? "" : Format.formatDecimal(datProject.rate, Main.decimalsRate));
	txtRate.setKeyListener(InputDecimal.getInstance(Main.decimalsRate));

	// state: 1 = obsolete, 2 = default non-billable, 3 = default billable
	chkObsolete = (CheckBox) findViewById(R.id.checkObsolete);
	chkObsolete.setChecked(datProject.state == 1);
	chkObsolete.setOnClickListener(this);
	chkDefNonBill = (CheckBox) findViewById(R.id.checkDefNonBill);
	chkDefNonBill.setChecked(datProject.state == 2);
	chkDefNonBill.setOnClickListener(this);
	chkDefBill = (CheckBox) findViewById(R.id.checkDefBill);
	chkDefBill.setChecked(datProject.state == 3);
	chkDefBill.setOnClickListener(this);

	cmdOk = (Button) findViewById(R.id.buttonOk);
	cmdOk.setOnClickListener(this);
	cmdCancel = (Button) findViewById(R.id.buttonCancel);
	cmdCancel.setOnClickListener(this);
	// Runs after the button was filled from datProject, so a client picked before recreation takes
	// over.
	if (savedInstanceState != null) {
	    cmdClient.setText(savedInstanceState.getString("client"));
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	// Only the client is kept here, because it lives in the button's text rather than in an
	// editable field.
	outState.putString("client", cmdClient.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_DELETE, 0, R.string.removeProject).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, "ActProject");
	    break;
	case MENU_DELETE:
	    // Titled with the project name; only the Yes button has a listener, so No deletes nothing.
	    dlgDelete = new AlertDialog.Builder(this)
	    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datProject.project)
	    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationProject)
	    .setNegativeButton(R.string.noButton, null)
	    .setPositiveButton(R.string.yesButton, this)
	    .setCancelable(false).show();
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	// Back saves like OK.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // Back leaves only when OK would: after a save, or with nothing changed.
	    onClick(cmdOk);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
	if (dialog == dlgDelete) {
	    // A non-zero return from deleteProject means failure, and the screen stays open.
	    if (Main.db.deleteProject(datProject) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgRemoveProject);
	    }
	    else {
		// RESULT_CANCELED here marks a delete and makes ActProjects reload its list; the Cancel
		// button returns 3 instead.
		setResult(RESULT_CANCELED);
		finish();
	    }
	}
    }

    public void onClick(View v)
    {
	if (v == cmdOk) {
	    String client = cmdClient.getText().toString().trim();
	    String project = txtProject.getText().toString().trim();
	    String note = txtNote.getText().toString().trim();
	    // The rate is read as a long and stored as an int below.
	    long rate = Format.parseDecimal(txtRate.getText().toString().trim(), Main.decimalsRate);
	    // Built in this order, so a later box wins: obsolete alone gives 1, default non-billable
	    // 2, default billable 3, and no box ticked gives 0.
	    int state = (chkObsolete.isChecked()) ? 1 : 0;
	    if (chkDefNonBill.isChecked()) state = 2;
	    if (chkDefBill.isChecked()) state = 3;
	    if (project.length() == 0) {
		Toast.makeText(this, R.string.msgProject, Toast.LENGTH_LONG).show();
		txtProject.requestFocus();
		return;
	    }
	    // Both stay 0 when nothing changed, so the screen still closes with RESULT_OK but shows no
	    // toast.
	    int nReturn = 0;
	    int resId = 0;
	    if (datProject.rowid == 0) {
		datProject.client = client;
		datProject.project = project;
		datProject.note = note;
		datProject.state = state;
		datProject.rate = (int) rate;
		nReturn = Main.db.insertProject(datProject);
		resId = R.string.msgProjectInserted;
	    }
	    else if (!datProject.client.equals(client) || !datProject.project.equals(project) ||
		    !datProject.note.equals(note) || datProject.rate != rate || datProject.state != state) {
		datProject.client = client;
		datProject.project = project;
		datProject.note = note;
		datProject.state = state;
		datProject.rate = (int) rate;
		nReturn = Main.db.updateProject(datProject);
		resId = R.string.msgProjectUpdated;
	    }
	    switch (nReturn) {
	    case 0:
		if (resId > 0) Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
		intent.putExtra("datProject", datProject);
		setResult(RESULT_OK, intent);
		finish();
		break;
	    case 1:
		Main.showMessage(this, R.string.errorDb, R.string.msgSaveProject);
		break;
	    case 2:
		Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
		break;
	    default:
		Main.showMessage(this, R.string.errorDb, R.string.msgDbError);
		break;
	    }
	}
	else if (v == cmdCancel) {
	    // Result 3 is neither OK nor CANCELED, so ActProjects leaves its list unreloaded.
	    setResult(3);
	    finish();
	}
	else if (v == cmdClient) {
	    // No client extra is passed; request code 5 is the only one onActivityResult handles.
	    Intent i = new Intent(Intent.ACTION_PICK);
	    i.setClassName(getBaseContext(), "com.zalsara.hours.ActClients");
	    startActivityForResult(i, 5);
	}
	else if (v == chkObsolete) {
	    // Ticking one box clears the other two; unticking a box leaves all three clear, which is
	    // state 0.
	    if (chkObsolete.isChecked()) {
		chkDefNonBill.setChecked(false);
		chkDefBill.setChecked(false);
	    }
	}
	else if (v == chkDefNonBill) {
	    if (chkDefNonBill.isChecked()) {
		chkObsolete.setChecked(false);
		chkDefBill.setChecked(false);
	    }
	}
	else if (v == chkDefBill) {
	    if (chkDefBill.isChecked()) {
		chkObsolete.setChecked(false);
		chkDefNonBill.setChecked(false);
	    }
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	// Replies to any other request code are ignored.
	if (requestCode != 5) return;
	if (resultCode == RESULT_OK) {
	    DatClient dat = (DatClient) data.getSerializableExtra("datClient");
	    // The picked client goes onto the button, which is the value OK reads.
	    if (dat != null) cmdClient.setText(dat.client);
	}
	else if (resultCode == RESULT_CANCELED) {
	    // As in ActTask, a cancelled client pick leaves the project shared by all clients.
	    cmdClient.setText("");
	}
    }
}
