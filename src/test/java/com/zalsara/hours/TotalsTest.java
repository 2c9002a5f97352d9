/*
 * Tests the totals screen against four fixed time entries for two clients, Acme at rate 4000 and
 * Beta at rate 0. Each test opens the totals from the main screen, picks a period with the year
 * and month controls and compares the visible rows and the summary line. The tests also cover the
 * status filter, the list of entries behind a total and the HTML exports.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class TotalsTest extends AppTest {

    private ActMain main;


    @Before
    public void entries() {
        // Each test starts the app again, so every test begins with only the entries added below.
        main = (ActMain) startApp();
        addClient("Acme", "Web", "Design", 4000);
        addClient("Beta", "Web", "Design", 0);
        entry("Acme", "Web", "Design", 20240305, 9000000, 10300000, DatTime.STATUS_BILLABLE, "");
        entry("Beta", "Web", "Design", 20240306, 10000000, 11000000, DatTime.STATUS_NON_BILLABLE, "");
        // Acme's March entry of 1:30 becomes $ 60.00 and this February entry of 1:00 becomes $
        // 40.00, so rate 4000 yields $ 40.00 an hour.
        entry("Acme", "Web", "Design", 20240210, 9000000, 10000000, DatTime.STATUS_BILLABLE, "");
        // Today's entry runs from 0 to 300000, which shows as 0:30, and it is non-billable, so a
        // period holding only this entry has billable 0:00 and $ 0.00.
        entry("Acme", "Web", "Design", Format.getDateNow(), 0, 300000, DatTime.STATUS_NON_BILLABLE, "");
    }

    /** Opens the totals as a first opening does. */
    private ActTotals openTotals() {
        // Clears any period left set from earlier, so the totals open on the current month as the
        // first test expects.
        Period.setDates(0, 0);
        click(main, R.id.totals);
        return next(ActTotals.class);
    }

    /** Chooses an entry of the month or year list. */
    private static void choose(ActTotals totals, int button, String item) {
        click(totals, button);
        choose(item);
    }

    private static List<String> shown(ActTotals totals) {
        List<String> rows = rows(totals.getListView());
        // Appends the summary line so that a single string comparison checks both the rows and the
        // totals.
        rows.add(text(totals, R.id.total) + " " + text(totals, R.id.total2) + " " + text(totals, R.id.amount));
        return rows;
    }

    @Test
    public void totalsFollowThePeriod() {
        ActTotals totals = openTotals();
        // Reads the month list at today's month plus two, so a date in March reads element 5.
        assertEquals(Main.listMonths.elementAt(Format.getDateNow() / 100 % 100 + 2), text(totals, R.id.month));
        assertEquals("[Acme 0:30   , 0:30 0:00 $ 0.00]", shown(totals).toString());

        choose(totals, R.id.year, "2024");
        choose(totals, R.id.month, "March");
        assertEquals("[Acme 1:30 1:30 $ 60.00 , Beta 1:00   , 2:30 1:30 $ 60.00]", shown(totals).toString());
        // Clicking Acme opens a Web row under it, and clicking that row opens Design, as the next
        // assertion shows.
        clickRow(totals.getListView(), 0);
        clickRow(totals.getListView(), 1);
        assertEquals("[Acme 1:30 1:30 $ 60.00 , Web 1:30 1:30 $ 60.00 , Design 1:30 1:30 $ 60.00 , Beta 1:00   , 2:30 1:30 $ 60.00]",
            shown(totals).toString());

        click(totals, R.id.previous);
        assertEquals("February", text(totals, R.id.month));
        assertEquals("[Acme 1:00 1:00 $ 40.00 , 1:00 1:00 $ 40.00]", shown(totals).toString());
        click(totals, R.id.next);
        assertEquals("March", text(totals, R.id.month));

        choose(totals, R.id.month, "Whole year");
        // March and February give Acme 2:30 and $ 100.00, and Beta adds 1:00 unbilled, so the
        // overall total is 3:30.
        assertEquals("[Acme 2:30 2:30 $ 100.00 , Beta 1:00   , 3:30 2:30 $ 100.00]", shown(totals).toString());
        choose(totals, R.id.year, "All dates");
        // With all dates, today's 0:30 raises Acme's total to 3:00 while its billable time stays
        // at 2:30.
        assertTrue(shown(totals).get(0).startsWith("Acme 3:00 2:30"));
        choose(totals, R.id.month, "Whole year");
        // After all dates, choosing Whole year sets the year control to the current year.
        assertEquals(String.valueOf(Format.getDateNow() / 10000), text(totals, R.id.year));
        assertEquals("[Acme 0:30   , 0:30 0:00 $ 0.00]", shown(totals).toString());

        choose(totals, R.id.year, "2024");
        choose(totals, R.id.month, "March");
        choose(totals, R.id.month, "Week");
        click(totals, R.id.next);
        assertEquals("[Acme 1:30 1:30 $ 60.00 , Beta 1:00   , 2:30 1:30 $ 60.00]", shown(totals).toString());

        choose(totals, R.id.month, "From date…");
        setDate(2024, 3, 6);
        assertEquals("[Beta 1:00   , 1:00 0:00 $ 0.00]", shown(totals).toString());
    }

    @Test
    public void filterStatusAndEntriesOfATotal() {
        ActTotals totals = openTotals();
        choose(totals, R.id.year, "2024");
        choose(totals, R.id.month, "March");
        Spinner filter = totals.findViewById(R.id.spinnerFilter);
        // At filter position 2, Beta's non-billable row drops out and only Acme remains.
        filter.setSelection(2);
        idle();
        assertEquals("[Acme 1:30 1:30 $ 60.00 , 1:30 1:30 $ 60.00]", shown(totals).toString());

        filter.setSelection(0);
        idle();
        // Marks Acme's March entries as billed, and filter position 3 then still lists Acme.
        contextMenu(totals, totals.getListView(), 0, "Billed");
        filter.setSelection(3);
        idle();
        assertEquals("[Acme 1:30 1:30 $ 60.00 , 1:30 1:30 $ 60.00]", shown(totals).toString());
        // Checks the status in the database itself, not only what the screen shows.
        assertEquals(DatTime.STATUS_BILLED, Main.db.getTimes("Acme", null, null, 20240301, 20240331, 0, false).firstElement().status);

        filter.setSelection(0);
        idle();
        contextMenu(totals, totals.getListView(), 0, R.string.showItems);
        ActItems items = next(ActItems.class);
        assertEquals("Acme", text(items, R.id.name));
        assertEquals(1, items.getListView().getAdapter().getCount());
        assertTrue(row(items.getListView(), 0).contains("09:00 - 10:30"));
        contextMenu(items, items.getListView(), 0, R.string.menu_deleteItem);
        confirm();
        assertEquals(0, items.getListView().getAdapter().getCount());
        items.finish();
        back(totals, items);
        // Calling this by hand refreshes the totals after the delete, which leaves only Beta in
        // March.
        totals.onResume();
        assertEquals("[Beta 1:00   , 1:00 0:00 $ 0.00]", shown(totals).toString());
    }

    @Test
    public void entryDeletedInTheEditorLeavesTheEntriesOfATotal() {
        ActTotals totals = openTotals();
        contextMenu(totals, totals.getListView(), 0, R.string.showItems);
        ActItems items = next(ActItems.class);
        assertEquals(1, items.getListView().getAdapter().getCount());
        clickRow(items.getListView(), 0);
        ActItem item = next(ActItem.class);
        menu(item, R.string.menu_deleteItem);
        confirm();
        back(items, item);
        // Deleting in the editor must empty the list of entries once the user is back on it.
        assertEquals(0, items.getListView().getAdapter().getCount());
    }

    @Test
    public void totalsAndDetailsAreExportedAsHtml() throws Exception {
        ActTotals totals = openTotals();
        choose(totals, R.id.year, "2024");
        choose(totals, R.id.month, "March");
        menu(totals, R.string.exportTotals);
        File file = new File(Main.exportPath);
        // The month in the file name is not zero-padded, so March gives 3.
        assertTrue(file.getName(), file.getName().equals("totals-2024-3.html"));
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(html, html.contains("Acme") && html.contains("$ 60.00") && html.contains("Beta"));

        contextMenu(totals, totals.getListView(), 0, R.string.exportDetails);
        html = new String(Files.readAllBytes(new File(Main.exportPath).toPath()), "UTF-8");
        assertTrue(Main.exportPath, Main.exportPath.endsWith("Acme-2024-3.html"));
        // The details export covers only the chosen row, Acme, so Beta must be absent.
        assertTrue(html, html.contains("09:00") && html.contains("1:30") && html.contains("$ 60.00") && !html.contains("Beta"));
    }
}
