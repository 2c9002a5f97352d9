/*
 * Pins the app's core rules by calling the model, format, period, database and CSV code directly,
 * with no screens involved. Each test first brings the app up through startApp, so the database
 * and the static settings in Main exist. Several tests change those statics, such as the rounding
 * mode, decimal point, fee flags and first day of week, and some of them set the values back
 * themselves. Times are written as HHMM0000 and dates as YYYYMMDD, so 9070000 is 09:07 and
 * 20240305 is 5 March 2024.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Vector;

/** The rules that the jobs rest on; each test begins behind the licence, as the app does. */
public class RulesTest extends AppTest {

    @Before
    public void start() {
        startApp();
    }

    /**
     * Builds a bare entry and returns getMinutes for it. The rounding mode is a static in Main, so
     * it is set on every call and no case carries the previous mode into the next.
     */
    private static int minutes(int mode, int from, int to, int pause) {
        Main.roundingMode = mode;
        DatTime dt = new DatTime();
        dt.fromTime = from;
        dt.toTime = to;
        dt.pause = pause;
        return dt.getMinutes();
    }

    @Test
    public void roundingModes() {
        // Mode 0 leaves the 7 minutes of 09:00 to 09:07 unchanged, and the lines that follow pin
        // each other mode's result. Some use other spans: under mode 5, 5 minutes give 10 and 4
        // minutes give 0.
        assertEquals(7, minutes(0, 9000000, 9070000, 0));
        assertEquals(12, minutes(1, 9000000, 9070000, 0));
        assertEquals(6, minutes(2, 9000000, 9070000, 0));
        assertEquals(10, minutes(5, 9000000, 9050000, 0));
        assertEquals(0, minutes(5, 9000000, 9040000, 0));
        assertEquals(15, minutes(6, 9000000, 9070000, 0));
        assertEquals(0, minutes(7, 9000000, 9070000, 0));
        assertEquals(15, minutes(8, 9000000, 9080000, 0));
        assertEquals(30, minutes(11, 9000000, 9150000, 0));
        assertEquals(60, minutes(14, 9000000, 9300000, 0));
        assertEquals(6, minutes(15, 9000000, 9030000, 0));
        // across midnight, less the pause
        assertEquals(60, minutes(0, 23300000, 450000, 15));
        DatTime dt = new DatTime();
        Main.roundingMode = 6;
        dt.fromTime = 9000000;
        dt.toTime = 9070000;
        // getMinutes is called here only for its side effect. Under mode 6 it writes the rounded
        // end back into toTime, moving 09:07 to 09:15.
        dt.getMinutes();
        assertEquals(9150000, dt.toTime);
        // a fixed duration overrides the times
        dt.hours = 90;
        // With hours set to 90 and a pause of 10, the result is 90 - 10 = 80 minutes, whatever the
        // times are.
        dt.pause = 10;
        assertEquals(80, dt.getMinutes());
        dt.fromTime = 23300000;
        // adjustTime derives the end from the start and the fixed 90 minutes: 23:30 plus 1:30
        // wraps past midnight to 01:00, stored as 1000000.
        dt.adjustTime();
        assertEquals(1000000, dt.toTime);
    }

    @Test
    public void formatParsingAndFormatting() {
        // formatDecimal treats the integer as fixed point with the given number of places: 1234
        // with 2 places is 12.34, and 5 gets a leading zero as 0.05.
        assertEquals("12.34", Format.formatDecimal(1234, 2));
        assertEquals("0.05", Format.formatDecimal(5, 2));
        assertEquals("-0.05", Format.formatDecimal(-5, 2));
        assertEquals("7", Format.formatDecimal(7, 0));
        // parseDecimal is the inverse and pads missing places, so 12.5 becomes 1250 and 42 becomes
        // 4200. An empty string gives 0.
        assertEquals(1250, Format.parseDecimal("12.5", 2));
        assertEquals(-150, Format.parseDecimal("-1.5", 2));
        assertEquals(4200, Format.parseDecimal("42", 2));
        assertEquals(0, Format.parseDecimal("", 2));
        // parseHours returns minutes and accepts both decimal hours and h:mm, so 1.5 and 1:30 both
        // give 90. parseMinutes takes its number as minutes.
        assertEquals(90, Format.parseHours("1.5"));
        assertEquals(90, Format.parseHours("1:30"));
        assertEquals(-90, Format.parseHours("-1:30"));
        assertEquals(120, Format.parseHours("2"));
        assertEquals(2, Format.parseMinutes("2"));
        assertEquals("1:05", Format.formatMinutes(65));
        // With 2 places formatMinutes prints decimal hours, 65 / 60 = 1.083 shown as 1.08. With 0
        // places it prints the plain minute count.
        assertEquals("1.08", Format.formatMinutes(65, 2));
        assertEquals("65", Format.formatMinutes(65, 0));
        assertEquals("14:35", Format.formatTime(14350000));
        assertEquals(14350000, Format.parseTime("14:35"));
        // With a comma as the decimal point, formatting uses the comma but parsing still takes a
        // dot as well. The point is set back afterwards because it is a shared static.
        Main.decimalPoint = ",";
        assertEquals("12,34", Format.formatDecimal(1234, 2));
        assertEquals(1250, Format.parseDecimal("12,5", 2));
        assertEquals(1250, Format.parseDecimal("12.5", 2));
        Main.decimalPoint = ".";
    }

    @Test
    public void periodStepsAcrossMonthAndYearEnds() {
        // A month period spans day 00 to 99 of its month. Stepping on from December 2024 yields
        // 20250100 to 20250199, and two steps back land on November.
        Period.setMonth(2024, 12);
        Period.next();
        assertEquals(20250100, Period.getDateFrom());
        assertEquals(20250199, Period.getDateTo());
        Period.previous();
        Period.previous();
        assertEquals(20241100, Period.getDateFrom());
        // Stepping back from January crosses into December of the year before.
        Period.setMonth(2025, 1);
        Period.previous();
        assertEquals(20241200, Period.getDateFrom());
        // A year period spans 0000 to 9999 of its year.
        Period.setYear(2024);
        Period.next();
        assertEquals(20250000, Period.getDateFrom());
        assertEquals(20259999, Period.getDateTo());
        // A custom range of four days, 30 Dec to 2 Jan, moves by its own length: next gives 3 to 6
        // Jan, and two steps back give 26 to 29 Dec.
        Period.setDates(20241230, 20250102);
        Period.next();
        assertEquals(20250103, Period.getDateFrom());
        assertEquals(20250106, Period.getDateTo());
        Period.previous();
        Period.previous();
        assertEquals(20241226, Period.getDateFrom());
        assertEquals(20241229, Period.getDateTo());
        // With firstDayOfWeek 2, the week holding 31 Dec 2024 is expected to run from Monday 30
        // Dec to Sunday 5 Jan. One step later the suffix names week 02 of 2025.
        Main.firstDayOfWeek = 2;
        Period.setWeek(20241231);
        assertEquals(20241230, Period.getDateFrom());
        assertEquals(20250105, Period.getDateTo());
        Period.next();
        assertEquals(20250106, Period.getDateFrom());
        assertEquals("-Week-02-2025", Period.getSuffix());
    }

    @Test
    public void defaultsComeFromTaskThenProjectThenClient() {
        // The first lookup only has what addClient stored, giving rate 4000 and a status of -1.
        addClient("Acme", "Web", "Design", 4000);
        DatTime dt = new DatTime();
        dt.client = "Acme";
        dt.project = "Web";
        dt.task = "Design";
        Main.getDefaults(dt);
        assertEquals(4000, Main.defaultRate);
        assertEquals(-1, Main.defaultStatus);

        // Changing the project's rate and state makes getDefaults report them, and state 2 is
        // expected to come out as the non-billable status.
        DatProject project = Main.db.getProject("Acme", "Web");
        project.rate = 5000;
        project.state = 2;
        Main.db.updateProject(project);
        Main.getDefaults(dt);
        assertEquals(5000, Main.defaultRate);
        assertEquals(DatTime.STATUS_NON_BILLABLE, Main.defaultStatus);

        // The client's own task is deleted and a task with no client is inserted. getDefaults is
        // expected to fall back to it, take its rate and state, and leave it in Main.datTask with
        // an empty client.
        DatTask shared = new DatTask();
        shared.task = "Design";
        shared.rate = 6000;
        shared.state = 3;
        Main.db.deleteTask(Main.db.getTask("Acme", "Web", "Design"));
        Main.db.insertTask(shared);
        Main.getDefaults(dt);
        assertEquals(6000, Main.defaultRate);
        assertEquals(DatTime.STATUS_BILLABLE, Main.defaultStatus);
        assertEquals("", Main.datTask.client);
    }

    @Test
    public void billableAmountsFollowRatesAndFixedFees() {
        // Two 90-minute entries at 4000 per hour give 2 x 90 x 4000 / 60 = 12000 billable. The
        // second entry also carries 10000 in amount1.
        addClient("Acme", "Web", "Design", 4000);
        for (int i = 0; i < 2; i++) {
            DatTime dt = new DatTime();
            dt.client = "Acme";
            dt.project = "Web";
            dt.task = "Design";
            dt.fromDate = 20240305;
            dt.fromTime = 9000000;
            dt.toTime = 10300000;
            dt.status = 1;
            dt.amount1 = i * 10000;
            dt.minutes = dt.getMinutes();
            Main.db.insertTime(dt, false);
        }
        assertEquals(12000, Main.db.getTotals(20240301, 20240331, 0).amountBillable);
        // Once amount1 counts as a billable fixed fee, the entry with a fee is billed at that fee
        // instead of its time. That gives 6000 + 10000, and total2 keeps only the other entry's 90
        // minutes.
        Main.amount1FixedFee = true;
        Main.billableAmount1 = true;
        DatTotal totals = Main.db.getTotals(20240301, 20240331, 0);
        assertEquals(90, totals.total2);
        assertEquals(6000 + 10000, totals.amountBillable);
        // Both flags are statics, so they are reset before the status change below.
        Main.amount1FixedFee = false;
        Main.billableAmount1 = false;
        // After the status update, the totals for filter 2 are expected to list nothing, while
        // filter 4 still sums both entries' 180 minutes.
        Main.db.updateStatus("Acme", "Web", "", 20240301, 20240331, 2, DatTime.STATUS_PAYED, 2);
        assertEquals(0, Main.db.getTotals(20240301, 20240331, 2).list.size());
        assertEquals(180, Main.db.getTotals(20240301, 20240331, 4).total);
    }

    @Test
    public void entryListKeepsEveryEntryOfItsDays() {
        // Four entries over three days, two of them on 2 March. Odd dates start at 09:01 through
        // date % 2 * 10000, so the two on the 2nd share a start.
        int[] dates = {20240301, 20240302, 20240302, 20240303};
        for (int date : dates) {
            DatTime dt = new DatTime();
            dt.client = "Acme";
            dt.fromDate = date;
            dt.fromTime = 9000000 + date % 2 * 10000;
            dt.toTime = 10000000;
            dt.minutes = 60;
            Main.db.insertTime(dt, false);
        }
        // getTimes(2) is expected to return whole days, here the newest two: the entry of 3 March
        // first, then both entries of 2 March, three rows in all.
        Vector<DatTime> list = Main.db.getTimes(2);
        assertEquals(3, list.size());
        assertEquals(20240303, list.firstElement().fromDate);
        // The day total for 2 March is 2 x 60 = 120. A total of -1 on the last row means the
        // figure sits on the row before it.
        assertEquals(120, list.lastElement().total == -1 ? list.elementAt(1).total : list.lastElement().total);
    }

    /**
     * Writes the fields as one CSV record, reads it back, and checks that getCSV reports the same
     * field count.
     */
    private static String[] roundTrip(String... fields) throws Exception {
        StringWriter text = new StringWriter();
        BufferedWriter writer = new BufferedWriter(text);
        Files.putCSV(writer, fields, fields.length, null);
        writer.flush();
        String[] read = new String[fields.length];
        assertEquals(fields.length, Files.getCSV(new BufferedReader(new StringReader(text.toString())), read));
        return read;
    }

    @Test
    public void csvQuotesAndMultiLineFields() throws Exception {
        // The fields cover a comma, embedded quotes and line breaks, and each must survive quoting
        // intact.
        String[] fields = {"plain", "a,b", "say \"hi\"", "line one\nline two", "ends \"quoted\"\nnext"};
        assertArrayEquals(fields, roundTrip(fields));
        String[] values = new String[3];
        // The trailing comma adds no field and the space before y is dropped, so two values come
        // back.
        assertEquals(2, Files.getCSV(new BufferedReader(new StringReader("x, y,\n")), values));
        assertEquals(Arrays.asList("x", "y"), Arrays.asList(values[0], values[1]));
        // An opening quote that is never closed is expected to give -3 rather than a field count.
        assertEquals(-3, Files.getCSV(new BufferedReader(new StringReader("\"open\n")), values));
    }
}
