package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: every test starts at ActIntro and agrees to the licence.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Starts the launcher activity, agrees to the licence and returns the main screen. */
    protected Activity startApp() {
        ActivityController<ActIntro> intro = Robolectric.buildActivity(ActIntro.class,
            new Intent(Intent.ACTION_MAIN).setClassName(app(), "com.zalsara.hours.ActIntro")).setup();
        idle();
        if (!Main.licenseAgreed) {
            ActLicense license = next(ActLicense.class);
            license.findViewById(R.id.buttonOk).performClick();
            shadowOf(intro.get()).receiveResult(license.getIntent(), shadowOf(license).getResultCode(), null);
        }
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertNotNull(main);
        return Robolectric.buildActivity(activityClass(main), main).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the app started last, created and resumed. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to its parent. */
    protected static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of all text views in a row of a list, joined. */
    protected static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return texts(view);
    }

    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    protected static List<String> rows(ListView list) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(row(list, i));
        return result;
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
