/*
 * Drives the widget's settings screen the way a user does: opening it, clicking theme and bar
 * buttons, confirming a reset, then pressing OK or leaving. It reuses a PowerBlackTest instance
 * for the preferences, the placed widget and the looper, so the two suites share one setup path.
 * Each test first puts state into preferences, then opens the activity so it reads that state. It
 * then checks what OK writes back, what the widget redraws to, and which toast appears.
 */
package com.bririra.batmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bririra.batmon.PowerBlackTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened as the widget's tap opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class DialogActivityTest {

    /**
     * Held as a plain instance, not a test class, so its helpers and host shadow are available
     * here. Its setUp must run before any of them.
     */
    final PowerBlackTest widget = new PowerBlackTest();

    @Before
    public void setUp() {
        // Sets the application's target SDK and fetches the widget host shadow; prefs() and
        // place() depend on both.
        widget.setUp();
    }

    SharedPreferences prefs() {
        return widget.prefs();
    }

    DialogActivity open(Intent intent) {
        // A null intent opens the screen directly; a tap-made intent opens it as the widget does.
        // setup() runs create, start and resume, so the buttons already show the saved state.
        DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // Runs work the activity posted to the main looper, so later assertions see a settled
        // screen.
        idle();
        return screen;
    }

    static void click(DialogActivity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static int textColor(DialogActivity screen, int id) {
        return ((Button) screen.findViewById(id)).getCurrentTextColor();
    }

    static boolean checked(DialogActivity screen, int id) {
        return ((RadioButton) screen.findViewById(id)).isChecked();
    }

    /**
     * With empty preferences the trans button has white text and square is checked. White text
     * marks the selected theme button throughout these tests.
     */
    @Test
    public void openingShowsTheSavedThemeAndBarStyle() {
        DialogActivity screen = open(null);
        assertEquals(Color.WHITE, textColor(screen, R.id.trans));
        assertTrue(checked(screen, R.id.square));
        assertFalse(checked(screen, R.id.round));

        // Committed before reopening, because the screen reads preferences only when it is
        // created.
        prefs().edit().putInt("scheme", 3).putBoolean("bar", false).commit();
        screen = open(null);
        assertEquals(Color.WHITE, textColor(screen, R.id.invis));
        assertFalse(textColor(screen, R.id.trans) == Color.WHITE);
        assertFalse(checked(screen, R.id.square));
        assertTrue(checked(screen, R.id.round));
    }

    @Test
    public void okSavesTheChoiceAndTheWidgetRedrawsInIt() {
        widget.place();
        widget.battery(80, PowerBlackTest.DISCHARGING);
        // No constant is written here; the later assertStored shows OK leaves this sum and count
        // untouched.
        prefs().edit().putFloat("sum", 24).putInt("count", 2).commit();
        widget.widget().findViewById(R.id.dlglay).performClick();
        // Opens the activity with the intent that the widget's tap recorded, so it opens exactly
        // as it does from the home screen.
        DialogActivity screen = open(shadowOf(widget.app).getNextStartedActivity());

        click(screen, R.id.glow);
        click(screen, R.id.round);
        assertEquals(Color.WHITE, textColor(screen, R.id.glow));
        // Once glow is chosen, trans drops from white to dark grey, so only one theme button is
        // marked.
        assertEquals(Color.DKGRAY, textColor(screen, R.id.trans));
        assertFalse(checked(screen, R.id.square));
        assertTrue(checked(screen, R.id.round));
        click(screen, R.id.ok);

        // Pressing OK stores glow as scheme 5 and round as bar false, and the widget then redraws
        // with glow's edge images.
        assertEquals(5, prefs().getInt("scheme", -1));
        assertFalse(prefs().getBoolean("bar", true));
        widget.assertStored(16, 24, 2);
        assertTrue(screen.isFinishing());
        assertEquals("glow", widget.look());
    }

    @Test
    public void okSendsNoRedrawBeforeAnyBatteryBroadcast() {
        // No widget is placed and no battery broadcast has arrived, so OK has nothing to redraw.
        DialogActivity screen = open(null);
        click(screen, R.id.gloss);
        click(screen, R.id.ok);
        assertEquals(1, prefs().getInt("scheme", -1));
        // Starting from empty preferences, after OK the constant reads 16 and sum and count read
        // 0.
        widget.assertStored(16, 0, 0);
        for (Intent sent : shadowOf(widget.app).getBroadcastIntents()) {
            assertFalse(PowerBlack.BATTERY_INFO.equals(sent.getAction()));
        }
        assertTrue(screen.isFinishing());
    }

    void storeCalibration() {
        prefs().edit().putFloat("constant", 12).putFloat("sum", 24).putInt("count", 2).commit();
    }

    /**
     * Clicks reset and returns the confirmation dialog after checking that it shows the warning
     * text.
     */
    AlertDialog reset(DialogActivity screen) {
        click(screen, R.id.reset);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Are you sure? All calibration data will be lost.",
                shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    @Test
    public void clearDataThenOkDeletesTheCalibration() {
        storeCalibration();
        DialogActivity screen = open(null);
        reset(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button only marks the data for deletion; the stored values stay until OK is
        // pressed.
        widget.assertStored(12, 24, 2);
        click(screen, R.id.ok);
        // OK performs the deletion: the constant returns to 16, sum and count to 0, and a toast
        // confirms it.
        widget.assertStored(16, 0, 0);
        assertEquals("Calibration data deleted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelOrLeavingWithoutOkKeepsTheCalibration() {
        storeCalibration();
        DialogActivity screen = open(null);
        AlertDialog confirm = reset(screen);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        click(screen, R.id.ok);
        widget.assertStored(12, 24, 2);
        // No toast appears, which shows the negative button left nothing pending for OK to act on.
        assertNull(ShadowToast.getTextOfLatestToast());

        screen = open(null);
        reset(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming and then finishing without OK discards the pending reset.
        screen.finish();
        widget.assertStored(12, 24, 2);
    }
}
