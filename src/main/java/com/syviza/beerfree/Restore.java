/*
 * Lets the user look up backups stored on a remote server by nickname and email, then restore or
 * delete one of them. The Send button runs startImport, which checks both fields, saves them to
 * the default preferences and calls fetchBackups. fetchBackups fills the list from a JSON array,
 * and each row's buttons go through mButtonListener. Restore downloads a delimited text dump on a
 * background thread, merges it into DbAdapter and WishDb, and posts the result back to the UI
 * thread. Delete asks for confirmation, calls the server, then reloads the list. mName, mEmail,
 * bSuccess, the two counters and myAlertDialog are shared between these steps.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Restore extends Activity {

    private final static String TAG = Restore.class.getName();

    /**
     * Database helper for the beer records, opened and closed by the restore thread around the
     * beer section of a download.
     */
    private DbAdapter mDbHelper;
    private EditText txtName;
    private EditText txtEmail;
    /**
     * Hold the values from the last submit that passed validation, not the live text; restore and
     * delete requests use these, so editing the fields without pressing Send again has no effect
     * on them.
     */
    private String mName;
    private String mEmail;
    private TextView txtNote;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressBar progress;
    private SharedPreferences prefs;
    ProgressDialog myProgressDialog;
    String strBody;
    private static final int PERMISSION_REQUEST_CODE = 10;
    /**
     * Shared by two paths: startImport uses it as the validation result, and the restore thread
     * reuses it as the download result that the UI callback reads.
     */
    boolean bSuccess = false;
    DbAdapter db = new DbAdapter(this);
    /**
     * Only the most recently created dialog is kept here, and onPause and onDestroy dismiss only
     * that one.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * Refreshed before every request; it becomes "id_not_found" when the secure-settings lookup
     * throws.
     */
    private String Android_ID = "";

    /**
     * The activity itself; it is used as the lock for restore threads and as the context for
     * toasts and intents started from inner classes.
     */
    private final Context mContext = this;

    /**
     * Running totals of imported or updated beer and wish-list rows; nothing in this class resets
     * them, so a second restore in the same activity instance reports the sum of both runs.
     */
    private int intCount = 0;
    private int intCountWish = 0;
    /**
     * Accumulates the raw response body of the restore download, one line appended after another
     * with no newline between them.
     */
    private String strPassed = "";
    /**
     * Becomes true after the first import block completes, so later restore runs in this instance
     * download again but skip the database work and still show the counter toast.
     */
    private boolean bClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView further down; the platform
        // rejects it afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Crash reporting and analytics are set up first, so later failures in this activity are
        // tagged with its class name.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.restore);

        RelativeLayout parent = (RelativeLayout) findViewById(R.id.baselayout);
        // Applies the app theme to the root layout before any other view is looked up.
        App.getTheme(this, parent);

        mDbHelper = new DbAdapter(this);

        txtName = (EditText) findViewById(R.id.import_name);
        txtEmail = (EditText) findViewById(R.id.import_email);
        progress = (ProgressBar) findViewById(R.id.progressBar1);
        txtNote = (TextView) findViewById(R.id.note);

        // Prefills the form from the nickname and email saved by an earlier successful submit, or
        // leaves it blank when none exist.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String n = prefs.getString("nickname", "");
        String e = prefs.getString("email", "");

        txtName.setText(n);
        txtEmail.setText(e);

        Button btnSend = (Button) findViewById(R.id.import_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startImport();
            }
        });
        // Wires the four tab labels to the shared navigation listener.
        setListeners();

    }

    /**
     * Validates the form, saves it and starts the backup lookup; it is also rerun when a
     * permission request is granted.
     */
    private void startImport() {

        mName = txtName.getText().toString();
        mEmail = txtEmail.getText().toString();

        strBody = "";
        bSuccess = true;

        // An empty name stops here with a dialog, and because bSuccess becomes false the email
        // check below is skipped, so at most one dialog appears per press.
        if (mName.equals("")){
            bSuccess = false;
            try {
                myAlertDialog = new AlertDialog.Builder(this).create();
                myAlertDialog.setIcon(R.drawable.dialog);
                myAlertDialog.setTitle("Restore Movies");
                myAlertDialog.setMessage("Please enter a Name");
                myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (myAlertDialog.isShowing()) {
                            myAlertDialog.dismiss();
                        }
                    }
                });
                myAlertDialog.show();

            } catch (Exception e) {
                Log.i("ItemEdit" , e.getMessage() );
            }
        }
        // The email check only runs once the name has passed.
        if (bSuccess){
            if (mEmail.equals("")){
                bSuccess = false;
                try {
                    myAlertDialog = new AlertDialog.Builder(this).create();
                    myAlertDialog.setIcon(R.drawable.dialog);
                    myAlertDialog.setTitle("Restore Movies");
                    myAlertDialog.setMessage("Please enter the email address you specified when exporting");
                    myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    myAlertDialog.show();

                } catch (Exception e) {
                    Log.i("ItemEdit" , e.getMessage() );
                }
            }
        }
        // Both fields are non-empty at this point, so they are stored for the next visit and the
        // old note is hidden before the new lookup.
        if (bSuccess) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nickname", mName);
            editor.putString("email", mEmail);
            // commit writes synchronously, so the saved values exist before the network request
            // starts.
            editor.commit();

            txtNote.setVisibility(View.GONE);

            // Passes the field text as it is now, which is the same value just copied into mName
            // and mEmail.
            fetchBackups(txtName.getText().toString(), txtEmail.getText().toString());

        }


    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setListeners() {
        // click listeners for the tabs
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);

    }

    /**
     * Tab navigation: only Home adds CLEAR_TOP so the existing Main instance is reused; the other
     * tabs start a new activity on top of the stack, all without transition animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    Intent home = new Intent(Restore.this, Main.class);
                    home.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
                case R.id.tab2:
                    Intent search = new Intent(Restore.this, Search.class);
                    search.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(search);
                    break;
                case R.id.tab3:
                    Intent statistics = new Intent(Restore.this, Dashboard.class);
                    statistics.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(statistics);
                    break;
                case R.id.tab4:
                    Intent wishlist = new Intent(Restore.this, Wishlist.class);
                    wishlist.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(wishlist);
                    break;
            }

        }
    };

    /**
     * Item ids 0, 1 and 2 here are the ids matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    /**
     * Returns true for the three known ids and false for anything else, so the platform can handle
     * unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                Intent home = new Intent(this, Main.class);
                home.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                return true;
            case 1:
                Intent settings = new Intent(this, Settings.class);
                settings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(settings);
                return true;

            case 2:

                // Exit goes back to Main with CLEAR_TOP and the "mode" extra set to "exit", then
                // finishes this activity as well.
                Intent main = new Intent(this, Main.class);
                main.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                main.putExtra("mode", "exit");
                startActivity(main);
                finish();

                return true;

        }
        return false;
    }

    /**
     * Dismissing the tracked dialog when leaving the screen keeps it from outliving the activity
     * window; a dismiss failure is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();

         if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                try {
                    myAlertDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Same cleanup as onPause, done before the superclass teardown in case the activity is
     * destroyed without pausing first.
     */
    @Override
    public void onDestroy() {
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                try {
                    myAlertDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        super.onDestroy();
    }

    /** Make a request to the server to get the list of backups **/
    private void fetchBackups(String name, String email) {

        // Final copies are needed because the anonymous response listener below uses the unencoded
        // values in its "No backups found" message.
        final String finalName = name;
        final String finalEmail = email;

        progress.setVisibility(View.VISIBLE);

        // Clear ListView
        ListView lv = (ListView) findViewById(R.id.listv);
        // Removing the adapter empties the list immediately, so a failed or empty lookup never
        // shows stale rows.
        lv.setAdapter(null);

        // The device's Android ID is sent as the key query parameter of every request in this
        // class.
        try {
            Android_ID = android.provider.Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            Android_ID = "id_not_found";
        }

        try {
            name = URLEncoder.encode(name, "utf-8");
        } catch (Exception e) {
        }

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
        }

        // Without a mode parameter this GET lists backups; restoreBackup and deleteBackup reuse
        // the same base with mode=restore or mode=delete.
        String url = "https://backup-service.example/beer/a104/restore?key=" + Android_ID
                + "&version=" + Main.VERSION + "&nickname=" + name
                + "&email=" + email;

        // making fresh volley request and getting json
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progress.setVisibility(View.GONE);

                        Log.e(TAG, "get backups. response=" + response);

                        try {
                            // The response must be a JSON array; anything else throws and is only
                            // logged, which leaves the list empty and the progress bar hidden.
                            JSONArray arr = new JSONArray(response);

                            final ArrayList<String> list = new ArrayList<String>();
                            final ArrayList<String> listnotes = new ArrayList<String>();

                            // An empty array shows the note with the unencoded name and email the
                            // user searched for.
                            if (arr.length()==0){
                                txtNote.setVisibility(View.VISIBLE);
                                txtNote.setText("No backups found with name="+finalName+" and email="+finalEmail);
                            } else {
                                // Each element needs the integer fields id, count and wishcount
                                // and the string date_created; if one is missing the whole list is
                                // dropped by the catch below.
                                for (int i = 0; i < arr.length(); i++) {

                                    JSONObject obj = (JSONObject) arr.get(i);
                                    int id = obj.getInt("id");
                                    String datecreated = obj.getString("date_created");
                                    int count = obj.getInt("count");
                                    int wishcount = obj.getInt("wishcount");

                                    // Two parallel lists are built: one with backup ids and one
                                    // with display text. For example, id 7 with count 12 and
                                    // wishcount 3 gives "7" and "12 beers and 3 wishlist beers
                                    // backed up on " followed by the date.
                                    list.add(Integer.toString(id));
                                    listnotes.add(count+" beers and "+wishcount+" wishlist beers backed up on "+datecreated);
                                }

                                // The adapter gets mButtonListener, which routes each row's
                                // restore and delete buttons.
                                RestoreAdapter adapter = new RestoreAdapter(mContext, list, listnotes, mButtonListener);
                                ListView listView = (ListView) findViewById(R.id.listv);
                                listView.setAdapter(adapter);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "problem parsing json from get backups" + e.getMessage());

                        }

                    }
                }, new Response.ErrorListener() {
            // Network or HTTP failures replace the list area with a connection message; the
            // progress bar is hidden on both paths.
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                txtNote.setText("Unable to connect to server");
                txtNote.setVisibility(View.VISIBLE);
                Log.e(TAG, "error getting backup" + error.getMessage());
                VolleyLog.e(TAG, "Error: " + error.getMessage());
            }
        }) {

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonRequest, "fetch_backups");
    }

    /**
     * Shared listener for the per-row buttons; the row's backup id comes from the clicked view's
     * tag and its meaning from the view id.
     */
    private View.OnClickListener mButtonListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String backupId = view.getTag().toString();

                    // Restore runs immediately, while delete first asks for confirmation.
                    if (view.getId() == R.id.restore) {

                        // Restore data
                        restoreBackup(mName, mEmail, backupId);


                    } else if (view.getId() == R.id.delete) {

                        confirmDelete(backupId);

                    }

                }
            };

    /**
     * Downloads one backup and merges it into the local databases on a worker thread, then reports
     * the result on the thread that created the handler.
     */
    private void restoreBackup(String name, String email, String backupId) {

        progress.setVisibility(View.VISIBLE);

        try {
            Android_ID = android.provider.Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            Android_ID = "id_not_found";
        }

        try {
            name = URLEncoder.encode(name, "utf-8");
        } catch (Exception e) {
        }

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
        }

        // Same base request as the listing, with the backup chosen by restore_id.
        final String url = "https://backup-service.example/beer/a104/restore?key=" + Android_ID
                + "&version=" + Main.VERSION + "&nickname=" + name
                + "&email=" + email + "&mode=restore&restore_id=" + backupId;


        // Created on the calling thread, which is the UI thread for a button click, so the
        // callback runs where toasts and activity starts are allowed.
        final Handler handler = new Handler();


        // Reads bSuccess and the counters after the worker has finished. For example, intCount 1
        // and intCountWish 2 give "Imported 1 beer" and "2 wish list beers" on separate lines.
        final Runnable callback = new Runnable() {
            public void run() {

                // On success the toast is followed by a return to Main with CLEAR_TOP and the
                // "WithinApp" extra; on failure the user stays on this screen.
                if (bSuccess) {

                    String strHold = "Imported " + intCount;
                    if (intCount == 1) {
                        strHold = strHold + " beer\n";
                    } else {
                        strHold = strHold + " beers\n";
                    }
                    if (intCountWish == 1) {
                        strHold = strHold  + intCountWish + " wish list beer\n";
                    } else {
                        strHold = strHold + intCountWish + " wish list beers\n";
                    }
                    Toast toast = Toast.makeText(mContext, strHold, Toast.LENGTH_LONG);
                    // The toast is centred, with half of its default offset applied.
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
                    toast.show();

                    Intent i = new Intent(mContext, Main.class);
                    i.putExtra("WithinApp", "true");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);
                } else {
                    Toast toast = Toast.makeText(mContext, "Unable to import.\n" +
                                                                   "Please email info@backup-service.example for assistance.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();

                }
            }
        };


        // Runs the blocking download with java.net.URL, which must stay off the UI thread.
        Thread bkground = new Thread() {

            public void run() {
                // one restore at a time, each from its own download
                synchronized (mContext) {
                // Both shared fields are reset inside the lock, so a run never sees the leftovers
                // of a concurrent one.
                strPassed = "";
                bSuccess = true;
                try {
                    URL updateURL = new URL(url);
                    // try-with-resources closes the stream even when reading fails; any exception
                    // marks the run failed through bSuccess.
                    try (BufferedReader in = new
                            BufferedReader
                            (new InputStreamReader(updateURL.openStream()),4096)) {
                        String inputLine;
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string before it is split.
                        while ((inputLine = in.readLine()) != null) {
                            strPassed = strPassed + inputLine;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error:" + e.toString());
                    bSuccess = false;
                }

                String strOut = "";

                try {
                    // The whole body is URL-decoded once: "%7C" becomes "|" and "+" becomes a
                    // space. If decoding fails, the raw text is parsed instead.
                    strOut = URLDecoder.decode(strPassed, "UTF-8");
                } catch (Exception e) {
                    Log.e("ImportWeb", "decoding error" + "");
                    strOut = strPassed;
                }

                Log.e(TAG, "passed in "+strOut);

                // a failed download imports nothing
                if (!bClicked && bSuccess) {

                    // beers come first, the wish list follows after the separator
                    final String separator = "<==================>";
                    // The limit of -1 keeps empty trailing parts. For example, a body ending in
                    // the separator yields two parts, the second empty, so the wish-list branch
                    // still runs and finds nothing usable.
                    String[] separate_categories = strOut.split(separator, -1);

                    try {
                        // Beer records are separated by "|", which has to be escaped because split
                        // takes a regular expression.
                        String[] separate = separate_categories[0].split("\\|");

                        // The helper stays open for the whole beer loop and is closed once after
                        // it.
                        mDbHelper.open();

                        for (int i = 0; i < separate.length; i++) {

                            // Fields are separated by "~", and -1 keeps empty trailing fields, so
                            // "a~b~" gives three fields, not two.
                            String[] separateLine = separate[i].split("~", -1);

                            // Fields used: 1 name, 2 puid, 3 varietal, 4 rating, 5 created, 6 last
                            // update, 7 note, 8 quantity, 9 price, 10 country, and optionally 11
                            // ABV, 12 brewer, 13 state, 14 barcode, 15 source, 16 misc. Field 0 is
                            // not read.
                            if (separateLine.length >= 10) {

                                try {
                                    // Numeric fields that are missing or unparsable keep the -1
                                    // default, while state and source default to 0. Each parse is
                                    // tried separately, so one bad number does not drop the
                                    // record.
                                    int intVarietal = -1;
                                    float fltRating = -1;
                                    int intDate_Created = -1;
                                    int intLast_Update = -1;
                                    int intQuantity = -1;
                                    float fltPrice = -1;
                                    float fltABV = -1;

                                    String strName = "";
                                    String strPuid = "";
                                    String strNote = "";
                                    String strCountry = "";
                                    String strBrewer = "";
                                    int intState = 0;
                                    String strBarcode = "";
                                    int intSource = 0;
                                    String strMisc = "";

                                    try {
                                        intVarietal = Integer.parseInt(separateLine[3].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote varietal", e.toString());
                                    }

                                    try {
                                        fltRating = Float.parseFloat(separateLine[4].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote rating", e.toString());
                                    }
                                    try {
                                        intDate_Created = Integer.parseInt(separateLine[5].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote date_created", e.toString());
                                    }
                                    try {
                                        intLast_Update = Integer.parseInt(separateLine[6].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote last_update", e.toString());
                                    }
                                    try {
                                        intQuantity = Integer.parseInt(separateLine[8].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote quantity", e.toString());
                                    }
                                    try {
                                        fltPrice = Float.parseFloat(separateLine[9].trim());
                                    } catch (Exception e) {
                                        Log.i("createNote price", e.toString());
                                    }

                                    // a line without field 10 is skipped
                                    if (separateLine[1] != null) {
                                        strName = separateLine[1];
                                    }
                                    if (separateLine[2] != null) {
                                        strPuid = separateLine[2];
                                    }
                                    if (separateLine[7] != null) {
                                        strNote = separateLine[7].trim();
                                    }
                                    // For a record with exactly 10 fields this index is out of
                                    // range, and the exception is caught by the per-record catch
                                    // below.
                                    if (separateLine[10] != null) {
                                        strCountry = separateLine[10].trim();
                                    }

                                    // the trailing fields are optional and keep their defaults when missing
                                    if (separateLine.length >= 12) {
                                        // An ABV that cannot be parsed is silently left at -1.
                                        try {
                                            fltABV = Float.parseFloat(separateLine[11].trim());
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (separateLine.length >= 13) {
                                        strBrewer = separateLine[12].trim();
                                    }
                                    if (separateLine.length >= 14) {
                                        try {
                                            intState = Integer.parseInt(separateLine[13].trim());
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (separateLine.length >= 15) {
                                        strBarcode = separateLine[14].trim();
                                    }
                                    if (separateLine.length >= 16) {
                                        try {
                                            intSource = Integer.parseInt(separateLine[15].trim());
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (separateLine.length >= 17) {
                                        strMisc = separateLine[16].trim();
                                    }

                                    // The puid is the merge key: a result of 0 means a new row,
                                    // anything else is compared as the stored last-update value.
                                    int lu = mDbHelper.lastUpdated(strPuid);
                                    // For example, if the stored value is 150 and the record
                                    // carries 200, the row is updated and counted; if it is 250,
                                    // the record is skipped and not counted.
                                    if (lu == 0) {
                                        mDbHelper.createNote(strName, strPuid, intVarietal, fltRating, intDate_Created, intLast_Update, strNote, intQuantity, fltPrice, strCountry, fltABV, strBrewer, intState, strBarcode, intSource, strMisc);
                                        intCount = intCount + 1;
                                    } else {

                                        //UPDATE
                                        if (intLast_Update > lu) {
                                            // The creation date is not passed on update, so an
                                            // existing row keeps its original one.
                                            mDbHelper.updateNote(strPuid, intLast_Update, strName, intVarietal, fltRating, strNote, intQuantity, fltPrice, strCountry, fltABV, strBrewer, intState, strBarcode, intSource, strMisc);
                                            intCount = intCount + 1;
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.i("ImportWeb", e.toString());
                                }

                            }

                        }

                        // The beer database is closed before the wish-list database is opened, so
                        // the two are never open together here.
                        mDbHelper.close();

                        // The wish-list section exists only when the separator appeared in the
                        // body.
                        if (separate_categories.length > 1) {
                            String[] separateWishlist = separate_categories[1].split("\\|");

                            WishDb wishDb = new WishDb(Restore.this);
                            wishDb.open();

                            wishDb.getCount().close();

                            for (int i = 0; i < separateWishlist.length; i++) {
                                // Wish-list records use the same "~" layout for fields 1 to 7,
                                // plus field 8 as the barcode.
                                String[] separateLine = separateWishlist[i].split("~", -1);
                                // A record with 4 to 8 fields passes this check, but the later
                                // reads of fields 7 and 8 throw, and the catch below skips that
                                // record.
                                if (separateLine.length >= 4) {

                                    try {
                                        int intVarietal = -1;
                                        float fltRating = -1;
                                        int intDate_Created = -1;
                                        int intLast_Update = -1;
                                        String strName = "";
                                        String strPuid = "";
                                        String strNote = "";
                                        String strBarcode = "";


                                        try {
                                            intVarietal = Integer.parseInt(separateLine[3].trim());
                                        } catch (Exception e) {
                                            Log.i("createNote varietal", e.toString());
                                        }

                                        try {
                                            fltRating = Float.parseFloat(separateLine[4].trim());
                                        } catch (Exception e) {
                                            Log.i("createNote rating", e.toString());
                                        }
                                        try {
                                            intDate_Created = Integer.parseInt(separateLine[5].trim());
                                        } catch (Exception e) {
                                            Log.i("createNote date_created", e.toString());
                                        }
                                        try {
                                            intLast_Update = Integer.parseInt(separateLine[6].trim());
                                        } catch (Exception e) {
                                            Log.i("createNote last_update", e.toString());
                                        }

                                        // a line without field 8 is skipped
                                        if (separateLine[1] != null) {
                                            strName = separateLine[1];
                                        }
                                        if (separateLine[2] != null) {
                                            strPuid = separateLine[2];
                                        }
                                        if (separateLine[7] != null) {
                                            strNote = separateLine[7].trim();
                                        }
                                        if (separateLine[8] != null) {
                                            strBarcode = separateLine[8].trim();
                                        }

                                        // The name is decoded a second time here, unlike beer
                                        // names, so an encoded sequence still left after the
                                        // decoding of the whole body is resolved.
                                        try {
                                            strName = URLDecoder.decode(strName, "UTF-8");
                                        } catch (Exception e) {
                                        }


                                        // Same merge rule as for beers: insert when the lookup
                                        // gives 0, otherwise update only when the incoming
                                        // last-update value is larger.
                                        int lu = wishDb.lastUpdated(strPuid);
                                        if (lu == 0) {
                                            wishDb.createNote(strName, strPuid, intVarietal, fltRating, intDate_Created, intLast_Update, strNote, strBarcode);
                                            intCountWish = intCountWish + 1;

                                        } else {

                                            //UPDATE
                                            if (intLast_Update > lu) {
                                                wishDb.updateNote(strPuid, intLast_Update, strName, intVarietal, fltRating, strNote, strBarcode);
                                                intCountWish = intCountWish + 1;
                                            }
                                        }

                                    } catch (Exception e) {
                                        Log.i("ImportWeb", e.toString());
                                    }

                                }
                            }

                            wishDb.close();
                        }


                    } catch (Exception e){
                        Log.i("ImportWeb", e.toString());
                    }

                    // Set after a completed import block, even if parsing threw partway, so a
                    // later restore in this instance skips the database work.
                    bClicked = true;

                }

                // Posting inside the lock means results are reported in the order in which the
                // runs finished.
                handler.post(callback);
                } // end synchronized
            }
        };
        // Each tap starts its own thread; the lock on mContext makes concurrent taps run one after
        // another.
        bkground.start();
    }

    /**
     * Deletes one backup on the server, then reloads the list with the last validated name and
     * email.
     */
    private void deleteBackup(String name, String email, String backupId) {

        progress.setVisibility(View.VISIBLE);

        try {
            Android_ID = android.provider.Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            Android_ID = "id_not_found";
        }

        try {
            name = URLEncoder.encode(name, "utf-8");
        } catch (Exception e) {
        }

        try {
            email = URLEncoder.encode(email, "utf-8");
        } catch (Exception e) {
        }

        // Same base request, with mode=delete and the id of the chosen row.
        String url = "https://backup-service.example/beer/a104/restore?key=" + Android_ID
                + "&version=" + Main.VERSION + "&nickname=" + name
                + "&email=" + email + "&mode=delete&delete_id=" + backupId;

        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {


                        // Success clears the spinner, shows a confirmation and calls fetchBackups.
                        // If that refresh then returns an empty array, its "No backups found" text
                        // replaces this confirmation.
                        progress.setVisibility(View.GONE);
                        try {

                            progress.setVisibility(View.GONE);

                            txtNote.setText("Backup has been deleted");
                            txtNote.setVisibility(View.VISIBLE);

                            // Refresh backups
                            fetchBackups(mName, mEmail);


                        } catch (Exception e) {
                            Log.e(TAG, "problem deleting a backup " + e.getMessage());

                        }

                    }
                }, new Response.ErrorListener() {
            // A failure leaves the current list as it is and only shows the connection message.
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
                txtNote.setText("Unable to connect to server");
                txtNote.setVisibility(View.VISIBLE);
                Log.e(TAG, "error getting profile" + error.getMessage());
                VolleyLog.e(TAG, "Error: " + error.getMessage());
            }
        }) {

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonRequest, "delete_backup");
    }

    /**
     * The dialog is stored in myAlertDialog so that lifecycle cleanup can dismiss it; OK runs the
     * delete with the row's id, and Cancel only closes the dialog.
     */
    private void confirmDelete(final String finalTag) {

        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this backup?");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteBackup(mName, mEmail, finalTag);
                }
            });
            myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();

        } catch (Exception e) {
            Log.e(TAG , e.getMessage() );
        }

    }

    /**
     * Either request code reruns the whole form flow when the first result is a grant; a denial
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startImport();

                }
                break;

            // For this code the result array is checked for being non-empty before its first entry
            // is read.
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startImport();

                }
                break;
        }

    }


}
