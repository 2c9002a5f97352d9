package com.zalsara.hours;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * SyncClient records database modifications made by the application and sends them
 * to the sync service in com.zalsara.sync, and applies modifications received from it.
 */
public class SyncClient extends Service implements Runnable {
    public static final String SYNC_PACKAGE = "com.zalsara.sync";
    public static final String SYNC_CLASS = "com.zalsara.sync.SyncService";
    
    //data longer than this is sent zipped
    private static final int MIN_ZIP_SIZE = 100;

    //classes that may occur as values in received synchronization data
    private static final List<String> VALUE_CLASSES = Arrays.asList(
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Boolean", "java.lang.Float", "java.lang.Double", "[B");
    
    //available is set true if com.zalsara.sync.SyncService is installed
    public boolean available = false;
    //active: database modifications are recorded and sent to the sync service
    private boolean active = false;
    private boolean activeOld = false;
    //indicate whether a thread is waiting for end of a SyncService operation
    public Boolean waitCall = false;

    private static long rowidNew;
    //depth of nested transactions: an inner one records into the outermost one, which sends
    private int depth = 0;

    private Context context;
    private ByteArrayOutputStream byteStream;
    private ObjectOutputStream outStream;
    private SyncData mainData;
    //handler gets called after running synchronize in thread if it was started with Context parameter
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dlgProgress.dismiss();
            //the entries screen shows what was received
            if (progressContext instanceof ActMain)
                ((ActMain) progressContext).refresh();
        }
    };
    private ProgressDialog dlgProgress;
    private Context progressContext;

    public SyncClient() {
    }
    
    public SyncClient(Context ctx) {
        context = ctx;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        startForegroundFromSync();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SyncData data = new SyncData();
        data.type = intent.getCharExtra("syncType", '?');
        data.queueName = intent.getStringExtra("queueName");
        data.dataBytes = intent.getByteArrayExtra("syncData");
        if (data.type == SyncData.TYPE_DATA || data.type == SyncData.TYPE_DATA_ZIP) {
            try {                
                Database.db.beginTransaction();
                InputStream inStream = new ByteArrayInputStream(data.dataBytes);
                if (data.type == SyncData.TYPE_DATA_ZIP)
                    inStream = new GZIPInputStream(inStream);
                ObjectInputStream inStream2 = openDataStream(inStream);
                while (true) {
                    char syncType = inStream2.readChar();
                    String tableOrSql = (String) inStream2.readObject();
                    Log.d("gbaHours", syncType + " " + tableOrSql);
                    //a failing operation is logged and the next one is applied
                    try {
                        switch (syncType) {
                            case 'I' :
                                ContentValues values = readValues(inStream2);
                                long rowid = Database.db.insertOrThrow(tableOrSql, null, values);
                                Log.d("gbaHours", "rowid=" + rowid);
                                break;
                            case 'U' :
                                ContentValues values2 = readValues(inStream2);
                                String where = (String) inStream2.readObject();
                                String[] whereArgs = readArgs(inStream2);
                                int count =  Database.db.update(tableOrSql, values2, where, whereArgs);
                                Log.d("gbaHours", "count=" + count + " where=" + where + " whereArgs[0]=" + whereArgs[0]);
                                break;
                            case 'D' :
                                String where2 = (String) inStream2.readObject();
                                String[] whereArgs2 = readArgs(inStream2);
                                int count2 = Database.db.delete(tableOrSql, where2, whereArgs2);
                                Log.d("gbaHours", "count=" + count2 + " where=" + where2 + " whereArgs[0]=" + whereArgs2[0]);
                                break;
                            case 'E' :
                                Database.db.execSQL(tableOrSql);
                                break;
                            default :
                                Log.e("gbaHours", "type unsupported: " + syncType);
                                break;
                        }
                    }
                    catch (Throwable e) {
                        Log.e("gbaHours", e.toString());
                        e.printStackTrace();
                    }
                }
            }
            catch (EOFException e) {
                Database.db.setTransactionSuccessful();
            } 
            catch (Throwable e) {
                Log.e("gbaHours", e.toString());
                e.printStackTrace();
            } 
            finally {
                Database.db.endTransaction();
            }           
        }
        else {
            //an answer to getFile carries the file
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                try {
                    writeFileFromIntent(intent);
                } catch (IOException e) {
                    Log.e("gbaHours", e.toString());
                }
            }
            if (Main.sync != null)
                synchronized (Main.sync) {
                    Main.sync.notify();
                }
        }
        
        Main.notificationMgr.cancel(2);
        Main.notificationMgr.cancelAll();
        //the work is done: the service leaves the foreground when it stops
        stopSelf(startId);
        return START_NOT_STICKY;
    }
    
    /**
     * Open an object stream that reads only the value types used in synchronization data
     */
    private static ObjectInputStream openDataStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!VALUE_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "class not allowed in sync data");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Read list of name value pairs and add to ContentValues
     * ContentValues objects are used as a parameter for insert and update methods on database
     * 
     * @param inStream inputStream until current object is complete
     */
    public ContentValues readValues(ObjectInputStream inStream) throws IOException, ClassNotFoundException {
        ContentValues values = new ContentValues();
        int nValues = inStream.readInt();
        while (nValues-- > 0) {
            String key = (String) inStream.readObject();
            Object value = inStream.readObject();
            if (value instanceof String)
                values.put(key, (String) value);
            else if (value instanceof Integer)
                values.put(key, (Integer) value);
            else if (value instanceof Long)
                values.put(key, (Long) value);
            else if (value instanceof Short)
                values.put(key, (Short) value);
            else if (value instanceof Byte)
                values.put(key, (Byte) value);
            else if (value instanceof Boolean)
                values.put(key, (Boolean) value);
            else if (value instanceof Float)
                values.put(key, (Float) value);
            else if (value instanceof Double)
                values.put(key, (Double) value);
            else if (value instanceof byte[])
                values.put(key, (byte[]) value);
        }
        return values;
    }

    /**
     * Check whether SyncService in com.zalsara.sync is installed, and register if so
     * @return available
     */
    public boolean isAvailable() {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        available = pm.queryIntentServices(intent, 0).size() > 0;
        if (available) {
            Files.getExportFile(".");
            register("gbaHours", 0, Main.dirName);
        }
        return available;
    }

    /**
     * Enable or disable sending synchronization information
     */
    public void setEnabled(boolean enabled) {
        if (enabled)
            active = activeOld;
        else {
            activeOld = active;
            active = false;
        }
    }
    
    /**
     * Register synchronization queue by type
     * 
     * @param queueName name of the synchronization queue
     * @param queueType 0 registers the main queue and activates sending
     * @param dirName directory name for files
     * @return start of the sync service successful
     */
    public boolean register(String queueName, int queueType, String dirName) {
        if( !available )
            return false;
        active = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("queueName", queueName);
        intent.putExtra("queueType", queueType);
        intent.putExtra("filePath", dirName);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("className", SyncClient.class.getName());
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        try {
            startServiceToSync(intent);
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            e.printStackTrace();
            return false;
        }
        if( queueType == 0 ) {
            mainData = new SyncData();
            mainData.queueName = queueName;
            active = true;
        }
        return true;
    }

    /**
     * Unregister this application at the sync service
     * 
     * @return start of the sync service successful
     */
    public boolean unregister() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        try {
            startServiceToSync(intent);
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Start transaction, synchronization and database at same time
     */
    public void beginTransaction() throws Throwable {
        Database.db.beginTransaction();
        if( depth++ > 0 || !active)
            return;
        
        try {
            byteStream = new ByteArrayOutputStream();
            outStream = new ObjectOutputStream(byteStream);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Finish (transaction conditional to setTransactionSuccessful)
     */
    public void endTransaction() {
        Database.db.endTransaction();
        depth--;
        if( !active)
            return;
    }
    
    /**
     * Flag for endTransaction to actually commit transaction, and send the recorded modifications
     */
    public void setTransactionSuccessful() throws Throwable {
        Database.db.setTransactionSuccessful();
        if( !active || depth > 1)
            return;

        try {
            outStream.flush();
            outStream.close();
            mainData.dataBytes = byteStream.toByteArray();
            mainData.type = SyncData.TYPE_DATA;
            sendData(mainData);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Call insertOrThrow, echo insert to synchronization stream
     * 
     * @param table table name
     * @param nullColumnHack see SQLiteDatabase 
     * @param values name value pairs for columns
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws Throwable {
        long rowid = Database.db.insertOrThrow(table, nullColumnHack, values);
        if( !active)
            return rowid;
        
        try {
            outStream.writeChar('I');
            outStream.writeObject(table);
            writeValues(values);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
        return rowid;
    }
    
    /**
     * Call update, echo update to synchronization stream
     * 
     * @param table table name
     * @param values name value pairs for columns
     * @param where where clause
     * @param whereArgs arguments of question marks in where clause
     */
    public int update(String table, ContentValues values, String where, String[] whereArgs) throws Throwable {
        int count = Database.db.update(table, values, where, whereArgs);
        if( !active)
            return count;
        
        try {
            outStream.writeChar('U');
            outStream.writeObject(table);
            writeValues(values);
            outStream.writeObject(where);
            writeArgs(whereArgs);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Call delete, echo delete operation to synchronization stream
     * 
     * @param table table name
     * @param where where clause
     * @param whereArgs arguments of question marks in where clause
     */
    public int delete(String table, String where, String[] whereArgs) throws Throwable {
        int count = Database.db.delete(table, where, whereArgs);
        if( !active)
            return count;
        
        try {
            outStream.writeChar('D');
            outStream.writeObject(table);
            outStream.writeObject(where);
            writeArgs(whereArgs);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Call execSQL, echo the SQL to synchronization stream
     * 
     * @param sql string to execute
     */
    public void execSQL(String sql) throws Throwable {
        Database.db.execSQL(sql);
        if( !active)
            return;
        
        try {
            outStream.writeChar('E');
            outStream.writeObject(sql);
        } catch (IOException e) {
            Log.e("gbaHours", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Send data to the sync service
     * 
     * @param data 
     * SyncData is bundle for synchronization("com.zalsara.sync" package) 
     * type 'D' is for SQL data, zipped to type 'd' if longer than MIN_ZIP_SIZE
     * 
     * @return false
     */
    public boolean sendData(SyncData data) {        
        if (data.type == SyncData.TYPE_DATA && data.dataBytes.length > MIN_ZIP_SIZE) {
            try {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                GZIPOutputStream outStream2 = new GZIPOutputStream(outStream);
                outStream2.write(data.dataBytes);
                outStream2.finish();
                outStream2.close();
                data.dataBytes = outStream.toByteArray();
                data.type = SyncData.TYPE_DATA_ZIP;
            }
            catch (Throwable e) {
                Log.e("gbaHours", e.toString());
                e.printStackTrace();
            }
        }
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("queueName", mainData.queueName);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("syncType", data.type);
        intent.putExtra("syncData", data.dataBytes);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        try {
            startServiceToSync(intent);
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            return false;
        }
        return false;      
    }

    /**
     * Send file to the sync service
     * 
     * @param path directory of the file
     * @param fileName name of the file
     * @param type 
     * 
     * @return false
     */
    public boolean sendFile(String path, String fileName, char type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("queueName", mainData.queueName);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("syncType", type);
        intent.putExtra("syncFile", fileName);
        intent.putExtra("syncPath", path);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        try {
            startServiceToSync(intent);
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            return false;
        }
        return false;      
    }

    /**
     * Ask the sync service for a file and wait until it has answered
     * 
     * @param fileName name of the file
     * @param type 
     * 
     * @return false
     */
    public boolean getFile(String fileName, char type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.putExtra("queueName", mainData.queueName);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("syncType", type);
        intent.putExtra("syncFile", fileName);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
        try {
            synchronized (this) {
                startServiceToSync(intent);
                waitCall = true;
                wait();
                waitCall = false;
            }
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            e.printStackTrace();
            return false;
        }
        return false;      
    }

    /**
     * Write a set of values to outStream
     */
    public void writeValues(ContentValues values) throws IOException {
        // write number of items
        outStream.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            outStream.writeObject(entry.getKey());
            outStream.writeObject(entry.getValue());
        }
    }
    
    /**
     * Write a set of args to outStream
     */
    public void writeArgs(String[] args) throws IOException {
        // write number of items
        outStream.writeInt(args.length);
        for (String arg : args)
            outStream.writeObject(arg);
    }

    /**
     * Read arg list from stream
     * 
     * @param inStream inputStream until current object is complete
     */
    public String[] readArgs(ObjectInputStream inStream) throws IOException, ClassNotFoundException {
        int count = inStream.readInt();
        String[] args = new String[count];
        for (int inx = 0; inx < count; inx++)
          args[inx] = (String) inStream.readObject();
        return args;
    }
    
    /**
     * Get rowid for a record
     * if given rowid is > 0, use it
     * else return the next number of a sequence starting at the current time
     * 
     * @param rowidRcvd given rowid
     */
    public long getRowid(long rowidRcvd) {
        long rowid = rowidRcvd;
        if (rowid <= 0) {        
            if( rowidNew < System.currentTimeMillis()) {
                //the sequence goes on from the current time, but never repeats a number
                rowidNew = System.currentTimeMillis();
            }
            rowid = rowidNew++;
        }
        return rowid;
    }

    /**
     * Start a thread which synchronizes with the sync service, showing a progress dialog until it is finished
     * 
     * @param ctx context for the progress dialog
     * @return started
     */
    public boolean synchronize(Context ctx) {
        Thread thread = new Thread(this);
        thread.start();
        progressContext = ctx;
        dlgProgress = ProgressDialog.show(ctx, "", Main.res.getString(R.string.syncWait), true, true);
        return true;
    }
    
    public boolean synchronize() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SYNC);
            intent.putExtra("queueName", mainData.queueName);
            intent.putExtra("packageName", context.getPackageName());
            intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
            synchronized (this) {
                startServiceToSync(intent);
                waitCall = true;
                wait();
                waitCall = false;
            }
        } catch (Throwable e) {
            Log.e("gbaHours", "startService failed: " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    private void startServiceToSync(Intent intent) {
        if (Build.VERSION.SDK_INT < 26) {
            Log.d("gbaHours", "startService");
            context.startService(intent);
        }
        else {
            Log.d("gbaHours", "startForegroundService");
            context.startForegroundService(intent);
        }
    }
    
    @TargetApi(26)
    private void startForegroundFromSync() {
        Log.d("gbaHours", "startForegroundFromSync api " + Build.VERSION.SDK_INT);

        Main.main.createNotificationChannel();
        Intent intentMain = new Intent(Intent.ACTION_EDIT);
        intentMain.setClassName(getBaseContext(), "com.zalsara.hours.ActMain");
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intentMain, 0);
        startForeground(2, Build.VERSION.SDK_INT < 26 ?
                new Notification.Builder(this)
                .setContentTitle(getString(R.string.channel_name))
                .setContentText(getString(R.string.syncReceive))
                .setContentIntent(pendIntent)
                .setSmallIcon(R.drawable.ic_hours_48)
                .setAutoCancel(true)
                .build()
                :
                new NotificationCompat.Builder(this, "gbaHours")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_sync_notif)
                .setContentTitle(getString(R.string.channel_name))
                .setContentText(getString(R.string.syncReceive))
                .setContentIntent(pendIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .build());
    }
    
    /**
     * Synchronize as a client thread
     */
    @Override
    public void run() {
        synchronize();
          handler.sendEmptyMessage(0); 
    }
    
    /**
     * Write a received file from intent to local device
     * 
     * @param intent
     * @throws IOException
     */
    public void writeFileFromIntent(Intent intent) throws IOException {
        String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if( fileName.indexOf('.') < 0)
            fileName += Files.DEFAULT_EXTENSION;
        File fileLocal = Files.getImportFile(fileName);
        if (fileLocal.exists())
            return;
        
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        InputStream inputStream = getContentResolver().openInputStream(uri);
        FileOutputStream outputStream = new FileOutputStream(fileLocal);
        byte[] buffer = new byte[8192];
        int len;
        while( (len = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, len);
        }
        outputStream.close();
        inputStream.close();
}
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
