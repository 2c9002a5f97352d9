/*
 * Draws the home screen widget from the current timer record. Both an ACTION_UPDATE broadcast,
 * sent by update, and a system update request lead to updateViews, which reads the timer from the
 * database, picks title, colour, message and tap target, and pushes one RemoteViews to every
 * placed instance.
 */
package com.zalsara.hours;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home screen widget showing the state of the timer
 */
public class Widget extends AppWidgetProvider {
    public static final String ACTION_UPDATE = "com.zalsara.hours.Widget.ACTION_UPDATE";
    private static int count;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call runs first so the standard widget broadcasts still reach onUpdate;
        // ACTION_UPDATE is handled on top of that.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d("gbaHours", "Widget.onReceive " + action);
        // Broadcasts without an action are ignored rather than failing on equals.
        if (action != null && action.equals(ACTION_UPDATE)) {
            updateViews(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        count = appWidgetIds.length;
        Log.d("gbaHours", "Widget.onUpdate " + count);
        updateViews(context);
    }

    public void updateViews(Context context) {
        Log.d("gbaHours", "Widget.updateViews");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // A null result means no timer record exists, so the widget offers a plain start that
        // opens the main activity.
        DatTime dat = Main.db.getTime();
        Intent intent;
        
        //Check whether the timer was started
        if (dat == null) {
            //no timer active start button
            views.setTextViewText(R.id.title, Main.res.getString(R.string.start));
            views.setTextColor(R.id.title, 0xFF404040);
            views.setTextViewText(R.id.message, "");
            intent = new Intent();
            intent.setClassName(context, Main.actMain);
        } else {
            //Is Timer started or stopped ?
            if (dat.fromTime == dat.toTime) {
                //Timer started
                views.setTextViewText(R.id.title, Main.res.getString(R.string.stopTimer));
                views.setTextColor(R.id.title, 0xFFFF1010);
                views.setTextViewText(R.id.message, Main.res.getString(R.string.started) + ' ' + Format.formatTime(dat.fromTime));
                intent = new Intent(context, ActItem.class);
                intent.setAction(Intent.ACTION_PICK);
            } else {
                //no timer active start button
                views.setTextViewText(R.id.title, Main.res.getString(R.string.startTimer));
                views.setTextColor(R.id.title, 0xFF000000);
                views.setTextViewText(R.id.message, Main.res.getString(R.string.active) + ' ' + Format.formatDate(dat.fromDate));
                intent = new Intent();
                intent.setClassName(context, Main.actMain);
            }
        }

        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));
        // Updating by component name rather than by id refreshes every instance with the same
        // views.
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, Widget.class), views);

    }

    /**
     * Sends an explicit broadcast to this provider so any caller can refresh the widget after the
     * timer changes.
     */
    public static void update(Context context) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(ACTION_UPDATE);
        context.sendBroadcast(intent);
    }
}
