/*
 * Edits one time entry and stores it in Main.db. Fields that are not typed are chosen through date
 * and time pickers or the client, project and task lists. datTime is the working copy shared by
 * every handler: onCreate fills the views from it, and pickers and sub-screens write into it
 * directly and then call showValues. readValues copies the typed fields into it only when OK is
 * pressed or the state is saved. A save adjusts the times, inserts or updates the row, sets
 * ActTotals.changed and updates the widget. With no entry to edit, the screen ends at once with
 * result 2.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

/**
 * Edit screen for one time entry passed in as the "datTime" extra. ACTION_PICK without an extra
 * takes the newest entry and, while it runs, ends it now. OK returns RESULT_OK with the saved
 * entry in "datTime"; a delete returns RESULT_OK without it; Cancel returns RESULT_CANCELED.
 */
public class ActItem extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
	DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
    /**
     * Kept so the saved entry can be put back on the same intent that started the screen.
     */
    private Intent intent;
    private Resources res;
    /**
     * Working copy of the entry being edited; a running entry is one whose fromTime equals its
     * toTime.
     */
    private DatTime datTime;
    private Button cmdOk, cmdCancel, cmdDate, cmdFrom, cmdTo, cmdClient, cmdProject, cmdTask;
    private EditText txtPause, txtHours, txtNote, txtMileStart, txtMileStop, txtDistance;
    private EditText[] txtAmount = new EditText[3];
    private Spinner cboStatus;
    /**
     * Held only so onClick(DialogInterface, int) can recognise the delete confirmation.
     */
    private DialogInterface dlgDelete;
    /**
     * Set by onClick before a time picker opens, so onTimeSet knows whether the start or the end
     * was picked.
     */
    private boolean fromTimePicked;
    /**
     * Last field handed to read; when a parse throws, it points to the field whose text failed.
     */
    private EditText fieldRead;

    private final static int MENU_HELP = Menu.FIRST;
    private final static int MENU_DELETE = Menu.FIRST+1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Main.setTheme(this);
	intent = getIntent();
	res = getResources();
	datTime = (DatTime) intent.getSerializableExtra("datTime");
	if (savedInstanceState != null) {
	    // A saved state wins over the extra, and the ACTION_PICK branch below runs only on first
	    // creation, so a recreated screen does not stop the entry again.
	    datTime = (DatTime) savedInstanceState.getSerializable("datTime");
	}
	else if (datTime == null && Intent.ACTION_PICK.equals(intent.getAction())) {
	    // stop the running entry: its end becomes now
	    datTime = Main.db.getTime();
	    if (datTime != null && datTime.fromTime == datTime.toTime) {
		// Keeps the last eight decimal digits, the width of the time layout hour*1000000 +
		// minute*10000 that onTimeSet writes; 14:05 is 14050000.
		datTime.toTime = (int) (Format.getDateTimeNow() % 100000000l);
	    }
	}
	// Reached when there is neither an extra nor a newest entry; result 2 tells the caller nothing
	// was edited.
	if (datTime == null) {
	    setResult(2);
	    finish();
	    return;
	}
	// A rowid of 0 marks an entry not yet stored, which OK later inserts instead of updating.
	setTitle(Main.title + res.getString(datTime.rowid == 0 ? R.string.newItem : R.string.editItem));
	setContentView(R.layout.edit_item);

	cmdDate = (Button) findViewById(R.id.textDate);
	cmdFrom = (Button) findViewById(R.id.textFrom);
	cmdTo = (Button) findViewById(R.id.textTo);
	cmdClient = (Button) findViewById(R.id.textClient);
	cmdProject = (Button) findViewById(R.id.textProject);
	cmdTask = (Button) findViewById(R.id.textTask);
	cmdOk = (Button) findViewById(R.id.buttonOk);
	cmdCancel = (Button) findViewById(R.id.buttonCancel);
	for (Button b : new Button[] {cmdDate, cmdFrom, cmdTo, cmdClient, cmdProject, cmdTask, cmdOk, cmdCancel}) {
	    b.setOnClickListener(this);
	}
	txtPause = (EditText) findViewById(R.id.textPause);
	// Zero is shown as an empty field rather than as 0; the decimal fields below follow the same
	// rule.
	txtPause.setText(datTime.pause == 0 ? "" : String.valueOf(datTime.pause));
	txtHours = (EditText) findViewById(R.id.textHours);
	txtHours.setText(datTime.hours == 0 ? "" : Format.formatMinutes(datTime.hours));
	// Keys are filtered by InputHours, and readValues parses the text with Format.parseHours.
	txtHours.setKeyListener(InputHours.getInstance());
	txtNote = (EditText) findViewById(R.id.textNote);
	txtNote.setText(datTime.note);

	String[] tabStatus = {res.getString(R.string.status0), res.getString(R.string.status1),
		res.getString(R.string.status2), res.getString(R.string.status3)};
	cboStatus = (Spinner) findViewById(R.id.spinnerStatus);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabStatus);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	cboStatus.setAdapter(adapter);
	// The spinner position is the status number itself, so the four strings must stay in status
	// order 0 to 3.
	cboStatus.setSelection(datTime.status);

	// mileage and distance belong to travel entries only
	txtMileStart = (EditText) findViewById(R.id.textMileStart);
	txtMileStop = (EditText) findViewById(R.id.textMileStop);
	txtDistance = (EditText) findViewById(R.id.textDistance);
	// Non-travel entries hide the three fields, but readValues still reads them, so their stored
	// values are written back as shown.
	int travel = (datTime.type == DatTime.TYPE_TRAVEL) ? View.VISIBLE : View.GONE;
	setDecimal(txtMileStart, datTime.mlgeStart, Main.decimalsMileage, travel);
	setDecimal(txtMileStop, datTime.mlgeStop, Main.decimalsMileage, travel);
	setDecimal(txtDistance, datTime.distance, Main.decimalsDistance, travel);

	// an amount is offered only where the settings give it a name
	String[] names = {Main.amount1, Main.amount2, Main.amount3};
	long[] values = {datTime.amount1, datTime.amount2, datTime.amount3};
	int[] ids = {R.id.textAmount1, R.id.textAmount2, R.id.textAmount3};
	// Each amount uses its own number of decimals from decimalsAmount, both for the text and for
	// its key listener.
	for (int i = 0; i < 3; i++) {
	    txtAmount[i] = (EditText) findViewById(ids[i]);
	    txtAmount[i].setHint(names[i]);
	    txtAmount[i].setText(values[i] == 0 ? "" : Format.formatDecimal(values[i], decimalsAmount(i)));
	    txtAmount[i].setKeyListener(InputDecimalSigned.getInstance(decimalsAmount(i)));
	    txtAmount[i].setVisibility(names[i].length() > 0 ? View.VISIBLE : View.GONE);
	}
	// Fills the picker-driven buttons last, once every view has been found.
	showValues();
    }

    /**
     * Index 0 and 1 give the first two settings; any other index gives the third.
     */
    private static int decimalsAmount(int i)
    {
	return (i == 0) ? Main.decimalsAmount1 : (i == 1) ? Main.decimalsAmount2 : Main.decimalsAmount3;
    }

    /**
     * Used by the three travel fields: the same empty-for-zero display as the amounts, plus the
     * visibility chosen in onCreate.
     */
    private void setDecimal(EditText text, long value, int decimals, int visibility)
    {
	text.setText(value == 0 ? "" : Format.formatDecimal(value, decimals));
	text.setKeyListener(InputDecimal.getInstance(decimals));
	text.setVisibility(visibility);
    }

    /**
     * Shows the values that are chosen through dialogs and pickers.
     */
    private void showValues()
    {
	// fromDate is yyyymmdd, and both times use the hour*1000000 + minute*10000 layout.
	cmdDate.setText(Format.formatDate(datTime.fromDate));
	cmdFrom.setText(Format.formatTime(datTime.fromTime));
	cmdTo.setText(Format.formatTime(datTime.toTime));
	cmdClient.setText(datTime.client);
	cmdProject.setText(datTime.project);
	cmdTask.setText(datTime.task);
    }

    /**
     * Reads the typed values back into datTime. A number that can't be read throws
     * NumberFormatException, and fieldRead is then the field that holds it.
     */
    private void readValues()
    {
	// Fields are read in this order and each result is stored at once, so when a later field
	// fails, the earlier ones are already in datTime.
	datTime.pause = Format.parseInt(read(txtPause));
	datTime.hours = Format.parseHours(read(txtHours));
	datTime.note = read(txtNote);
	datTime.status = cboStatus.getSelectedItemPosition();
	datTime.mlgeStart = Format.parseDecimal(read(txtMileStart), Main.decimalsMileage);
	datTime.mlgeStop = Format.parseDecimal(read(txtMileStop), Main.decimalsMileage);
	datTime.distance = Format.parseDecimal(read(txtDistance), Main.decimalsDistance);
	datTime.amount1 = Format.parseDecimal(read(txtAmount[0]), Main.decimalsAmount1);
	datTime.amount2 = Format.parseDecimal(read(txtAmount[1]), Main.decimalsAmount2);
	datTime.amount3 = Format.parseDecimal(read(txtAmount[2]), Main.decimalsAmount3);
    }

    private String read(EditText field)
    {
	// Recorded before the text is returned, so a parse of this text that throws leaves fieldRead
	// on this field.
	fieldRead = field;
	return field.getText().toString().trim();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	try {
	    // Stores whatever can be read, so the saved copy holds the edits up to the first
	    // unreadable number.
	    readValues();
	} catch (NumberFormatException e) {
	    // the field keeps its own text; OK reports it
	}
	// onCreate takes this copy back in preference to the intent extra.
	outState.putSerializable("datTime", datTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_DELETE, 0, R.string.menu_deleteItem).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, "ActItem");
	    break;
	case MENU_DELETE:
	    // Titled with the entry's start time; only the Yes button has a listener, so No deletes
	    // nothing.
	    dlgDelete = new AlertDialog.Builder(this)
	    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + Format.formatTime(datTime.fromTime))
	    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationItem)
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
	    // Because Back goes through OK, it leaves the screen only after a successful save; a bad
	    // number or an empty client keeps the screen open.
	    onClick(cmdOk);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
	// Only the delete dialog is answered here; its Yes button is the one wired to this listener.
	if (dialog == dlgDelete) {
	    Main.cancelNotification(datTime);
	    // A non-zero return from deleteTime means failure, and the screen stays open.
	    if (Main.db.deleteTime(datTime.rowid) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
	    }
	    else {
		ActTotals.changed = true;
		Widget.update(this);
		// No extra is set, which lets the caller tell a delete from a save.
		setResult(RESULT_OK);
		finish();
	    }
	}
    }

    public void onClick(View v)
    {
	if (v == cmdOk) {
	    try {
		readValues();
	    } catch (NumberFormatException e) {
		Toast.makeText(this, R.string.msgSaveItem, Toast.LENGTH_LONG).show();
		fieldRead.requestFocus();
		return;
	    }
	    // Numbers are checked before the client, so a bad number is reported first.
	    if (datTime.client.trim().length() == 0) {
		Toast.makeText(this, R.string.msgClient, Toast.LENGTH_LONG).show();
		cmdClient.requestFocus();
		return;
	    }
	    // a fixed duration overrides the end time
	    datTime.adjustTime();
	    // Derived after adjustTime, so it matches the final start and end.
	    datTime.minutes = datTime.getMinutes();
	    // The stored row is read before the update, so its notification can still be found after
	    // the save changes the times.
	    DatTime before = (datTime.rowid == 0) ? null : Main.db.getTime(datTime.rowid);
	    // Return codes, as the cases below report them: 0 saved, 1 save failed, 2 database full,
	    // anything else a general database error.
	    int rc = (datTime.rowid == 0) ? Main.db.insertTime(datTime, false) : Main.db.updateTime(datTime);
	    switch (rc) {
	    case 0:
		// an entry that ran and is now stopped takes its notification along, as in ActTimer
		if (datTime.fromTime != datTime.toTime) Main.cancelNotification(before);
		ActTotals.changed = true;
		Widget.update(this);
		// The intent that started the screen carries the saved entry back.
		intent.putExtra("datTime", datTime);
		setResult(RESULT_OK, intent);
		finish();
		break;
	    case 1:
		Main.showMessage(this, R.string.errorDb, R.string.msgSaveItem);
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
	    setResult(RESULT_CANCELED);
	    finish();
	}
	else if (v == cmdDate) {
	    // Splits the yyyymmdd value for the picker, whose months count from 0: a date ending in
	    // 1107 opens at month index 10, day 7.
	    new DlgDatePicker(this, this, datTime.fromDate / 10000, datTime.fromDate / 100 % 100 - 1, datTime.fromDate % 100).show();
	}
	else if (v == cmdFrom || v == cmdTo) {
	    fromTimePicked = (v == cmdFrom);
	    int time = fromTimePicked ? datTime.fromTime : datTime.toTime;
	    // Only the hour and minute reach the picker: 14050000 gives hour 14 and minute
	    // 14050000/10000 % 100 = 5.
	    new DlgTimePicker(this, this, time / 1000000, time / 10000 % 100).show();
	}
	else {
	    // Client, project and task share one pick intent carrying the current client and project;
	    // request codes 5, 6 and 7 identify the reply in onActivityResult.
	    Intent i = new Intent(Intent.ACTION_PICK);
	    i.putExtra("client", datTime.client);
	    i.putExtra("project", datTime.project);
	    if (v == cmdClient) {
		i.setClassName(getBaseContext(), "com.zalsara.hours.ActClients");
		startActivityForResult(i, 5);
	    }
	    else if (v == cmdProject) {
		i.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
		startActivityForResult(i, 6);
	    }
	    else if (v == cmdTask) {
		i.setClassName(getBaseContext(), "com.zalsara.hours.ActTasks");
		startActivityForResult(i, 7);
	    }
	}
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
	// Picker months count from 0, so month 10 and day 7 become a value ending in 1107.
	datTime.fromDate = year * 10000 + (month + 1) * 100 + day;
	showValues();
    }

    public void onTimeSet(TimePicker view, int hour, int minute)
    {
	// 14:05 gives 14*1000000 + 5*10000 = 14050000.
	int time = hour * 1000000 + minute * 10000;
	// a running entry (end equals start) keeps running when its start moves
	if (!fromTimePicked || datTime.toTime == datTime.fromTime) datTime.toTime = time;
	// Done after the check above, which must compare the end with the old start; moving the start
	// first would break that comparison.
	if (fromTimePicked) datTime.fromTime = time;
	showValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	// Result codes other than OK and CANCELED change nothing here apart from refreshing the
	// buttons.
	if (resultCode == RESULT_OK) {
	    if (requestCode == 5) {
		DatClient dat = (DatClient) data.getSerializableExtra("datClient");
		// A reply without a DatClient extra leaves the client as it was.
		if (dat != null) datTime.client = dat.client;
	    }
	    if (requestCode == 6) {
		DatProject dat = (DatProject) data.getSerializableExtra("datProject");
		if (dat != null) {
		    // a shared project keeps the entry's client
		    if (dat.client.length() > 0) datTime.client = dat.client;
		    // The project is taken even when its client is empty.
		    datTime.project = dat.project;
		}
	    }
	    if (requestCode == 7) {
		DatTask dat = (DatTask) data.getSerializableExtra("datTask");
		if (dat != null) datTime.task = dat.task;
	    }
	}
	else if (resultCode == RESULT_CANCELED) {
	    // as in ActTask: a cancelled client pick clears client and project, the others their own
	    if (requestCode == 5) datTime.client = "";
	    if (requestCode == 5 || requestCode == 6) datTime.project = "";
	    if (requestCode == 7) datTime.task = "";
	}
	// Runs for every request and result, so the buttons always show datTime.
	showValues();
    }
}
