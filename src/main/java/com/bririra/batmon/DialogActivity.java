/*
 * Lets the user pick one of six widget themes and a square or round bar, and optionally clear the
 * battery calibration figures. All choices are held in fields until OK writes them to the
 * preferences file that the widget service also reads. onCreate loads the stored values, shows
 * them in the radio buttons and button text colours, then wires each button to update the fields.
 * Confirming the reset dialog only changes the in-memory values, so nothing is lost until OK
 * commits. OK then sends the app's BATTERY_INFO broadcast so the widget redraws, but only once a
 * battery broadcast has been seen.
 */
package com.bririra.batmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * Configuration screen: pick background, progress-bar style, clear
 * calibration, persist to shared prefs and nudge the service.
 */
public class DialogActivity extends Activity {

    /**
     * Must match PowerBlack.PREFS_NAME, since the widget service reads the same file and keys this
     * screen saves.
     */
    public static final String PREFS_NAME = "powerwpref";
    /**
     * Custom action that PowerBlack.UpdateService registers for and answers by rebuilding the
     * widget; must match PowerBlack.BATTERY_INFO.
     */
    private static final String BATTERY_INFO = "com.bririra.intent.action.BATTERY_INFO";

    /** Extras of the most recent ACTION_BATTERY_CHANGED broadcast. */
    public Bundle ext;

    /**
     * Minutes per percent of charge, stored under key constant; sumx and count mirror keys sum and
     * count, the running total of measured rates and how many runs make it up.
     */
    public float chrgconst;
    protected float sumx;
    protected int count;
    /**
     * Set only when the reset is confirmed, so OK knows to show the deletion toast.
     */
    protected boolean deleting = false;
    /**
     * True selects the square bar style and false the round one, stored under key bar.
     */
    protected boolean bar;

    /** 0..5: trans, gloss, white, invisible, chrome, glow. */
    public int theme;

    /**
     * Only records the extras; OK uses a non-null ext as the sign that battery data exists before
     * asking the widget to redraw. Because ACTION_BATTERY_CHANGED is sticky, registering normally
     * delivers the current state at once.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                ext = intent.getExtras();
            }
        }
    };

    public Dialog confirmReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once and reused by every reset click; its buttons change fields only, never the
        // preferences.
        confirmReset = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirmation")
                .setPositiveButton("Clear Data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Restores the same defaults onCreate uses when nothing is stored: 16, 0
                        // and 0.
                        chrgconst = 16;   // start count again
                        sumx = 0;
                        count = 0;
                        deleting = true;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmReset.dismiss();
                    }
                })
                .setMessage("Are you sure? All calibration data will be lost.")
                .create();

        // Registered here and unregistered in the OK handler before finish.
        registerReceiver(mBatteryInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Window features must be requested before setContentView, or the platform throws; the
        // icon is attached at the end of onCreate.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // Defaults apply when a key is absent: rate 16, sum 0, count 0, theme 0 and square bar.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        chrgconst = settings.getFloat("constant", 16);
        sumx = settings.getFloat("sum", 0);
        count = settings.getInt("count", 0);
        theme = settings.getInt("scheme", 0);
        bar = settings.getBoolean("bar", true);

        setContentView(R.layout.dialog_activity);

        Button ok = (Button) findViewById(R.id.ok);
        Button reset = (Button) findViewById(R.id.reset);
        Button glow = (Button) findViewById(R.id.glow);
        Button gloss = (Button) findViewById(R.id.gloss);
        Button trans = (Button) findViewById(R.id.trans);
        Button white = (Button) findViewById(R.id.white);
        Button invis = (Button) findViewById(R.id.invis);
        Button chrome = (Button) findViewById(R.id.chrome);

        final RadioButton square = (RadioButton) findViewById(R.id.square);
        final RadioButton round = (RadioButton) findViewById(R.id.round);

        // Both radio states are set explicitly so they always agree with the bar field.
        if (bar) {
            square.setChecked(true);
            round.setChecked(false);
        } else {
            square.setChecked(false);
            round.setChecked(true);
        }

        // Highlight the button matching the currently selected theme.
        if (theme == 0) {
            trans.setTextColor(Color.WHITE);
        } else if (theme == 1) {
            gloss.setTextColor(Color.WHITE);
        } else if (theme == 2) {
            // The white theme is marked with dark grey, not white, unlike the other five.
            white.setTextColor(Color.DKGRAY);
        } else if (theme == 3) {
            invis.setTextColor(Color.WHITE);
        } else if (theme == 4) {
            // Every value other than 0 to 4 falls through to the glow button below.
            chrome.setTextColor(Color.WHITE);
        } else {
            // theme == 5 (glow) or unknown => default to glow
            glow.setTextColor(Color.WHITE);
        }

        // Writes all five keys in one editor, so the widget sees a consistent set on its next
        // rebuild.
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("scheme", theme);
                editor.putFloat("constant", chrgconst);
                editor.putFloat("sum", sumx);
                editor.putInt("count", count);
                editor.putBoolean("bar", bar);
                // commit writes synchronously, so the preferences are on disk before the broadcast
                // below asks the service to reread them.
                editor.commit();
                if (deleting) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Calibration data deleted!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                // ext stays null until this activity's receiver has seen a battery broadcast;
                // without one no redraw is requested.
                if (ext != null) {
                    // prompt the service to redraw the widget with the new settings
                    Intent result = new Intent();
                    result.setAction(BATTERY_INFO);
                    sendBroadcast(result);
                }
                unregisterReceiver(mBatteryInfoReceiver);
                finish();
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmReset.show();
            }
        });

        // Each radio click sets both checks and the bar field together rather than relying on a
        // group to uncheck the other.
        square.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                square.setChecked(true);
                round.setChecked(false);
                bar = true;
            }
        });

        round.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                square.setChecked(false);
                round.setChecked(true);
                bar = false;
            }
        });

        // Every theme handler sets theme and repaints all six buttons. The chosen one turns white,
        // except white, which stays dark grey. Unchosen buttons use fixed shades: white light
        // grey, invis grey and the rest dark grey.
        chrome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 4;
                glow.setTextColor(Color.DKGRAY);
                gloss.setTextColor(Color.DKGRAY);
                trans.setTextColor(Color.DKGRAY);
                white.setTextColor(Color.LTGRAY);
                invis.setTextColor(Color.GRAY);
                chrome.setTextColor(Color.WHITE);
            }
        });

        invis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 3;
                glow.setTextColor(Color.DKGRAY);
                gloss.setTextColor(Color.DKGRAY);
                trans.setTextColor(Color.DKGRAY);
                white.setTextColor(Color.LTGRAY);
                invis.setTextColor(Color.WHITE);
                chrome.setTextColor(Color.DKGRAY);
            }
        });

        white.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 2;
                glow.setTextColor(Color.DKGRAY);
                gloss.setTextColor(Color.DKGRAY);
                trans.setTextColor(Color.DKGRAY);
                white.setTextColor(Color.DKGRAY);
                invis.setTextColor(Color.GRAY);
                chrome.setTextColor(Color.DKGRAY);
            }
        });

        glow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 5;
                glow.setTextColor(Color.WHITE);
                gloss.setTextColor(Color.DKGRAY);
                trans.setTextColor(Color.DKGRAY);
                white.setTextColor(Color.LTGRAY);
                invis.setTextColor(Color.GRAY);
                chrome.setTextColor(Color.DKGRAY);
            }
        });

        gloss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 1;
                glow.setTextColor(Color.DKGRAY);
                gloss.setTextColor(Color.WHITE);
                trans.setTextColor(Color.DKGRAY);
                white.setTextColor(Color.LTGRAY);
                invis.setTextColor(Color.GRAY);
                chrome.setTextColor(Color.DKGRAY);
            }
        });

        trans.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theme = 0;
                glow.setTextColor(Color.DKGRAY);
                gloss.setTextColor(Color.DKGRAY);
                trans.setTextColor(Color.WHITE);
                white.setTextColor(Color.LTGRAY);
                invis.setTextColor(Color.GRAY);
                chrome.setTextColor(Color.DKGRAY);
            }
        });

        // Attaches the icon for the feature requested before setContentView.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);
    }
}
