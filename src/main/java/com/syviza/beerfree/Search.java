/*
 * Lets the user search beers by text and category, and remembers the last search between visits.
 * On each search tap the raw text and spinner position go into default shared preferences under
 * "searchText" and "searchCategory". Only then is the input checked: empty text with category 0
 * shows an alert, otherwise MySearch starts with the trimmed text and the category position.
 * onCreate reads both keys back to refill the form. The alert is kept in a field so onPause and
 * onDestroy can dismiss it. Tab views and the options menu move to other screens.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Search extends Activity {
    private static final String TAG = Search.class.getName();
    EditText txtSearch;
    private AlertDialog myAlertDialog = null;
    private SharedPreferences prefs;
    protected static RadioGroup mRadioGroup;
    private Spinner chcCategory;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android refuses window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Both Fabric kits start before Crashlytics.setString, so the "activity" key is attached
        // to later crash reports.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.search);

        final RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);

        // Runs after setContentView, since findViewById returns null for the tab views until the
        // layout is inflated.
        setListeners();

        final Button btnSearch = (Button) findViewById(R.id.btnSearch);
        txtSearch = (EditText) findViewById(R.id.txtSearch);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSearch();
            }
        });

        chcCategory = (Spinner)findViewById(R.id.category);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapter);

        // Values are stored untrimmed by saveSearch and trimmed here, so a saved "  stout " shows
        // as "stout". Category 0 is already the spinner's initial selection, so only other
        // positions are restored.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String txt = prefs.getString("searchText", "");
        int cat = prefs.getInt("searchCategory", 0);
        try {
            if (!txt.equals("")) {
                txtSearch.setText(txt.trim());
            }
            if (cat != 0) {
                chcCategory.setSelection(cat);
            }
        } catch (Exception e) {
            Log.e(TAG, "error setting previous search" + e.getMessage());
        }

        try {
            // Ad setup is inside its own try, so a failure here is only logged and the search form
            // still works.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, "error loading ad" + e.getMessage());
        }

    }

    /**
     * Shared by the tab views from setListeners. setFlags replaces any flags before addFlags adds
     * CLEAR_TOP, which closes activities stacked above an existing Main. Ids without a case, tab2
     * included, do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    Intent myIntent = new Intent(Search.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
                case R.id.tab3:
                    Intent dashboardIntent = new Intent(Search.this, Dashboard.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dashboardIntent);
                    break;
                case R.id.tab4:
                    Intent myIntent2 = new Intent(Search.this, Wishlist.class);
                    myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent2);
                    break;
            }
        }
    };

    /**
     * saveSearch runs before validation, so even a rejected empty search overwrites the stored
     * values. For example, "   " with category 0 trims to "" and shows the alert. "ale" with
     * category 3 sends the extras "ale" and "3".
     */
    private void clickSearch() {
        saveSearch();

        String txt = txtSearch.getText().toString().trim();
        int cat = chcCategory.getSelectedItemPosition();

        if (txt.equals("") && cat == 0) {
            // Stored in the field rather than a local so the lifecycle methods below can close it.
            myAlertDialog = new AlertDialog.Builder(Search.this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Search Beers");
            myAlertDialog.setMessage("Please enter something");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (myAlertDialog.isShowing()) {
                        myAlertDialog.dismiss();
                    }
                }

            });
            try {
                myAlertDialog.show();
            } catch (Exception e) {

            }

        } else {
            Intent i1 = new Intent(this, MySearch.class);
            i1.putExtra("search", txt);
            // The category position is sent as a String extra, not an int.
            i1.putExtra("category", Integer.toString(cat));
            startActivity(i1);
        }
    }

    private void saveSearch() {

        // commit writes synchronously, so the values are on disk before MySearch starts and before
        // onCreate reads them again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("searchText", txtSearch.getText().toString());
        edit.putInt("searchCategory", chcCategory.getSelectedItemPosition());
        edit.commit();
    }

    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    /**
     * Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected. Returning true makes the
     * menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, 0, Menu.NONE, "Home");
        menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        menu.add(Menu.NONE, 2, Menu.NONE,"Exit");
        return true;
    }

    /**
     * Returns false for ids it does not handle, leaving them to default processing. Exit passes
     * the extra mode=exit to Main and finishes this activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch(item.getItemId()){
            case 0:
                i = new Intent(this, Main.class);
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
                i = new Intent(Search.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        return false;
    }

    /**
     * The dialog is dismissed when the activity pauses, so it is not left attached to a window
     * that is going away.
     */
    protected void onPause() {
        super.onPause();
        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            try {
                myAlertDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }
    /**
     * Dismisses before super.onDestroy, while the activity's window still exists.
     */
    public void onDestroy() {
        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            try {
                myAlertDialog.dismiss();
            } catch (Exception e) {

            }
        }
        super.onDestroy();
    }
}
