/*
 * Runs the export and import screens end to end for the app's DAT backup, CSV entries, the CSV
 * list of clients, projects and tasks, and IIF files, and then reads the written file and the
 * database. The work runs on a worker thread, so each test waits in result() for the handler's
 * alert before it checks anything. Main.exportPath names the file written last. Any ticked delete
 * option asks for confirmation first, so confirm() follows the button click in those cases. Files
 * are written to and read from external storage under the typed name.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExportImportTest extends AppTest {


    /** Waits for the worker thread and returns the message that its handler shows. */
    private static String result() throws InterruptedException {
        // Up to 100 rounds of 20 ms each, about two seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded. Only a showing, non-progress
            // alert carries the result. Dismissing it keeps the next call from finding the same
            // dialog again.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                dialog.dismiss();
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result shown");
    }

    private ActExport export(Activity main, String type, String file) {
        // Opens the export screen from the menu, chooses the file type from the offered list and
        // types the file name. The filters are left for the caller to set.
        menu(main, R.string.exportItems);
        ActExport export = next(ActExport.class);
        click(export, R.id.textFileType);
        choose(type);
        type(export, R.id.textFileName, file);
        return export;
    }

    private ActImport open(Activity main, String type, String file) {
        menu(main, R.string.importItems);
        ActImport imp = next(ActImport.class);
        click(imp, R.id.textFileType);
        choose(type);
        type(imp, R.id.textFileName, file);
        return imp;
    }

    /**
     * Sets the box straight on the view, without a simulated tap.
     */
    private static void check(Activity activity, int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void datBackupComesBackWithItsSettings() throws Exception {
        Activity main = startApp();
        addClient("Acme", "Web", "Design", 4000);
        // The two-line note checks that a newline survives the DAT round trip.
        entry("Acme", "Web", "Design", 20240305, 9000000, 10300000, 1, "first line\nsecond");
        Main.currencySymbol = "EUR";
        Main.main.setSettings();
        // Saving timers from all entries gives the backup a timer row to restore.
        Main.main.saveTimers(Main.db.getTimes(null, null, null, 0, 0, 0, false));

        ActExport export = export(main, "DAT", "backup");
        // With e-mail ticked, the file is offered through a share chooser whose stream is a
        // content URI under the file's name. The backup time is also recorded.
        check(export, R.id.checkEmail);
        click(export, R.id.buttonExport);
        assertTrue(result().endsWith("items exported"));
        assertTrue(Main.backupMillis > 0);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zalsara.hours.provider/external/backup.dat", uri.toString());
        ShadowToast.reset();
        Robolectric.buildActivity(ActIntro.class).setup();
        idle();
        // Once a backup time is recorded, starting the intro screen shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        String dat = read(Main.exportPath);
        // The file holds rows for a string, a long and a boolean setting, and the timer row, whose
        // inner tabs are written as <TAB>.
        assertTrue(dat, dat.contains("S\tS\tcurrencySymbol\tEUR") && dat.contains("S\tL\tbackupMillis\t")
            && dat.contains("S\tB\tlicenseAgreed\ttrue") && dat.contains("Q\tS\ttimer0\t20240305<TAB>"));

        // The currency is changed before import so that the import can be seen restoring it.
        Main.currencySymbol = "$";
        Main.main.setSettings();
        ActImport imp = open(main, "DAT", "backup");
        // Delete-all clears the database before reading, so exactly the one saved entry comes
        // back, with its rate and note intact.
        check(imp, R.id.checkDeleteAll);
        click(imp, R.id.buttonImport);
        confirm();
        assertTrue(result().startsWith("4 items imported"));
        assertEquals("EUR", Main.currencySymbol);
        assertEquals(4000, Main.db.getClient("Acme").rate);
        assertEquals(1, Main.db.getCountItems());
        assertEquals("first line\nsecond", Main.db.getTime().note);
        assertEquals(1, Main.main.loadTimers().size() - 2);

        // a bad row discards its batch and leaves the database free
        Files.write(new File(Environment.getExternalStorageDirectory(), "bad.dat").toPath(),
            "20240306\t9000000\t10000000\t0\t1\tAcme\tWeb\tDesign\tok\n20240307\tnine\n".getBytes("UTF-8"));
        click(open(main, "DAT", "bad"), R.id.buttonImport);
        // The read error is reported, and the valid first row is not kept either, so the count
        // stays at 1.
        assertTrue(result().startsWith(app().getString(R.string.msgFileRead)));
        // A query from another thread, limited to five seconds, shows that the failed import left
        // nothing holding the database. The daemon flag lets a hung probe not keep the JVM alive.
        Thread probe = new Thread(Main.db::getCountItems);
        probe.setDaemon(true);
        probe.start();
        probe.join(5000);
        assertFalse(probe.isAlive());
        assertEquals(1, Main.db.getCountItems());

    }

    @Test
    public void csvOfEntriesIsExportedMarkedDeletedAndImported() throws Exception {
        Activity main = startApp();
        addClient("Acme", "Web", "Design", 4000);
        addClient("Beta", "Web", "Design", 0);
        entry("Acme", "Web", "Design", 20240305, 9000000, 10300000, 1, "say \"hi\", then\nbye");
        entry("Acme", "Web", "Design", 20240306, 9000000, 10300000, 0, "");
        entry("Beta", "Web", "Design", 20240307, 9000000, 10300000, 1, "");
        Main.decimalsDistance = 1;
        // A distance of 640 is set on the first entry. With one decimal it is exported as 64.0.
        Database.db.execSQL("UPDATE TIME SET DISTANCE=? WHERE FROM_DATE=?", new Object[] {640, 20240305});

        ActExport export = export(main, "CSV", "times");
        click(export, R.id.textClient);
        choose("Acme");
        click(export, R.id.textFrom);
        setDate(2024, 3, 1);
        click(export, R.id.textTo);
        setDate(2024, 3, 31);
        // Client, month and the billable filter leave only the first client's one billable entry.
        // Ticking billed marks what is exported.
        check(export, R.id.checkBillable);
        check(export, R.id.checkBilled);
        ((Spinner) export.findViewById(R.id.spinnerFormatMinutes)).setSelection(0);
        click(export, R.id.buttonExport);
        assertTrue(result().startsWith("1 items exported"));
        String csv = read(Main.exportPath);
        assertTrue(csv, csv.startsWith("Date,From,To,Pause,Minutes,Billable,Client,Project,Task,Note,"));
        // The note with quotes, a comma and a newline is wrapped in double quotes, and its inner
        // quotes are doubled.
        assertTrue(csv, csv.contains(",Acme,Web,Design,\"say \"\"hi\"\", then\nbye\",") && csv.contains(",64.0,"));
        assertEquals(DatTime.STATUS_BILLED, Main.db.getTimes("Acme", null, null, 20240305, 20240305, 0, false).firstElement().status);

        export = export(main, "CSV", "all");
        assertEquals(0, ((Spinner) export.findViewById(R.id.spinnerFormatMinutes)).getSelectedItemPosition());
        click(export, R.id.textClient);
        choose("Acme");
        ((CheckBox) export.findViewById(R.id.checkBillable)).setChecked(false);
        check(export, R.id.checkDelete);
        click(export, R.id.buttonExport);
        confirm();
        assertTrue(result().startsWith("2 items exported"));
        assertEquals(1, Main.db.getCountItems());
        String file = new File(Main.exportPath).getName();

        DatClient acme = Main.db.getClient("Acme");
        // The client is removed so the CSV import must recreate it along with its project and
        // task.
        Main.db.deleteClient(acme);
        // delete-all, ticked for the app format, is hidden for CSV and deletes nothing
        ActImport imp = open(main, "DAT", file);
        check(imp, R.id.checkDeleteAll);
        click(imp, R.id.textFileType);
        choose("CSV");
        click(imp, R.id.buttonImport);
        assertTrue(result().startsWith("2 items imported"));
        assertEquals(3, Main.db.getCountItems());
        DatTime back = Main.db.getTimes("Acme", null, null, 20240305, 20240305, 0, false).firstElement();
        assertEquals("say \"hi\", then\nbye", back.note);
        // The note keeps its quotes and newline, and the distance comes back as 640 tenths.
        assertEquals(640, back.distance);
        assertTrue(Main.db.getTask("Acme", "Web", "Design") != null);
    }

    @Test
    public void csvListRestoresClientsProjectsAndTasks() throws Exception {
        Activity main = startApp();
        addClient("Acme", "Web", "Design", 0);
        addClient("Beta", "App", "Build", 0);
        // The list export is re-imported into an emptied database and exported again.
        ActExport export = export(main, "CSV list", "list");
        click(export, R.id.buttonExport);
        assertTrue(result().startsWith("6 items exported"));
        String before = read(Main.exportPath);

        Main.db.deleteAll();
        ActImport imp = open(main, "CSV list", "list");
        click(imp, R.id.buttonImport);
        assertTrue(result().startsWith("6 items imported"));
        export = export(main, "CSV list", "list2");
        click(export, R.id.buttonExport);
        result();
        // The second export matches the first exactly, so the list round trip loses nothing.
        assertEquals(before, read(Main.exportPath));
    }

    @Test
    public void iifImportFeedsTheIifExportAndIsDeletedAgain() throws Exception {
        Activity main = startApp();
        File iif = new File(Environment.getExternalStorageDirectory(), "qb.iif");
        // Customer rows, one of them named customer:job, a class and two items make up the data.
        // The employee rows feed the export's employee spinner.
        Files.write(iif.toPath(), ("!HDR\tPROD\tVER\tREL\tIIFVER\tDATE\tTIME\tACCNTNT\tACCNTNTSPLITTIME\n"
            + "HDR\tQuickBooks\tVersion 1\tRelease 1\t1\t03/01/24\t1709280000\tN\t0\n"
            + "!TIMERHDR\tVER\tREL\tCOMPANYNAME\tIMPORTEDBEFORE\tFROMTIMER\tCOMPANYCREATETIME\n"
            + "TIMERHDR\t8\t0\tHome Inc\tN\tY\t1234\n"
            + "!EMP\tNAME\tINIT\nEMP\tJane Doe\tJD\nEMP\tMira Chen\tMC\n"
            + "!CUST\tNAME\tREFNUM\tJOBSTATUS\tNOTE\nCUST\tAcme\t1\t0\tx\nCUST\tAcme:Web\t2\t1\tx\n"
            + "!CLASS\tNAME\tREFNUM\nCLASS\tConsulting\t7\n"
            + "!INVITEM\tNAME\tREFNUM\tTIMESTAMP\tINVITEMTYPE\tDESC\nINVITEM\tDesign\t3\t0\tSERV\tDesign work\n"
            + "INVITEM\tTravel\t4\t0\tSERV\t\n").getBytes("UTF-8"));
        ActImport imp = open(main, "IIF", "qb.iif");
        click(imp, R.id.buttonImport);
        assertTrue(result().startsWith("6 items imported"));
        // Each imported record keeps the file's reference number in its note as #QB#n#, as the
        // item with REFNUM 4 shows.
        assertEquals("#QB#4#", Main.db.getTask("", "", "Travel").note);
        assertEquals("#QB#2#", Main.db.getClient("Acme").note);
        // The customer:job name becomes a client and its project, a class becomes a project with
        // no client, and items become tasks with no client or project.
        assertTrue(Main.db.getProject("Acme", "Web") != null && Main.db.getProject("", "Consulting") != null);
        assertTrue(Main.db.getTask("", "", "Design") != null);
        entry("Acme", "Web", "Design", 20240305, 9000000, 10300000, 1, "line1\nline2");

        ActExport export = export(main, "IIF", "qb-out");
        // The first employee is preselected. Picking the second one is saved in preferences as
        // exportEmployee.
        assertEquals("Jane Doe", ((Spinner) export.findViewById(R.id.spinnerEmployee)).getSelectedItem());
        ((Spinner) export.findViewById(R.id.spinnerEmployee)).setSelection(1);
        check(export, R.id.checkDelete);
        click(export, R.id.textClient);
        choose("Acme");
        click(export, R.id.textClass);
        choose("Consulting");
        click(export, R.id.textFrom);
        setDate(2024, 3, 1);
        click(export, R.id.textTo);
        setDate(2024, 3, 31);
        click(export, R.id.buttonExport);
        confirm();
        assertTrue(result().startsWith("1 items exported"));
        assertEquals(0, Main.db.getCountItems());
        assertEquals("Mira Chen", app().getSharedPreferences("com.zalsara.hours", 0).getString("exportEmployee", ""));
        String out = read(Main.exportPath);
        // The export starts with the timer header row.
        assertTrue(out, out.startsWith("!TIMERHDR\tVER"));
        // Each entry becomes a TIMEACT row with a two-digit-year date, customer:job, employee,
        // item, 1.50 hours for the 9:00–10:30 span, the class, and the note with its newline
        // turned into a space. The row ends in CRLF.
        assertTrue(out, out.contains("TIMEACT\t03/05/24\tAcme:Web\tMira Chen\tDesign\t\t1.50\tConsulting\tline1 line2\t1\r\n"));

        Files.write(iif.toPath(), "!CUST\tNAME\tREFNUM\nCUST\tOther\t9\n".getBytes("UTF-8"));
        imp = open(main, "IIF", "qb.iif");
        // With delete ticked, records carrying the import marker are removed before the new file
        // is read, so the earlier client and class go and the new customer arrives.
        check(imp, R.id.checkDeleteQb);
        click(imp, R.id.buttonImport);
        confirm();
        result();
        assertNull(Main.db.getClient("Acme"));
        assertNull(Main.db.getProject("", "Consulting"));
        assertTrue(Main.db.getClient("Other") != null);
    }

    @Test
    public void emptyNameStartsNothingAndMissingFileIsReported() throws Exception {
        Activity main = startApp();
        ActExport export = export(main, "DAT", "");
        click(export, R.id.buttonExport);
        // No progress dialog means that an empty file name started no worker. The "started" text
        // only exists to make a failure readable.
        assertNull(ShadowDialog.getLatestDialog() instanceof ProgressDialog ? "started" : null);
        ActImport imp = open(main, "CSV", "missing");
        click(imp, R.id.buttonImport);
        String message = result();
        // A missing file is reported as a read error with zero lines read.
        assertTrue(message, message.startsWith(app().getString(R.string.msgFileRead)) && message.contains("Lines read: 0"));
    }
}
