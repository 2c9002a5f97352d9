/*
 * Holds the app's global state in static fields that every screen reads. onCreate publishes the
 * instance and resources, loads each setting from one SharedPreferences file, builds the month
 * picker list, creates the sync client and database, then writes the settings straight back.
 * Fields changed in memory reach storage only when setSettings runs, which rewrites every key.
 * Timer rows live in a second preferences file as tab-separated lines; loadTimers swaps each for
 * its database entry when one matches. stopTimer and the notification methods treat an entry whose
 * start time equals its end time as running.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Vector;

/**
 * The application: global settings in static fields, kept in the SharedPreferences
 * "com.zalsara.hours", the database, the sync client, the timer list and the running-entry
 * notification.
 */
public class Main extends Application {
    /**
     * Preferences file for the settings only; timer rows use Files.TIMER_SETTINGS, so saveTimers
     * and setSettings never write each other's keys.
     */
    private static final String SETTINGS = "com.zalsara.hours";
    /**
     * Channel id used both when creating the channel and when building the notification; on API 26
     * and later a notification shows only on a channel that exists, hence the creation step in
     * setNotification.
     */
    private static final String CHANNEL = "gbaHours";
    /**
     * One fixed id, so each setNotification replaces the previous running-entry notification
     * instead of adding another, and cancel removes it.
     */
    private static final int NOTIFICATION_TIMER = 1;

    /**
     * Set first in onCreate; static helpers such as getLocation reach system services through it,
     * so they need onCreate to have run.
     */
    public static Main main;
    public static Database db;
    public static SyncClient sync;
    /**
     * Read by the static showMessage overload and the notification texts; null until onCreate
     * runs.
     */
    public static Resources res;
    public static NotificationManager notificationMgr;
    /**
     * Built in onCreate as the app name plus ": "; empty until then.
     */
    public static String title = "";

    // settings, with their defaults in getSettings()
    public static String actMain;
    public static boolean licenseAgreed;
    public static long backupMillis;
    public static int updateVersion;
    public static int theme;
    public static int time24h;
    public static String decimalPoint;
    public static int formatMinutes;
    public static int smallDateFormat;
    public static int roundingMode;
    public static int firstDayOfWeek;
    public static boolean condenseDaily;
    public static boolean storeLocation;
    public static boolean amount1FixedFee;
    public static boolean multipleTimers;
    public static boolean mileagePerProject;
    public static boolean billableAmount1;
    public static boolean billableAmount2;
    public static boolean billableAmount3;
    public static boolean roundStart;
    public static int maxDays;
    public static int maxTimers;
    public static String currencySymbol;
    public static String amount1;
    public static String amount2;
    public static String amount3;
    public static int decimalsAmount1;
    public static int decimalsAmount2;
    public static int decimalsAmount3;
    public static int decimalsMileage;
    public static int decimalsDistance;
    public static int decimalsRate;
    public static String emailTo;
    public static String emailCC;
    public static String exportDir;
    public static int clientOrder;
    public static String recentClient, recentProject, recentTask;
    public static String recentClient2, recentProject2, recentTask2;
    public static int recentPause, recentHours, recentBillableWork;
    public static int recentPause2, recentHours2, recentBillableTravel;
    public static long recentMileage2;
    // export and import screens
    public static int importCharset;
    public static String exportFileType;
    public static String importFileType;
    public static String exportClient;
    public static String exportClass;
    public static int exportDateFormat;
    public static int exportMinutesFormat;
    public static String exportFile;
    public static String exportEmployee;
    public static boolean sendEmail;
    public static boolean onlyBillable;
    public static boolean markBilled;
    public static boolean notesTime;
    public static boolean notesDate;
    public static boolean decimalsHHMM;
    public static boolean toSync;
    public static boolean fromSync;

    // state shared by the screens
    public static long backupWarning = 7L * 24 * 60 * 60 * 1000;
    public static int offlineDate = 0, offlineTime = 0;
    public static String dirName = "", exportPath = "", fileName = "";
    public static String errorMessage;
    public static Throwable errorThrowable;
    public static String[] listEmployees;
    public static int idxEmployee = 0;
    public static int defaultRate = 0;
    /**
     * -1 means the last getDefaults call found no task, project or client with a default state of
     * 2 or 3.
     */
    public static int defaultStatus = -1;
    /**
     * Task found by the last getDefaults call, or null when all three of its lookups missed.
     */
    public static DatTask datTask;

    // status 0-3, 4 = running entry
    public static int[] colorBar = {0xFF9E9E9E, 0xFF2E9E3A, 0xFF2F6FD0, 0xFFD9A400, 0xFFE53030};
    public static String[] listCharsets = {"UTF-8", "ISO-8859-1", "windows-1252", "UTF-16"};
    public static Vector<String> exportFileTypes = new Vector<String>(Arrays.asList("DAT", "CSV", "CSV list", "IIF"));
    /**
     * The same Vector object as exportFileTypes, not a copy: adding a type to one list adds it to
     * both, and both defaults in getSettings are "DAT".
     */
    public static Vector<String> importFileTypes = exportFileTypes;
    public static String[] tabDateFormat = {"MM/DD/YY", "DD/MM/YY", "YYYYMMDD"};
    public static String[] tabDateFormatSmall = {"System", "Locale", "dd.MM.yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd"};
    /**
     * Filled in onCreate with three range choices followed by the twelve month names, so month m
     * (0 = January) sits at index m + 3.
     */
    public static Vector<String> listMonths = new Vector<String>();
    public static Vector<String> listYears = new Vector<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and resources are published first because title, listMonths and the static
        // helpers all read them.
        main = this;
        res = getResources();
        title = res.getString(R.string.app_name) + ": ";
        notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Loaded before every later step, so from here on each setting field holds its stored
        // value or its default rather than null.
        getSettings();
        Format.init();
        // The list is static, so it is cleared first; otherwise it would keep entries from an
        // earlier call.
        listMonths.clear();
        listMonths.add(res.getString(R.string.fromDate));
        listMonths.add(res.getString(R.string.week));
        listMonths.add(res.getString(R.string.wholeYear));
        // getMonths returns thirteen entries, the last one empty in the Gregorian calendar, so
        // only the first twelve are taken.
        listMonths.addAll(Arrays.asList(new DateFormatSymbols().getMonths()).subList(0, 12));
        sync = new SyncClient(this);
        db = new Database(this);
        // Writes every field straight back, so after the first start the preferences file holds
        // each key, including defaults that were never changed.
        setSettings();
    }

    /**
     * Reads the settings; a missing one takes its default.
     */
    public void getSettings() {
        // Each call overwrites every setting field from storage, so in-memory changes not yet
        // written by setSettings are lost.
        SharedPreferences p = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        actMain = p.getString("actMain", "com.zalsara.hours.ActMain");
        licenseAgreed = p.getBoolean("licenseAgreed", false);
        backupMillis = p.getLong("backupMillis", 0);
        updateVersion = p.getInt("updateVersion", 0);
        theme = p.getInt("theme", 0);
        time24h = p.getInt("time24h", 0);
        decimalPoint = p.getString("decimalPoint", ".");
        formatMinutes = p.getInt("formatMinutes", 1);
        smallDateFormat = p.getInt("smallDateFormat", 0);
        roundingMode = p.getInt("roundingMode", 0);
        firstDayOfWeek = p.getInt("firstDayOfWeek", 2);
        condenseDaily = p.getBoolean("condenseDaily", false);
        storeLocation = p.getBoolean("storeLocation", false);
        amount1FixedFee = p.getBoolean("amount1FixedFee", false);
        multipleTimers = p.getBoolean("multipleTimers", false);
        mileagePerProject = p.getBoolean("mileagePerProject", false);
        billableAmount1 = p.getBoolean("billableAmount1", false);
        billableAmount2 = p.getBoolean("billableAmount2", false);
        billableAmount3 = p.getBoolean("billableAmount3", false);
        roundStart = p.getBoolean("roundStart", false);
        maxDays = p.getInt("maxDays", 7);
        maxTimers = p.getInt("maxTimers", 10);
        currencySymbol = p.getString("currencySymbol", "$");
        amount1 = p.getString("amount1", "");
        amount2 = p.getString("amount2", "");
        amount3 = p.getString("amount3", "");
        decimalsAmount1 = p.getInt("decimalsAmount1", 2);
        decimalsAmount2 = p.getInt("decimalsAmount2", 2);
        decimalsAmount3 = p.getInt("decimalsAmount3", 2);
        decimalsMileage = p.getInt("decimalsMileage", 0);
        decimalsDistance = p.getInt("decimalsDistance", 0);
        decimalsRate = p.getInt("decimalsRate", 2);
        emailTo = p.getString("emailTo", "");
        emailCC = p.getString("emailCC", "");
        exportDir = p.getString("exportDir", "");
        clientOrder = p.getInt("clientOrder", 0);
        recentClient = p.getString("recentClient", "");
        recentProject = p.getString("recentProject", "");
        recentTask = p.getString("recentTask", "");
        recentClient2 = p.getString("recentClient2", "");
        recentProject2 = p.getString("recentProject2", "");
        recentTask2 = p.getString("recentTask2", "");
        recentPause = p.getInt("recentPause", 0);
        recentHours = p.getInt("recentHours", 0);
        recentBillableWork = p.getInt("recentBillableWork", 1);
        recentPause2 = p.getInt("recentPause2", 0);
        recentHours2 = p.getInt("recentHours2", 0);
        recentBillableTravel = p.getInt("recentBillableTravel", 0);
        recentMileage2 = p.getLong("recentMileage2", 0);
        importCharset = p.getInt("importCharset", 0);
        // The default is the first file type in the shared list, "DAT".
        exportFileType = p.getString("exportFileType", exportFileTypes.elementAt(0));
        importFileType = p.getString("importFileType", importFileTypes.elementAt(0));
        exportClient = p.getString("exportClient", "");
        exportClass = p.getString("exportClass", "");
        exportDateFormat = p.getInt("exportDateFormat", 0);
        exportMinutesFormat = p.getInt("exportMinutesFormat", 0);
        exportFile = p.getString("exportFile", "hours");
        exportEmployee = p.getString("exportEmployee", "");
        sendEmail = p.getBoolean("sendEmail", false);
        onlyBillable = p.getBoolean("onlyBillable", false);
        markBilled = p.getBoolean("markBilled", false);
        notesTime = p.getBoolean("notesTime", false);
        notesDate = p.getBoolean("notesDate", false);
        decimalsHHMM = p.getBoolean("decimalsHHMM", true);
        toSync = p.getBoolean("toSync", false);
        fromSync = p.getBoolean("fromSync", false);
    }

    /**
     * Writes every setting field through one editor; commit blocks until the write finishes, and
     * its result is ignored. A null String field is stored as a removed key, so the next
     * getSettings returns that key's default. The key list must match getSettings: a key written
     * here but never read there is lost on restart, and one read there but never written here is
     * never saved.
     */
    public void setSettings() {
        getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
            .putString("actMain", actMain)
            .putBoolean("licenseAgreed", licenseAgreed)
            .putLong("backupMillis", backupMillis)
            .putInt("updateVersion", updateVersion)
            .putInt("theme", theme)
            .putInt("time24h", time24h)
            .putString("decimalPoint", decimalPoint)
            .putInt("formatMinutes", formatMinutes)
            .putInt("smallDateFormat", smallDateFormat)
            .putInt("roundingMode", roundingMode)
            .putInt("firstDayOfWeek", firstDayOfWeek)
            .putBoolean("condenseDaily", condenseDaily)
            .putBoolean("storeLocation", storeLocation)
            .putBoolean("amount1FixedFee", amount1FixedFee)
            .putBoolean("multipleTimers", multipleTimers)
            .putBoolean("mileagePerProject", mileagePerProject)
            .putBoolean("billableAmount1", billableAmount1)
            .putBoolean("billableAmount2", billableAmount2)
            .putBoolean("billableAmount3", billableAmount3)
            .putBoolean("roundStart", roundStart)
            .putInt("maxDays", maxDays)
            .putInt("maxTimers", maxTimers)
            .putString("currencySymbol", currencySymbol)
            .putString("amount1", amount1)
            .putString("amount2", amount2)
            .putString("amount3", amount3)
            .putInt("decimalsAmount1", decimalsAmount1)
            .putInt("decimalsAmount2", decimalsAmount2)
            .putInt("decimalsAmount3", decimalsAmount3)
            .putInt("decimalsMileage", decimalsMileage)
            .putInt("decimalsDistance", decimalsDistance)
            .putInt("decimalsRate", decimalsRate)
            .putString("emailTo", emailTo)
            .putString("emailCC", emailCC)
            .putString("exportDir", exportDir)
            .putInt("clientOrder", clientOrder)
            .putString("recentClient", recentClient)
            .putString("recentProject", recentProject)
            .putString("recentTask", recentTask)
            .putString("recentClient2", recentClient2)
            .putString("recentProject2", recentProject2)
            .putString("recentTask2", recentTask2)
            .putInt("recentPause", recentPause)
            .putInt("recentHours", recentHours)
            .putInt("recentBillableWork", recentBillableWork)
            .putInt("recentPause2", recentPause2)
            .putInt("recentHours2", recentHours2)
            .putInt("recentBillableTravel", recentBillableTravel)
            .putLong("recentMileage2", recentMileage2)
            .putInt("importCharset", importCharset)
            .putString("exportFileType", exportFileType)
            .putString("importFileType", importFileType)
            .putString("exportClient", exportClient)
            .putString("exportClass", exportClass)
            .putInt("exportDateFormat", exportDateFormat)
            .putInt("exportMinutesFormat", exportMinutesFormat)
            .putString("exportFile", exportFile)
            .putString("exportEmployee", exportEmployee)
            .putBoolean("sendEmail", sendEmail)
            .putBoolean("onlyBillable", onlyBillable)
            .putBoolean("markBilled", markBilled)
            .putBoolean("notesTime", notesTime)
            .putBoolean("notesDate", notesDate)
            .putBoolean("decimalsHHMM", decimalsHHMM)
            .putBoolean("toSync", toSync)
            .putBoolean("fromSync", fromSync)
            .commit();
    }

    /**
     * Applies the theme chosen in the settings; before API 21 only the first three exist.
     */
    public static void setTheme(Activity activity) {
        int[] themes = {android.R.style.Theme_DeviceDefault, android.R.style.Theme_DeviceDefault_Light,
            android.R.style.Theme_Holo, android.R.style.Theme_Material, android.R.style.Theme_Material_Light};
        // An index outside the array, such as a stored value of 7, falls back to the first theme
        // instead of throwing.
        activity.setTheme(themes[theme >= 0 && theme < themes.length ? theme : 0]);
    }

    public static void showHelp(Activity activity, String topic) {
        // ActHelp is started by explicit class name, which alone picks the target; the topic
        // travels as an extra.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(activity, "com.zalsara.hours.ActHelp");
        intent.putExtra("topic", topic);
        activity.startActivity(intent);
    }

    public static void showMessage(Context context, int title, int message) {
        // Both string ids are resolved through the static res, so onCreate must have run; context
        // only owns the dialog.
        showMessage(context, res.getString(title), res.getString(message));
    }

    public static void showMessage(Context context, String title, String message) {
        // The single OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showInfo(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void resetError() {
        // Both error fields are cleared together; getLocation sets errorThrowable without setting
        // a message.
        errorMessage = null;
        errorThrowable = null;
    }

    /**
     * Looks up the task (own, then shared by project, then shared by all), the project (own, then
     * shared) and the client of dt. The rate is the first non-zero one of task, project and
     * client; the status is the first default state: 2 gives non-billable, 3 billable.
     */
    public static void getDefaults(DatTime dt) {
        // Each lookup widens one level: first with an empty client, then with an empty client and
        // an empty project.
        datTask = db.getTask(dt.client, dt.project, dt.task);
        if (datTask == null) datTask = db.getTask("", dt.project, dt.task);
        if (datTask == null) datTask = db.getTask("", "", dt.task);
        DatProject project = db.getProject(dt.client, dt.project);
        if (project == null) project = db.getProject("", dt.project);
        DatClient client = db.getClient(dt.client);
        // Both arrays run task, project, client, so the loop below gives the most specific level
        // priority; a missing level counts as 0, which is neither a rate nor a default state.
        int[] rates = {datTask == null ? 0 : datTask.rate, project == null ? 0 : project.rate, client == null ? 0 : client.rate};
        int[] states = {datTask == null ? 0 : datTask.state, project == null ? 0 : project.state, client == null ? 0 : client.state};
        // Reset on every call so values from the previous entry cannot carry over.
        defaultRate = 0;
        defaultStatus = -1;
        for (int i = 0; i < 3; i++) {
            // Example: task rate 0, project 50, client 40 gives 50; the task's 0 is passed over
            // and the client's 40 is never reached. If all three are 0, the result stays 0.
            if (defaultRate == 0) defaultRate = rates[i];
            // Only states 2 and 3 count, and the first such level wins. Task state 0, project 3,
            // client 2 gives STATUS_BILLABLE from the project; if no level qualifies,
            // defaultStatus stays -1.
            if (defaultStatus < 0 && (states[i] == 2 || states[i] == 3)) {
                defaultStatus = states[i] == 2 ? DatTime.STATUS_NON_BILLABLE : DatTime.STATUS_BILLABLE;
            }
        }
    }

    /**
     * The last known position as a "GEO latitude,longitude" note line, or null.
     */
    public static String getLocation() {
        try {
            LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is asked only when GPS has no last fix.
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Coordinates use Double's default text form, so latitude 48.1 and longitude 11.5 give
            // "GEO 48.1,11.5".
            if (loc != null) return "GEO " + loc.getLatitude() + "," + loc.getLongitude();
        } catch (Throwable t) {
            // Any failure, such as a missing location permission, is kept in errorThrowable and
            // returns null, the same result as having no fix.
            errorThrowable = t;
        }
        return null;
    }

    /**
     * The saved timer rows, each the whole stored entry while it is in the database, then the new
     * work (-1) and new travel (-2) rows.
     */
    public Vector<DatTime> loadTimers() {
        Vector<DatTime> list = new Vector<DatTime>();
        SharedPreferences p = getSharedPreferences(Files.TIMER_SETTINGS, Context.MODE_PRIVATE);
        // Keys run timer0, timer1 and so on, and reading stops at the first missing index, so rows
        // after a gap are not loaded.
        for (int i = 0; p.contains("timer" + i); i++) {
            // Limit -1 keeps trailing empty fields, so an entry with an empty note still splits
            // into the nine fields v[0] to v[8].
            String[] v = p.getString("timer" + i, "").split("\t", -1);
            DatTime dt = new DatTime();
            dt.fromDate = Integer.parseInt(v[0]);
            dt.fromTime = Integer.parseInt(v[1]);
            dt.toTime = Integer.parseInt(v[2]);
            dt.type = Integer.parseInt(v[3]);
            dt.status = Integer.parseInt(v[4]);
            dt.client = v[5];
            dt.project = v[6];
            dt.task = v[7];
            // Reverses saveTimers, which writes each newline of the note as a backslash.
            dt.note = v[8].replace("\\", "\n");
            DatTime stored = null;
            // Searches the entries getTimes returns for this client, project and task on the row's
            // date; one with the same start time replaces the parsed row and brings its rowid and
            // stored fields. With several matches, the last one wins.
            for (DatTime t : db.getTimes(dt.client, dt.project, dt.task, dt.fromDate, dt.fromDate, 0, false)) {
                if (t.fromTime == dt.fromTime) stored = t;
            }
            // A row with no stored match keeps only the nine parsed fields.
            list.add(stored != null ? stored : dt);
        }
        // Two blank rows follow, with rowid -1 and -2; saveTimers skips them because their rowid
        // is negative.
        for (long rowid = -1; rowid >= -2; rowid--) {
            DatTime dt = new DatTime();
            dt.rowid = rowid;
            list.add(dt);
        }
        return list;
    }

    public void saveTimers(Vector<DatTime> list) {
        SharedPreferences.Editor e = getSharedPreferences(Files.TIMER_SETTINGS, Context.MODE_PRIVATE).edit();
        // n counts the rows written, so kept rows are renumbered from timer0 without gaps.
        int n = 0;
        for (DatTime dt : list) {
            // Rows with a negative rowid are skipped, and at most maxTimers rows are written; with
            // maxTimers 10 and twelve kept rows, the last two are dropped.
            if (dt.rowid < 0 || n >= maxTimers) continue;
            e.putString("timer" + n++, dt.fromDate + "\t" + dt.fromTime + "\t" + dt.toTime + "\t" + dt.type + "\t" + dt.status
                + "\t" + dt.client + "\t" + dt.project + "\t" + dt.task + "\t" + dt.note.replace("\n", "\\"));
        }
        // Keys left over from a longer earlier list are removed from index n upward, checked
        // against the stored file rather than the editor. Removal stops at the first index not
        // present; for example, with five rows stored and three written, timer3 and timer4 are
        // removed.
        for (SharedPreferences p = getSharedPreferences(Files.TIMER_SETTINGS, Context.MODE_PRIVATE); p.contains("timer" + n); n++) {
            e.remove("timer" + n);
        }
        // commit writes synchronously, so a loadTimers right after this sees the new rows.
        e.commit();
    }

    /**
     * Unless multiple timers may run, stops every other running entry of the timer list now.
     */
    public void stopTimer(DatTime dt) {
        if (multipleTimers) return;
        // Keeps only the last eight decimal digits of Format.getDateTimeNow(), so the value fits
        // the int toTime field.
        int now = (int) (Format.getDateTimeNow() % 100000000L);
        for (DatTime t : loadTimers()) {
            // A candidate must be stored (rowid > 0), running (start equal to end) and not dt
            // itself; dt is recognised by its date and start time, not by rowid.
            if (t.rowid > 0 && t.fromTime == t.toTime && !(t.fromDate == dt.fromDate && t.fromTime == dt.fromTime)) {
                // The entry is re-read from the database so the update starts from its current
                // stored fields; minutes is recomputed after the end time changes.
                DatTime stored = db.getTime(t.rowid);
                stored.toTime = now;
                stored.minutes = stored.getMinutes();
                db.updateTime(stored);
            }
        }
    }

    public void createNotificationChannel() {
        // The channel is created only on API 26 and later, where channels exist, and only when
        // absent, so later calls find it and do nothing. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= 26 && notificationMgr.getNotificationChannel(CHANNEL) == null) {
            notificationMgr.createNotificationChannel(new NotificationChannel(CHANNEL,
                res.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows an ongoing notification for the running entry dt; null clears it.
     */
    public void setNotification(DatTime dt) {
        if (dt == null) {
            notificationMgr.cancel(NOTIFICATION_TIMER);
            return;
        }
        // On API 26 and later the channel must exist before notify is called.
        createNotificationChannel();
        Intent intent = new Intent();
        // Tapping the notification opens the activity named by the actMain setting.
        intent.setClassName(this, actMain);
        // Ongoing, so the user cannot swipe it away; only a cancel call removes it.
        notificationMgr.notify(NOTIFICATION_TIMER, new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_hours_48)
            .setContentTitle(res.getString(R.string.started) + " " + Format.formatTime(dt.fromTime))
            .setContentText(dt.client + " - " + dt.project + " - " + dt.task)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
            .setOngoing(true)
            .build());
    }

    public static void cancelNotification(DatTime dt) {
        // Cancels only when dt is a running entry, meaning its start equals its end; a null or
        // finished dt leaves the notification as it is.
        if (dt != null && dt.fromTime == dt.toTime) notificationMgr.cancel(NOTIFICATION_TIMER);
    }
}
