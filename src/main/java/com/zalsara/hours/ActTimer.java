/*
 * Shows the timer screen: a list of saved timer templates that start or stop a time entry with one
 * tap, plus today's totals. refresh reads today's entries from Main.db and sums their minutes and
 * amount. It treats an entry whose fromTime equals its toTime as running, then rebuilds the list
 * from Main.main.loadTimers through the inner adapter. Taps, context menu actions and results from
 * the item editor change the shared itemList vector, save it with Main.main.saveTimers and call
 * refresh again. The fields datTime and position pass the row picked by a tap or context menu to
 * the menu handler and onActivityResult, so a row must be selected before those run.
 */
package com.zalsara.hours;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class ActTimer extends ListActivity  implements View.OnClickListener, View.OnCreateContextMenuListener {
    private static final String LOG = "ActTimer";

    /**
     * Option menu ids. The context menu ids below reuse the same numbers, which works because each
     * menu is dispatched to its own handler.
     */
    private static final int MENU_HELP          = 1;
    private static final int MENU_EXPORT        = 2;
    private static final int MENU_IMPORT        = 3;
    private static final int MENU_SETTINGS      = 4;
    private static final int MENU_CLIENTS       = 5;
    private static final int MENU_PROJECTS      = 6;
    private static final int MENU_TASKS         = 7;

    private static final int MENU_ITEM_EDIT     = 1;
    private static final int MENU_ITEM_DELETE   = 2;
    private static final int MENU_ITEM_UP       = 3;
    private static final int MENU_ITEM_DOWN     = 4;
    private static final int MENU_ITEM_EDIT_NEW = 5;
    
    private LayoutInflater  mInflater;
    private ListView        mList;

    private ItemListAdapter mAdapter;
    /**
     * Timer rows shown in the list; refresh reloads it, and every change made here is saved with
     * saveTimers before the list is redrawn.
     */
    private Vector<DatTime> itemList;
    /**
     * Row picked by the last context menu or list tap; onContextItemSelected and onActivityResult
     * act on it.
     */
    private DatTime         datTime;

    private TextView        txtTotal, txtTotal2, txtAmount;
    private Button          cmdItems, cmdTotals, cmdRefresh;

    private Resources       res;
    private Drawable        drawStart, drawStop;
    /**
     * Index of that row in itemList, used later to replace or move it.
     */
    private int             position;
    /**
     * Today's date part (the timestamp divided by 10^8), set by refresh and compared in getView to
     * choose between a time range and a date.
     */
    private int             dateNow;

    /* build the view */
    /******************/
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Main.setTheme(this);

        res = getResources();
        this.setTitle(Main.title + res.getString(R.string.timer));

        this.setContentView(R.layout.list_timers);

        Format.setDateFormat(this);

        // Records this screen as the main activity, calling setSettings only when a different one
        // was stored.
        if (Main.actMain != "com.zalsara.hours.ActTimer") {
            Main.actMain = "com.zalsara.hours.ActTimer";
            Main.main.setSettings();
        }
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Start buttons get the default button background tinted green, and stop buttons tinted
        // red, by multiplying its colours. Each row gets its own copy, since a drawable holds the
        // state of one view.
        drawStart = res.getDrawable(android.R.drawable.btn_default);
        drawStart.setColorFilter(0xFF55FF55, PorterDuff.Mode.MULTIPLY);

        drawStop = res.getDrawable(android.R.drawable.btn_default);
        drawStop.setColorFilter(0xFFFF5555, PorterDuff.Mode.MULTIPLY);
        
        mList = (ListView) findViewById(android.R.id.list);
        mList.setFocusable(true);
        mList.setOnCreateContextMenuListener(this);
        mList.setItemsCanFocus(true);

        cmdItems = (Button) findViewById(R.id.items);
        cmdItems.setOnClickListener(this);
 
        cmdTotals = (Button) findViewById(R.id.totals);
        cmdTotals.setOnClickListener(this);
        
        cmdRefresh = (Button) findViewById(R.id.refresh);
        cmdRefresh.setOnClickListener(this);
        
        txtTotal  = (TextView) findViewById(R.id.total);
        txtTotal2 = (TextView) findViewById(R.id.total2);
        txtAmount = (TextView) findViewById(R.id.amount);
    }
    
    @Override
    public void onResume() {

        super.onResume();

        // Re-reads the date format on every resume; the list itself is rebuilt in onStart, not
        // here.
        Format.setDateFormat(this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilding on each start keeps the totals current after returning from another screen.
        refresh();
    }

    public void refresh() {
        // The timestamp's quotient by 10^8 is the date part; its remainder is the time of day.
        dateNow = (int) (Format.getDateTimeNow() / 100000000l);
        // Loads the entries with dateNow as both date bounds, that is, today's entries.
        Vector<DatTime> dbItems = Main.db.getTimes(null, null, null, dateNow, dateNow, 0, false);
        long total  = 0;
        long total2 = 0;
        long amount = 0;
        DatTime dt;
        boolean running = false;
        for (int i = 0; i < dbItems.size(); i++) {
            dt = dbItems.elementAt(i);
            // Equal start and end marks a running entry. It gets a notification, and its end is
            // set to now on this loaded copy, so the minutes run so far count in the totals.
            if (dt.fromTime == dt.toTime) {
                Main.main.setNotification(dt);
                dt.toTime  = (int)(Format.getDateTimeNow() % 100000000l);
                running = true;
            }
            // getMinutes applies pause and rounding and may write a rounded end back to dt.
            long min = dt.getMinutes();
            total += min;
            // Only entries with a status above zero count towards the amount. With fixed fees
            // enabled, a positive amount1 is taken as is: it is added times 60, since the sum of
            // minutes times rate is divided by 60 below. Otherwise the minutes go into total2 and
            // are priced at the rate getDefaults leaves in Main.defaultRate.
            if (dt.status > 0) {
                if (Main.amount1FixedFee && dt.amount1 > 0) 
                    amount += dt.amount1 * 60;
                else {
                    Main.getDefaults(dt);
                    total2 += min;
                    amount += min * Main.defaultRate;
                }
            }
        }
        // With no running entry today, the notification is cleared.
        if (!running) Main.main.setNotification(null);
        
        txtTotal.setText(Format.formatMinutes(total));
        txtTotal2.setText(Format.formatMinutes(total2));
        // amount holds minutes times rate, so dividing by 60 gives an hourly price: 90 minutes at
        // rate 40 adds 3600, and 3600/60 = 60. Integer division drops any fraction before
        // formatting, and a zero amount leaves the field blank.
        txtAmount.setText(amount == 0 ? "" : Main.currencySymbol + " " + Format.formatDecimal(amount/60, Main.decimalsRate));
        
        // A new adapter is built over the vector just loaded, since ItemListAdapter binds to
        // itemList when it is constructed.
        itemList = Main.main.loadTimers();
        
        /* try to create a listView Adapter */
        /************************************/
        mAdapter = new ItemListAdapter(this);
        mList.setAdapter(mAdapter);

    }
    
    /* handle the context menu */
    /**************************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        /* get menu info, includes the absolute position in list */
        /********************************************************/
        try {
            // The cast throws ClassCastException when the menu info does not come from an adapter
            // view; that is logged and no items are added.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            /* get the selected item */
            /*************************/
            datTime = mAdapter.getItem(info.position);
            position = info.position;
            // New-timer rows (negative rowid) get no context menu.
            if (datTime == null || datTime.rowid < 0) return;
            menu.setHeaderTitle(datTime.client + " - " + datTime.project + " - " + datTime.task);
                
            // Move up is offered from the second row on.
            if (info.position > 0) {
                menu.add(0, MENU_ITEM_UP, 0, R.string.moveUp);
            }
            // Move down is offered only while the row index is below size minus three, so the last
            // three positions never get it.
            if (info.position < itemList.size() - 3) {
                menu.add(0, MENU_ITEM_DOWN, 0, R.string.moveDown);
            }
            
            // A running saved entry (equal times, positive rowid) gets only the plain edit item.
            // Stopped entries, and entries with rowid 0, can also be restarted as a new entry or
            // removed from the list.
            if (datTime.fromTime != datTime.toTime || datTime.rowid <= 0) {
                menu.add(0, MENU_ITEM_EDIT, 0, R.string.editOldItem);
                menu.add(0, MENU_ITEM_EDIT_NEW, 0, R.string.editNewItem);
                menu.add(0, MENU_ITEM_DELETE, 0, R.string.deleteTimer);
            } else {
                menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editItem);


            }

        } catch (ClassCastException e) {
            Log.e(LOG, "bad menuInfo", e);

        }    
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        switch (item.getItemId()){
        // Edits the selected entry as it is; request code 1 makes onActivityResult put the
        // returned entry back at position.
        case MENU_ITEM_EDIT:
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("datTime", datTime);
            intent.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
            startActivityForResult(intent, 1);
            return true;

        case MENU_ITEM_EDIT_NEW:
            // createItem first resets the row in place to a new entry starting now, so the editor
            // opens on that entry.
            createItem(datTime);
            intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("datTime", datTime);
            intent.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
            startActivityForResult(intent, 1);
            return true;

        case MENU_ITEM_DELETE:
            // Delete only removes the timer from the list; no database row is deleted here.
            itemList.remove(position);
            break;

        case MENU_ITEM_UP:
            itemList.remove(position);
            // Up and down move the row by one slot; the bounds checked when the menu was built
            // make sure the neighbouring index exists.
            itemList.add(position-1, datTime);
            break;
            
        case MENU_ITEM_DOWN:
            itemList.remove(position);
            itemList.add(position+1, datTime);
            break;
        
        default:
            return super.onContextItemSelected(item);

        }
        // Reached only by delete, up and down, which change itemList and so need saving and
        // redrawing.
        Main.main.saveTimers(itemList);
        refresh();

        return true;
    }

    /* handle the option menu */
    /**************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_HELP, 0, R.string.help)
            .setShortcut('1', 'h')
            .setIcon(android.R.drawable.ic_menu_help);

        menu.add(0, MENU_IMPORT, 0, R.string.importItems)
            .setShortcut('2', 'i')
            .setIcon(android.R.drawable.ic_menu_upload);

        menu.add(0, MENU_EXPORT, 0, R.string.exportItems)
            .setShortcut('3', 'e')
            .setIcon(android.R.drawable.ic_menu_save);

        menu.add(0, MENU_SETTINGS, 0, R.string.settings)
            .setShortcut('4', 's')
            .setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(0, MENU_CLIENTS, 0, R.string.clients)
            .setShortcut('5', 'c')
            .setIcon(android.R.drawable.ic_menu_agenda);


        menu.add(0, MENU_PROJECTS, 0, R.string.globalProjects)
            .setShortcut('6', 'p')
            .setIcon(android.R.drawable.ic_menu_agenda);

        menu.add(0, MENU_TASKS, 0, R.string.globalTasks)
            .setShortcut('7', 't')
            .setIcon(android.R.drawable.ic_menu_agenda);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        /* Handle the selected menu item */
        /*********************************/
        switch (item.getItemId()) {
        case MENU_HELP:
            Main.showHelp(this, "ActTimer");
            break;

        case MENU_IMPORT:
            Intent iImport = new Intent();
            iImport.setClassName(getBaseContext(), "com.zalsara.hours.ActImport");
            // Request codes here are 1 or 4; onActivityResult treats a returned datTime as a row
            // update only for codes 1 and 2, and refreshes on OK or cancel.
            startActivityForResult(iImport, 1);
            break;

        case MENU_EXPORT:
            Intent iExport = new Intent();
            iExport.setClassName(getBaseContext(), "com.zalsara.hours.ActExport");
            startActivityForResult(iExport, 1);
            break;
            
        case MENU_SETTINGS:
            Intent iSettings = new Intent();
            iSettings.setClassName(getBaseContext(), "com.zalsara.hours.ActSettings");
            startActivityForResult(iSettings, 1);
            break;

        case MENU_CLIENTS:
            Intent iClients = new Intent(Intent.ACTION_VIEW);
            iClients.setClassName(getBaseContext(), "com.zalsara.hours.ActClients");
            startActivityForResult(iClients, 4);
            break;

        case MENU_PROJECTS:
            Intent iProjects = new Intent(Intent.ACTION_VIEW);
            iProjects.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
            iProjects.putExtra("client", "");
            startActivityForResult(iProjects, 4);
            break;

        case MENU_TASKS:
            Intent iTasks = new Intent(Intent.ACTION_VIEW);
            iTasks.setClassName(getBaseContext(), "com.zalsara.hours.ActTasks");
            iTasks.putExtra("client", "");
            iTasks.putExtra("project", "");
            startActivityForResult(iTasks, 4);
            break;


        }
        // Every branch falls through to the superclass, whose return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        int result;

        /* new-timer rows open the item editor, other rows start or stop their timer */
        /*****************************************************************************/
        datTime = mAdapter.getItem(position);
        if (datTime == null) return;
        // A negative rowid marks a new-timer row: -1 is the work timer and any other negative
        // value the travel timer. A fresh entry starting now is built and handed to the editor
        // with request code 2; nothing is stored here.
        if (datTime.rowid < 0) {
            long rowid = datTime.rowid;
            Intent iTimer = new Intent(Intent.ACTION_INSERT);
            datTime = new DatTime();
            long tn = Format.getDateTimeNow();
            datTime.fromDate = (int) (tn / 100000000l);
            datTime.fromTime = (int) (tn % 100000000l);
            datTime.toTime   = datTime.fromTime;
            // Rounds the start time. With fromTime 0, getMinutes counts minutes since midnight and
            // writes the rounded value into toTime, which then becomes the start. Under rounding
            // mode 6 at 09:07, 547 minutes round up to 555, so the start is 09:15.
            if (Main.roundStart) {
                datTime.fromTime = 0;
                datTime.getMinutes();
                datTime.fromTime = datTime.toTime;
            }
            if (rowid == -1) {
                datTime.client  = Main.recentClient;
                datTime.project = Main.recentProject;
                datTime.task    = Main.recentTask;
                datTime.type    = DatTime.TYPE_WORK;
                datTime.status  = Main.recentBillableWork;
            } else {
                datTime.client  = Main.recentClient2;
                datTime.project = Main.recentProject2;
                datTime.task    = Main.recentTask2;
                datTime.mlgeStart = Main.recentMileage2;
                datTime.type    = DatTime.TYPE_TRAVEL;
                datTime.status  = Main.recentBillableTravel;
            }
            // getDefaults is called with the recent client, project and task already filled in; a
            // non-negative defaultStatus then overrides the recent billable state.
            Main.getDefaults(datTime);
            if (Main.defaultStatus >= 0) datTime.status = Main.defaultStatus;
            // Travel entries take the recent distance of Main.datTask when one is set.
            if (datTime.type == DatTime.TYPE_TRAVEL && Main.datTask != null) {
                datTime.distance = Main.datTask.recentDistance;
            }
            iTimer.putExtra("datTime", datTime);
            iTimer.setClassName(getBaseContext(), "com.zalsara.hours.ActItem");
            startActivityForResult(iTimer, 2);
            return;
        }
        // Stored for onActivityResult; the code below uses the local parameter position.
        this.position = position;
        // A running entry is stopped at the current time.
        if (datTime.fromTime == datTime.toTime) {
            long tn = Format.getDateTimeNow();
            datTime.toTime = (int) (tn % 100000000l);
            // Stopped within the same encoded time it started at, so the entry is deleted instead
            // of being saved with zero length.
            if (datTime.toTime == datTime.fromTime) {
                result = Main.db.deleteTime(datTime.rowid);
            } else {
                // getMinutes may round toTime, and if rounding makes it equal fromTime again the
                // entry would look running. hours and pause are then set to 1, so getMinutes
                // returns 1 - 1 = 0 without rounding, and toTime goes back to the real stop time.
                datTime.minutes = datTime.getMinutes();
                if (datTime.fromTime == datTime.toTime) {
                    datTime.hours = 1;
                    datTime.pause = 1;
                    datTime.toTime = (int)(tn % 100000000l);
                    datTime.minutes = datTime.getMinutes();
                }
                result = Main.db.updateTime(datTime);
            }
        } else {
            // A stopped row is reset in place to a new entry starting now and inserted, which
            // starts a new timer from the same template.
            createItem(datTime);
            datTime.minutes = datTime.getMinutes();
            result = Main.db.insertTime(datTime, false);
            // A result of 0 is treated as success. Only then is the row moved: to the top, or kept
            // in its slot when multiple timers are allowed.
            if (result == 0) {
                itemList.remove(position);
                position = Main.multipleTimers ? position : 0;
                itemList.add(position, datTime);
            }
        } 

        // Saving, the widget update and the redraw happen only on a zero result, so a failed
        // insert, update or delete leaves the screen unchanged.
        if (result == 0) {
            Main.main.saveTimers(itemList);
            Widget.update(this);
            refresh();
        }

    }

    /**
     * Turns dt into a new running entry starting now, with rowid 0, equal start and end, and
     * amounts, pause and hours cleared. A positive status from getDefaults becomes billable and is
     * then overridden by a non-negative defaultStatus. Travel entries restart their mileage from
     * the recent value. The start is rounded as in onListItemClick before stopTimer gets the
     * object. Callers keep using dt afterwards, since it is changed in place.
     */
    public void createItem(DatTime dt) {
        dt.rowid  = 0;
        long tn = Format.getDateTimeNow();
        dt.fromTime= (int)(tn % 100000000l);
        dt.fromDate= (int)(tn / 100000000l);
        dt.toTime  = dt.fromTime;
        dt.amount1 = 0;
        dt.amount2 = 0;
        dt.amount3 = 0;
        dt.pause   = 0;
        dt.hours     = 0;
        Main.getDefaults(dt);
        if (dt.status > 0) dt.status = DatTime.STATUS_BILLABLE;
        if (Main.defaultStatus >= 0) dt.status  = Main.defaultStatus;
        if (dt.type == DatTime.TYPE_TRAVEL) {
            dt.mlgeStart = Main.recentMileage2;
            dt.mlgeStop  = 0;
        }
        if (Main.roundStart) {
            dt.fromTime = 0;
            dt.getMinutes();
            dt.fromTime = dt.toTime;
        }
        Main.main.stopTimer(dt);
    }

    /* handle button clicks */
    /************************/
    public void onClick(View v) {

        // Items switches to ActMain and finishes this screen, so going back does not return here.
        if (v == cmdItems) {
            Intent iMain = new Intent(Intent.ACTION_VIEW);
            iMain.setClassName(getBaseContext(), "com.zalsara.hours.ActMain");
            startActivity(iMain);
            this.finish();
            return;
        }

        if (v == cmdTotals) {
            Intent iTotals = new Intent(Intent.ACTION_VIEW);
            iTotals.setClassName(getBaseContext(), "com.zalsara.hours.ActTotals");
            startActivityForResult(iTotals, 4);
            return;
        }

        if (v == cmdRefresh) {
            refresh();
        }
    }

    /* We have come back from an activity where data was hopefully changed */
    /***********************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent iData) {

        super.onActivityResult(requestCode, resultCode, iData);

        if (resultCode == RESULT_OK && iData != null) {
            // This local datTime shadows the field and holds the entry returned by the editor.
            DatTime datTime = (DatTime) iData.getSerializableExtra("datTime");
            if (datTime != null) {
                // Request code 2 comes from a new-timer row. Any list timers with the same client,
                // project and task are dropped, with i-- keeping the index on the element that
                // follows a removal, and the new one goes on top.
                if (requestCode == 2) {
                    DatTime dt;
                    for (int i = 0; i < itemList.size(); i++) {
                        dt = itemList.elementAt(i);
                        if (dt.client.equals(datTime.client) && dt.project.equals(datTime.project) && dt.task.equals(datTime.task)) {
                            itemList.remove(i--);
                        }
                    }
                    itemList.add(0, datTime);
                    Main.main.stopTimer(datTime);
                } else if (requestCode == 1) {
                    // Request code 1 comes from editing the row at position; the returned entry
                    // replaces it there.
                    itemList.remove(position);
                    itemList.add(position, datTime);
                }
                Main.main.saveTimers(itemList);
            }
        }
        // Result code 4 runs onCreate again, reapplying theme, title and layout, and refills the
        // new list. Any other code leaves the screen as it is.
        if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
            refresh();
        } else if (resultCode == 4) {
            onCreate(null);
            refresh();
        }
    }
    
        /**
         * List adapter over itemList that binds to the vector current at construction; a resource
         * id of 0 is passed because getView inflates its own layouts.
         */
        private final class ItemListAdapter extends ArrayAdapter<DatTime> {
        public ItemListAdapter(Context context) {
            super(context, 0, itemList);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            /* get our data item */
            /*********************/
            DatTime dt = itemList.elementAt(position);
            // New-timer rows show only a label: the work label for rowid -1 and the travel label
            // for any other negative value.
            if (dt.rowid < 0) {
                ViewGroup row = (ViewGroup) mInflater.inflate(R.layout.item_name, parent, false);

                String s = res.getString(dt.rowid == -1 ? R.string.newWorkTimer : R.string.newTravelTimer);
                
                TextView txtName = (TextView) row.findViewById(R.id.name);
                txtName.setText(s);
                return row;
            }
            ViewGroup row = (ViewGroup) mInflater.inflate(R.layout.item_timer, parent, false);

            String timeStart = Format.formatTime(dt.fromTime);

            /* get references to our textviews in our view */
            /***********************************************/
            TextView txtClient  = (TextView) row.findViewById(R.id.client);
            TextView txtProject = (TextView) row.findViewById(R.id.project);
            TextView txtTask    = (TextView) row.findViewById(R.id.task);
            View     viewBar    = row.findViewById(R.id.bar);
            TextView txtStart   = (TextView) row.findViewById(R.id.start);

            /* setup the view */
            /******************/
            String s = "";
            // A positive pause is shown in parentheses after the time.
            if (dt.pause > 0) s = "  (" + String.valueOf(dt.pause) + ")";
            txtClient.setText(dt.client);
            txtProject.setText(dt.project);
            txtTask.setText(dt.task);
            // The bar colour is looked up by status, so status must be a valid index into
            // Main.colorBar.
            viewBar.setBackgroundColor(Main.colorBar[dt.status]);
            // A running saved entry shows its start time and a red stop button; every other row
            // gets a green start button.
            if (dt.fromTime == dt.toTime && dt.rowid > 0) {
                ((TextView) row.findViewById(R.id.time)).setText(timeStart + s);
                txtStart.setText(res.getString(R.string.stop));
                txtStart.setBackgroundDrawable(drawStop.getConstantState().newDrawable(res));
            } else {
                // Entries from today show their start and end; older ones show only their date.
                if (dt.fromDate == dateNow) {
                    String timeStop = Format.formatTime(dt.toTime);
                    ((TextView) row.findViewById(R.id.time)).setText(timeStart + " - " + timeStop + s);
                } else {
                    ((TextView) row.findViewById(R.id.time)).setText(Format.formatDate(dt.fromDate));
                }
                txtStart.setText(res.getString(R.string.start));
                txtStart.setBackgroundDrawable(drawStart.getConstantState().newDrawable(res));
            }

            return row;
        }
    }

}
