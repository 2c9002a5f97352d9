/*
 * Exercises the exchange between the app's SyncClient and the SyncService of the sync package.
 * installSync registers the sync service so the app can find it, and pump plays the system's part
 * by running each started service intent until a condition holds. The tests check that local
 * changes and CSV imports leave as bundles in SyncService.bundles. They also check that bundles
 * from another sender are applied on a sync from the menu, and that a backup file sent through
 * sync comes back on import.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import com.zalsara.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

public class SyncTest extends AppTest {

    /** The host's part: the sync app is installed. */
    private void installSync() {
        // Registers the sync component with the package manager so the app finds the sync service.
        // It also empties the static bundle list so each test counts only its own bundles.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(new ComponentName(SyncClient.SYNC_PACKAGE, SyncClient.SYNC_CLASS));
        SyncService.bundles.clear();
    }

    /** The host's part: each started service intent reaches its service, until done is true. */
    private void pump(Callable<Boolean> done) throws Exception {
        // Robolectric records started services without running them. Each round therefore hands
        // every queued intent to a fresh instance of its service, lets the main looper run, and
        // checks done; 500 rounds of 10 ms give about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // Intents go both ways, to the sync service and back to the app's own SyncClient.
                // Any other intent is taken off the queue and ignored.
                if (name.equals(SyncClient.SYNC_CLASS)) {
                    Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
                } else if (name.equals(SyncClient.class.getName())) {
                    Robolectric.buildService(SyncClient.class, intent).create().startCommand(0, 1);
                }
            }
            idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("sync did not finish");
    }

    private static boolean resultShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded in order to wait for the
        // result message rather than the progress box.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    /** A bundle as another client of the queue writes it: the insert of a row. */
    private static byte[] insert(String table, Object... values) throws Exception {
        // The bundle is serialized in this order: the char I, the table name, the number of
        // columns, then names and values alternating. values.length / 2 is therefore the column
        // count, 3 for the CLIENT insert below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeChar('I');
        out.writeObject(table);
        out.writeInt(values.length / 2);
        for (Object value : values) out.writeObject(value);
        out.close();
        return bytes.toByteArray();
    }

    private static String unzip(SyncService.Bundle bundle) throws Exception {
        // Type D data is taken as is, and other types are gzip-compressed. ISO-8859-1 maps each
        // byte to one char, so ASCII names can be searched in the text.
        if (bundle.type == 'D') return new String(bundle.data, "ISO-8859-1");
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bundle.data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("ISO-8859-1");
    }

    @Test
    public void changesGoToSyncAndReceivedOnesAreApplied() throws Exception {
        installSync();
        ActMain main = (ActMain) startApp();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Menu item 8, titled Sync, is expected once the sync service is installed.
        assertTrue(menu.findItem(8) != null && menu.findItem(8).getTitle().equals("Sync"));
        // One round with an always-true condition delivers what the start sent.
        pump(() -> true);

        DatClient client = new DatClient();
        client.client = "Acme";
        Main.db.insertClient(client);
        // Inserting a client is expected to queue a bundle, sent under the app's package name,
        // whose content names the client.
        pump(() -> !SyncService.bundles.isEmpty());
        SyncService.Bundle sent = SyncService.bundles.get(0);
        assertEquals("com.zalsara.hours", sent.sender);
        assertTrue(unzip(sent).contains("Acme"));

        // Two bundles are posted straight to the sync service as if from another package on the
        // same queue: a client row and an entry dated today that belongs to it.
        Intent other = new Intent(Intent.ACTION_SEND).setClassName(SyncClient.SYNC_PACKAGE, SyncClient.SYNC_CLASS)
            .putExtra("queueName", "gbaHours").putExtra("packageName", "com.example.other").putExtra("syncType", 'D');
        Robolectric.buildService(SyncService.class, new Intent(other).putExtra("syncData",
            insert("CLIENT", "CLIENT", "Beta", "STATE", 0, "RATE", 0))).create().startCommand(0, 1);
        Robolectric.buildService(SyncService.class, new Intent(other).putExtra("syncData",
            insert("TIME", "CLIENT", "Beta", "PROJECT", "", "TASK", "", "NOTE", "from phone", "FROM_DATE", Format.getDateNow(),
                "FROM_TIME", 9000000, "TO_TIME", 10000000, "MINUTES", 60, "TYPE", 1, "STATUS", 1))).create().startCommand(0, 1);

        // Choosing Sync from the menu fetches and applies them. Pumping runs until the progress
        // dialog closes, after which the new client exists and the entry's note heads the main
        // list.
        menu(main, R.string.sync);
        pump(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Main.db.getClient("Beta") != null);
        assertTrue(row(list(main), 0).contains("from phone"));
    }

    @Test
    public void csvImportIsSentToSyncWithItsNewClient() throws Exception {
        installSync();
        Activity main = startApp();
        // A one-line CSV with a header is written to external storage, using the app's own date
        // and time formats so the import can parse it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "in.csv").toPath(), ("Date,From,To,Client,Note\n"
            + Format.formatDate(20240305) + "," + Format.formatTime(9000000) + "," + Format.formatTime(10000000) + ",Acme,from csv\n")
            .getBytes("UTF-8"));
        menu(main, R.string.importItems);
        ActImport imp = next(ActImport.class);
        type(imp, R.id.textFileName, "in.csv");
        click(imp, R.id.textFileType);
        choose("CSV");
        click(imp, R.id.buttonImport);
        pump(SyncTest::resultShown);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("1 items imported"));
        pump(() -> true);
        // The imported entry and its new client travel in a single bundle.
        assertEquals(1, SyncService.bundles.size());
        SyncService.Bundle sent = SyncService.bundles.get(0);
        // the bundle alone brings back both the entry and its client
        Main.db.deleteAll();
        // The captured type and data are replayed to SyncClient as the sync app would deliver
        // them, and the service is expected to stop itself once done.
        SyncClient service = Robolectric.buildService(SyncClient.class, new Intent().putExtra("syncType", sent.type).putExtra("syncData", sent.data))
            .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(Main.db.getClient("Acme") != null);
        assertEquals("from csv", Main.db.getTime().note);
    }

    @Test
    public void backupGoesToSyncAndComesBack() throws Exception {
        installSync();
        Activity main = startApp();
        addClient("Acme", "Web", "Design", 4000);
        menu(main, R.string.exportItems);
        ActExport export = next(ActExport.class);
        // The export screen shows the sync box because the sync service is installed.
        assertTrue(export.findViewById(R.id.checkSync).isShown());
        type(export, R.id.textFileName, "backup");
        ((CheckBox) export.findViewById(R.id.checkSync)).setChecked(true);
        click(export, R.id.buttonExport);
        // This wait idles without pump, so started services pile up unrun and can be counted next.
        for (int i = 0; i < 500 && !resultShown(); i++) {
            idle();
            Thread.sleep(10);
        }
        // the file is sent once
        assertEquals(1, shadowOf(app()).getAllStartedServices().stream().filter(i -> i.hasExtra("syncFile")).count());
        // After the dialog closes, pump delivers the queued file. The local file and all rows are
        // then removed, so the import can only succeed through sync.
        ShadowDialog.getLatestDialog().dismiss();
        pump(() -> true);
        File file = new File(Main.exportPath);
        assertTrue(file.delete());
        Main.db.deleteAll();

        menu(main, R.string.importItems);
        ActImport imp = next(ActImport.class);
        type(imp, R.id.textFileName, "backup");
        ((CheckBox) imp.findViewById(R.id.checkSync)).setChecked(true);
        click(imp, R.id.buttonImport);
        pump(SyncTest::resultShown);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The import with sync ticked is expected to recreate the file on disk and restore three
        // items, including the client's rate of 4000, with no sync call left waiting.
        assertTrue(message, message.startsWith("3 items imported"));
        assertTrue(file.exists());
        assertEquals(4000, Main.db.getClient("Acme").rate);
        assertFalse(Main.sync.waitCall);
    }
}
