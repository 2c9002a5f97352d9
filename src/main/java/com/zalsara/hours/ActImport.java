/*
 * Lets the user choose a file name, charset and import file type, runs the import on a background
 * thread and reports the outcome. onClick(View) copies the form into Main's shared settings and
 * then either asks to confirm deletion or starts the thread at once. Confirming runs the requested
 * delete before starting. run() picks an importer by comparing Main.importFileType with entries 0
 * to 3 of Main.importFileTypes, stores its return code in rc and posts a message. The handler then
 * closes the progress dialog and builds the report from rc and the Files counters.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

public class ActImport extends Activity implements View.OnClickListener, DialogInterface.OnClickListener,
	AdapterView.OnItemClickListener, Runnable
{
	private static final int MENU_HELP = Menu.FIRST;
	private boolean deleteAll=false;
	private boolean deleteQb=false;
	private Activity context;
	private ProgressDialog dlgProgress;
	private DialogInterface dlgDelete;
	private View lblCharset;
	private EditText txtFileName;
	private CheckBox chkDeleteAll, chkDeleteQb, chkSync;
	private Button  cmdImport,cmdFileType;
	private Button selectionButton;
	private Dialog selectionDialog;
	private Spinner cboCharset;
	private ListView selectionList;
	private List<String> selectionValues;
	private String fileName;
	private Resources res;
	private int rc;
	/**
	 * Created with the no-argument Handler on the activity's thread, so handleMessage runs on the
	 * UI thread and reads rc after run() has set it. A code of -2 means the database is full and 0
	 * is success. Any other code gets the detailed summary, where lines used is lines read minus
	 * ignored, so 120 read with 20 ignored shows 100.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Any failure in dismiss is swallowed so the result message is still shown.
			try { dlgProgress.dismiss(); } catch(Throwable t) {}
			String errMsg = "";
			// These error fields are cleared by Main.resetError at the start of run(), so only
			// errors from this import are added, each on its own line.
			if (Main.errorMessage!=null) errMsg += "\n"+Main.errorMessage; 
			if (Main.errorThrowable!=null) errMsg += "\n"+ Main.errorThrowable.toString() +"\n>>> Please check App Storage Permission"; 
			switch (rc)
			{
			case -2: Main.showMessage(context,res.getString(R.string.errorDb),res.getString(R.string.msgDbFull) + "\nLines: "+Files.lines+errMsg);
			break;
			case 0: Main.showInfo(context,res.getString(R.string.importItems),String.valueOf(Files.count)+" "+res.getString(R.string.itemsImported)+"\n"+Files.lines+" "+res.getString(R.string.linesRead));
			break;
			default: Main.showMessage(context,res.getString(R.string.importItems),res.getString(R.string.msgFileRead)+
						"\nLines read: "+Files.lines+
						"\nLines used: "+String.valueOf(Files.lines-Files.ignored)+
						"\nerrors: "+Files.errors+
						"\nItems imported: "+Files.count+
						errMsg);
			}
		}
	};



	
	// create form
	public void onCreate(Bundle savedInstanceState)
	{
			super.onCreate(savedInstanceState);
			Main.setTheme(this);
			context=this;
			res=getResources();
			this.setTitle(Main.title+res.getString(R.string.importItems));
			setContentView(R.layout.import1);
			// set charset
			cboCharset=(Spinner)findViewById(R.id.spinnerCharset);
			ArrayAdapter<String> a = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Main.listCharsets);
			a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cboCharset.setAdapter(a);
			// The charset is kept as a list position, the same value that the import click and
			// onSaveInstanceState store.
			cboCharset.setSelection(Main.importCharset);
			lblCharset=findViewById(R.id.labelCharset);
			// set filename
			txtFileName=(EditText)findViewById(R.id.textFileName);
			txtFileName.setText(Main.exportFile);
			chkDeleteAll=(CheckBox)findViewById(R.id.checkDeleteAll);
			chkDeleteAll.setChecked(deleteAll);
			chkDeleteQb=(CheckBox)findViewById(R.id.checkDeleteQb);
			chkDeleteQb.setChecked(deleteQb);
			chkSync=(CheckBox)findViewById(R.id.checkSync);
			chkSync.setChecked(Main.fromSync);
			cmdFileType=(Button)findViewById(R.id.textFileType);
			cmdFileType.setText(Main.importFileType);
			cmdFileType.setOnClickListener(this);
			// set import cmd
			cmdImport=(Button)findViewById(R.id.buttonImport);
			cmdImport.setText(R.string.button_import);
			cmdImport.setOnClickListener(this);
			// set visibilities for selected file type
			setVisibilityViews( Main.importFileTypes.indexOf(Main.importFileType) );
	}
	// save instance
	protected void onSaveInstanceState(Bundle outState)
	{
			super.onSaveInstanceState(outState);
			Main.importCharset=cboCharset.getSelectedItemPosition();
			Main.importFileType=cmdFileType.getText().toString();
			deleteAll=chkDeleteAll.isChecked();
			deleteQb=chkDeleteQb.isChecked();
	}
	// set menu
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_HELP,0,R.string.help).setShortcut('1','h').setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	// execute menu command
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{ 
		case MENU_HELP: 
			Main.showHelp(this,"ActImport");
			break;
	    }
		return super.onOptionsItemSelected(item);
	}

	// confirm delete
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the delete confirmation reaches this, because its negative button has no listener.
		// Because || short-circuits, a nonzero result from deleteAll shows the database error
		// without trying deleteQb, and the import thread is not started.
		if (dialog == dlgDelete)
		{
			Main.main.setSettings();
			if ((deleteAll && Main.db.deleteAll()!=0) || (deleteQb && Main.db.deleteQb()!=0))
			{
				Main.showMessage(this,res.getString(R.string.errorDb),res.getString(R.string.msgDbError)+Database.lastError);
			}
			else
			{
				startThread();
			}
		}
	}
	
	// press import/file type
	public void onClick(View v) 
	{
		if (v==cmdImport) 
		{
			Main.importCharset=cboCharset.getSelectedItemPosition();
			Main.importFileType=cmdFileType.getText().toString();
			fileName=txtFileName.getText().toString().trim();
			Main.fromSync=chkSync.isChecked();
			// Settings are already copied into Main even when the empty name stops the import
			// here.
			if (fileName.length() == 0) { txtFileName.requestFocus(); return; };
			// A box hidden for the chosen file type deletes nothing, even if it was ticked before.
			deleteAll=chkDeleteAll.isChecked() && chkDeleteAll.getVisibility()==View.VISIBLE;
			deleteQb=chkDeleteQb.isChecked() && chkDeleteQb.getVisibility()==View.VISIBLE;
			// ask before deleting existing data
			if (deleteAll || deleteQb)
			{
				// When both flags are set, the message for deleting all data is used.
				dlgDelete=new AlertDialog.Builder(this)
					.setTitle(R.string.deleteConfirmationTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(deleteAll?R.string.deleteConfirmationAll:R.string.deleteConfirmationQb)
					.setNegativeButton(R.string.noButton,null)
					.setPositiveButton(R.string.yesButton,this).setCancelable(false).show();

			} else
			{  
				// save settings and start import
				Main.main.setSettings();
				startThread();
			}			
		}
		else if (v==cmdFileType)
		{
			//use modal dialog
			selectionValues=Main.importFileTypes;
			selectionButton=cmdFileType;
			// onItemClick subtracts one from each clicked position before indexing
			// selectionValues.
			selectionList = new ListView1(this,new ArrayAdapter<String>(this,R.layout.list_dialog,R.id.list_dialog_TextView, selectionValues));
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectFileType);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}
	}
	//handle clicking a list item
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{ 
		// Shifts the list position down by one, so clicking position 2 selects entry 1 of
		// selectionValues.
		position--;
		selectionButton.setText(selectionValues.get(position));
		selectionDialog.cancel();
		// Only the file type button changes which options are visible.
		if (selectionButton==cmdFileType) { setVisibilityViews(position); };
	}
	
	//set visibility of views depending on selected import type
	public void setVisibilityViews(int position)
	{
		cboCharset.setVisibility(View.VISIBLE);
		lblCharset.setVisibility(View.VISIBLE);
		chkDeleteAll.setVisibility(View.GONE);
		chkDeleteQb.setVisibility(View.GONE);
		chkSync.setVisibility(View.GONE);
		// Switching type clears any pending delete request, and onClick later rebuilds the flags
		// only from checkboxes that are visible.
		deleteAll=false; deleteQb=false;

		// Type 0 hides the charset and offers delete-all and sync. Type 3 offers deleting
		// QuickBooks data. Types 1 and 2 keep just the charset.
		switch (position)
		{
		case 0: // app format - no charset - display delete all checkbox
				cboCharset.setVisibility(View.GONE);
				lblCharset.setVisibility(View.GONE);
				chkDeleteAll.setVisibility(View.VISIBLE);
				// Sync is offered only when Main.sync reports it is available.
				if (Main.sync.isAvailable()) chkSync.setVisibility(View.VISIBLE);
				break;
		case 3: // iif format - display delete quickbooks checkbox  
				chkDeleteQb.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	
	// start thread
	public void startThread()
	{
		// The dialog is shown before the thread starts, and the handler dismisses it when run()
		// finishes.
		dlgProgress=new ProgressDialog(this);
		dlgProgress.setTitle(R.string.importItems);
		dlgProgress.setMessage(res.getString(R.string.waitImport));
		dlgProgress.show();
		new Thread(this).start();
	}

	// thread executed in background (must not access GUI)
	public void run()
	{
		Main.resetError();
		// File types are matched by string against the list entries, so their order decides which
		// importer runs.
		if (Main.importFileType.equals(Main.importFileTypes.elementAt(0)))
		{
			if (Main.fromSync)
			{
				String file=fileName;
				// A name without a dot gets Files.DEFAULT_EXTENSION. The local file of that name
				// is deleted before the backup is fetched through sync.
				if (file.indexOf('.')<0) file+=Files.DEFAULT_EXTENSION;
				Files.getImportFile(file).delete();
				Main.sync.getFile(file,SyncData.TYPE_BACKUP);
			}
			rc=Files.importDAT(ActImport.this,fileName);		
			// Synchronising runs only after an import that returned a non-negative code.
			if (Main.fromSync && rc>=0) Main.sync.synchronize();
		}
		else
			if (Main.importFileType.equals(Main.importFileTypes.elementAt(1)))
				rc=Files.importCSV(ActImport.this,fileName);
			else
				if (Main.importFileType.equals(Main.importFileTypes.elementAt(2)))
					rc=Files.importCSV2(ActImport.this,fileName);
				else
					if (Main.importFileType.equals(Main.importFileTypes.elementAt(3)))
						rc=Files.importIIF(ActImport.this,fileName);
		// Every branch ends here, so the handler always gets a chance to report on the UI thread.
		handler.sendEmptyMessage(0); 
	}


} //ActImport end
