/*
 * Lists clients from Main.db with a final "new client" row, and either opens a client's projects
 * or, when started with ACTION_PICK, returns the tapped client to the caller. refresh rebuilds
 * itemList, and a fresh adapter over it, from the current all flag and Main.clientOrder. It is
 * rerun after sorting, toggling, deleting or returning from a child activity. The context menu and
 * delete dialog act on the datClient field set by the last long-press. Child activities are
 * started with request codes 1 to 4, which onActivityResult uses to decide whether to refresh or
 * to finish with a result.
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

import java.util.Vector;

/**
 * Activity for displaying a list of clients
 */
public class ActClients extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
    private String action;
    private Intent intent;
    private DatClient datClient;
    private DialogInterface dlgDelete;
    private Resources res;
    /**
     * Passed to getClients as its first argument and flipped by the MENU_ALL item; the menu title
     * shows which way it is set.
     */
    private boolean all = false;
    private LayoutInflater mInflater;
    private ListView mList;
    private ItemListAdapter mAdapter;
    private Vector<DatClient> itemList;
    /**
     * Row to select after refresh; set on item click and long-press, and reset to 0 when the sort
     * order changes.
     */
    private int position;
    /**
     * Options-menu ids and context-menu ids reuse the numbers 1, 2 and 3 because they belong to
     * separate menus handled in separate callbacks.
     */
    private static final int MENU_NEW = 2;
    private static final int MENU_ITEM_VIEW = 1;
    private static final int MENU_ITEM_EDIT = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_HELP = 1;
    private static final int MENU_ALL = 3;
    private static final int MENU_SORT_NAME = 4;
    private static final int MENU_SORT_USED = 5;
    private static final int MENU_SORT_CREATED = 6;
    private static final String LOG = "ActClients";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.setTheme(this);
        intent = getIntent();
        action = intent.getAction();
        res = getResources();
        // Pick mode only changes the title here; onListItemClick and onActivityResult read action
        // again to return a client instead of browsing.
        if (action.equals(Intent.ACTION_PICK)) {
            setTitle(Main.title + res.getString(R.string.selectClient));
        } else {
            setTitle(Main.title + res.getString(R.string.clients));
        }
        setContentView(R.layout.list_clients);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = (ListView) findViewById(android.R.id.list);
        mList.setFocusable(true);
        mList.setOnCreateContextMenuListener(this);
        ((TextView)findViewById(android.R.id.empty)).setText(R.string.noClients);
        refresh();
    }

    public void refresh() {
        // A new Vector and a new adapter are built each time, so the adapter never refers to the
        // old list.
        itemList = new Vector<DatClient>();
        Vector<DatClient> clients = Main.db.getClients(all, Main.clientOrder);
        for (DatClient client : clients) {
            itemList.add(client);
        }
        // The trailing sentinel row has no rowid set here; the click and context-menu handlers
        // treat rowid <= 0 as this entry.
        DatClient client = new DatClient();
        client.client = res.getString(R.string.newClient2);
        itemList.add(client);
        mAdapter = new ItemListAdapter(this);
        mList.setAdapter(mAdapter);
        // The range check keeps a stale position, e.g. 5 after the list shrank to 3 rows, from
        // being applied.
        if ((position >= 0) && (position < itemList.size())) mList.setSelection(position);
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // menuInfo from a ListView is an AdapterContextMenuInfo; anything else is logged and
            // no menu is shown.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(LOG, "bad menuInfo", e);
            return;
        }
        datClient = mAdapter.getItem(info.position);
        if (datClient == null) return;
        // The new-client row gets no context menu.
        if (datClient.rowid <= 0) return;
        position = info.position;
        menu.setHeaderTitle(datClient.client);
        menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_viewProjects);
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_editClient);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteClient);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case MENU_ITEM_VIEW:
                i = new Intent(Intent.ACTION_VIEW);
                i.putExtra("client", datClient.client);
                i.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
                // Request codes: 1 edit, 2 new client, and 3 and 4 view projects from a tap or
                // from this menu; only 2 has special handling in onActivityResult.
                startActivityForResult(i, 4);
                break;

            case MENU_ITEM_EDIT:
                i = new Intent(Intent.ACTION_EDIT);
                i.putExtra("datClient", datClient);
                i.setClassName(getBaseContext(), "com.zalsara.hours.ActClient");
                startActivityForResult(i, 1);
                break;

            case MENU_ITEM_DELETE:
                dlgDelete = new AlertDialog.Builder(this)
                        .setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + datClient.client)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.deleteConfirmationClient)
                        .setNegativeButton(R.string.noButton, null)
                        .setPositiveButton(R.string.yesButton, this)
                        .setCancelable(false)
                        .show();
                // Returning here marks the item handled; the dialog's Yes button then deletes
                // through onClick(DialogInterface, int).
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ALL, 0, all ? R.string.allClients0 : R.string.allClients1).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_NEW, 0, R.string.newClient).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_SORT_NAME, 0, R.string.sortName).setShortcut('4', 'n').setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        menu.add(0, MENU_SORT_USED, 0, R.string.sortUsed).setShortcut('5', 'n').setIcon(android.R.drawable.ic_menu_week);
        menu.add(0, MENU_SORT_CREATED, 0, R.string.sortCreated).setShortcut('6', 'n').setIcon(android.R.drawable.ic_menu_month);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is built once, so the title of the all toggle must be updated each time it is
        // shown.
        menu.findItem(MENU_ALL).setTitle(all ? R.string.allClients0 : R.string.allClients1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP:
                Main.showHelp(this, "ActClients");
                break;

            case MENU_NEW:
                // This replaces the intent field, which onActivityResult later fills with the new
                // client when request 2 returns.
                intent = new Intent(Intent.ACTION_INSERT);
                datClient = new DatClient();
                intent.putExtra("datClient", datClient);
                intent.setClassName(getBaseContext(), "com.zalsara.hours.ActClient");
                startActivityForResult(intent, 2);
                break;

            case MENU_ALL:
                all = !all;
                refresh();
                break;

            case MENU_SORT_NAME:
                // Each sort choice stores the order in Main.clientOrder, calls setSettings, and
                // reloads scrolled to the top.
                Main.clientOrder = 0;
                Main.main.setSettings();
                position = 0;
                refresh();
                break;

            case MENU_SORT_USED:
                Main.clientOrder = 1;
                Main.main.setSettings();
                position = 0;
                refresh();
                break;

            case MENU_SORT_CREATED:
                Main.clientOrder = 2;
                Main.main.setSettings();
                position = 0;
                refresh();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        datClient = mAdapter.getItem(position);
        if (datClient == null) return;
        // Tapping the sentinel row opens the editor with an empty client, the same as MENU_NEW.
        if (datClient.rowid <= 0) {
            intent = new Intent(Intent.ACTION_INSERT);
            datClient = new DatClient();
            intent.putExtra("datClient", datClient);
            intent.setClassName(getBaseContext(), "com.zalsara.hours.ActClient");
            startActivityForResult(intent, 2);
            return;
        }
        this.position = position;
        // In pick mode the tapped client is returned to the caller instead of opening its
        // projects.
        if (action.equals(Intent.ACTION_PICK)) {
            intent.putExtra("datClient", datClient);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.putExtra("client", datClient.client);
        i.setClassName(getBaseContext(), "com.zalsara.hours.ActProjects");
        startActivityForResult(i, 3);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dlgDelete) {
            // Only the confirmation dialog's Yes button calls this; a non-zero return is shown as
            // an error and the list is left as it was.
            if (0 != Main.db.deleteClient(datClient)) {
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveClient);
            } else {
                refresh();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // The Delete key jumps to the last row, which is always the new-client entry.
                mList.setSelection(itemList.size() - 1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A client created via request 2, or any OK result in pick mode, is passed straight back
        // to this activity's caller; e.g. picking, then adding a client, returns the new one.
        // Otherwise RESULT_OK or 0, the editor's delete result, reloads the list, while other
        // codes such as the editor's 2 and 3 leave it unchanged.
        if (resultCode == RESULT_OK && (requestCode == 2 ||
            action.equals(Intent.ACTION_PICK))) {
            this.intent.putExtra("datClient", intent.getSerializableExtra("datClient"));
            setResult(RESULT_OK, this.intent);
            finish();
        } else if (resultCode == RESULT_OK || resultCode == 0) {
            refresh();
        }
    }

    private final class ItemListAdapter extends ArrayAdapter<DatClient> {

        public ItemListAdapter(Context context) {
            // The adapter is backed by itemList as it was at construction, which is why refresh
            // replaces the adapter along with the list.
            super(context, 0, itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and only the client name is shown,
            // including the sentinel's label.
            DatClient dat = itemList.elementAt(position);
            // Create a view for one row in the list
            convertView = mInflater.inflate(R.layout.item_name, parent, false);

            // Set the name of this current row
            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setText(dat.client);

            return convertView;
        }
    }

}
