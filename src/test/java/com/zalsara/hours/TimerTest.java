/*
 * Covers the timer screen, its notification and the home screen widget. Timers are stored as a
 * list of entries through saveTimers and loadTimers. Pressing a row's button starts an entry,
 * which counts as running while its start and end times are equal, and pressing again stops it.
 * Tests that need elapsed time move the start of both the database entry and the stored timer back
 * with timeAgo, refresh the screen, and allow one minute of slack in their checks. A running entry
 * shows one notification, which goes when it stops.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Vector;

public class TimerTest extends AppTest {

    /**
     * Starts at the main screen and taps the timer button, returning the timer screen that opens.
     */
    private ActTimer openTimer() {
        ActMain main = (ActMain) startApp();
        click(main, R.id.timer);
        return next(ActTimer.class);
    }


    /** The time of day the given minutes before now, as HHMM0000. */
    private static int timeAgo(int minutes) {
        // The last eight digits of the date-time hold the time of day, so now / 1000000 is the
        // hour and now / 10000 % 100 the minute.
        int now = (int) (Format.getDateTimeNow() % 100000000L);
        // Adding 1440 before the modulo keeps the result a valid minute of the day when the span
        // reaches back past midnight. At 00:20, 90 minutes ago gives (20 + 1440 - 90) % 1440 =
        // 1370, which is 22:50.
        int minute = ((now / 1000000) * 60 + now / 10000 % 100 + 1440 - minutes) % 1440;
        // 1370 becomes 22 * 1000000 + 50 * 10000 = 22500000.
        return (minute / 60) * 1000000 + (minute % 60) * 10000;
    }

    private int notifications() {
        // Counts the notifications currently posted through the notification manager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void timerRowStartsAndStopsAnEntry() {
        addClient("Acme", "Web", "Design", 4000);
        Vector<DatTime> saved = new Vector<DatTime>();
        saved.add(entry("Acme", "Web", "Design", 20240102, 8000000, 9000000, 1, ""));
        // One stored timer for a client, so its row offers Start and nothing is notified yet.
        Main.main.saveTimers(saved);
        ActTimer timer = openTimer();
        assertTrue(row(list(timer), 0).contains("Start"));
        assertEquals(0, notifications());

        // The tap creates a running entry, changes the button to Stop and posts one notification.
        clickRow(list(timer), 0);
        DatTime running = Main.db.getTime();
        assertEquals(running.fromTime, running.toTime);
        assertTrue(row(list(timer), 0).contains("Stop"));
        assertEquals(1, notifications());

        // the entry began 90 minutes ago
        int start = timeAgo(90);
        // The start is moved in the TIME table and in the stored timer alike so that both agree,
        // and refresh redraws the row.
        Database.db.execSQL("UPDATE TIME SET FROM_TIME=" + start + ", TO_TIME=" + start);
        Vector<DatTime> timers = Main.main.loadTimers();
        timers.firstElement().fromTime = start;
        Main.main.saveTimers(timers);
        timer.refresh();

        clickRow(list(timer), 0);
        DatTime stopped = Main.db.getTime();
        // Stopping takes the elapsed time. Accepting 90 or 91 minutes allows for a minute boundary
        // between timeAgo and the stop.
        assertTrue(stopped.minutes >= 90 && stopped.minutes <= 91);
        assertTrue(row(list(timer), 0).contains("Start"));
        assertEquals(0, notifications());
    }

    @Test
    public void timersStartedInOneMinuteStopTheirOwnEntries() {
        addClient("Vasquez", "Studio", "Mixing", 0);
        addClient("Brandt", "Roof", "Repair", 0);
        // With multipleTimers on, both rows can run at once.
        Main.multipleTimers = true;
        Vector<DatTime> saved = new Vector<DatTime>();
        saved.add(entry("Vasquez", "Studio", "Mixing", 20240102, 8000000, 9000000, 1, ""));
        saved.add(entry("Brandt", "Roof", "Repair", 20240102, 8000000, 9000000, 1, ""));
        Main.main.saveTimers(saved);
        ActTimer timer = openTimer();
        clickRow(list(timer), 0);
        clickRow(list(timer), 1);
        // both began at the same minute
        int start = timeAgo(30);
        // The WHERE clause limits the change to the running entries, whose start equals their end.
        Database.db.execSQL("UPDATE TIME SET FROM_TIME=" + start + ", TO_TIME=" + start + " WHERE FROM_TIME=TO_TIME");
        Vector<DatTime> timers = Main.main.loadTimers();
        int today = timers.get(0).fromDate;
        timers.get(0).fromTime = start;
        timers.get(1).fromTime = start;
        Main.main.saveTimers(timers);
        timer.refresh();
        assertTrue(row(list(timer), 0).startsWith("Vasquez "));
        assertTrue(row(list(timer), 1).startsWith("Brandt "));

        // Stopping the second row must end only its own entry, although both entries share the
        // same start. The first entry keeps start as its end, and its row still shows Stop.
        clickRow(list(timer), 1);
        assertTrue(Main.db.getTimes("Brandt", null, null, today, today, 0, false).firstElement().toTime != start);
        assertEquals(start, Main.db.getTimes("Vasquez", null, null, today, today, 0, false).firstElement().toTime);
        assertTrue(row(list(timer), 0).contains("Stop"));
        assertTrue(row(list(timer), 1).contains("Start"));
        // each row's button has a background of its own
        assertNotSame(list(timer).getAdapter().getView(1, null, list(timer)).findViewById(R.id.start).getBackground(),
            list(timer).getAdapter().getView(1, null, list(timer)).findViewById(R.id.start).getBackground());
    }

    @Test
    public void newTimerComesBackOnTopRunning() {
        addClient("Acme", "Web", "Design", 0);
        // With a recent client set, the list starts with 2 rows. Tapping the first opens the entry
        // screen, and confirming it adds a timer on top that is already running.
        Main.recentClient = "Acme";
        ActTimer timer = openTimer();
        ListView list = list(timer);
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 0);
        ActItem item = next(ActItem.class);
        click(item, R.id.buttonOk);
        back(timer, item);
        assertEquals(3, list(timer).getAdapter().getCount());
        String row = row(list(timer), 0);
        assertTrue(row, row.startsWith("Acme ") && row.contains("Stop"));
    }

    @Test
    public void timerRowKeepsItsWholeEntryThroughEditAndStop() {
        addClient("Acme", "Web", "Drive", 0);
        // The second row opens an entry screen where a pause of 5 and a mileage start of 7000 are
        // typed before the timer starts.
        Main.recentClient2 = "Acme";
        ActTimer timer = openTimer();
        clickRow(list(timer), 1);
        ActItem item = next(ActItem.class);
        type(item, R.id.textPause, "5");
        type(item, R.id.textMileStart, "7000");
        click(item, R.id.buttonOk);
        back(timer, item);

        // Editing the running entry from the context menu must show those values again.
        contextMenu(timer, list(timer), 0, R.string.menu_editItem);
        ActItem edit = next(ActItem.class);
        assertEquals("5", text(edit, R.id.textPause));
        assertEquals("7000", text(edit, R.id.textMileStart));
        // the start moves 40 minutes back, and the entry keeps running
        int start = timeAgo(40);
        // setTime takes the hour and the minute split out of the HHMM0000 value.
        setTime(edit, R.id.textFrom, start / 1000000, start / 10000 % 100);
        click(edit, R.id.buttonOk);
        back(timer, edit);
        DatTime running = Main.db.getTime();
        assertEquals(start, running.fromTime);
        assertEquals(running.fromTime, running.toTime);
        assertTrue(row(list(timer), 0).contains("Stop"));

        clickRow(list(timer), 0);
        DatTime stopped = Main.db.getTime();
        // Stopping keeps the pause and mileage. Minutes are 40 less the pause of 5, so 35 or 36
        // allowing for a minute boundary.
        assertEquals(5, stopped.pause);
        assertEquals(7000, stopped.mlgeStart);
        assertTrue(stopped.minutes >= 35 && stopped.minutes <= 36);
    }

    @Test
    public void todaysTotalsPriceMinutesAtTheRateAndTakeFixedFeesAsIs() {
        addClient("Acme", "Web", "Design", 4000);
        int today = Format.getDateNow();
        // One 90-minute entry has status 1 and one 30-minute entry has status 0. The total is
        // 2:00, total2 is only the status 1 entry's 1:30, and the amount is 90 x 4000 / 60 = 6000,
        // shown as $ 60.00.
        entry("Acme", "Web", "Design", today, 9000000, 10300000, 1, "");
        entry("Acme", "Web", "Design", today, 11000000, 11300000, 0, "");
        ActTimer timer = openTimer();
        assertEquals("2:00", text(timer, R.id.total));
        assertEquals("1:30", text(timer, R.id.total2));
        assertEquals("$ 60.00", text(timer, R.id.amount));

        // With amount1 as a fixed fee, setting 10000 on the status 1 entry replaces its time
        // price, so the amount becomes $ 100.00 rather than 60 plus 100.
        Main.amount1FixedFee = true;
        Database.db.execSQL("UPDATE TIME SET AMOUNT1=10000 WHERE STATUS=1");
        timer.refresh();
        assertEquals("$ 100.00", text(timer, R.id.amount));
    }

    @Test
    public void timersAreRemovedAndMovedAndKeptAcrossStarts() {
        Vector<DatTime> saved = new Vector<DatTime>();
        saved.add(entry("A", "Web", "Design", 20240102, 8000000, 9000000, 1, ""));
        saved.add(entry("B", "Web", "Design", 20240102, 9000000, 9300000, 1, ""));
        saved.add(entry("C", "Web", "Design", 20240102, 10000000, 10300000, 1, ""));
        Main.main.saveTimers(saved);
        ActTimer timer = openTimer();
        // Order traced from A,B,C: moving row 0 down gives B,A,C, moving row 2 up gives B,C,A, and
        // deleting row 0 leaves C,A.
        contextMenu(timer, list(timer), 0, R.string.moveDown);
        contextMenu(timer, list(timer), 2, R.string.moveUp);
        contextMenu(timer, list(timer), 0, R.string.deleteTimer);
        assertEquals("C", ((DatTime) list(timer).getAdapter().getItem(0)).client);
        assertEquals("A", ((DatTime) list(timer).getAdapter().getItem(1)).client);
        assertEquals(4, list(timer).getAdapter().getCount());

        // Starting again opens the timer screen directly, with the stored order kept.
        ActTimer again = (ActTimer) startApp();
        assertEquals("C", ((DatTime) list(again).getAdapter().getItem(0)).client);
        assertEquals(4, list(again).getAdapter().getCount());
    }

    /** The home screen's part: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Maps an update for the whole provider onto each of its widget ids, so getViewFor shows
         * the new views for the widget created below.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTimerStateAndItsTapStopsTheEntry() {
        ActMain main = (ActMain) startApp();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // A widget of this provider is created, and with no entry running its title is Start.
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        Widget.update(app());
        idle();
        View view = shadowOf(manager).getViewFor(id);
        assertEquals("Start", ((TextView) view.findViewById(R.id.title)).getText().toString());

        // running since a minute ago
        int now = timeAgo(1);
        // entry() with equal start and end adds a running entry. The next update shows it as Stop
        // timer with its start time.
        entry("Acme", "Web", "Design", Format.getDateNow(), now, now, 1, "");
        Widget.update(app());
        idle();
        view = shadowOf(manager).getViewFor(id);
        assertEquals("Stop timer", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Started " + Format.formatTime(now), ((TextView) view.findViewById(R.id.message)).getText().toString());
        // Opening the timer screen posts the notification for the running entry.
        click(main, R.id.timer);
        next(ActTimer.class);
        assertEquals(1, notifications());

        // Tapping the widget opens the entry screen. OK then stops the entry, giving it an end
        // apart from its start, clears the notification, and sets the widget back to Start timer.
        view.findViewById(R.id.widget).performClick();
        ActItem item = next(ActItem.class);
        click(item, R.id.buttonOk);
        DatTime stopped = Main.db.getTime();
        assertTrue(stopped.toTime != stopped.fromTime);
        assertEquals(0, notifications());
        view = shadowOf(manager).getViewFor(id);
        assertEquals("Start timer", ((TextView) view.findViewById(R.id.title)).getText().toString());
    }
}
