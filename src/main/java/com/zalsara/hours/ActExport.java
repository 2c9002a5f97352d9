/*
 * Lets the user pick an export format, client, class, employee, date period and options, then
 * writes the export file on a worker thread and reports the result. onCreate fills the widgets
 * from static settings in Main, and button clicks open date pickers or list dialogs whose choice
 * comes back through onDateSet or onItemClick. The Export button copies every widget back into
 * Main, asks for confirmation if items are to be deleted, then startThread shows a progress dialog
 * and runs run() on a new thread. run() picks the Files export method by the type's position in
 * Main.exportFileTypes and stores its result in rc, then signals the handler, which on the UI
 * thread shows the outcome and optionally syncs or mails the file. selectionValues and
 * selectionButton carry state from onClick to onItemClick, and fromDate and toDate are static so
 * they outlive one activity instance.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
  * Export items manually: select file type, client and period, enter file name.
  */
public class ActExport extends Activity
implements View.OnClickListener,
AdapterView.OnItemClickListener,
DatePickerDialog.OnDateSetListener,
Runnable,
DialogInterface.OnClickListener {
    /**
     * Kept so the anonymous Handler below can reach the activity, since inside it "this" is the
     * Handler.
     */
    private Activity context;
    private Resources res;
    private ProgressDialog dlgProgress;
    private Dialog selectionDialog;
    /**
     * The delete confirmation dialog; onClick(DialogInterface) compares against it to know the Yes
     * button of this dialog was pressed.
     */
    private DialogInterface dlgDelete;
    private ListView selectionList;
    /**
     * Entries shown in the list dialog now open; onItemClick indexes this list, so it must be set
     * before the dialog is shown.
     */
    private List<String> selectionValues;
    private String fileName;
    private CheckBox chkSendEmail;
    private CheckBox chkBillable;
    private CheckBox chkBilled;
    private CheckBox chkDelete;
    private CheckBox chkNotesTime;
    private CheckBox chkNotesDate;
    private CheckBox chkDecimal;
    private Button cmdFileType;
    private Button cmdClient;
    private Button cmdClass;
    private View viewPeriod;
    private View lblEmployee;
    private View lblClient;
    private View lblClass;
    private Button cmdFromDate;
    private Button cmdToDate;
    private Button cmdAssign;
    private Button cmdExport;
    /**
     * Button whose text receives the item picked in the open list dialog.
     */
    private Button selectionButton;
    /**
     * Tells onDateSet whether the picked date goes to fromDate (true) or toDate (false).
     */
    private boolean fromDatePicked;
    private EditText txtFileName;
    private Spinner cboCharset;
    private Spinner cboEmployee;
    private Spinner cboDateFormat;
    private Spinner cboMinutesFormat;
    private CheckBox chkSync;
    private View lblCharset;
    private View lblDateFormat;
    private View lblMinutesFormat;
    /**
     * Held only in this instance, unlike the other options that are copied into Main, so a new
     * instance starts with it false.
     */
    private boolean deleteItems = false;
    /**
     * Result of the last export, written by the worker thread and read by the handler; a negative
     * value means failure.
     */
    private int rc;
    /**
     * Labels for the minutes-format spinner; the selected position is what is stored in
     * Main.exportMinutesFormat.
     */
    private String[] tabMinutesFormat = new String[3];
    // dates selected in DlgDatePicker.
    private static int fromDate;
    private static int toDate;
    private static final int MENU_HELP = 1;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        Main.setTheme(this);
        context = this;
        res = getResources();
        setTitle(Main.title + res.getString(R.string.exportItems));
        setContentView(R.layout.export);
        // The order of these three labels fixes the positions saved in Main.exportMinutesFormat.
        tabMinutesFormat[0] = res.getString(R.string.formatMinutes2);
        tabMinutesFormat[1] = res.getString(R.string.formatMinutes);
        tabMinutesFormat[2] = res.getString(R.string.formatDecimal);

        // charset
        cboCharset = (Spinner) findViewById(R.id.spinnerCharset);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Main.listCharsets);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboCharset.setAdapter(spinnerArrayAdapter);
        cboCharset.setSelection(Main.importCharset);
        // employee
        cboEmployee = (Spinner) findViewById(R.id.spinnerEmployee);
        // The employee spinner gets an adapter only when Files.getEmployees returns non-null;
        // otherwise it stays empty, which the Export handler guards against.
        if (Files.getEmployees(this) != null) {
            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Main.listEmployees);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cboEmployee.setAdapter(spinnerArrayAdapter);
            cboEmployee.setSelection(Main.idxEmployee);
        }
        // date format
        cboDateFormat = (Spinner) findViewById(R.id.spinnerDateFormat);
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Main.tabDateFormat);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboDateFormat.setAdapter(spinnerArrayAdapter);
        cboDateFormat.setSelection(Main.exportDateFormat);
        // minutes format
        cboMinutesFormat = (Spinner) findViewById(R.id.spinnerFormatMinutes);
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabMinutesFormat);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboMinutesFormat.setAdapter(spinnerArrayAdapter);
        cboMinutesFormat.setSelection(Main.exportMinutesFormat);
        // field for file type
        cmdFileType = (Button) findViewById(R.id.textFileType);
        cmdFileType.setText(Main.exportFileType);
        cmdFileType.setOnClickListener(this);
        // field for client
        cmdClient = (Button) findViewById(R.id.textClient);
        cmdClient.setText(Main.exportClient);
        cmdClient.setOnClickListener(this);
        // field for class
        cmdClass = (Button) findViewById(R.id.textClass);
        cmdClass.setText(Main.exportClass);
        cmdClass.setOnClickListener(this);
        // field for file name
        txtFileName = (EditText) findViewById(R.id.textFileName);
        txtFileName.setText(Main.exportFile);
        // checkbox for e-mail attachment
        chkSendEmail = (CheckBox) findViewById(R.id.checkEmail);
        chkSendEmail.setChecked(Main.sendEmail);
        // checkbox for billable items only
        chkBillable = (CheckBox) findViewById(R.id.checkBillable);
        chkBillable.setChecked(Main.onlyBillable);
        // checkbox for mark billed
        chkBilled = (CheckBox) findViewById(R.id.checkBilled);
        chkBilled.setChecked(Main.markBilled);
        // checkbox for delete items
        chkDelete = (CheckBox) findViewById(R.id.checkDelete);
        chkDelete.setChecked(deleteItems);
        // checkbox for display time
        chkNotesTime = (CheckBox) findViewById(R.id.checkNotesTime);
        chkNotesTime.setChecked(Main.notesTime);
        // checkbox for display date
        chkNotesDate = (CheckBox) findViewById(R.id.checkNotesDate);
        chkNotesDate.setChecked(Main.notesDate);
        // checkbox for decimal format for HH:MM
        chkDecimal = (CheckBox) findViewById(R.id.checkDecimal);
        chkDecimal.setChecked(Main.decimalsHHMM);
        // view for period
        viewPeriod = findViewById(R.id.period);
        // views for labels
        lblCharset = findViewById(R.id.labelCharset);
        lblEmployee = findViewById(R.id.labelEmployee);
        lblClient = findViewById(R.id.labelClient);
        lblClass = findViewById(R.id.labelClass);
        lblDateFormat = findViewById(R.id.labelDateFormat);
        lblMinutesFormat = findViewById(R.id.labelMinutesFormat);
        // buttons for from date and to date
        cmdFromDate = (Button) findViewById(R.id.textFrom);
        cmdFromDate.setOnClickListener(this);
        cmdToDate = (Button) findViewById(R.id.textTo);
        cmdToDate.setOnClickListener(this);
        cmdAssign = (Button) findViewById(R.id.dateAssign);
        cmdAssign.setOnClickListener(this);
        // button Export
        cmdExport = (Button) findViewById(R.id.buttonExport);
        cmdExport.setOnClickListener(this);
        // initialize the day selected in DlgDatePicker.
        if (fromDate == 0  || savedInstanceState == null) {
            toDate = Main.db.getMaxDate();
            if (toDate == 0) {
                toDate = Format.getDateNow();
            }
            // Dividing by 100 and multiplying back drops the two day digits, so yyyymm15 becomes
            // yyyymm00 and adding 1 gives yyyymm01.
            fromDate = (toDate / 100) * 100 + 1;  // day = 1
        }
        cmdFromDate.setText(Format.formatDate(fromDate));
        cmdToDate.setText(Format.formatDate(toDate));
        chkSync = (CheckBox) findViewById(R.id.checkSync);
        chkSync.setChecked(Main.toSync);

        // The saved type name is looked up to get its index; a name not in the list gives -1,
        // which matches no case and leaves only the charset fields shown.
        setVisibilityViews(Main.exportFileTypes.indexOf(Main.exportFileType));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Copies the widget state into Main so the onCreate of a recreated activity restores it
        // from there.
        Main.importCharset = cboCharset.getSelectedItemPosition();
        Main.exportFileType = cmdFileType.getText().toString();
        Main.exportClient = cmdClient.getText().toString();
        Main.exportClass = cmdClass.getText().toString();
        Main.exportDateFormat = cboDateFormat.getSelectedItemPosition();
        Main.sendEmail = chkSendEmail.isChecked();
        Main.onlyBillable = chkBillable.isChecked();
        Main.markBilled = chkBilled.isChecked();
        Main.notesTime = chkNotesTime.isChecked();
        Main.notesDate = chkNotesDate.isChecked();
        Main.decimalsHHMM = chkDecimal.isChecked();
        deleteItems = chkDelete.isChecked();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single Help entry; onOptionsItemSelected handles it.
        menu.add(0, MENU_HELP, 0, R.string.help)
                .setShortcut('1', 'h')
                .setIcon(android.R.drawable.ic_menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_HELP:
            // "ActExport" is the help topic key passed to Main.showHelp; the super call still runs
            // for every item.
            Main.showHelp(this,"ActExport");
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    /* User has confirmed to delete the exported items. */
    public void onClick(DialogInterface di, int id) {
        // Only the Yes button of the delete dialog registers this listener; settings are saved
        // before the export thread starts, as in the no-delete path.
        if (di == dlgDelete) {
            Main.main.setSettings();
            startThread();
        }
    }


    /**
     * Actions when user clicks on a button and let enter a value in a dialog box.
     */
    public void onClick(View view) {
        // A yyyymmdd int splits into year by /10000, month by /100 % 100 and day by % 100; the
        // picker wants months 0..11, hence month - 1.
        if (view == cmdToDate) {
            int year = toDate / 10000;
            int month = (toDate / 100) % 100;
            int day = toDate % 100;
            // Set before showing the picker so onDateSet writes the result to the right field.
            fromDatePicked = false;
            new DlgDatePicker(this,this, year, month -1, day).show(); // month must be 0..11
        }
        else if (view == cmdFromDate) {
            int year = fromDate / 10000;
            int month = (fromDate / 100) % 100;
            int day = fromDate % 100;
            fromDatePicked = true;
            new DlgDatePicker(this,this, year, month -1, day).show(); // month must be 0..11
        }
        else if (view == cmdAssign) {
            // Copies the end date into the start date, giving a one-day period; toDate and its
            // button are left unchanged.
            fromDate = toDate;  // assign toDate to fromDate
            cmdFromDate.setText(Format.formatDate(fromDate)); // and display fromDate
        }
        // File type selection List dialog
        else if (view == cmdFileType) {
            // Create array of file types to display in selection window
            selectionValues = Main.exportFileTypes;
            // Records which button gets the choice; the list is the shared Main.exportFileTypes,
            // so the picked position equals the type index used by setVisibilityViews and run().
            selectionButton = cmdFileType;
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
            selectionList = new ListView1(this, adapter);
            selectionDialog = new Dialog(this);
            selectionDialog.setContentView(selectionList);
            selectionDialog.setTitle(R.string.selectFileType);
            selectionDialog.setCanceledOnTouchOutside(true);
            selectionDialog.show();
        }
        // Client selection List dialog
        else if (view == cmdClient) {
            // Client names from the database fill the list; onItemClick writes the chosen one onto
            // cmdClient.
            selectionValues = Main.db.getClientStrings(true);
            selectionButton = cmdClient;
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
            selectionList = new ListView1(this, adapter);
            selectionDialog = new Dialog(this);
            selectionDialog.setContentView(selectionList);
            selectionDialog.setTitle(R.string.selectClient);
            selectionDialog.setCanceledOnTouchOutside(true);
            selectionDialog.show();
        }
        // Class selection List dialog
        else if (view == cmdClass) {
            // Same dialog pattern as for clients, using the class names from the database.
            selectionValues = Main.db.getClassStrings(true);
            selectionButton = cmdClass;
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
            selectionList = new ListView1(this, adapter);
            selectionDialog = new Dialog(this);
            selectionDialog.setContentView(selectionList);
            selectionDialog.setTitle(R.string.selectClass);
            selectionDialog.setCanceledOnTouchOutside(true);
            selectionDialog.show();
        }
        // Export button
        else if (view == cmdExport) {
            // Every option is copied into Main first, because run() on the worker thread and
            // Main.main.setSettings read them from there, not from the widgets.
            Main.importCharset = cboCharset.getSelectedItemPosition();
            Main.exportFileType = cmdFileType.getText().toString(); 
            Main.exportDateFormat = cboDateFormat.getSelectedItemPosition();
            Main.exportMinutesFormat = cboMinutesFormat.getSelectedItemPosition();
            Main.exportClient = cmdClient.getText().toString();
            Main.exportClass = cmdClass.getText().toString();
            Main.sendEmail = chkSendEmail.isChecked();
            Main.onlyBillable = chkBillable.isChecked();
            Main.markBilled = chkBilled.isChecked();
            Main.notesTime = chkNotesTime.isChecked();
            Main.notesDate = chkNotesDate.isChecked();
            Main.decimalsHHMM = chkDecimal.isChecked();
            // The name is trimmed; an empty name stops here with focus on the field, after the
            // options above were already copied into Main.
            fileName = txtFileName.getText().toString().trim();
            deleteItems = chkDelete.isChecked();
            Main.toSync = chkSync.isChecked();

            if (fileName.length() == 0) {
                txtFileName.requestFocus();
                return;
            }
            // Reads the employee only when the list has entries, since the spinner may have no
            // adapter when no employees were loaded.
            if (Main.listEmployees != null && Main.listEmployees.length > 0) {
                Main.exportEmployee = Main.listEmployees[cboEmployee.getSelectedItemPosition()]; 
            }
            // Deleting exported items needs a confirmation: Yes routes to
            // onClick(DialogInterface), No does nothing, and the dialog cannot be cancelled by
            // back or outside taps.
            if (deleteItems) {
                dlgDelete = new AlertDialog.Builder(this)
                    .setTitle(R.string.deleteConfirmationTitle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.deleteConfirmationExport)
                    .setNegativeButton(R.string.noButton, null)
                    .setPositiveButton(R.string.yesButton, this )
                    .setCancelable(false)
                    .show();
            }
            else {
                // Without deletion the settings are saved and the export starts at once.
                Main.main.setSettings();
                startThread();
            }
        }
    }


    /**
      * Actions when user select an item in a list dialog.
      */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The first row of the list is a title row, so positions are shifted down by one: tapping
        // position 1 picks element 0 of selectionValues.
        pos--;  // exclude title row
        String item =  selectionValues.get(pos);
        selectionButton.setText(item);
        // The dialog is closed as soon as a value has been written onto the button.
        selectionDialog.cancel();
        // Only a new file type changes which fields are visible; client and class choices only set
        // text.
        if (selectionButton == cmdFileType) {
            setVisibilityViews(pos);
        }
    }


    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports months 0..11; the +1 gives 1..12 before packing as year*10000 +
        // month*100 + day, so month 3 and day 7 give year*10000 + 307.
        monthOfYear++;  // month 1-12
        if (fromDatePicked) {
            cmdFromDate.setText(Format.formatDate(year, monthOfYear, dayOfMonth));
            fromDate = year * 10000 + monthOfYear * 100 + dayOfMonth;
        }
        else {
            cmdToDate.setText(Format.formatDate(year, monthOfYear, dayOfMonth));
            toDate = year * 10000 + monthOfYear * 100 + dayOfMonth;
        }
    }


    /**
     * Show or hide views and fields, depending on selected file type.
     * @param idx    index in list of file types
     */
    public void setVisibilityViews(int idx) {
        // Every optional field is hidden first and the charset shown, then the switch turns on the
        // fields of one type; the later calls override these defaults.
        cboEmployee.setVisibility(View.GONE);           // in IIF
        lblEmployee.setVisibility(View.GONE);
        cmdClient.setVisibility(View.GONE);             // in CSV & IIF
        lblClient.setVisibility(View.GONE);
        cmdClass.setVisibility(View.GONE);              // in IIF
        lblClass.setVisibility(View.GONE);
        viewPeriod.setVisibility(View.GONE);            // in CSV & IIF
        cboDateFormat.setVisibility(View.GONE);         // in IIF
        cboMinutesFormat.setVisibility(View.GONE);      // in CSV
        lblDateFormat.setVisibility(View.GONE);
        lblMinutesFormat.setVisibility(View.GONE);
        cboCharset.setVisibility(View.VISIBLE);         // not in DAT
        lblCharset.setVisibility(View.VISIBLE);
        chkDelete.setVisibility(View.GONE);             // in CSV & IIF
        chkBillable.setVisibility(View.GONE);           // in CSV & IIF
        chkBilled.setVisibility(View.GONE);             // in CSV & IIF
        chkNotesTime.setVisibility(View.GONE);          // in IIF
        chkNotesDate.setVisibility(View.GONE);          // in IIF
        chkDecimal.setVisibility(View.GONE);            // in IIF
        chkSync.setVisibility(View.GONE);
        // Indexes follow Main.exportFileTypes, as in run(): 0 DAT, 1 CSV with client and period, 2
        // CSV without them (charset only), 3 IIF.
        switch (idx) {
        case 0:     // DAT
            cboCharset.setVisibility(View.GONE);
            lblCharset.setVisibility(View.GONE);
            // The sync checkbox appears only for DAT and only when Main.sync reports itself
            // available.
            if (Main.sync.isAvailable()) {
                chkSync.setVisibility(View.VISIBLE);
            }
            break;
        case 1:     // CSV
            cmdClient.setVisibility(View.VISIBLE);
            lblClient.setVisibility(View.VISIBLE);
            viewPeriod.setVisibility(View.VISIBLE);
            chkDelete.setVisibility(View.VISIBLE);
            chkBillable.setVisibility(View.VISIBLE);
            chkBilled.setVisibility(View.VISIBLE);
            cboMinutesFormat.setVisibility(View.VISIBLE);
            lblMinutesFormat.setVisibility(View.VISIBLE);
            break;
        case 2:     // CSV without client and period
            break;
        case 3:     // IIF
            viewPeriod.setVisibility(View.VISIBLE);
            cmdClient.setVisibility(View.VISIBLE);
            lblClient.setVisibility(View.VISIBLE);
            cmdClass.setVisibility(View.VISIBLE);
            lblClass.setVisibility(View.VISIBLE);
            cboDateFormat.setVisibility(View.VISIBLE);
            lblDateFormat.setVisibility(View.VISIBLE);
            cboEmployee.setVisibility(View.VISIBLE);
            lblEmployee.setVisibility(View.VISIBLE);
            chkDelete.setVisibility(View.VISIBLE);
            chkBillable.setVisibility(View.VISIBLE);
            chkBilled.setVisibility(View.VISIBLE);
            chkNotesTime.setVisibility(View.VISIBLE);
            chkNotesDate.setVisibility(View.VISIBLE);
            chkDecimal.setVisibility(View.VISIBLE);
            break;
        }
    }


    /**
      * Start a new thread for exporting items.
      */
    public void startThread() {
        // The progress dialog is shown on the UI thread before the worker starts; the handler
        // dismisses it when the worker signals.
        dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.exportItems);
        dlgProgress.setMessage(res.getString(R.string.waitExport));
        dlgProgress.show();
        // This activity is the Runnable, so run() executes on the new thread.
        Thread thread = new Thread(this);
        thread.start();
    }


    /**
      * Export items to a file of the selected type,
      * then notify the handler on the UI thread.
      */
    public void run() {
        // Clears earlier errors so the handler reports only what this export sets.
        Main.resetError();
        // The stored type name is compared with each list entry by position; if none matches, no
        // export runs and rc keeps its previous value.
        if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(0))) {
            rc = Files.exportDAT(this, fileName);
            // A non-negative result from the DAT export records the current time in
            // Main.backupMillis and saves the settings.
            if (rc >= 0) {
                Main.backupMillis = Format.getMillisNow();
                Main.main.setSettings();
            }
        }
        else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(1))) {
            // The CSV export with client, period and delete flag; the other CSV type at index 2
            // uses the overload given only the file name.
            rc = Files.exportCSV(this, fileName, Main.exportClient, fromDate, toDate, deleteItems);
        }
        else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(2))) {
            rc = Files.exportCSV(this, fileName);
        }
        else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(3))) {
            // IIF additionally takes the employee read from the spinner on Export.
            rc = Files.exportIIF(this, fileName, Main.exportEmployee, Main.exportClient, fromDate, toDate, deleteItems);
        }
        // The empty message is queued to the handler, which handles it on the thread it was
        // created on, the UI thread that built the activity.
        handler.sendEmptyMessage(0);
    }


    /**
     *  Execute actions after the items have been exported.
     *  - show the result
     *  - send export file by e-mail, if required
     *  - send export file to sync, if required
     */
    private Handler handler = new Handler() {
        // Runs on the UI thread, so dialogs and startActivity may be used here.
        @Override
        public void handleMessage(Message msg) {
            String errMsg = "";
            try {
                // Dismiss failures are swallowed so the result is still reported, for example when
                // the window is gone.
                dlgProgress.dismiss();
            } catch (Throwable t) {}
            // Error text is collected from Main: the message and then the throwable, each on its
            // own line after the standard failure text.
            if (Main.errorMessage != null) {
                errMsg = "\n" + Main.errorMessage;
            }
            if (Main.errorThrowable != null) {
                errMsg = errMsg + "\n" + Main.errorThrowable.toString() + "\n>>> Please check App Storage Permission";
            }
            // Negative rc shows the failure message; otherwise the item count from Files.count is
            // shown, followed by optional sync and e-mail.
            if (rc < 0) {   // error
                Main.showMessage(context, res.getString(R.string.exportItems), res.getString(R.string.msgFileWrite) + errMsg);
            }
            else {
                // Display number of exported items
                Main.showInfo(context, res.getString(R.string.exportItems), Files.count + " " + res.getString(R.string.itemsExported));
                // send export file to sync
                if (Main.toSync) {
                    // A name with no dot gets Files.DEFAULT_EXTENSION for the sync call: "report"
                    // becomes "report" plus that extension, while "report.csv" stays as is.
                    if (fileName.indexOf('.') < 0) {
                        // complete file name with extension if not done by user
                        fileName = fileName + Files.DEFAULT_EXTENSION;
                    }
                    // The file at Main.exportPath is sent under fileName with the backup type.
                    Main.sync.sendFile(Main.exportPath, fileName, SyncData.TYPE_BACKUP);
                }
                if (Main.sendEmail) {
                    // The file is shared as a content URI from FileProvider; the authority string
                    // must match a provider declared in the app manifest or getUriForFile throws.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    Uri fileUri = FileProvider.getUriForFile(context, "com.zalsara.hours.provider", new File(Main.exportPath));
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, Main.fileName);
                    // Recipient lists are split on commas, one address per part; an empty setting
                    // adds no extra.
                    if (Main.emailTo.length() > 0) {
                        intent.putExtra(Intent.EXTRA_EMAIL, Main.emailTo.split(","));
                    }
                    if (Main.emailCC.length() > 0) {
                        intent.putExtra(Intent.EXTRA_CC, Main.emailCC.split(","));
                    }
                    // A chooser lets the user pick the sending app.
                    startActivity(Intent.createChooser(intent, res.getString(R.string.titleSendFile)));
                }
            }
        }
    };
}
