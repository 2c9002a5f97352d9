/*
 * Lists the projects of one client from Main.db, with an extra last row that starts a new project.
 * The client comes from the "client" extra, and the action decides what a tap does: in pick mode
 * the screen ends with the project, otherwise the project's tasks open in ActTasks. Editing,
 * creating and viewing tasks run through startActivityForResult with request codes 1, 2 and 3.
 * onActivityResult then reloads the list, or returns the project after a creation or in pick mode.
 * datProject and position carry the row chosen by a tap or a long press to the handlers that act
 * on it later.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Project list of one client, its own projects and the shared ones (client ""). With ACTION_PICK
 * it returns the chosen project in "datProject"; otherwise a tap opens the project's tasks.
 */
public class ActProjects extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener
{
    private static final String LOG = "ActProjects";

    private Intent intent;
    private String action;
    private Resources res;
    private LayoutInflater mInflater;
    /**
     * Set to "" when the extra is missing, so the title and new projects never see null.
     */
    private String client;
    /**
     * Index of the last chosen row; refresh scrolls back to it. It starts at 0.
     */
    private int position;
    private ListView mList;
    private Vector<DatProject> itemList;
    private ItemListAdapter mAdapter;
    /**
     * Toggled from the options menu and passed to getProjects on each refresh; starts false.
     */
    private boolean all = false;
    /**
     * Row last tapped, long-pressed or created; the edit, delete and task handlers read it.
     */
    private DatProject datProject;
    private DialogInterface dlgDelete;

    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_NEW = Menu.FIRST+1;
    private static final int MENU_ALL = Menu.FIRST+2;
    /**
     * Context menu ids repeat the options menu values; the two menus are handled by separate
     * methods.
     */
    private static final int MENU_ITEM_VIEW = Menu.FIRST;
    private static final int MENU_ITEM_EDIT = Menu.FIRST+1;
    private static final int MENU_ITEM_DELETE = Menu.FIRST+2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	Main.setTheme(this);
	intent = getIntent();
	action = intent.getAction();
	res = getResources();
	// ActTask hands the client over as the button's text, so it is read as a CharSequence.
	CharSequence c = intent.getCharSequenceExtra("client");
	client = (c == null) ? "" : c.toString();

	if (Intent.ACTION_PICK.equals(action)) {
	    setTitle(Main.title + res.getString(R.string.selectProject));
	}
	else {
	    setTitle(Main.title + res.getString(R.string.globalProjects) + " " + client);
	}
	setContentView(R.layout.list_projects);
	mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mList = getListView();
	mList.setFocusable(true);
	mList.setOnCreateContextMenuListener(this);
	((TextView) findViewById(android.R.id.empty)).setText(R.string.noProjects);
	((TextView) findViewById(R.id.client)).setText(res.getString(R.string.client) + ": " + client);
	refresh();
    }

    public void refresh()
    {
	// Copied into a new Vector, so appending the extra row changes only this copy.
	itemList = new Vector<DatProject>(Main.db.getProjects(client, all));
	// 'new' row at the end of the list
	DatProject dat = new DatProject();
	dat.project = res.getString(R.string.newProject2);
	itemList.add(dat);
	// A new adapter is built on each refresh because it wraps itemList, which was just replaced.
	mAdapter = new ItemListAdapter(this);
	mList.setAdapter(mAdapter);
	// Range-checked because the list may have shrunk since position was set, for example after a
	// delete.
	if (position >= 0 && position < itemList.size()) mList.setSelection(position);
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
	datProject = mAdapter.getItem(info.position);
	// The new-project row gets no context menu, and position then stays unchanged.
	if (datProject == null || datProject.rowid <= 0) return;
	position = info.position;
	menu.setHeaderTitle(datProject.project);
	menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewTasks);
	menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editProject);
	menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteProject);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_ITEM_VIEW:
	    showTasks();
	    break;
	case MENU_ITEM_EDIT:
	    // Request code 1: on return the list reloads, or, in pick mode, an OK closes this screen
	    // with the edited project.
	    Intent i = new Intent(Intent.ACTION_EDIT);
	    i.putExtra("datProject", datProject);
	    i.setClassName(getBaseContext(), "com.zalsara.hours.ActProject");
	    startActivityForResult(i, 1);
	    break;
	case MENU_ITEM_DELETE:
	    dlgDelete = new AlertDialog.Builder(this)
	    .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datProject.project)
	    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmationProject)
	    .setNegativeButton(R.string.noButton, null)
	    .setPositiveButton(R.string.yesButton, this)
	    .setCancelable(false).show();
	    // Returns at once, skipping the superclass call that the other cases reach.
	    return true;
	}
	return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	// The title follows the all flag here and again in onPrepareOptionsMenu, which runs before
	// each showing of the menu.
	menu.add(0, MENU_ALL, 0, (all) ? R.string.allProjects0 : R.string.allProjects1).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_agenda);
	menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
	menu.add(0, MENU_NEW, 0, R.string.newProject).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	super.onPrepareOptionsMenu(menu);
	menu.findItem(MENU_ALL).setTitle((all) ? R.string.allProjects0 : R.string.allProjects1);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId()) {
	case MENU_HELP:
	    Main.showHelp(this, LOG);
	    break;
	case MENU_NEW:
	    newProject();
	    break;
	case MENU_ALL:
	    all = !all;
	    // Reloads at once with the flipped flag.
	    refresh();
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
	datProject = mAdapter.getItem(pos);
	if (datProject == null) return;
	if (datProject.rowid <= 0) {
	    newProject();
	    return;
	}
	// Stored before the branch, so a return from ActTasks refreshes with this row selected.
	position = pos;
	if (Intent.ACTION_PICK.equals(action)) {
	    intent.putExtra("datProject", datProject);
	    setResult(RESULT_OK, intent);
	    finish();
	    return;
	}
	showTasks();
    }

    private void newProject()
    {
	// The new project starts with the list's client; an OK reply to request code 2 closes this
	// list with it.
	Intent i = new Intent(Intent.ACTION_INSERT);
	datProject = new DatProject();
	datProject.client = client;
	i.putExtra("datProject", datProject);
	i.setClassName(getBaseContext(), "com.zalsara.hours.ActProject");
	startActivityForResult(i, 2);
    }

    private void showTasks()
    {
	Intent i = new Intent(Intent.ACTION_VIEW);
	// Passes the project's own client, which is "" for a shared project, rather than the list's
	// client.
	i.putExtra("client", datProject.client);
	i.putExtra("project", datProject.project);
	i.setClassName(getBaseContext(), "com.zalsara.hours.ActTasks");
	startActivityForResult(i, 3);
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
	if (dialog == dlgDelete) {
	    // A non-zero return from deleteProject means failure, and the list is then left as it is.
	    if (Main.db.deleteProject(datProject) != 0) {
		Main.showMessage(this, R.string.errorDb, R.string.msgRemoveProject);
	    }
	    else refresh();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	// As in ActTasks: an insert, or any OK while picking, closes the list with the project.
	if (resultCode == RESULT_OK && (requestCode == 2 || Intent.ACTION_PICK.equals(action))) {
	    // The extra is copied as it was received from the child screen.
	    intent.putExtra("datProject", data.getSerializableExtra("datProject"));
	    setResult(RESULT_OK, intent);
	    finish();
	    return;
	}
	// A Cancel in ActProject returns 3 and so skips this reload.
	if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
	    refresh();
	}
    }

    private final class ItemListAdapter extends ArrayAdapter<DatProject>
    {
	public ItemListAdapter(Context context)
	{
	    super(context, 0, itemList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // Inflates a new row view on each call rather than reusing convertView, and shows only the
	    // project name.
	    convertView = mInflater.inflate(R.layout.item_name, parent, false);
	    ((TextView) convertView.findViewById(R.id.name)).setText(itemList.elementAt(position).project);
	    return convertView;
	}
    }
}
