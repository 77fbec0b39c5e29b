/*
 * Checks the app's start: the splash activity hands over to MainActivity and finishes,
 * MainActivity opens on the intro screen, and back pressed there ends the app.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The splash screen, the intro screen, and back pressed on the intro screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityAndFinishes() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Robolectric records the intent the splash started; its component must name MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so back from MainActivity cannot return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void introScreenShowsIntroAndConnectOnly() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TextView intro = main.findViewById(R.id.connWizardIntro);
        // The intro text must come from the conn_wizard_intro string resource.
        assertEquals(main.getString(R.string.conn_wizard_intro), intro.getText().toString());
        ConnectWizardTest.assertIntroScreen(main);
    }

    @Test
    public void backOnIntroScreenFinishesAndKillsTheProcess() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // On the intro screen, unlike on the result page, back finishes the activity and also
        // kills the process, which ShadowProcess records for the app's own pid.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
