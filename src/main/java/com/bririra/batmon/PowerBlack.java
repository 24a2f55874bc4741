/*
 * Drives a home-screen battery widget. The provider only starts UpdateService on each update and
 * stops it when widgets are disabled; the service does everything else. It listens for system
 * battery broadcasts and derives a level text, a colour band and an estimated time left. It also
 * learns a minutes-per-percent rate from each unplugged drop of more than 25 points. Each redraw
 * goes through buildUpdate, which rereads theme, bar style and rate from the preferences
 * DialogActivity writes, picks one of six layouts and adds a click that opens DialogActivity.
 */
package com.bririra.batmon;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * AppWidget provider for the battery monitor widget; the work is done by UpdateService.
 */
public class PowerBlack extends AppWidgetProvider {

    /**
     * Shared with DialogActivity; both must name the same preferences file.
     */
    public static final String PREFS_NAME = "powerwpref";
    static final String BATTERY_INFO = "com.bririra.intent.action.BATTERY_INFO";

    /**
     * Each update request just starts the service again; drawing happens there.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, UpdateService.class));
    }

    @Override
    public void onDisabled(Context context) {
        // Stopping the service runs its onDestroy, which drops both receivers.
        context.stopService(new Intent(context, UpdateService.class));
    }

    /**
     * Holds all widget state in fields between broadcasts, so one started instance must stay alive
     * for the estimate and calibration run to continue.
     */
    public static class UpdateService extends Service {

        long start;
        protected long end;
        protected float totaltime;
        protected float newtime;

        public long prevtime;
        public int changeb;
        float changet;
        protected float sumx;

        float[] sum = new float[10];

        public int j = 0;
        public int status = 0;         // status extra of the last battery broadcast

        public String levelText;       // level text shown on the widget

        public int prevlevel = 0;
        public int band = 0;           // colour band: 0 green, 1 amber, 2 red
        public boolean gotData = false;
        public boolean checkt = false;
        public boolean fstrun = true;
        public boolean ready = false;
        public boolean initial = true;
        public int count = 1;          // number of calibration runs averaged into chrgconst

        int layoutId;

        float avg;
        float avgold;
        float tot;
        float timeleft;      // the projected time for battery remaining, in minutes

        public int corr = 0;

        protected boolean chrging;
        protected boolean firstcheck = true;
        protected int startlev = 0;
        protected float chrgconst = 21;   // discharge rate in min / %
        protected boolean calculated = false;
        protected boolean full = false;
        protected boolean glow;
        protected boolean bar = true;

        /** If true, use the latest measured rate instead of the averaged constant. */
        protected boolean realtime = false;

        public int theme;

        /**
         * Rebuilds from the current fields without new battery data; used when DialogActivity
         * saves new settings.
         */
        private BroadcastReceiver mBatteryInfoReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BATTERY_INFO.equals(action)) {
                    RemoteViews views = buildUpdate(context);
                    ComponentName thisWidget = new ComponentName(context, PowerBlack.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    appWidgetManager.updateAppWidget(thisWidget, views);
                }
            }
        };

        /**
         * Updates status, calibration, time left, band and level text from each battery broadcast,
         * then redraws.
         */
        private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // A missing level reads as 0, which gives band 2 and zero time left.
                    int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                    status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

                    // Charging or full reopens calibration, so the next discharge starts a new
                    // run.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        firstcheck = true;   // ensure the next unplug starts fresh
                    }
                    if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        firstcheck = true;
                    }

                    // While firstcheck is true, a discharging broadcast at or below 26% leaves it
                    // pending; the first one above 26% records start time and level.
                    if (firstcheck) {
                        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                            chrging = true;
                            corr = 0;
                        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                            chrging = true;
                            corr = 0;
                        } else {
                            chrging = false;
                            if (rawlevel > 26) {   // calibrate only when starting above 26%
                                // start a new calibration run
                                start = System.currentTimeMillis();
                                startlev = rawlevel;
                                firstcheck = false;
                                calculated = false;
                            }
                        }
                    }

                    // Finishes a run once the level falls more than 25 points below the start.
                    // Example: start 90, level 64 after 130 min gives 130 / 26 = 5 min per %. With
                    // stored sum 10 and count 1 this makes count 2, sum 15 and rate 7.5. With
                    // startlev still 0 the bound is -25, so nothing is computed.
                    if (!calculated && rawlevel < (startlev - 25)) {
                        end = System.currentTimeMillis();
                        totaltime = ((float) (end - start)) / 60000;
                        newtime = totaltime / (startlev - rawlevel);

                        count++;
                        sumx += newtime;
                        chrgconst = sumx / count;

                        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putFloat("constant", chrgconst);
                        editor.putFloat("sum", sumx);
                        editor.putInt("count", count);
                        editor.putInt("theme", theme);
                        editor.putBoolean("bar", bar);
                        // Saved at once, because buildUpdate below rereads constant from the file
                        // and would otherwise overwrite the new rate.
                        editor.commit();

                        // Blocks further runs until charging or full sets firstcheck again.
                        calculated = true;
                    }

                    // Minutes left are level times rate, for example 40% at 7.5 min per % gives
                    // 300.
                    if (realtime) {
                        timeleft = rawlevel * newtime;
                    } else {
                        timeleft = rawlevel * chrgconst;
                    }

                    // 61 to 100 is band 0, 26 to 60 band 1, 25 and below band 2.
                    if (rawlevel > 60) {
                        band = 0;
                    } else if (rawlevel > 25) {
                        band = 1;
                    } else {
                        band = 2;
                    }

                    if (rawlevel == 100) {
                        full = true;
                    } else {
                        full = false;
                    }

                    levelText = rawlevel + "%";
                }

                // Runs on every broadcast this receiver gets, even if the action check above did
                // not match.
                RemoteViews views = buildUpdate(context);
                ComponentName thisWidget = new ComponentName(context, PowerBlack.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(thisWidget, views);
            }
        };

        @Override
        public void onStart(Intent intent, int startId) {
            // Calibration starts from stored values or 16, 0 and 0, replacing the field
            // initialisers.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            chrgconst = settings.getFloat("constant", 16);
            sumx = settings.getFloat("sum", 0);
            count = settings.getInt("count", 0);

            registerReceiver(mBatteryInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(mBatteryInfoReceiver2, new IntentFilter(BATTERY_INFO));

            // First draw uses whatever the fields hold; the sticky battery broadcast delivered
            // soon after registration redraws with real data.
            RemoteViews views = buildUpdate(this);
            ComponentName thisWidget = new ComponentName(this, PowerBlack.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(thisWidget, views);
        }

        @Override
        public void onDestroy() {
            // Stopped when the last widget is removed: its receivers go with it.
            unregisterReceiver(mBatteryInfoReceiver);
            unregisterReceiver(mBatteryInfoReceiver2);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Started only, never bound.
            return null;
        }

        /**
         * Rereads the preferences on every call so changes saved by DialogActivity apply on the
         * next redraw.
         */
        public RemoteViews buildUpdate(Context contextpass) {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            chrgconst = settings.getFloat("constant", 16);
            theme = settings.getInt("scheme", 0);
            bar = settings.getBoolean("bar", true);

            // Values 0 to 4 each pick a layout; any other value uses the glow layout and sets
            // glow.
            if (theme == 0) {
                layoutId = R.layout.appwidget_provider;
                glow = false;
            } else if (theme == 1) {
                layoutId = R.layout.appwidget_providerblk;
                glow = false;
            } else if (theme == 2) {
                layoutId = R.layout.appwidget_providerwhite;
                glow = false;
            } else if (theme == 3) {
                layoutId = R.layout.appwidget_providerinvis;
                glow = false;
            } else if (theme == 4) {
                layoutId = R.layout.appwidget_providerchrome;
                glow = false;
            } else {
                layoutId = R.layout.layk;
                glow = true;
            }

            RemoteViews views = new RemoteViews(contextpass.getPackageName(), layoutId);

            // The glow layout tints four edge images by band instead of a single bar image.
            if (glow) {
                if (band == 0) {
                    views.setImageViewResource(R.id.appbottom, R.drawable.bg);
                    views.setImageViewResource(R.id.appright, R.drawable.rg);
                    views.setImageViewResource(R.id.appleft, R.drawable.lg);
                    views.setImageViewResource(R.id.apptop, R.drawable.tg);
                } else if (band == 1) {
                    views.setImageViewResource(R.id.appbottom, R.drawable.ba);
                    views.setImageViewResource(R.id.appright, R.drawable.ra);
                    views.setImageViewResource(R.id.appleft, R.drawable.la);
                    views.setImageViewResource(R.id.apptop, R.drawable.ta);
                } else {
                    views.setImageViewResource(R.id.appbottom, R.drawable.br);
                    views.setImageViewResource(R.id.appright, R.drawable.rr);
                    views.setImageViewResource(R.id.appleft, R.drawable.lr);
                    views.setImageViewResource(R.id.apptop, R.drawable.tr);
                }
                // Replaces the field itself, so FULL stays until the next battery broadcast
                // rewrites levelText.
                if (full) {
                    levelText = "FULL";
                }
            } else if (!bar) {
                // swap the drawable used for the bar
                if (band == 0) {
                    views.setImageViewResource(R.id.appimg, R.drawable.green_bar);
                } else if (band == 1) {
                    views.setImageViewResource(R.id.appimg, R.drawable.amber_bar);
                } else {
                    views.setImageViewResource(R.id.appimg, R.drawable.red_bar);
                }
            } else {
                if (band == 0) {
                    views.setImageViewResource(R.id.appimg, R.drawable.g);
                } else if (band == 1) {
                    views.setImageViewResource(R.id.appimg, R.drawable.o);
                } else {
                    views.setImageViewResource(R.id.appimg, R.drawable.r);
                }
            }

            views.setTextViewText(R.id.appwidget_text, levelText);

            // Charging shows CHRG. 300 minutes or more shows whole hours, for example 330 gives 5
            // hrs. 60 to 299 shows h:mm with a padded minute, for example 125 gives 2:05. Under 60
            // shows m on glow and min otherwise.
            if (chrging) {
                views.setTextViewText(R.id.appwidget_time, "CHRG");
            } else if ((int) timeleft >= 300) {
                views.setTextViewText(R.id.appwidget_time, (int) (timeleft / 60) + " hrs");
            } else if ((int) timeleft >= 60) {
                if ((int) (timeleft % 60) > 9) {
                    views.setTextViewText(R.id.appwidget_time,
                            (int) (timeleft / 60) + ":" + (int) (timeleft % 60));
                } else {
                    views.setTextViewText(R.id.appwidget_time,
                            (int) (timeleft / 60) + ":0" + (int) (timeleft % 60));
                }
            } else if (glow) {
                views.setTextViewText(R.id.appwidget_time, (int) timeleft + " m");
            } else {
                views.setTextViewText(R.id.appwidget_time, (int) timeleft + " min");
            }

            // Writes back the constant just read from the same file, leaving its value as it was.
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("constant", chrgconst);
            editor.commit();

            // Request code 0 and no flags each time, so the system can hand back the same pending
            // intent for every rebuild.
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), DialogActivity.class);
            PendingIntent pending = PendingIntent.getActivity(contextpass, 0, intent, 0);
            // A tap anywhere on dlglay opens the settings dialog.
            views.setOnClickPendingIntent(R.id.dlglay, pending);

            return views;
        }
    }
}
