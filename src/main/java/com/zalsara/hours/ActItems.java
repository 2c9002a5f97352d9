/*
 * Shows the time entries for the client, project and task passed in the launching intent, limited
 * to the current Period date range and a filter value, under a header name and total. refresh
 * loads the entries from Main.db into itemList and builds a new ItemListAdapter, which renders
 * each entry with its notes, mileage, amounts and billable value. Tapping an entry, or choosing
 * edit from its context menu, opens ActItem for a result. A RESULT_OK return, or a confirmed
 * delete, sets ActTotals.changed and reloads the list. The entry last touched is kept in datTime
 * and position, which the edit, delete and email actions read afterwards.
 */
package com.zalsara.hours;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class ActItems extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, DialogInterface.OnClickListener 
{
	private static final String LOG = "ActItems";

	private static final int MENU_HELP = Menu.FIRST;

	/**
	 * Shares the value of MENU_HELP, but the two ids live in different menus (context and
	 * options), so they are handled by different callbacks.
	 */
	private static final int MENU_ITEM_EDIT = Menu.FIRST+0; 
	private static final int MENU_ITEM_DELETE =Menu.FIRST+1; 
	private static final int MENU_ITEM_EMAIL = Menu.FIRST+3; 

	/**
	 * An empty string means no restriction at that level; refresh passes null for each empty one.
	 */
	private String client, project, task;

	private long total;

	/**
	 * position is the row last clicked or long-pressed, restored as the selection after each
	 * refresh; it starts at 0, so the first load selects the top row.
	 */
	private int position, filter;
	private TextView txtName, txtTotal;


	/**
	 * Entry chosen by the last click or context menu; the edit, delete and email actions all act
	 * on it.
	 */
	private DatTime datTime;
	
	private ListView mList;
	private Vector<DatTime> itemList;
	private ItemListAdapter mAdapter;
	private LayoutInflater mInflater;

	private Resources res;

	//dialogs
	private DialogInterface dlgDelete;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Main.setTheme(this);
		res = getResources();
		
		//get intent and extras
		Intent intent = getIntent();

		//set view
		setContentView(R.layout.list_times);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		client = intent.getStringExtra("client");
		project = intent.getStringExtra("project");
		task = intent.getStringExtra("task");
		total = intent.getLongExtra("total",0);
		filter = intent.getIntExtra("filter",0);

		mList = (ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);

		//context menu
		mList.setOnCreateContextMenuListener(this);
		
		txtName = (TextView)findViewById(R.id.name);
		// The header joins only the levels up to the first empty one: client "A", project "P" and
		// an empty task give "A - P"; an empty client shows the all-clients label whatever the
		// others hold.
		if (client.length() == 0) {
			txtName.setText(res.getString(R.string.allClients));
		} else if (project.length() == 0) {
			txtName.setText(client);
		} else if (task.length() == 0) {
			txtName.setText(client + " - " + project);
		} else {
			txtName.setText(client + " - " + project + " - " + task);
		}
		txtTotal = (TextView)findViewById(R.id.total);
		txtTotal.setText(Format.formatMinutes(total));

		//set title
		setTitle(Main.title + Period.getTextTitle());

		//refresh view
		refresh();
	}

	
	/**
	 * A new adapter is built on each reload because ItemListAdapter is bound to the itemList
	 * vector that exists when it is constructed, and getView reads that field directly.
	 */
	public void refresh() {
		//get entries from database
		itemList = Main.db.getTimes((client.length() > 0) ? client : null, (project.length() > 0) ? project : null, (task.length() > 0) ? task : null, Period.getDateFrom(), Period.getDateTo(),filter,false); 

		//create adapter
		mAdapter = new ItemListAdapter(this);
		mList.setAdapter(mAdapter);

		//set selection
		if (position >= 0 && position < itemList.size()) {
			mList.setSelection(position);
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info;
		// Only adapter-backed menu info carries a row position; any other kind is logged and no
		// menu is shown.
		try 
		{
			info = (AdapterView.AdapterContextMenuInfo)menuInfo; 
		} catch (ClassCastException e) {
			Log.e(LOG,"bad menuInfo",e); 
			return; 
		}
		datTime = mAdapter.getItem(info.position);
		if (datTime == null) { 
			return; 
		}
		// Saved so the same row is selected again when the list reloads after an edit or delete.
		position = info.position;

		menu.setHeaderTitle(Format.formatDate(datTime.fromDate) + "   " + Format.formatTime(datTime.fromTime) + " - " + Format.formatTime(datTime.toTime));
		menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE,R.string.menu_editItem); 
		menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE,R.string.menu_deleteItem); 
		menu.add(Menu.NONE, MENU_ITEM_EMAIL, Menu.NONE,R.string.sendEmailClient); 
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case MENU_ITEM_EDIT: 
		{
			// Request code 1 is not checked in onActivityResult; only the result code decides
			// whether to reload.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.putExtra("datTime",datTime);
			intent.setClassName(getBaseContext(),"com.zalsara.hours.ActItem");
			startActivityForResult(intent,1);
		}
		break;
		case MENU_ITEM_DELETE: 
		{
			// The dialog is kept so onClick(DialogInterface, int) can recognise it; the negative
			// button has no listener, so only "yes" reaches that method. Returning true here skips
			// the superclass call.
			dlgDelete = new AlertDialog.Builder(this)
			.setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + Format.formatTime(datTime.fromTime))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.deleteConfirmationItem)
			.setNegativeButton(R.string.noButton, null)
			.setPositiveButton(R.string.yesButton,this)
			.setCancelable(false)
			.show();
			return true;
		}
		case MENU_ITEM_EMAIL:{
			sendEmail();
			break;
		}
		default: { break; }
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE,R.string.help)
		.setShortcut('1','h')
		.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			Main.showHelp(this,LOG);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Required by View.OnClickListener and does nothing.
	 */
	@Override
	public void onClick(View v) {
		//no code
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Same path as the context menu's edit item: remember the entry and its row, then open
		// ActItem for a result.
		datTime = mAdapter.getItem(position);
		if (datTime == null) { 
			return; 
		}
		this.position = position;
		
		// display item
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.putExtra("datTime",datTime);
		intent.setClassName(getBaseContext(),"com.zalsara.hours.ActItem");
		startActivityForResult(intent,1);
	}


	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Totals are flagged as changed before the delete runs. A non-zero result from deleteTime
		// counts as a failure: an error message is shown and the list is not reloaded.
		if (dialog == dlgDelete) {
			//totals changed
			ActTotals.changed = true;
			//delete from database
			if (Main.db.deleteTime(datTime.rowid) != 0) {
				Main.showMessage(this,R.string.errorDb,R.string.msgRemoveItem);
				return;
			}
			//refresh
			refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Any RESULT_OK return from ActItem marks totals as changed and reloads, whichever request
		// started it.
		super.onActivityResult(requestCode, resultCode, intent);
		//return from entry display/edit - refresh list
		if (resultCode == RESULT_OK) {
			//totals changed
			ActTotals.changed = true;
			//refresh
			refresh();
		}
	}
	

	/**
	 * Builds a plain-text message from the selected entry, with a subject of its project and date.
	 * Recipient strings are split on commas, so "x,y" becomes two addresses; the TO and CC extras
	 * are omitted when their strings are empty. The user picks the sending app from a chooser.
	 */
	public void sendEmail() {
		//create intent
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		//subject and text
		String text = Files.getTextItem(datTime); 
		i.putExtra(android.content.Intent.EXTRA_TEXT, text);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, datTime.project + ": " + Format.formatDate(datTime.fromDate));
		//TO
		if (Files.emailTo.length() > 0) {
			i.putExtra(android.content.Intent.EXTRA_EMAIL, Files.emailTo.split(","));
		}
		//CC
		if (Main.emailCC.length() > 0) {
			i.putExtra(android.content.Intent.EXTRA_CC, Main.emailCC.split(","));
		}
		startActivity(Intent.createChooser(i,  res.getString(R.string.sendEmailClient)));
	}
	

	/**
	 * Special adapter for displaying time entries
	 */
	private final class ItemListAdapter extends ArrayAdapter<DatTime> {

		/**
		 * Layout id 0 is passed because getView inflates its own row layout and never uses the
		 * ArrayAdapter default.
		 */
		public ItemListAdapter(Context context) {
			super(context, 0, itemList);
		}

		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			DatTime tim;

			//get entry
			tim = itemList.elementAt(position);

			//load layout
			ViewGroup viewGroup;
			
			// A new row is inflated on every call and the recycled view v is ignored, so the
			// removeView calls below only affect the row being built.
			viewGroup = (ViewGroup) mInflater.inflate(R.layout.item_time, parent, false); 
			
			//get layout pointers
			ViewGroup vwTitle = (ViewGroup)viewGroup.findViewById(R.id.title);
			ViewGroup vwLayout = (ViewGroup)viewGroup.findViewById(R.id.layout);
			
			// The bar colour index is 4 for an entry with zero hours and equal from and to times,
			// and the entry's status otherwise.
			View vwBar = viewGroup.findViewById(R.id.bar);
			
			TextView nameLabel,valueLabel;
			View line;

			//bar
			vwBar.setBackgroundColor(Main.colorBar[(tim.hours == 0 && tim.fromTime == tim.toTime) ? 4 : tim.status]);
			
			//title
			if (tim.noTotalItem) {
				// Entries flagged noTotalItem lose the whole date and total header.
				viewGroup.removeView(vwTitle);
			} else {
				((TextView)viewGroup.findViewById(R.id.date)).setText(Format.formatDateLong(tim.fromDate));
				((TextView)viewGroup.findViewById(R.id.total)).setText(Format.formatMinutes(tim.total));
				((TextView)viewGroup.findViewById(R.id.total2)).setText((tim.total2 == 0) ? "" : Format.formatMinutes(tim.total2));
			}

			//time
			String fromTime = Format.formatTime(tim.fromTime);
			String toTime = Format.formatTime(tim.toTime);
			String pause = "";
			// The pause appears only when positive; a pause of 30 gives "  (30)" after the time
			// range.
			if (tim.pause > 0) {
				pause = "  (" + String.valueOf(tim.pause) + ")";
			}

			((TextView)viewGroup.findViewById(R.id.time)).setText(fromTime + " - " + toTime + pause);
			
			//client and project (or client)
			((TextView)viewGroup.findViewById(R.id.client)).setText(tim.client);
			((TextView)viewGroup.findViewById(R.id.project)).setText(tim.project);
			((TextView)viewGroup.findViewById(R.id.task)).setText(tim.task.length() > 0 ? tim.task : tim.project.length() > 0 ? tim.project : tim.client);
			
			//notes (max of two lines)
			String[] lines = tim.note.split("\n");
			// Only the first two lines of the note are shown, and an empty line removes its view.
			// "a\n\nb" shows only "a". A note of just "\n" splits to an empty array, which is why
			// both length checks are needed.
			TextView note2 = ((TextView)viewGroup.findViewById(R.id.note2));
			if (lines.length > 1 && lines[1].length() > 0) {
				note2.setText(lines[1]);
			} else {
				vwLayout.removeView(note2);
			}
			TextView note1 = ((TextView)viewGroup.findViewById(R.id.note1));
			if (lines.length > 0 && lines[0].length() > 0) {
				note1.setText(lines[0]);
			} else {
				vwLayout.removeView(note1);
			}

			//time spent
			((TextView)viewGroup.findViewById(R.id.hours)).setText(tim.type == DatTime.TYPE_WORK ? Format.formatMinutes(tim.minutes) : "");
			//time spent2
			((TextView)viewGroup.findViewById(R.id.hours2)).setText(tim.type == DatTime.TYPE_TRAVEL ? Format.formatMinutes(tim.minutes) : "");

			//mileage, distance and amounts
			LinearLayout linLayout = ((LinearLayout)viewGroup.findViewById(R.id.lines));			
			// Sums the amounts whose decimal setting matches the distance setting, for comparison
			// with the distance. Example: distance 120 and amount1 100 with matching decimals give
			// a difference row of 20.
			long differenceKm = 0;

			//mileage
			if (tim.mlgeStart != 0 || tim.mlgeStop != 0) {
				line = mInflater.inflate(R.layout.item_mile, null, false);
				linLayout.addView(line);
				((TextView)line.findViewById(R.id.start)).setText(Format.formatDecimal(tim.mlgeStart, Main.decimalsMileage));
				((TextView)line.findViewById(R.id.stop)).setText(Format.formatDecimal(tim.mlgeStop, Main.decimalsMileage));
			}
			//distance
			if (tim.distance != 0) {
				line = mInflater.inflate(R.layout.item_line, null, false);
				linLayout.addView(line);
				((TextView)line.findViewById(R.id.name)).setText(res.getString(R.string.distance));
				((TextView)line.findViewById(R.id.value)).setText(Format.formatDecimal(tim.distance,Main.decimalsDistance));
			}
			//amounts
			if (tim.amount1 != 0) {
				line = mInflater.inflate(R.layout.item_line, null, false);
				linLayout.addView(line);
				nameLabel = (TextView)(line.findViewById(R.id.name));
				nameLabel.setText(Main.amount1);
				valueLabel = (TextView)(line.findViewById(R.id.value));
				valueLabel.setText(Format.formatDecimal(tim.amount1,Main.decimalsAmount1));
				if (Main.decimalsAmount1 == Main.decimalsDistance) { differenceKm += tim.amount1; }
			}
			if (tim.amount2 != 0) {
				line = mInflater.inflate(R.layout.item_line, null, false);
				linLayout.addView(line);
				nameLabel = (TextView)(line.findViewById(R.id.name));
				nameLabel.setText(Main.amount2);
				valueLabel = (TextView)(line.findViewById(R.id.value));
				valueLabel.setText(Format.formatDecimal(tim.amount2,Main.decimalsAmount2));
				if (Main.decimalsAmount2 == Main.decimalsDistance) { differenceKm += tim.amount2; }
			}
			if (tim.amount3 != 0) {
				line = mInflater.inflate(R.layout.item_line, null, false);
				linLayout.addView(line);
				nameLabel = (TextView)(line.findViewById(R.id.name));
				nameLabel.setText(Main.amount3);
				valueLabel = (TextView)(line.findViewById(R.id.value));
				valueLabel.setText(Format.formatDecimal(tim.amount3,Main.decimalsAmount3));
				if (Main.decimalsAmount3 == Main.decimalsDistance) { differenceKm += tim.amount3; }
			}
			
			//difference
			if (differenceKm != 0 && tim.distance != 0 && differenceKm != tim.distance) {
				// Shown only when both the summed amounts and the distance are non-zero and they
				// differ.
				line = mInflater.inflate(R.layout.item_line, null, false);
				linLayout.addView(line);
				nameLabel = (TextView)(line.findViewById(R.id.name));
				nameLabel.setText(res.getString(R.string.difference));
				valueLabel = (TextView)(line.findViewById(R.id.value));
				valueLabel.setText(Format.formatDecimal((tim.distance - differenceKm),Main.decimalsDistance));
			}
			
			//billable amount
			if (tim.status > 0) {
				// getDefaults is called just before defaultRate and the billableAmount flags are
				// read, and those values are used for this entry. Only entries with a positive
				// status get a billable row.
				Main.getDefaults(tim);
				
				if (Main.defaultRate > 0) {
					// Integer division truncates. A rate of 5000 for 90 minutes gives 7500, and
					// then each amount flagged as billable is added.
					long billable = (Main.defaultRate * tim.minutes / 60);  
					if (Main.billableAmount1 == true) { billable += tim.amount1; }
					if (Main.billableAmount2 == true) { billable += tim.amount2; }
					if (Main.billableAmount3 == true) { billable += tim.amount3; }
					
					line = mInflater.inflate(R.layout.item_line, null, false);
					linLayout.addView(line);
					((TextView)line.findViewById(R.id.name)).setText(res.getString(R.string.billable));
					((TextView)line.findViewById(R.id.value)).setText(Main.currencySymbol + " "
							+ Format.formatDecimal(billable, Main.decimalsRate));
				}
			}

			//return element
			return viewGroup; 
		}
	}


}

// end of file
