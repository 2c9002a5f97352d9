/*
 * Drives the settings, theme and help screens through Robolectric, using the shared helpers to
 * press menus and buttons and to step into the next started activity. The first test checks that
 * chosen settings are stored, survive a reload through getSettings and take effect in formatting.
 * The second checks that the timer screen fills its list again after a theme change rebuilds it.
 * The third checks that every screen has a help page and that help links to the licence and
 * version screens.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;

public class SettingsHelpTest extends AppTest {

    @Test
    public void settingsAreKeptAndThemeChangeRecreatesCaller() {
        ActMain main = (ActMain) startApp();
        menu(main, R.string.settings);
        ActSettings settings = next(ActSettings.class);
        ((Spinner) settings.findViewById(R.id.spinnerRounding)).setSelection(6);
        ((Spinner) settings.findViewById(R.id.spinnerDecimalPoint)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinnerTheme)).setSelection(4);
        click(settings, R.id.buttonOk);
        // Pressing OK is expected to finish settings with result code 4. Handing that result back
        // to the main screen destroys it, as a theme change rebuilds the caller.
        assertEquals(4, shadowOf(settings).getResultCode());
        back(main, settings);
        assertTrue(main.isDestroyed());

        // The statics are cleared by hand so that getSettings must reload the chosen values from
        // storage, and the comma then shows in formatted amounts.
        Main.roundingMode = 0;
        Main.decimalPoint = ".";
        Main.theme = 0;
        Main.main.getSettings();
        assertEquals(6, Main.roundingMode);
        assertEquals(",", Main.decimalPoint);
        assertEquals(4, Main.theme);
        assertEquals("1,50", Format.formatDecimal(150, 2));
    }

    @Test
    public void timerScreenIsFilledAgainAfterAThemeChange() {
        ActMain main = (ActMain) startApp();
        click(main, R.id.timer);
        ActTimer timer = next(ActTimer.class);
        menu(timer, R.string.settings);
        ActSettings settings = next(ActSettings.class);
        ((Spinner) settings.findViewById(R.id.spinnerTheme)).setSelection(1);
        click(settings, R.id.buttonOk);
        back(timer, settings);
        // After the rebuild, the timer list again has its 2 rows and the total shows 0:00.
        assertEquals(2, list(timer).getAdapter().getCount());
        assertEquals("0:00", text(timer, R.id.total));
    }

    @Test
    public void everyScreenHasItsHelpPage() throws Exception {
        Activity main = startApp();
        String[] topics = {"ActMain", "ActTimer", "ActItem", "ActItems", "ActTotals", "ActClients", "ActClient",
            "ActProjects", "ActProject", "ActTasks", "ActTask", "ActSettings", "ActExport", "ActImport", "index"};
        for (String topic : topics) {
            // Each topic must exist as an HTML asset under the help folder and start with a
            // non-zero byte. read returns -1 on an empty file, which fails the check.
            InputStream in = app().getAssets().open(app().getString(R.string.helpDir) + "/" + topic + ".html");
            assertTrue(topic, in.read() > 0);
            in.close();
        }
        menu(main, R.string.help);
        // The help menu starts the help screen with the current screen's name as topic, and the
        // page loads the matching asset URL.
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals("ActMain", help.getStringExtra("topic"));
        ActHelp page = Robolectric.buildActivity(ActHelp.class, help).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/help/ActMain.html", shadowOf(web).getLastLoadedUrl());

        // The help screen's first menu item opens the licence. The second carries a VIEW intent
        // that opens the intro screen showing the version.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertEquals("com.zalsara.hours.ActLicense", menu.getItem(0).getIntent().getComponent().getClassName());
        Intent version = menu.getItem(1).getIntent();
        assertEquals(Intent.ACTION_VIEW, version.getAction());
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, version).setup().get();
        idle();
        assertTrue(text(intro, R.id.textVersion).startsWith("Hours 1.0"));
        ActLicense license = Robolectric.buildActivity(ActLicense.class, menu.getItem(0).getIntent()).setup().get();
        assertTrue(license.findViewById(R.id.buttonOk).isShown());
    }
}
