package com.bririra.batmon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class PowerBlackTest {

    private Application app;
    private ShadowAppWidgetManager host;
    private int widgetId;

    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = host.createWidget(PowerBlack.class, R.layout.appwidget_provider);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PowerBlack.UpdateService.class, started).create().startCommand(0, 1);
    }

    private void battery(int level, int status) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra("level", level);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        app.sendStickyBroadcast(i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        View v = host.getViewFor(widgetId);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetFollowsTheBattery() {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("80%", text(R.id.appwidget_text));
        assertEquals("21 hrs", text(R.id.appwidget_time));
    }
}
