/*
 * Base class for Robolectric tests that drive the activities through their own views, menus and
 * dialogs instead of calling screen logic directly. startApp brings up the launcher and returns
 * the main screen. From there, next takes an intent the app started off Robolectric's record and
 * builds that activity, and back hands a child's result to its parent. Every action helper idles
 * the main looper afterwards, so posted work and dialogs appear before the next assertion.
 * addClient and entry write straight into Main.db to set up data without going through the
 * screens.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: every test starts at ActIntro and agrees to the licence.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of the paused clock, so
        // work posted with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Starts the launcher activity, agrees to the licence and returns the main screen. */
    protected Activity startApp() {
        // setup() runs create, start and resume, as a real launch would.
        ActivityController<ActIntro> intro = Robolectric.buildActivity(ActIntro.class,
            new Intent(Intent.ACTION_MAIN).setClassName(app(), "com.zalsara.hours.ActIntro")).setup();
        idle();
        // Skipped when the stored licence setting is already true, in which case no ActLicense is
        // expected.
        if (!Main.licenseAgreed) {
            ActLicense license = next(ActLicense.class);
            license.findViewById(R.id.buttonOk).performClick();
            // The licence result goes back to ActIntro with no data intent; the intro is then
            // expected to start the main screen, taken below.
            shadowOf(intro.get()).receiveResult(license.getIntent(), shadowOf(license).getResultCode(), null);
        }
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertNotNull(main);
        // The class is read from the intent rather than fixed, so whichever activity was started
        // gets built.
        return Robolectric.buildActivity(activityClass(main), main).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // An unknown class name fails the test as an AssertionError rather than a checked
            // exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the app started last, created and resumed. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Fails when nothing was started or when a different activity was; the check compares full
        // class names.
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to its parent. */
    protected static void back(Activity parent, Activity child) {
        // receiveResult matches child.getIntent() against the request the parent started it with,
        // so the parent's onActivityResult gets its own request code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Pastes text into the empty field through its paste command. */
    protected static void paste(Activity activity, int id, String text) {
        // Goes through the clipboard and the TextView paste command, so the view's own paste
        // handling runs; the clip label is empty.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
        ((TextView) activity.findViewById(id)).onTextContextMenuItem(android.R.id.paste);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of all text views in a row of a list, joined. */
    protected static String row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a fresh row view on each call.
        View view = list.getAdapter().getView(position, null, list);
        return texts(view);
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Depth-first, with each TextView's text followed by one space: a row holding "Acme" and
        // "1:30" yields "Acme 1:30 ".
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    protected static List<String> rows(ListView list) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(row(list, i));
        return result;
    }

    protected static void clickRow(ListView list, int position) {
        // The click gets a freshly built row view and the adapter's own item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        // Takes whichever dialog Robolectric recorded last, so the dialog opened most recently is
        // the one confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Chooses the options menu item whose title is the string titleRes. */
    protected static void menu(Activity activity, int titleRes) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after create, so items shown or hidden by the current state
        // match what a user would see.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(find(menu, activity.getString(titleRes)));
        idle();
    }

    /** Opens the context menu of a list row and chooses the item whose title holds title. */
    protected static void contextMenu(Activity activity, ListView list, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info carries the row position as both position and id, so an activity reading
        // info.id sees the position, not the adapter's item id.
        View view = list.getAdapter().getView(position, null, list);
        ((View.OnCreateContextMenuListener) activity).onCreateContextMenu(menu, list,
            new AdapterView.AdapterContextMenuInfo(view, position, position));
        activity.onContextItemSelected(find(menu, title));
        idle();
    }

    protected static void contextMenu(Activity activity, ListView list, int position, int titleRes) {
        contextMenu(activity, list, position, activity.getString(titleRes));
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Substring match, first hit wins: "Edit" would select an item titled "Edit client" if
            // that item comes first.
            if (menu.getItem(i).getTitle().toString().contains(title)) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks the time in the dialog that the button opens. */
    protected static void setTime(Activity activity, int buttonId, int hour, int minute) {
        click(activity, buttonId);
        // The button must open a TimePickerDialog as the latest dialog; hour is on the 24-hour
        // scale that updateTime takes.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the date in the date picker shown last. */
    protected static void setDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is 1-based here and 0-based in DatePickerDialog, so January, given as 1, becomes
        // 0.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** In the pick list that the parent opened, taps the row that holds name. */
    protected <T extends Activity> void pick(Activity parent, Class<T> type, String name) {
        T list = next(type);
        ListView view = list.findViewById(android.R.id.list);
        List<String> rows = rows(view);
        for (int i = 0; i < rows.size(); i++) {
            // The name must be followed by a space, so "Ac" does not match a row starting "Acme ".
            if (rows.get(i).startsWith(name + " ")) {
                clickRow(view, i);
                // The result goes back to the parent right after the tap, since the list is
                // expected to finish with the chosen row.
                back(parent, list);
                return;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** A client with a project and a task of its own. */
    protected static void addClient(String client, String project, String task, int rate) {
        // Only the client gets a rate here; the project and task rates stay as their classes
        // initialise them.
        DatClient c = new DatClient();
        c.client = client;
        c.rate = rate;
        Main.db.insertClient(c);
        DatProject p = new DatProject();
        p.client = client;
        p.project = project;
        Main.db.insertProject(p);
        DatTask t = new DatTask();
        t.client = client;
        t.project = project;
        t.task = task;
        Main.db.insertTask(t);
    }

    /** The first view of the given type under root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Preorder search: root is checked before its children, and the first match in child order
        // wins; null if there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item of the selection list shown last (its first row is a blank header). */
    protected static void choose(String item) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Starts at 1 to skip the header row; items are compared with equals, so the adapter must
        // hold exactly these strings.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                // No view is passed, so the list's click listener must work from the position
                // alone.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(item);
    }

    /** Saves a time entry as the editor does. */
    protected static DatTime entry(String client, String project, String task, int date, int from, int to, int status, String note) {
        DatTime dt = new DatTime();
        dt.client = client;
        dt.project = project;
        dt.task = task;
        dt.note = note;
        dt.fromDate = date;
        dt.fromTime = from;
        dt.toTime = to;
        dt.status = status;
        // minutes is set from the times before the insert, so the saved entry carries its
        // duration.
        dt.minutes = dt.getMinutes();
        Main.db.insertTime(dt, false);
        return dt;
    }
}
