/*
 * Lists the tasks of one client and project read from Main.db, followed by an extra row that
 * starts a new task. In ACTION_PICK mode a tap on a task returns it to the caller; otherwise taps
 * only record the position, and editing or deleting goes through the long-press menu. Editing and
 * creating run ActTask with request codes 1 and 2, and onActivityResult either forwards the
 * resulting task to this activity's own caller and finishes, or rebuilds the list through refresh.
 * The all flag, toggled from the options menu, is passed to getTasks to change which tasks are
 * listed.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

public class ActTasks extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener
{
    private static final String LOG = "ActTasks";

    private Intent intent;
    private String action;
    private Resources res;

    private LayoutInflater mInflater;

    private String client;
    private String project;

    /**
     * Last row the user acted on; refresh restores the selection to it when it is still in range.
     */
    private int position;
    private ListView mList;
    private Vector<DatTask> itemList;
    private ItemListAdapter mAdapter;

    private boolean all = false;
    /**
     * Task chosen by the last tap or long press; the context menu, the delete dialog and the
     * editor launch all act on it.
     */
    private DatTask datTask;
    private DialogInterface dlgDelete;


    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_NEW = Menu.FIRST+1;
    private static final int MENU_ALL = Menu.FIRST+2;
    /**
     * These share values with the options menu ids, which is fine because they are only matched in
     * onContextItemSelected.
     */
    private static final int MENU_ITEM_EDIT = Menu.FIRST;
    private static final int MENU_ITEM_DELETE = Menu.FIRST+1;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);
	Main.setTheme(this);
	intent = getIntent();
	action = intent.getAction();
	res = getResources();

	client = intent.getStringExtra("client");
	project = intent.getStringExtra("project");

	if (action.equals(Intent.ACTION_PICK)) {
	    setTitle(Main.title + res.getString(R.string.selectTask));
	}
	else {
	    setTitle(Main.title + res.getString(R.string.tasks) + " " + project);
	}
	setContentView(R.layout.list_tasks);

	mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	mList = getListView();
	mList.setFocusable(true);
	mList.setOnCreateContextMenuListener(this);
	TextView text = (TextView) findViewById(android.R.id.empty);
	text.setText(R.string.noTasks);
	text = (TextView) findViewById(R.id.client);
	text.setText(res.getString(R.string.client) + ": " + client);
	text = (TextView) findViewById(R.id.project);
	text.setText(res.getString(R.string.project) + ": " + project);

	refresh();    
    }

    /**
     * Rebuilds itemList and a new adapter over it on every call, because the adapter is bound to
     * the Vector object that is replaced here.
     */
    public void refresh() 
    {
	itemList = new Vector<DatTask>(0, 1);

	Iterator<DatTask> iterator = Main.db.getTasks(client, project, all).iterator();
	while(iterator.hasNext()) {
	    DatTask dat = iterator.next();
	    itemList.add(dat);
	}
	// Add 'new' option at the end of the list
	DatTask dat = new DatTask();
	dat.task = res.getString(R.string.newTask2);
	itemList.add(dat);  

	mAdapter = new ItemListAdapter(this);
	mList.setAdapter(mAdapter);

	if (position >= 0 && position < itemList.size()) mList.setSelection(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
	AdapterView.AdapterContextMenuInfo info = null;
	try {
	    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	} 
	catch (ClassCastException e) {
	    Log.e(LOG, "bad menuInfo", e);
	    return;
	}
	datTask = mAdapter.getItem(info.position);
	if (datTask == null) return;
	// The "new" placeholder gets no edit or delete menu.
	if (datTask.rowid <= 0) return;

	position = info.position;
	menu.setHeaderTitle(datTask.task);
	menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editTask);
	menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteTask); 
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_ITEM_EDIT:
	    Intent intent = new Intent(Intent.ACTION_EDIT);
	    intent.putExtra("datTask", datTask);
	    intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTask");
	    startActivityForResult(intent, 1);
	    break;

	case MENU_ITEM_DELETE:
	    dlgDelete = new AlertDialog.Builder(this)
	    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datTask.task)
	    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationTask)
	    .setNegativeButton(R.string.noButton, null)
	    .setPositiveButton(R.string.yesButton, this)
	    .setCancelable(false).show();
	    return true;
	}
	return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, MENU_ALL, 0, (all) ? R.string.allTasks0 : R.string.allTasks1).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_agenda);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_NEW, 0, R.string.newTask).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	super.onPrepareOptionsMenu(menu);
	MenuItem menuItem = menu.findItem(MENU_ALL);
	// onCreateOptionsMenu is run only once, so the toggle title has to be refreshed here each time
	// the menu opens.
	menuItem.setTitle((all) ? R.string.allTasks0 : R.string.allTasks1);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch(item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, "ActTasks");
	    break;
	case MENU_NEW:
	    Intent intent = new Intent(Intent.ACTION_INSERT);
	    datTask = new DatTask();
	    datTask.client = client;
	    datTask.project = project;
	    intent.putExtra("datTask", datTask);
	    intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTask");
	    startActivityForResult(intent, 2);
	    break;
	case MENU_ALL:
	    // The flag goes to getTasks on the next refresh, and the menu title shows the opposite
	    // choice.
	    all  = ! all;
	    refresh();
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
	datTask = mAdapter.getItem(pos);
	if (datTask == null) return;
	// The placeholder row starts a new task, request code 2, filled with this list's client and
	// project; it also replaces the intent field, which onActivityResult later uses as the result
	// intent.
	if (datTask.rowid <= 0) {
	    intent = new Intent(Intent.ACTION_INSERT);
	    datTask = new DatTask();
	    datTask.client = client;
	    datTask.project = project;
	    intent.putExtra("datTask", datTask);
	    intent.setClassName(getBaseContext(), "com.zalsara.hours.ActTask");
	    startActivityForResult(intent, 2);
	    return;
	}
	position = pos;
	// Outside pick mode a tap on a real task only records its position.
	if (action.equals(Intent.ACTION_PICK)) {
	    intent.putExtra("datTask", datTask);
	    setResult(RESULT_OK, intent);
	    finish();
	    return;
	}
    }   

    public void onClick(DialogInterface dialog, int whichButton)
    {
	if (dialog == dlgDelete) {
	    if (Main.db.deleteTask(datTask) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgRemoveTask);
	    }
	    else refresh();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	if (keyCode == KeyEvent.KEYCODE_DEL)
	{
	    // Jumps to the last row, which is the placeholder for a new task.
	    mList.setSelection(itemList.size()-1);
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
	super.onActivityResult(requestCode, resultCode, intent);

	// A newly created task, or any successful edit while picking, is passed straight on to this
	// activity's caller, which closes the list.
	if (resultCode == RESULT_OK && (requestCode == 2 || action.equals(Intent.ACTION_PICK))) {

	    this.intent.putExtra("datTask", intent.getSerializableExtra("datTask"));
	    setResult(RESULT_OK, this.intent);
	    finish();
	    return;
	}
	// An edit (RESULT_OK) or a delete done in the editor (RESULT_CANCELED) changes the data, so
	// the list is reloaded; the editor's cancel code 3 leaves it as is.
	if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
	    refresh();
	}
    }

    private final class ItemListAdapter extends ArrayAdapter<DatTask>
    {
	public ItemListAdapter(Context context)
	{
	    // The resource id 0 is never used for inflation because getView inflates the row layout
	    // itself.
	    super(context, 0, itemList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    DatTask dat = itemList.elementAt(position);
	    // A new row view is inflated on every call, whether or not convertView could be reused.
	    convertView = mInflater.inflate(R.layout.item_name, parent, false);
	    ((TextView)convertView.findViewById(R.id.name)).setText(dat.task);

	    return convertView;
	}
    }
}
