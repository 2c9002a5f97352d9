/*
 * Shows hour and amount totals as a tree of clients, projects and tasks. The totals cover the
 * period held in the static Period class and the status chosen in the filter spinner. refresh
 * reads them from Main.db and flattens the tree into itemList through addRows, listing the
 * children of open rows only. A tap on a row with children flips its open flag and flattens the
 * tree again without a new read. The month and year buttons open a list dialog whose choice, or a
 * date picked from it, changes Period before refresh. A context menu sets the status of the
 * entries under a row or exports its details, and the options menu exports all totals; other
 * screens set changed so onResume reloads.
 */
package com.zalsara.hours;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Totals per client, project and task for the period held in Period and a status filter. A tap
 * opens or closes a row with children, otherwise it lists the row's entries in ActItems.
 */
public class ActTotals extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener
{
    private static final String LOG = "ActTotals";

    /** Set by the screens that change entries, so the totals are read again on return. */
    public static boolean changed = false;

    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_EXPORT = Menu.FIRST+1;
    private static final int MENU_ITEM_SHOW = Menu.FIRST;
    private static final int MENU_ITEM_STATUS = Menu.FIRST+1;   // +0..3 = status
    private static final int MENU_ITEM_DETAILS = Menu.FIRST+5;

    private Resources res;
    private LayoutInflater mInflater;
    private Button cmdMonth, cmdYear, cmdPrevious, cmdNext, selectionButton;
    private Spinner cboFilter;
    private TextView txtTotal, txtTotal2, txtAmount;
    private Dialog selectionDialog;
    /**
     * Spinner index: 0 is all entries, 1 to 4 stand for statuses 0 to 3. It is passed as is to the
     * database, the exports and ActItems.
     */
    private int filter;
    /**
     * Which Period date the next onDateSet writes, taken from getIdDateFrom or getIdDateTo.
     */
    private int dateId;
    /**
     * Whole tree from the last read; its nodes carry the open flags that addRows follows.
     */
    private DatTotal totals;
    /**
     * Row the context menu was opened on, used when one of its items is chosen.
     */
    private DatTotal datTotal;
    private Vector<DatTotal> itemList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Main.setTheme(this);
	res = getResources();
	setTitle(Main.title + res.getString(R.string.totals));
	setContentView(R.layout.list_totals);
	mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	getListView().setOnCreateContextMenuListener(this);
	if (savedInstanceState != null) {
	    // Period is static and outlives the screen; the saved copy restores it after recreation.
	    Period.restoreState(savedInstanceState);
	    filter = savedInstanceState.getInt("filter");
	}
	else if (Period.getDateTo() == 0) {
	    // the first opening shows the current month
	    Format.getDateNow();
	    Period.setMonth(Format.year, Format.month);
	}
	// Runs before the views are set up, so the year list is ready for the year dialog.
	setYears();

	cmdMonth = (Button) findViewById(R.id.month);
	cmdYear = (Button) findViewById(R.id.year);
	cmdPrevious = (Button) findViewById(R.id.previous);
	cmdNext = (Button) findViewById(R.id.next);
	for (Button b : new Button[] {cmdMonth, cmdYear, cmdPrevious, cmdNext}) {
	    b.setOnClickListener(this);
	}
	txtTotal = (TextView) findViewById(R.id.total);
	txtTotal2 = (TextView) findViewById(R.id.total2);
	txtAmount = (TextView) findViewById(R.id.amount);
	String[] tabFilter = {res.getString(R.string.allEntries), res.getString(R.string.status0),
		res.getString(R.string.status1), res.getString(R.string.status2), res.getString(R.string.status3)};
	cboFilter = (Spinner) findViewById(R.id.spinnerFilter);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabFilter);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	cboFilter.setAdapter(adapter);
	// 0 on a fresh start, otherwise the restored index.
	cboFilter.setSelection(filter);
	cboFilter.setOnItemSelectedListener(this);
	refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
	super.onSaveInstanceState(outState);
	Period.saveState(outState);
	outState.putInt("filter", filter);
    }

    @Override
    public void onResume()
    {
	super.onResume();
	if (changed) {
	    // Cleared before refresh, so one change causes only a single reload.
	    changed = false;
	    refresh();
	}
    }

    /**
     * Years to choose from: all dates, a to-date, then the years from the oldest entry to now.
     */
    private void setYears()
    {
	int thisYear = Format.getDateNow() / 10000;
	int firstYear = thisYear;
	// Reads the TIME table directly; entries with a FROM_DATE of 0 or less are left out of the
	// minimum.
	Cursor cursor = Database.db.query("TIME", new String[] {"MIN(FROM_DATE)"}, "FROM_DATE>0", null, null, null, null);
	// With no dated entries the minimum reads as 0 and firstYear stays this year. An oldest entry
	// two years back gives five entries: all dates, to date and three years.
	if (cursor.moveToFirst() && cursor.getInt(0) > 0) firstYear = Math.min(thisYear, cursor.getInt(0) / 10000);
	cursor.close();
	// Main.listYears is shared state rebuilt here; onItemClick reads its year entries by position.
	Main.listYears.clear();
	Main.listYears.add(res.getString(R.string.allDates));
	Main.listYears.add(res.getString(R.string.toDate));
	for (int year = firstYear; year <= thisYear; year++) {
	    Main.listYears.add(String.valueOf(year));
	}
    }

    public void refresh()
    {
	cmdMonth.setText(Period.getTextMonth());
	cmdYear.setText(Period.getTextYear());
	totals = Main.db.getTotals(Period.getDateFrom(), Period.getDateTo(), filter);
	itemList = new Vector<DatTotal>();
	// Depth-first: each open row is followed by its children before its next sibling.
	addRows(totals.list);
	setListAdapter(new ItemListAdapter(this));
	txtTotal.setText(Format.formatMinutes(totals.total));
	txtTotal2.setText(Format.formatMinutes(totals.total2));
	// The billable amount uses decimalsRate, the scale of project rates.
	txtAmount.setText(Main.currencySymbol + " " + Format.formatDecimal(totals.amountBillable, Main.decimalsRate));
    }

    /** Rows of the tree, with the children of each open row below it. */
    private void addRows(List<DatTotal> list)
    {
	for (DatTotal total : list) {
	    itemList.add(total);
	    if (total.open) addRows(total.list);
	}
    }

    public void onClick(View v)
    {
	if (v == cmdPrevious) {
	    Period.previous();
	    refresh();
	}
	else if (v == cmdNext) {
	    Period.next();
	    refresh();
	}
	else {
	    // Kept so onItemClick knows which list the dialog shows.
	    selectionButton = (Button) v;
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView,
		    v == cmdMonth ? Main.listMonths : Main.listYears);
	    selectionDialog = new Dialog(this);
	    selectionDialog.setContentView(new ListView1(this, adapter));
	    selectionDialog.setTitle(v == cmdMonth ? R.string.month : R.string.year);
	    selectionDialog.setCanceledOnTouchOutside(true);
	    selectionDialog.show();
	}
    }

    /**
     * A choice in the month or year list.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
	pos--;  // exclude title row
	selectionDialog.cancel();
	if (selectionButton == cmdMonth) {
	    // after all dates (year 0) a month or the whole year is taken in the current year
	    int year = Period.getDateFrom() / 10000 > 0 ? 0 : Format.getDateNow() / 10000;
	    // After the shift, month list positions mean: 0 a start date, 1 a week, 2 the whole year,
	    // 3 and up months from 1 (position 3 is month 1).
	    if (pos == 0) {
		// onDateSet writes the chosen date to this id; the picker opens on Period's year, month
		// and day.
		dateId = Period.getIdDateFrom();
		new DlgDatePicker(this, this, Period.year, Period.month - 1, Period.day).show();
		return;
	    }
	    if (pos == 1) {
		Period.getDateFrom();
		Period.setWeek(Period.year, Period.month);
	    }
	    else if (pos == 2) Period.setYear(year);
	    else Period.setMonth(year, pos - 2);
	}
	else {
	    // Year list positions match setYears: 0 is all dates through setYear(-1), 1 an end date, 2
	    // and up the listed years.
	    if (pos == 0) Period.setYear(-1);
	    else if (pos == 1) {
		dateId = Period.getIdDateTo();
		new DlgDatePicker(this, this, Period.year, Period.month - 1, Period.day).show();
		return;
	    }
	    else {
		int year = Integer.parseInt(Main.listYears.elementAt(pos));
		int dateTo = Period.getDateTo();
		// a month period ends on day 99 of a real month
		if (dateTo % 100 == 99 && dateTo / 100 % 100 <= 12) Period.setMonth(year, dateTo / 100 % 100);
		else Period.setYear(year);
	    }
	}
	refresh();
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
	// Picker months count from 0, so 1 is added before Period stores the date.
	Period.setDate(dateId, year, month + 1, day);
	refresh();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
	// The spinner also reports its selection after setup; this check keeps an unchanged filter
	// from reloading.
	if (pos != filter) {
	    filter = pos;
	    refresh();
	}
    }

    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
	DatTotal total = itemList.elementAt(position);
	// Rows without children, such as tasks, open their entries instead.
	if (total.list != null && total.list.size() > 0) {
	    total.open = !total.open;
	    // The open flags live in the DatTotal nodes, so rebuilding from totals keeps every other
	    // row's state; the adapter is reused because it wraps the same itemList.
	    itemList.clear();
	    addRows(totals.list);
	    ((ItemListAdapter) getListAdapter()).notifyDataSetChanged();
	}
	else {
	    showItems(total);
	}
    }

    private void showItems(DatTotal total)
    {
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setClassName(getBaseContext(), "com.zalsara.hours.ActItems");
	i.putExtra("client", total.client);
	i.putExtra("project", total.project);
	i.putExtra("task", total.task);
	i.putExtra("total", total.total);
	i.putExtra("filter", filter);
	// No onActivityResult is defined here; a reload after edits relies on the changed flag read in
	// onResume.
	startActivityForResult(i, 1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
	AdapterView.AdapterContextMenuInfo info;
	try {
	    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	}
	catch (ClassCastException e) {
	    Log.e(LOG, "bad menuInfo", e);
	    return;
	}
	datTotal = itemList.elementAt(info.position);
	menu.setHeaderTitle(name(datTotal));
	menu.add(0, MENU_ITEM_SHOW, 0, R.string.showItems);
	int[] names = {R.string.status0, R.string.status1, R.string.status2, R.string.status3};
	// Status items get the ids MENU_ITEM_STATUS + 0 to 3, that is Menu.FIRST+1 to +4, just below
	// MENU_ITEM_DETAILS.
	for (int status = 0; status < 4; status++) {
	    menu.add(0, MENU_ITEM_STATUS + status, 0, res.getString(R.string.setStatus) + " " + res.getString(names[status]));
	}
	menu.add(0, MENU_ITEM_DETAILS, 0, R.string.exportDetails);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	int id = item.getItemId();
	if (id == MENU_ITEM_SHOW) {
	    showItems(datTotal);
	}
	else if (id >= MENU_ITEM_STATUS && id < MENU_ITEM_STATUS + 4) {
	    // The new status is id - MENU_ITEM_STATUS, so Menu.FIRST+3 sets status 2. The row's names
	    // and level go along with the current period and filter.
	    if (Main.db.updateStatus(datTotal.client, datTotal.project, datTotal.task, Period.getDateFrom(), Period.getDateTo(),
		    datTotal.level, id - MENU_ITEM_STATUS, filter) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgDbError);
	    }
	    // Reloads even after an error, so the list shows what the database holds.
	    refresh();
	}
	else if (id == MENU_ITEM_DETAILS) {
	    String title = Main.title + name(datTotal) + Period.getTextTitle();
	    // Every character other than a letter, digit, underscore or hyphen becomes "_", so "A&B
	    // Ltd" becomes "A_B_Ltd" before the period suffix.
	    String file = name(datTotal).replaceAll("[^A-Za-z0-9_-]", "_") + Period.getSuffix() + ".html";
	    showResult(Files.exportDetails(this, title, file, datTotal, Period.getDateFrom(), Period.getDateTo(), filter));
	}
	return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_EXPORT, 0, R.string.exportTotals).setShortcut('2', 'e').setIcon(android.R.drawable.ic_menu_save);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, LOG);
	    break;
	case MENU_EXPORT:
	    String title = Main.title + res.getString(R.string.totals) + Period.getTextTitle();
	    int rc = Files.exportTotals(this, title, "totals" + Period.getSuffix() + ".html", totals.list);
	    // A negative return is reported as an error; otherwise the count shown is Files.count.
	    showResult(rc < 0 ? rc : Files.count);
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    /** Shows the outcome of an export as ActExport does. */
    private void showResult(int rc)
    {
	if (rc < 0) {
	    Main.showMessage(this, res.getString(R.string.exportItems), res.getString(R.string.msgFileWrite) + "\n" + Main.errorMessage);
	}
	else {
	    Main.showInfo(this, res.getString(R.string.exportItems), rc + " " + res.getString(R.string.itemsExported) + "\n" + Main.exportPath);
	}
    }

    private static String name(DatTotal total)
    {
	// Level 3 rows are tasks, level 2 projects, and any other level a client.
	return total.level == 3 ? total.task : total.level == 2 ? total.project : total.client;
    }

    private final class ItemListAdapter extends ArrayAdapter<DatTotal>
    {
	public ItemListAdapter(Context context)
	{
	    super(context, 0, itemList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    DatTotal total = itemList.elementAt(position);
	    View view = mInflater.inflate(R.layout.item_total, parent, false);
	    // Indents each row by 16 pixels per level, so a task row at level 3 starts 48 pixels in.
	    view.setPadding(total.level * 16, 8, 8, 8);
	    ((TextView) view.findViewById(R.id.name)).setText(name(total));
	    ((TextView) view.findViewById(R.id.hours)).setText(Format.formatMinutes(total.total));
	    ((TextView) view.findViewById(R.id.hours2)).setText(total.total2 == 0 ? "" : Format.formatMinutes(total.total2));
	    ((TextView) view.findViewById(R.id.value)).setText(total.amountBillable == 0 ? "" :
		    Main.currencySymbol + " " + Format.formatDecimal(total.amountBillable, Main.decimalsRate));
	    return view;
	}
    }
}
