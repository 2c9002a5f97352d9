/*
 * Checks the start sequence through the intro and licence screens. An agreed licence leads to the
 * main screen and is stored, and a declined one closes the intro and stores the refusal.
 */
package com.zalsara.hours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    /** The start as README's start command runs it: prints what the main screen shows. */
    @Test
    public void startShowsMainScreen() {
        Activity main = startApp();
        assertTrue(main instanceof ActMain);
        System.out.println("Title: " + main.getTitle());
        System.out.println("Screen: " + texts(main.getWindow().getDecorView()));
        assertEquals("Hours: Entries", main.getTitle().toString());
        assertTrue(Main.licenseAgreed);
    }

    @Test
    public void declinedLicenseLeavesAppClosed() {
        ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
        idle();
        ActLicense license = next(ActLicense.class);
        license.findViewById(R.id.buttonCancel).performClick();
        // Robolectric does not pass activity results back by itself, so the licence's result is
        // handed to the intro by hand.
        shadowOf(intro).receiveResult(license.getIntent(), shadowOf(license).getResultCode(), null);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The stored flag is read with a default of true, so false proves the refusal was written.
        assertFalse(app().getSharedPreferences("com.zalsara.hours", 0).getBoolean("licenseAgreed", true));
    }

    @Test
    public void agreedLicenseIsKeptForTheNextStart() {
        startApp();
        // Clearing the static and reloading shows that the agreement comes from the stored
        // preferences. A new intro then goes straight to the main screen.
        Main.licenseAgreed = false;
        Main.main.getSettings();
        assertTrue(Main.licenseAgreed);
        Robolectric.buildActivity(ActIntro.class).setup();
        idle();
        assertEquals("com.zalsara.hours.ActMain", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
