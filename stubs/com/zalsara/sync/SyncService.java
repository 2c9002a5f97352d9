/*
 * Stand-in for the separate sync app's service (com.zalsara.sync.SyncService), which can't be had
 * here. It lives on the test class path only and does the work that SyncClient's intents ask for:
 * it registers the clients of a queue, keeps the bundles and files they send, hands each client
 * the bundles of the others and the kept files, and answers every call with a start that carries
 * no data. Its state is static because the host makes a new service object for every start.
 */
package com.zalsara.sync;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncService extends Service {

    /** One bundle of changes sent by a client of a queue. */
    public static class Bundle {
        public String queueName;
        public String sender;
        public char type;
        public byte[] data;
        final Set<String> deliveredTo = new HashSet<String>();
    }

    /** registered clients: package name -> class name of their service, per queue */
    private static final Map<String, Map<String, String>> queues = new HashMap<String, Map<String, String>>();
    public static final List<Bundle> bundles = new ArrayList<Bundle>();
    private static final Map<String, File> files = new HashMap<String, File>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String queueName = intent.getStringExtra("queueName");
        String packageName = intent.getStringExtra("packageName");
        if (Intent.ACTION_INSERT.equals(action)) {
            Map<String, String> clients = queues.get(queueName);
            if (clients == null) {
                clients = new HashMap<String, String>();
                queues.put(queueName, clients);
            }
            clients.put(packageName, intent.getStringExtra("className"));
        } else if (Intent.ACTION_DELETE.equals(action)) {
            for (Map<String, String> clients : queues.values()) {
                clients.remove(packageName);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            if (intent.hasExtra("syncData")) {
                Bundle bundle = new Bundle();
                bundle.queueName = queueName;
                bundle.sender = packageName;
                bundle.type = intent.getCharExtra("syncType", 'D');
                bundle.data = intent.getByteArrayExtra("syncData");
                bundles.add(bundle);
            } else if (intent.hasExtra("syncFile")) {
                keepFile(intent.getStringExtra("syncPath"), intent.getStringExtra("syncFile"));
            }
        } else if (Intent.ACTION_SYNC.equals(action)) {
            for (Bundle bundle : bundles) {
                if (bundle.queueName.equals(queueName) && !bundle.sender.equals(packageName) && bundle.deliveredTo.add(packageName)) {
                    Intent data = answer(queueName, packageName);
                    data.putExtra("syncType", bundle.type);
                    data.putExtra("syncData", bundle.data);
                    startService(data);
                }
            }
            startService(answer(queueName, packageName));
        } else if (Intent.ACTION_CALL.equals(action)) {
            Intent reply = answer(queueName, packageName);
            String name = intent.getStringExtra("syncFile");
            File kept = files.get(name);
            if (kept != null) {
                reply.putExtra(Intent.EXTRA_SUBJECT, name);
                reply.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(kept));
            }
            startService(reply);
        }
        return START_NOT_STICKY;
    }

    /** A start of the client's own service, with no data yet. */
    private static Intent answer(String queueName, String packageName) {
        Map<String, String> clients = queues.get(queueName);
        Intent intent = new Intent();
        intent.setClassName(packageName, clients == null ? "" : clients.get(packageName));
        intent.putExtra("queueName", queueName);
        return intent;
    }

    /** Copies the sent file; the path names the file itself or its folder. */
    private void keepFile(String path, String name) {
        File source = new File(path);
        if (source.isDirectory()) source = new File(path, name);
        File copy = new File(getFilesDir(), "sync-" + name);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, len);
            }
            files.put(name, copy);
        } catch (IOException e) {
            files.remove(name);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
