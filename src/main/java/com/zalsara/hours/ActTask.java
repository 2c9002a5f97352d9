/*
 * Edits a single DatTask passed in the "datTask" extra, either a new one (ACTION_INSERT) or an
 * existing one, and hands it back to the caller. onCreate copies the task into the widgets, the OK
 * button copies them back and calls insertTask or updateTask on Main.db, and the result code tells
 * the caller what happened: RESULT_OK with the task, RESULT_CANCELED after a delete, 3 on cancel,
 * 2 when no task was supplied. Client and project are chosen by launching the client and project
 * pickers (request codes 5 and 6), whose results rewrite the two button labels.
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

public class ActTask extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
    private Intent intent;
    private Resources res;

    private Button cmdOk, cmdCancel, cmdClient, cmdProject;

    private CheckBox chkObsolete;
    private CheckBox chkDefNonBill;
    private CheckBox chkDefBill;
    private EditText txtTask;
    private EditText txtNote;
    private EditText txtRate;

    /**
     * Supplied by the caller; it is updated in place on save so the same object goes back in the
     * result intent.
     */
    private DatTask datTask;

    /**
     * Kept so the shared dialog click handler can tell the delete confirmation apart from any
     * other dialog.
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

	String action = intent.getAction();
	datTask = (DatTask) intent.getSerializableExtra("datTask");
	// Without a task there is nothing to edit, so the activity closes at once with result code 2.
	if (datTask == null) {
	    setResult(2);
	    finish();
	    return;
	}

	if (action.equals(Intent.ACTION_INSERT)) {
	    setTitle(Main.title + res.getString(R.string.newTask));
	}
	else {
	    setTitle(Main.title + res.getString(R.string.editTask));
	}
	setContentView(R.layout.edit_task);

	cmdClient = (Button)findViewById(R.id.textClient);
	cmdClient.setText(datTask.client);
	cmdClient.setOnClickListener(this);

	cmdProject = (Button)findViewById(R.id.textProject);
	cmdProject.setText(datTask.project);
	cmdProject.setOnClickListener(this);

	txtTask = (EditText)findViewById(R.id.textTask);
	txtTask.setText(datTask.task);
	txtNote = (EditText)findViewById(R.id.textNote);
	txtNote.setText(datTask.note);
	txtRate = (EditText)findViewById(R.id.textRate);
	// A rate of 0 shows as an empty field rather than a formatted zero.
	txtRate.setText((datTask.rate == 0) ? "" : Format.formatDecimal(datTask.rate, Main.decimalsRate));
	txtRate.setKeyListener(InputDecimal.getInstance(Main.decimalsRate));

	// state: 1 = obsolete, 2 = default non-billable, 3 = default billable
	chkObsolete = (CheckBox)findViewById(R.id.checkObsolete);
	chkObsolete.setChecked(datTask.state == 1);
	chkObsolete.setOnClickListener(this);

	chkDefNonBill = (CheckBox)findViewById(R.id.checkDefNonBill);
	chkDefNonBill.setChecked(datTask.state == 2);
	chkDefNonBill.setOnClickListener(this);

	chkDefBill = (CheckBox)findViewById(R.id.checkDefBill);
	chkDefBill.setChecked(datTask.state == 3);
	chkDefBill.setOnClickListener(this);

	cmdOk = (Button)findViewById(R.id.buttonOk);
	cmdOk.setOnClickListener(this);
	cmdCancel = (Button)findViewById(R.id.buttonCancel);
	cmdCancel.setOnClickListener(this);

	// The button labels may have been changed by picker results, so the saved values override the
	// ones just taken from datTask.
	if (savedInstanceState != null) {
	    cmdClient.setText(savedInstanceState.getString("client"));
	    cmdProject.setText(savedInstanceState.getString("project"));
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);

	// Only the two button labels are saved here; they change through picker results, and onCreate
	// would otherwise reset them from datTask.
	outState.putString("client", cmdClient.getText().toString());
	outState.putString("project", cmdProject.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_DELETE, 0, R.string.removeTask).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch(item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, "ActTask");
	    break;
	case MENU_DELETE:
	    dlgDelete = new AlertDialog.Builder(this)
	    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datTask.task)
	    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationTask)
	    .setNegativeButton(R.string.noButton, null)
	    .setPositiveButton(R.string.yesButton, this)
	    .setCancelable(false).show();
	    break;
	}
	// Reached for both items, so the delete case still returns the superclass result after showing
	// the dialog.
	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	// Back saves instead of discarding: it runs the OK path, so an empty task name keeps the user
	// here with a toast.
	if (keyCode == KeyEvent.KEYCODE_BACK)
	{
	    onClick(cmdOk);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
	if (dialog == dlgDelete) {
	    // Any non-zero return from deleteTask is treated as a failure and the editor stays open.
	    if (Main.db.deleteTask(datTask) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgRemoveTask);
	    }
	    else {
		// RESULT_CANCELED signals a deletion; the task list refreshes on this code.
		setResult(RESULT_CANCELED);
		finish();
	    }
	}
    }

    public void onClick(View v) 
    {
	int nReturn = 0;
	if (v == cmdOk) {
	    String client = cmdClient.getText().toString().trim();
	    String project = cmdProject.getText().toString().trim();
	    String task = txtTask.getText().toString().trim();
	    String note = txtNote.getText().toString().trim();
	    // Parsed as a long with Main.decimalsRate decimals; it is compared as a long below and
	    // stored narrowed to int.
	    long rate = Format.parseDecimal(txtRate.getText().toString().trim(), Main.decimalsRate); // rate can have decimals
	    // Later checks win: with obsolete and default billable both ticked the state ends as 3.
	    // The checkbox handlers normally keep at most one ticked, and none ticked gives 0.
	    int state = (chkObsolete.isChecked()) ? 1 : 0;
	    if (chkDefNonBill.isChecked()) state = 2;
	    if (chkDefBill.isChecked()) state = 3;
	    if (task.length() == 0) {
		Toast.makeText(this, R.string.msgTask, Toast.LENGTH_LONG).show();
		txtTask.requestFocus();
		return;
	    }
	    int msgId = 0;
	    // A rowid of 0 marks a task not yet in the database, so it is inserted; otherwise it is
	    // updated.
	    if (datTask.rowid == 0) {
		datTask.client = client;
		datTask.project = project;
		datTask.task = task;
		datTask.note = note;
		datTask.state = state;
		datTask.rate = (int) rate;
		nReturn = Main.db.insertTask(datTask);
		msgId = R.string.msgTaskInserted;
	    }
	    else {
		// The database is only written when some field differs; if nothing changed, nReturn and
		// msgId stay 0, so the task is returned as RESULT_OK without a toast.
		if (!datTask.client.equals(client) || !datTask.project.equals(project) ||
			!datTask.task.equals(task) || 
			!datTask.note.equals(note) || 
			datTask.rate != rate || 
			datTask.state != state) {
		    datTask.client = client;
		    datTask.project = project;
		    datTask.task = task;
		    datTask.note = note;
		    datTask.state = state;
		    datTask.rate = (int) rate;
		    nReturn = Main.db.updateTask(datTask);
		    msgId = R.string.msgTaskUpdated;
		}
	    }
	    // database result: 0 = ok, 1 = save error, 2 = database full
	    switch(nReturn) {
	    case 0:
		// msgId is 0 when nothing was written, which suppresses the confirmation toast.
		if (msgId > 0) Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
		intent.putExtra("datTask", datTask); 
		setResult(RESULT_OK, intent);
		finish();
		break;
	    case 1:
		Main.showMessage(this, R.string.errorDb, R.string.msgSaveTask);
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
	    // Cancel uses result code 3, which the task list does not refresh on.
	    setResult(3);
	    finish();
	}
	else if (v == cmdClient) {
	    Intent intent = new Intent(Intent.ACTION_PICK);
	    intent.setClassName(getBaseContext(), "com.zalsara.hours.ActClients");
	    intent.putExtra("client", cmdClient.getText());
	    startActivityForResult(intent, 5);
	}
	else if (v == cmdProject) {
	    Intent intent = new Intent(Intent.ACTION_PICK);
	    intent.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
	    intent.putExtra("client", cmdClient.getText());
	    intent.putExtra("project", cmdProject.getText());
	    startActivityForResult(intent, 6);
	}
	else if (v == chkObsolete) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
	super.onActivityResult(requestCode, resultCode, intent); 
	if (resultCode == RESULT_OK) {
	    // The client picker returns a DatClient; only the client label changes and the project
	    // label is left as it was.
	    if (requestCode == 5) {
		DatClient dat = (DatClient) intent.getSerializableExtra("datClient");
		if (dat != null) {
		    cmdClient.setText(dat.client);
		}
	    }
	    // The project picker returns a DatProject, and its client also replaces the client label
	    // so the two stay consistent.
	    if (requestCode == 6) {
		DatProject dat = (DatProject) intent.getSerializableExtra("datProject");
		if (dat != null) {
		    cmdClient.setText(dat.client);
		    cmdProject.setText(dat.project);
		}
	    }
	}
	else if (resultCode == RESULT_CANCELED) {
	    // Cancelling the client picker clears both labels, since a project without its client is
	    // not kept; cancelling the project picker clears only the project.
	    if (requestCode == 5) {
		cmdProject.setText("");
		cmdClient.setText("");
	    }
	    else if (requestCode == 6) {
		cmdProject.setText("");
	    }
	}
    }
}
