/*
 * Exercises the entry editor opened from the main screen. It picks client, project and task
 * through the list activities, sets times, pause, fixed hours, distance, status and amounts, and
 * then checks the main list rows, the stored DatTime and the e-mail sent from the list. Rates,
 * amounts and distances are kept as whole numbers of their smallest shown unit, and pasted values
 * are cut to the allowed decimals before they reach a field. One test removes a column before
 * saving to check the retry path.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class EntriesTest extends AppTest {

    /** A new work entry through the pickers: saved, listed with its hours and the day total. */
    private ActMain newEntry() {
        // The task rate of 4000 is 40.00 in hundredths.
        addClient("Acme", "Web", "Design", 4000);
        ActMain main = (ActMain) startApp();
        click(main, R.id.work);
        ActItem item = next(ActItem.class);
        click(item, R.id.textClient);
        pick(item, ActClients.class, "Acme");
        click(item, R.id.textProject);
        pick(item, ActProjects.class, "Web");
        click(item, R.id.textTask);
        pick(item, ActTasks.class, "Design");
        setTime(item, R.id.textFrom, 9, 0);
        setTime(item, R.id.textTo, 10, 30);
        // 9:00 to 10:30 less a 15-minute pause gives 1:15 of work.
        type(item, R.id.textPause, "15");
        click(item, R.id.buttonOk);
        back(main, item);
        return main;
    }

    @Test
    public void entriesAreAddedEditedCopiedDeletedAndSent() {
        ActMain main = newEntry();
        ListView list = list(main);
        assertEquals(1, list.getAdapter().getCount());
        String row = row(list, 0);
        // The row shows the span with the pause in brackets and the client, project and task.
        // "1:15" appears twice, as the entry's hours and the day total, so its first and last
        // index differ.
        assertTrue(row, row.contains("09:00 - 10:30  (15)") && row.contains("Acme Web Design") && row.indexOf("1:15") != row.lastIndexOf("1:15"));

        clickRow(list, 0);
        ActItem edit = next(ActItem.class);
        // Moving the end to 11:00 gives 2:00 less the 15-minute pause, which is 1:45.
        setTime(edit, R.id.textTo, 11, 0);
        click(edit, R.id.buttonOk);
        back(main, edit);
        assertTrue(row(list(main), 0).contains("1:45"));

        contextMenu(main, list(main), 0, R.string.menu_copyItem);
        ActItem copy = next(ActItem.class);
        // The copy is saved unchanged, so the day total on row 0 becomes 1:45 twice, which is
        // 3:30.
        click(copy, R.id.buttonOk);
        back(main, copy);
        assertEquals(2, list(main).getAdapter().getCount());
        assertTrue(row(list(main), 0).contains("3:30"));

        DatClient client = Main.db.getClient("Acme");
        // The client's note supplies the mail recipient. The subject is the project followed by
        // the entry's formatted date.
        client.note = "boss@acme.test";
        Main.db.updateClient(client);
        contextMenu(main, list(main), 0, R.string.sendEmailClient);
        // The send action starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Web: " + Format.formatDate(Main.db.getTime().fromDate), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hours:   1:45"));
        assertEquals("boss@acme.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        contextMenu(main, list(main), 0, R.string.menu_deleteItem);
        confirm();
        assertEquals(1, list(main).getAdapter().getCount());
    }

    @Test
    public void travelEntryTakesDistanceFromMileage() {
        addClient("Acme", "Web", "Drive", 0);
        Main.decimalsDistance = 1;
        Main.recentClient2 = "Acme";
        ActMain main = (ActMain) startApp();
        click(main, R.id.travel);
        ActItem item = next(ActItem.class);
        // With one distance decimal, the pasted 12.34 is cut to 12.3.
        paste(item, R.id.textDistance, "12.34");
        assertEquals("12.3", text(item, R.id.textDistance));
        type(item, R.id.textMileStart, "1000");
        // Mileage from 1000 to 1042 sets the distance to 42. It is stored in tenths as 420 and
        // shown as 42.0 in the row and the mail.
        type(item, R.id.textMileStop, "1042");
        click(item, R.id.buttonOk);
        back(main, item);
        DatTime saved = Main.db.getTime();
        assertEquals(DatTime.TYPE_TRAVEL, saved.type);
        assertEquals(420, saved.distance);
        assertTrue(row(list(main), 0).contains("42.0"));
        contextMenu(main, list(main), 0, R.string.sendEmailClient);
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Distance: 42.0\n"));
    }

    @Test
    public void fixedDurationSetsTheEndAndEmptyClientIsRefused() {
        ActMain main = (ActMain) startApp();
        click(main, R.id.work);
        ActItem item = next(ActItem.class);
        setTime(item, R.id.textFrom, 8, 30);
        // the field lets ":45" through, but it is no number
        type(item, R.id.textHours, ":45");
        // The save is refused with msgSaveItem, and focus moves to the hours field so the value
        // can be corrected.
        click(item, R.id.buttonOk);
        assertEquals(item.getString(R.string.msgSaveItem), ShadowToast.getTextOfLatestToast());
        assertTrue(item.findViewById(R.id.textHours).isFocused());
        type(item, R.id.textHours, "");
        // A pasted 120:00 is kept whole, because hour counts above 24 are allowed.
        paste(item, R.id.textHours, "120:00");
        assertEquals("120:00", text(item, R.id.textHours));
        type(item, R.id.textHours, "2:00");
        // Valid hours but no client: the save is refused with msgClient, and nothing is written.
        click(item, R.id.buttonOk);
        assertEquals(item.getString(R.string.msgClient), ShadowToast.getTextOfLatestToast());
        assertFalse(item.isFinishing());
        assertEquals(0, Main.db.getCountItems());

        DatClient c = new DatClient();
        c.client = "Acme";
        Main.db.insertClient(c);
        click(item, R.id.textClient);
        pick(item, ActClients.class, "Acme");
        // The start of 8:30 plus the fixed 2:00 gives the end 10300000, which is the stored form
        // of 10:30, and 120 minutes.
        click(item, R.id.buttonOk);
        DatTime saved = Main.db.getTime();
        assertEquals(10300000, saved.toTime);
        assertEquals(120, saved.minutes);
    }

    @Test
    public void statusAndAmountAreSavedAndARetryAddsAMissingColumn() {
        addClient("Acme", "Web", "Design", 0);
        Main.recentClient = "Acme";
        Main.amount1 = "Toll";
        ActMain main = (ActMain) startApp();
        click(main, R.id.work);
        ActItem item = next(ActItem.class);
        ((android.widget.Spinner) item.findViewById(R.id.spinnerStatus)).setSelection(DatTime.STATUS_BILLED);
        paste(item, R.id.textAmount1, "-123.456");
        // -123.456 is cut, not rounded, to -123.45, and it is saved in hundredths as -12345.
        assertEquals("-123.45", text(item, R.id.textAmount1));
        // a column that an older database lacks is added by the retry that the note asks for
        Database.db.execSQL("ALTER TABLE CLIENT DROP COLUMN TIME_USED");
        type(item, R.id.textNote, "RETRY");
        click(item, R.id.buttonOk);
        assertEquals(DatTime.STATUS_BILLED, Main.db.getTime().status);
        assertEquals(-12345, Main.db.getTime().amount1);
        // After the retry, TIME_USED exists again and holds a positive value for the client.
        assertTrue(android.database.DatabaseUtils.longForQuery(Database.db, "SELECT TIME_USED FROM CLIENT", null) > 0);
    }
}
