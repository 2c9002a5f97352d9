/*
 * Shows recent time entries from the database as a list and lets the user open, copy, email or
 * delete an entry, or start a new work or travel entry prefilled from stored recent values. Data
 * flows from Main.db.getTimes into itemList, which the inner adapter renders row by row. The list
 * is reloaded through refresh on resume and when a child activity returns OK or canceled. The
 * fields datTime and position carry the entry picked by a tap, a long-press or a new-entry button
 * into the later menu action, delete dialog or email. Main.main.setSettings is called on pause and
 * on stop.
 */
package com.zalsara.hours;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/*
 * Main activity with list of time items
 */

public class ActMain extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	// Private constants ----------------------------------------------------------------------------------------------
	private static final String LOG    = "ActMain";
	
	// Menu items	 
	private static final int MENU_HELP     = 1;	
	private static final int MENU_EXPORT   = 2;
	private static final int MENU_IMPORT   = 3;
	private static final int MENU_SETTINGS = 4;	
	private static final int MENU_CLIENTS  = 5;
	private static final int MENU_PROJECTS = 6;
	private static final int MENU_TASKS    = 7;
	private static final int MENU_SYNC     = 8;
	/**
	 * Context-menu ids reuse the numbers 1 to 4 of the options menu ids above; they do not clash
	 * because each set arrives through its own callback, onContextItemSelected or
	 * onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_EDIT    = 1;
	private static final int MENU_ITEM_DELETE  = 2;
	private static final int MENU_ITEM_COPY    = 3;
	private static final int MENU_ITEM_EMAIL   = 4;

 	// Private variables ----------------------------------------------------------------------------------------------
	private Resources res;
	/**
	 * Entry currently being acted on, set by a long-press, a tap or a new-entry button; the
	 * context-menu handler, the delete dialog callback and sendEmail read it later, so they depend
	 * on one of those having run first.
	 */
	private DatTime datTime;
	/**
	 * Index of the last chosen row, starting at 0; refresh scrolls back to it only while it is
	 * still inside the reloaded list.
	 */
	private int position;
	/**
	 * The adapter is built over this same vector and getView indexes it directly, so both must
	 * refer to the list loaded by the latest refresh.
	 */
	private Vector<DatTime> itemList;
	private Button cmdTotals, cmdTimer;
	private Button cmdWork, cmdTravel;
	private ItemListAdapter mAdapter;
	private ListView mList;
	/**
	 * Kept so the dialog onClick can tell the delete confirmation apart from any other dialog that
	 * uses this activity as its listener.
	 */
	private DialogInterface dlgDelete;	
	private LayoutInflater  mInflater;
	

	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate (Bundle instance) {
		super.onCreate(instance);
		Main.setTheme(this);		
		res = getResources();
		setTitle(Main.title + res.getString(R.string.main));
		setContentView(R.layout.list_main);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// setSettings runs here only when the recorded activity name changes to this one, not on
		// every create.
		if (!"com.zalsara.hours.ActMain".equals(Main.actMain)) {
			Main.actMain = "com.zalsara.hours.ActMain";
			Main.main.setSettings();
		}
		
		mList = (ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);
		cmdTravel = (Button)findViewById(R.id.travel); cmdTravel.setOnClickListener(this);
		cmdWork   = (Button)findViewById(R.id.work); cmdWork.setOnClickListener(this);
		cmdTotals = (Button)findViewById(R.id.totals); cmdTotals.setOnClickListener(this);
		cmdTimer  = (Button)findViewById(R.id.timer); cmdTimer.setOnClickListener(this);
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onResume() {
		super.onResume();		
		// The date format is reloaded before refresh so rows drawn afterwards use the current
		// setting.
		Format.setDateFormat(this);
		refresh();
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public void refresh() {
		// A new adapter is made each time because getTimes returns a new vector, and the adapter
		// is bound to the vector it was built with.
		itemList = Main.db.getTimes(Main.maxDays);
		mAdapter = new ItemListAdapter(this);
		mList.setAdapter(mAdapter);	
		// The list can shrink after a delete or import, so the stored position is checked against
		// the new size before selecting.
		if (position >= 0 && position < itemList.size()) mList.setSelection(position);
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// If the menu info is not adapter info, no row can be resolved, so the error is logged
			// and no menu is built.
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		} catch (ClassCastException e) {
			Log.e(LOG,"bad menuInfo", e );
			return;
		}
		// A null entry leaves the menu empty and keeps the previous position.
		datTime = mAdapter.getItem(info.position);		
		if (datTime == null) return;
		position = info.position;
		menu.setHeaderTitle(Format.formatDate(datTime.fromDate)+"   "+ Format.formatTime(datTime.fromTime));
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editItem);
		menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copyItem);
		menu.add(0, MENU_ITEM_EMAIL, 0, R.string.sendEmailClient);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteItem);
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case MENU_ITEM_EDIT:{
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.putExtra("datTime", datTime);
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
			startActivityForResult(intent, 1);
			break;
			}
		case MENU_ITEM_DELETE:
			// Yes routes to onClick(DialogInterface, int) through this; No does nothing. The
			// dialog cannot be cancelled, so one of the two buttons must close it. Returning true
			// skips the superclass handler.
			dlgDelete = new AlertDialog.Builder(this).setTitle(res.getString(R.string.deleteConfirmationTitle)+" "+Format.formatTime(datTime.fromTime))
			.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationItem)		
			.setNegativeButton(R.string.noButton, null).setPositiveButton(R.string.yesButton, this)
			.setCancelable(false)
            .show();
			return true;
		case MENU_ITEM_COPY:{
			Intent intent = new Intent(Intent.ACTION_EDIT);
			// The row id is cleared so the entry goes to ActItem without its database row id.
			datTime.rowid = 0;
			intent.putExtra("datTime", datTime);
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
			startActivityForResult(intent, 1);
			break;
			}
		case MENU_ITEM_EMAIL:{
			sendEmail();
			break;
			}
		}
		// Edit, copy and email break out of the switch and return whatever the superclass returns.
		return super.onContextItemSelected(aItem);
	}

	// ------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_IMPORT, 0, R.string.importItems).setShortcut('2', 'i').setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_EXPORT, 0, R.string.exportItems).setShortcut('3', 'e').setIcon(android.R.drawable.ic_menu_save);
		// Sync is listed only if available when the menu is created. Its shortcut '3' is also used
		// by export.
		if (Main.sync.isAvailable()) menu.add(0, MENU_SYNC, 0, R.string.sync).setShortcut('3', 'y').setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setShortcut('4', 's').setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_CLIENTS, 0, R.string.clients).setShortcut('5', 'c').setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_PROJECTS, 0, R.string.globalProjects).setShortcut('6', 'p').setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_TASKS, 0, R.string.globalTasks).setShortcut('7', 't').setIcon(android.R.drawable.ic_menu_agenda);		
		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		// onActivityResult switches on the result code, not the request code, so the request codes
		// 1 and 4 used here do not change how a return is handled.
		switch (menuItem.getItemId()) {
		case MENU_HELP: {
			Main.showHelp(this, LOG);
			break;
			}
		case MENU_IMPORT: {
			intent = new Intent();
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActImport");
			startActivityForResult(intent, 1);
			break;
			}
		case MENU_EXPORT: {
			intent = new Intent();
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActExport");
			startActivityForResult(intent, 1);
			break;
			}
		case MENU_SETTINGS: {
			intent = new Intent();
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActSettings");
			startActivityForResult(intent, 1);
			break;
			}
		case MENU_CLIENTS: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActClients");
			startActivityForResult(intent, 4);
			break;			
			}
		case MENU_PROJECTS: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
			intent.putExtra("client", "");
			startActivityForResult(intent, 4);
			break;			
			}
		case MENU_TASKS: {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTasks");
			intent.putExtra("client", "");
			intent.putExtra("project", "");
			startActivityForResult(intent, 4);
			break;			
			}
		case MENU_SYNC: {
			// The list is refreshed as soon as synchronize returns.
			Main.sync.setEnabled(false);
			Main.sync.isAvailable();
			Main.sync.synchronize(this);
			refresh();
			break;			
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	// ----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap opens the entry for editing with request code 1 and records its row so refresh can
		// scroll back to it.
		datTime = mAdapter.getItem(position);
		if (datTime == null) return;
		this.position = position;
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.putExtra("datTime", datTime);
		intent.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
		startActivityForResult(intent, 1);
	}

	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(DialogInterface dialog, int which) {	
		// The entry's notification is cancelled before its row is deleted. A non-zero result from
		// deleteTime shows an error and leaves the list as it is; zero reloads it.
		if (dialog == dlgDelete) {
			// delete item
			Main.cancelNotification(datTime);
			if (Main.db.deleteTime(datTime.rowid) != 0) Main.showMessage(this, R.string.errorDb, R.string.msgRemoveItem);
			else refresh();			
		}
	}

	//  ----------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		if (v == cmdWork || v == cmdTravel) {
			// set new item
			Intent i = new Intent(Intent.ACTION_INSERT);
			// A fresh entry, filled from either the stored offline start or the current time, then
			// from the recent values for work or travel.
			datTime = new DatTime();			
			if(Main.offlineDate > 0) {
				// set new item according to offline time
				datTime.fromDate = Main.offlineDate;
				datTime.fromTime = Main.offlineTime;
				// Times are packed as hour*1000000 + minute*10000 plus lower digits, so these
				// lines take the hour and the minute; the lower digits are dropped from the stop
				// time.
				int newToTime = datTime.fromTime/1000000;
				int newMinute = (datTime.fromTime/10000)%100;
				// stop time is the start time plus a step depending on the rounding mode
				switch (Main.roundingMode) {
					case 1:	case 2:   newMinute += 6;	break;
					case 3: case 4:	case 5:   newMinute += 10;	break;
					case 6: case 7: case 8:   newMinute += 15;	break;
					case 15: newMinute += 6;break;
					default : newMinute += 30; break;
				}
				// The step is at most 30 and the minute is below 60, so one carry is enough.
				// Example: fromTime 9450000 is 9:45; mode 6 gives minute 60, which becomes 0 with
				// hour 10, so toTime is 10000000. Hour 23 wraps to 0 and the date is left
				// unchanged.
				if (newMinute >= 60) {
					newMinute -= 60;
					newToTime++;
					if (newToTime > 23) newToTime = 0;
				}
				datTime.toTime = (newToTime*1000000) + (newMinute*10000);			
			} else {
				// set new item according to current time
				long currentDateTime = Format.getDateTimeNow();
				// The combined value holds the date above the lowest eight digits and the time in
				// them, so dividing and taking the remainder by 100000000 splits it into date and
				// time.
				datTime.fromDate = (int)(currentDateTime / 100000000L);
				datTime.fromTime = (int)(currentDateTime % 100000000L);
				datTime.toTime   = datTime.fromTime;
				// getMinutes is called with the start set to 0, and the start then takes toTime as
				// it stands afterwards, so any change getMinutes makes to toTime becomes the start
				// time.
				if (Main.roundStart) {
					datTime.fromTime = 0;
					datTime.getMinutes();
					datTime.fromTime = datTime.toTime;
				}
			}
			// Work entries take the first set of recent values; travel entries take the second set
			// plus the start mileage.
			if (v == cmdWork) {
				datTime.client   = Main.recentClient;
				datTime.project  = Main.recentProject;
				datTime.task     = Main.recentTask;
				datTime.pause    = Main.recentPause;
				datTime.hours    = Main.recentHours;
				datTime.type     = DatTime.TYPE_WORK;
				datTime.status   = Main.recentBillableWork;
			} else {
				datTime.client    = Main.recentClient2;
				datTime.project   = Main.recentProject2;
				datTime.task      = Main.recentTask2;
				datTime.pause     = Main.recentPause2;
				datTime.hours     = Main.recentHours2;
				datTime.mlgeStart = Main.recentMileage2;
				datTime.type      = DatTime.TYPE_TRAVEL;
				datTime.status    = Main.recentBillableTravel;
				DatProject p = Main.db.getProject(datTime.client, datTime.project);
				if (p != null) {
					// The project's own recent mileage replaces the global one only when it is
					// non-zero and mileage is kept per project.
					if (p.recentMileage != 0 && Main.mileagePerProject) {
						datTime.mlgeStart = p.recentMileage;
					}
				}
			}			

			// defaultStatus and datTask are read right after getDefaults is called for this entry.
			// A defaultStatus of zero or more replaces the recent billable status, and travel
			// entries take their distance from the task when one is set.
			Main.getDefaults(datTime);
			if (Main.defaultStatus >= 0) datTime.status = Main.defaultStatus;
			if (datTime.type == DatTime.TYPE_TRAVEL && Main.datTask != null) datTime.distance = Main.datTask.recentDistance;
			i.putExtra("datTime", datTime);
			i.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
			// Request code 2 marks an insert; the result is still handled by result code only.
			startActivityForResult(i, 2);
			
		} else {
			if (v == cmdTotals) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTotals");
				startActivityForResult(intent, 4);
			} else {
				if (v == cmdTimer) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTimer");
					// The timer is opened without waiting for a result and this activity finishes,
					// which also makes onDestroy clear the offline date.
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// OK and canceled both reload the list; result code 4 rebuilds the whole activity, so
		// onCreate runs again and reapplies the theme and title. Any other result code does
		// nothing.
		switch (resultCode) {
		case Activity.RESULT_OK:
		case Activity.RESULT_CANCELED:
			refresh();
			break;
		case 4:
			recreate();
			break;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onStop() {
		super.onStop();
		// Settings are written both here and in onPause.
		Main.main.setSettings();		
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The offline date is cleared only when the activity is really finishing, not when it is
		// destroyed to be recreated, so later new entries fall back to the current time.
		if (isFinishing()) {
			Main.offlineDate = 0;
		}
	}

	
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();
		Main.main.setSettings();
	}
	
	// ----------------------------------------------------------------------------------------------------------------

	public void sendEmail() {
		// The body is the text form of the chosen entry and the subject is its project and date.
		// The To and CC lists are comma-split and added only when non-empty, and the user picks
		// the app from a chooser.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, Files.getTextItem(datTime));
		i.putExtra(Intent.EXTRA_SUBJECT, datTime.project+": "+Format.formatDate(datTime.fromDate));
		if (Files.emailTo.length() > 0) i.putExtra(Intent.EXTRA_EMAIL, Files.emailTo.split(","));
		if (Main.emailCC.length() > 0) i.putExtra(Intent.EXTRA_CC, Main.emailCC.split(","));
		startActivity(Intent.createChooser(i, res.getString(R.string.sendEmailClient)));
	}

	
	// ==============================================================================================================
	
	private final class ItemListAdapter extends ArrayAdapter<DatTime>
	{
		public ItemListAdapter(Context context) {
	        // Resource id 0 is passed because getView inflates its own layout and never uses the
	        // adapter's default view.
	        super(context, 0, itemList);
	    }

	    @SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewGroup       view;
	        ViewGroup       groupTitle, groupLayout;
	        LinearLayout    lines;
	        DatTime         time = itemList.elementAt(position);

	        // A new row view is inflated every time and convertView is ignored. Rows below remove
	        // child views, so a recycled view could be missing the header or note fields another
	        // row needs.
	        view = (ViewGroup)mInflater.inflate(R.layout.item_time, parent, false);
	        groupTitle  = (ViewGroup)view.findViewById(R.id.title);
	        groupLayout = (ViewGroup)view.findViewById(R.id.layout);
			// Colour index 4 is used when hours is 0 and start equals stop; otherwise the status
			// picks the colour. Example: hours 0 with start and stop both 8:00 gives colorBar[4].
			view.findViewById(R.id.bar).setBackgroundColor(Main.colorBar[time.hours == 0 && time.fromTime == time.toTime ? 4 : time.status]);
			// With noTotalItem set the date and totals header is removed from the row; otherwise
			// it shows the date and total, and total2 is left blank when zero.
			if (time.noTotalItem) {
				view.removeView(groupTitle);
			} else {
				((TextView)view.findViewById(R.id.date)).setText(Format.formatDateLong(time.fromDate));
				((TextView)view.findViewById(R.id.total)).setText(Format.formatMinutes(time.total));
				((TextView)view.findViewById(R.id.total2)).setText(time.total2 == 0 ? "" : Format.formatMinutes(time.total2));
			}
			String timeStart = Format.formatTime(time.fromTime);
			String timeStop = Format.formatTime(time.toTime);
			// The pause is appended in parentheses only when positive.
			String timePause = time.pause > 0 ? "  ("+String.valueOf(time.pause)+")" : "";
			((TextView)view.findViewById(R.id.time)).setText(timeStart+" - "+timeStop+timePause);
			((TextView)view.findViewById(R.id.client)).setText(time.client);
			((TextView)view.findViewById(R.id.project)).setText(time.project);
			((TextView)view.findViewById(R.id.task)).setText(time.task.length() > 0 ? time.task : time.project.length() > 0 ? time.project : time.client);

			// Only the first two note lines are shown; a note field whose line is missing or empty
			// is removed from the layout instead of left blank.
			String[] notes = time.note.split("\n");
			TextView note2 = (TextView)view.findViewById(R.id.note2);
			if (notes.length > 1 && notes[1].length() > 0) {
				note2.setText(notes[1]);
			} else {
				groupLayout.removeView(note2);
			}
			TextView note1 = (TextView)view.findViewById(R.id.note1);
			if (notes.length > 0 && notes[0].length() > 0) {
				note1.setText(notes[0]);
			} else {
				groupLayout.removeView(note1);
			}
			((TextView)view.findViewById(R.id.hours)).setText(time.type == DatTime.TYPE_WORK ? Format.formatMinutes(time.minutes) : "");
			((TextView)view.findViewById(R.id.hours2)).setText(time.type == DatTime.TYPE_TRAVEL ? Format.formatMinutes(time.minutes) : "");

			lines = (LinearLayout)view.findViewById(R.id.lines);			
			// The mileage line is added when either the start or the stop reading is non-zero.
			if (time.mlgeStart != 0 || time.mlgeStop != 0) {
				View item = mInflater.inflate(R.layout.item_mile, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.start)).setText(Format.formatDecimal(time.mlgeStart, Main.decimalsMileage));
				((TextView)item.findViewById(R.id.stop)).setText(Format.formatDecimal(time.mlgeStop, Main.decimalsMileage));
			}
			if (time.distance != 0) {
				View item = mInflater.inflate(R.layout.item_line, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.name)).setText(res.getString(R.string.distance));
				((TextView)item.findViewById(R.id.value)).setText(Format.formatDecimal(time.distance, Main.decimalsDistance));
			}
			// Only amounts with the same number of decimals as the distance are added, since these
			// are scaled integers and only equal scales are comparable. Example: distance 1500,
			// amount1 1000 at the same scale, amount2 at another scale, gives distSum 1000.
			long distSum = 0;
			if (time.amount1 != 0) {
				View item = mInflater.inflate(R.layout.item_line, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.name)).setText(Main.amount1);
				((TextView)item.findViewById(R.id.value)).setText(Format.formatDecimal(time.amount1, Main.decimalsAmount1));
				if (Main.decimalsAmount1 == Main.decimalsDistance) distSum += time.amount1;
			}
			if (time.amount2 != 0) {
				View item = mInflater.inflate(R.layout.item_line, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.name)).setText(Main.amount2);
				((TextView)item.findViewById(R.id.value)).setText(Format.formatDecimal(time.amount2, Main.decimalsAmount2));
				if (Main.decimalsAmount2 == Main.decimalsDistance) distSum += time.amount2;				
			}
			if (time.amount3 != 0) {
				View item = mInflater.inflate(R.layout.item_line, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.name)).setText(Main.amount3);
				((TextView)item.findViewById(R.id.value)).setText(Format.formatDecimal(time.amount3, Main.decimalsAmount3));
				if (Main.decimalsAmount3 == Main.decimalsDistance) distSum += time.amount3;
			}
			// A difference line appears only when both sums are non-zero and unequal; in the
			// example above it shows 1500 minus 1000, so 500.
			if (distSum != 0 && time.distance != 0 && distSum != time.distance) {
				// Show difference
				View item = mInflater.inflate(R.layout.item_line, null, false);			
				lines.addView(item);
				((TextView)item.findViewById(R.id.name)).setText(res.getString(R.string.difference));
				((TextView)item.findViewById(R.id.value)).setText(Format.formatDecimal(time.distance-distSum, Main.decimalsDistance));
			}
			// Main.getDefaults is called for each billable row before defaultRate is read. The
			// rate per hour is scaled to minutes with integer division, then the amounts flagged
			// billable are added. Example: rate 6000 and 90 minutes give 6000*90/60 = 9000.
			if (time.status > 0) {
				Main.getDefaults(time);
				if (Main.defaultRate > 0) {
					long billable = (Main.defaultRate * time.minutes)/60;
					if (Main.billableAmount1) billable += time.amount1;
					if (Main.billableAmount2) billable += time.amount2;
					if (Main.billableAmount3) billable += time.amount3;
					View item = mInflater.inflate(R.layout.item_line, null, false);			
					lines.addView(item);
					((TextView)item.findViewById(R.id.name)).setText(res.getString(R.string.billable));
					((TextView)item.findViewById(R.id.value)).setText(Main.currencySymbol+" "+Format.formatDecimal(billable, Main.decimalsRate));
				}
				
			}				
			return view;
		}
	}
}
