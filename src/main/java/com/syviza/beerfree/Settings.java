/*
 * Edits the sort, currency and background-theme settings. onCreate loads the stored "sort" and
 * "currency" spinner positions and checks one of four theme toggles according to intTheme. The
 * toggles behave as a single choice: each click clears all four, checks the clicked one and
 * repaints the background. Choices 1 to 3 also open a dialog pointing to the paid version. Save
 * writes the spinner positions and intTheme through saveState, then returns to Main with CLEAR_TOP
 * and the extra WithinApp. A shared listener routes the tab views, and an options menu offers
 * Home, Settings and Exit.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Settings extends Activity {
    private static final String TAG = Settings.class.getName();
    private ToggleButton btnTheme0;
    private ToggleButton btnTheme1;
    private ToggleButton btnTheme2;
    private ToggleButton btnTheme3;

    private Spinner chcSort;
    private Spinner chcCurrency;

    RelativeLayout baselayout;

    private SharedPreferences prefs;

    /**
     * intSort and intCurrency start at Java's default 0. intTheme is set to 0 explicitly.
     */
    private int intSort, intCurrency, intTheme = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.settings);

        baselayout = (RelativeLayout)findViewById(R.id.baselayout);

        App.getTheme(this, baselayout);

        setListeners();

        btnTheme0 = (ToggleButton) findViewById(R.id.btnTheme0);
        btnTheme1 = (ToggleButton) findViewById(R.id.btnTheme1);
        btnTheme2 = (ToggleButton) findViewById(R.id.btnTheme2);
        btnTheme3 = (ToggleButton) findViewById(R.id.btnTheme3);

        // View Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        prefs.getString("nickname", "");
        // Positions index the sort_prefs and currency arrays. A missing key gives 0, the first
        // entry.
        intSort = prefs.getInt("sort", 0);
        intCurrency = prefs.getInt("currency", 0);

        // Sort
        chcSort = (Spinner) findViewById(R.id.chcSort);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcSort.setAdapter(adapter);
        chcSort.setSelection(intSort);

        // Currency
        chcCurrency = (Spinner) findViewById(R.id.chcCurrency);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.currency, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCurrency.setAdapter(adapter2);
        chcCurrency.setSelection(intCurrency);

        // Values 1, 2 and 3 check the matching toggle. Any other value falls to default and checks
        // btnTheme0.
        switch (intTheme) {
            case 3:
                btnTheme3.setChecked(true);
                break;
            case 2:
                btnTheme2.setChecked(true);
                break;
            case 1:
                btnTheme1.setChecked(true);
                break;
            default:
                btnTheme0.setChecked(true);
                break;
        }

        Button btnSave = (Button) findViewById(R.id.save_settings);

        btnSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Preferences are committed before Main starts, so Main reads the new values.
                // CLEAR_TOP removes this screen if Main is lower in the back stack.
                saveState();
                Intent myIntent = new Intent(Settings.this, Main.class);
                myIntent.putExtra("WithinApp", "true");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
            }
        });

        // Theme 0 (blue) is the only choice that does not open the upgrade dialog.
        btnTheme0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ToggleButton flips its own state before this listener runs, so tapping an
                // already checked button would uncheck it. Clearing all four and re-checking this
                // one leaves exactly one checked.
                clearThemeButtons();
                btnTheme0.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
            }
        });

        btnTheme1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme1.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_white);
                // The background is repainted before the dialog opens, so the user previews the
                // theme while reading it.
                showUpgrade();
            }
        });

        btnTheme2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme2.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_gray);
                showUpgrade();
            }
        });

        btnTheme3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme3.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_green);
                showUpgrade();
            }
        });
    }

    /**
     * Unchecks all four toggles. Each theme listener then re-checks its own button.
     */
    private void clearThemeButtons() {
        btnTheme0.setChecked(false);
        btnTheme1.setChecked(false);
        btnTheme2.setChecked(false);
        btnTheme3.setChecked(false);
    }

    /**
     * The dialog is a final local so both button listeners can refer to it. "No Thanks" only
     * dismisses it. "More Info" sends an ACTION_VIEW intent for a store listing URI to whichever
     * app handles it.
     */
    private void showUpgrade() {
        final AlertDialog myAlertDialog = new AlertDialog.Builder(Settings.this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("Selecting a new background is not available in the free version of this app.\n\n" +
                "Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n" +
                "Note: If you buy the full version, you don't need to re-enter your beers. " +
                "Just backup your beers from the free version under Tools and restore them in the paid version.");
        myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }

        });
        myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://details?id=com.example.paidapp"));
                startActivity(goToMarket);
            }
        });

        myAlertDialog.show();
    }

    /**
     * Unlike Search's listener, this one has cases for all four tabs, since none of them is the
     * Settings screen. Only tab1 adds CLEAR_TOP.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    Intent myIntent = new Intent(Settings.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
                case R.id.tab2:
                    Intent myIntent2 = new Intent(Settings.this, Search.class);
                    myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent2);
                    break;
                case R.id.tab3:
                    Intent dashboardIntent = new Intent(Settings.this, Dashboard.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dashboardIntent);
                    break;
                case R.id.tab4:
                    Intent myIntent4 = new Intent(Settings.this, Wishlist.class);
                    myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent4);
                    break;
            }
        }
    };

    /**
     * Each of the four tab ids must be a TextView in the settings layout, or the cast fails.
     */
    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    /**
     * Copies the current spinner positions into the fields before writing them. intTheme is
     * written with whatever value the field holds. commit finishes the write before the caller
     * goes on to start Main.
     */
    private void saveState() {
        SharedPreferences.Editor edit = prefs.edit();
        intSort = chcSort.getSelectedItemPosition();
        edit.putInt("sort", intSort);
        intCurrency = chcCurrency.getSelectedItemPosition();
        edit.putInt("currency", intCurrency);
        edit.putInt("theme", intTheme);
        edit.commit();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, 0, Menu.NONE, "Home");
        menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        menu.add(Menu.NONE, 2, Menu.NONE, "Exit");
        return true;
    }

    /**
     * Ids 0 to 2 match the items added in onCreateOptionsMenu. Exit passes mode=exit to Main and
     * finishes this activity. Other ids return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch(item.getItemId()){
            case 0:
                i = new Intent(Settings.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case 2:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        return false;
    }
}
