/*
 * Places the widget through Robolectric's app-widget host and feeds it sticky battery broadcasts
 * and clock jumps. It then reads the remote views the update service drew. place() has the host
 * call onUpdate and starts the service that call asked for. After that, battery() and
 * minutesPass() drive redraws and calibration runs. The helpers prefs, battery, idle, look and
 * assertStored are package-visible so DialogActivityTest can use them through an instance.
 */
package com.bririra.batmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget as the home screen places it: Robolectric's app-widget manager is the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class PowerBlackTest {

    /**
     * The status used for ordinary drain; charging and full statuses are sent inline where a test
     * needs them.
     */
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    /**
     * Robolectric's application, reset for each test; the preferences, broadcasts and started
     * services all go through it.
     */
    Application app;
    ShadowAppWidgetManager host;
    /**
     * Set only by place(), so widget() and the view helpers need place() to have run first.
     */
    int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences must open on later targets too, which refuse world-writable files.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(PowerBlack.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Places the widget: the host calls onUpdate, and the service it asked for is started. */
    void place() {
        // Creating the widget makes the host call the provider's onUpdate, which asks to start the
        // update service.
        widgetId = host.createWidget(PowerBlack.class, R.layout.appwidget_provider);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the request to start a service, so the service is built from
        // that intent and its start command is run here.
        Robolectric.buildService(PowerBlack.UpdateService.class, started).create().startCommand(0, 1);
    }

    void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sent sticky so a receiver that registers afterwards still receives the latest level and
        // status.
        app.sendStickyBroadcast(intent);
        // Delivers the broadcast, which makes the service redraw before the assertions read the
        // views.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View widget() {
        return host.getViewFor(widgetId);
    }

    String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    int image(int id) {
        // The resource id the drawable was created from tells which band or bar image the widget
        // is showing.
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The theme's look: glow has edge images; the others tell apart by their background. */
    String look() {
        // Only the glow layout has edge image views. The other layouts differ by background
        // colour, and the transparent one has no background.
        if (widget().findViewById(R.id.apptop) != null) {
            return "glow";
        }
        ColorDrawable background = (ColorDrawable) widget().findViewById(R.id.dlglay).getBackground();
        return background == null ? "none" : Integer.toHexString(background.getColor());
    }

    @Test
    public void placedWidgetFollowsTheBattery() {
        place();
        battery(80, DISCHARGING);
        assertEquals("80%", text(R.id.appwidget_text));
        // The expected texts match level times the constant in minutes. At 80% with a constant of
        // 16, that is 1280 minutes, about 21.3 hours, shown as "21 hrs".
        assertEquals("21 hrs", text(R.id.appwidget_time));
        assertEquals(R.drawable.g, image(R.id.appimg));
    }

    @Test
    public void timeLeftFormsAndColourBands() {
        prefs().edit().putFloat("constant", 5.3f).commit();
        place();
        int[] levels = {11, 25, 26, 47, 60, 61};
        // With constant 5.3: 11% gives 58.3 min, shown as "58 min"; 25% gives 132.5 min, shown as
        // "2:12"; 60% gives 318 min, shown as "5 hrs". So hour-and-minute form appears between
        // these two.
        String[] times = {"58 min", "2:12", "2:17", "4:09", "5 hrs", "5 hrs"};
        // The pairs 25/26 and 60/61 fix both band edges: red up to 25%, orange from 26% to 60%,
        // green from 61%.
        int[] bands = {R.drawable.r, R.drawable.r, R.drawable.o, R.drawable.o, R.drawable.o,
                R.drawable.g};
        for (int i = 0; i < levels.length; i++) {
            battery(levels[i], DISCHARGING);
            assertEquals(levels[i] + "%", text(R.id.appwidget_text));
            assertEquals(times[i], text(R.id.appwidget_time));
            assertEquals(bands[i], image(R.id.appimg));
        }
        battery(90, BatteryManager.BATTERY_STATUS_CHARGING);
        // Charging and full both replace the time with CHRG, while the level text still shows.
        assertEquals("CHRG", text(R.id.appwidget_time));
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("CHRG", text(R.id.appwidget_time));
        assertEquals("100%", text(R.id.appwidget_text));
    }

    void assertStored(float constant, float sum, int count) {
        assertEquals(constant, prefs().getFloat("constant", -1), 0.001f);
        assertEquals(sum, prefs().getFloat("sum", -1), 0.001f);
        assertEquals(count, prefs().getInt("count", -1));
    }

    void minutesPass(long minutes) {
        // Advances the main looper's clock, so the service sees that many minutes pass between two
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /**
     * The constant is the mean sum divided by count. A run counts only once it has dropped 26
     * points, and its minutes per point join the sum.
     */
    @Test
    @Config(instrumentedPackages = "com.bririra.batmon")
    public void calibrationRunJoinsTheRunningMean() {
        prefs().edit().putFloat("constant", 20).putFloat("sum", 40).putInt("count", 2).commit();
        place();
        battery(26, DISCHARGING);      // no run starts at 26% or below
        minutesPass(130);
        battery(0, DISCHARGING);
        assertStored(20, 40, 2);

        battery(80, DISCHARGING);      // a run starts
        minutesPass(130);
        battery(55, DISCHARGING);      // a drop of 25 does not end it
        assertStored(20, 40, 2);
        battery(54, DISCHARGING);      // 130 min over 26 points: 5 min per %, mean (40 + 5) / 3
        assertStored(15, 45, 3);
        // The new mean applies at once: 54% times 15 is 810 minutes, about 13.5 hours, shown as
        // "13 hrs".
        assertEquals("13 hrs", text(R.id.appwidget_time));

        battery(90, DISCHARGING);      // no new run until charging arms it
        minutesPass(104);
        battery(60, DISCHARGING);
        assertStored(15, 45, 3);
        battery(90, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(90, DISCHARGING);
        minutesPass(104);
        battery(64, DISCHARGING);      // 104 min over 26 points: 4, mean 49 / 4
        assertStored(12.25f, 49, 4);
    }

    @Test
    public void schemePicksTheLayout() {
        place();
        // Indexed by scheme 0 to 6, giving background colours in hex, none for no background, and
        // glow for schemes 5 and 6.
        String[] looks = {"80000000", "ff181818", "ffffffff", "none", "ffb8c0c8", "glow", "glow"};
        for (int scheme = 0; scheme < looks.length; scheme++) {
            prefs().edit().putInt("scheme", scheme).commit();
            battery(80, DISCHARGING);
            assertEquals("scheme " + scheme, looks[scheme], look());
            assertEquals("80%", text(R.id.appwidget_text));
        }
    }

    @Test
    public void roundBarStyleUsesTheBarImages() {
        prefs().edit().putBoolean("bar", false).commit();
        place();
        int[] levels = {80, 40, 20};
        // With bar false, the same 61-and-up and 26-to-60 bands pick bar images instead of the
        // square ones.
        int[] bars = {R.drawable.green_bar, R.drawable.amber_bar, R.drawable.red_bar};
        for (int i = 0; i < levels.length; i++) {
            battery(levels[i], DISCHARGING);
            assertEquals(bars[i], image(R.id.appimg));
        }
    }

    int[] edges() {
        return new int[] {image(R.id.apptop), image(R.id.appleft), image(R.id.appright),
                image(R.id.appbottom)};
    }

    @Test
    public void glowThemeColoursItsEdgesAndShowsFull() {
        prefs().edit().putInt("scheme", 5).putFloat("constant", 2).commit();
        place();
        battery(20, DISCHARGING);
        assertArrayEquals(new int[] {R.drawable.tr, R.drawable.lr, R.drawable.rr, R.drawable.br},
                edges());
        // 20% with constant 2 gives 40 minutes; glow shows it as "40 m", not "40 min".
        assertEquals("40 m", text(R.id.appwidget_time));
        battery(50, DISCHARGING);
        assertArrayEquals(new int[] {R.drawable.ta, R.drawable.la, R.drawable.ra, R.drawable.ba},
                edges());
        battery(100, DISCHARGING);
        assertArrayEquals(new int[] {R.drawable.tg, R.drawable.lg, R.drawable.rg, R.drawable.bg},
                edges());
        // Glow shows FULL only at 100%; at 99% it returns to a percentage.
        assertEquals("FULL", text(R.id.appwidget_text));
        battery(99, DISCHARGING);
        assertEquals("99%", text(R.id.appwidget_text));
    }

    @Test
    public void tapOpensTheSettings() {
        place();
        battery(80, DISCHARGING);
        widget().findViewById(R.id.dlglay).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void settingsBroadcastRedrawsWithTheSavedTheme() {
        place();
        battery(80, DISCHARGING);
        prefs().edit().putInt("scheme", 1).putBoolean("bar", false).commit();
        // The settings broadcast alone triggers a redraw, and the redraw uses the last battery
        // level with the newly saved scheme and bar.
        app.sendBroadcast(new Intent(PowerBlack.BATTERY_INFO));
        idle();
        assertEquals("ff181818", look());
        assertEquals(R.drawable.green_bar, image(R.id.appimg));
    }

    @Test
    public void removingTheLastWidgetStopsTheService() {
        place();
        // Delivers the last-widget-removed action straight to the placed provider instance.
        host.getAppWidgetProviderFor(widgetId).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(new ComponentName(app, PowerBlack.UpdateService.class), stopped.getComponent());
        // The service is stopped exactly once; a second stop request would be recorded here.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
