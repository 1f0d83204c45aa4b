/*
 * Lets the user create or edit one beer record, look its barcode up on a remote server, and save
 * it to the local database. onCreate works out the row id from saved state or intent extras,
 * builds the form, and loads an existing row through populateFields. saveState copies every widget
 * into the matching field and then inserts or updates through DbAdapter; adjustNew then decides
 * whether the screen stays open or closes. Scans return through onActivityResult, which runs the
 * server request on a worker thread and hands the reply back in strReturn to a Runnable posted on
 * the UI thread. onPause and onDestroy dismiss the two dialog fields.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

public class ItemEdit extends Activity {
    /**
     * Fully qualified class name. It is the Crashlytics "activity" key in onCreate and the log tag
     * in a few places.
     */
    private static final String TAG = ItemEdit.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
    private DbAdapter mDbHelper;
    private Spinner chcCategory;
    private Spinner chcState;
    private Spinner chcSource;
    private EditText txtName;
    private EditText txtNote;
    private EditText txtCountry;
    private EditText txtBrewer;
    private EditText txtAppearance;
    private EditText txtAroma;
    private EditText txtMouthfeel;
    private EditText txtFlavor;
    private EditText txtPrice;
    private EditText txtQty;
    private EditText txtABV;
    private TextView txtStatus;
    private TextView txtStatus2;

    /**
     * Read for the rating whenever the beer is saved, mailed, posted or shared, and set from the
     * stored row in populateFields.
     */
    private RatingBar wine_ratingbar;
    private String strName;
    private String strBrewer;
    private String strCountry;
    private String strNote;
    private String strItem;
    /**
     * The four tasting notes joined with backticks, in the form stored in column text3. saveState
     * builds it and populateFields splits it back apart.
     */
    private String strMisc = "";
    private String strAppearance = "";
    private String strAroma = "";
    private String strMouthfeel = "";
    private String strFlavor = "";
    /**
     * The rating as last read from the bar or from the row. It is a float, so half stars such as
     * 3.5 can be stored.
     */
    private float fltRating;
    /**
     * -1 means no price, either because the field was blank or because it did not parse.
     * populateFields shows -1 as an empty field.
     */
    private float fltPrice;
    /**
     * -1 means no quantity. saveState writes -1 when parsing fails, and populateFields shows it as
     * an empty field.
     */
    private int intQty;
    private float fltABV;
    /**
     * Position in the categories spinner. It is stored as the category column, sent as the
     * category number when sharing, and used as an index into the categories array there.
     */
    private int intVarietal;
    private int intState;
    private int intSource;
    /**
     * Shared by the lookup flow and the add-barcode flow. The add flow reuses the instance the
     * lookup created, so the lookup must run first.
     */
    private ProgressDialog myProgressDialog = null;
    private String Android_ID = "";
    private TextView status;
    private boolean bShared = false;
    /**
     * The barcode. It comes from the "upc" extra, a scan result, or column text2 of the stored
     * row. It is sent in the lookup, add and share requests and saved as text2.
     */
    private String upc = "";
    /**
     * Reply text written by a worker thread and read by the Runnable that thread posts. The values
     * "notfound" and "nonetwork" have special meaning; any other text is treated as reply lines.
     */
    private String strReturn = "";
    /**
     * Holds whichever alert dialog was created last, so onPause and onDestroy can dismiss it.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * Set once in onCreate when no row id arrived. It stays true after the first save, so
     * adjustNew keeps a newly created beer on screen even though later saves update the row.
     */
    private boolean bNew = false;
    /**
     * Random UUID for a new beer, or the stored value for an existing one. It is passed to
     * createNote and sent with a share.
     */
    private String puid;
    /**
     * Empty means the last share request raised no exception. Otherwise it holds the text shown in
     * the status line.
     */
    private String strError = "";

    /**
     * Null or 0 means no database row exists yet, and saveState then inserts instead of updating.
     */
    private Long mRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call precedes the
        // layout inflation below.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mDbHelper = new DbAdapter(this);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.item_edit);
        App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));

        txtName = (EditText)findViewById(R.id.name);
        txtNote = (EditText)findViewById(R.id.note);
        txtCountry = (EditText)findViewById(R.id.country);
        txtPrice = (EditText)findViewById(R.id.price);
        txtQty = (EditText)findViewById(R.id.qty);
        wine_ratingbar = (RatingBar)findViewById(R.id.wine_ratingbar);
        txtABV = (EditText)findViewById(R.id.abv);
        txtBrewer = (EditText)findViewById(R.id.brewer);
        txtStatus = (TextView)findViewById(R.id.status);
        txtStatus2 = (TextView)findViewById(R.id.status2);
        txtAppearance = (EditText)findViewById(R.id.appearance);
        txtAroma = (EditText)findViewById(R.id.aroma);
        txtMouthfeel = (EditText)findViewById(R.id.mouthfeel);
        txtFlavor = (EditText)findViewById(R.id.flavor);

        Button save_button = (Button)findViewById(R.id.confirm);
        Button save_button2 = (Button)findViewById(R.id.confirm2);
        Button cancel_button = (Button)findViewById(R.id.delete);
        Button home_button = (Button)findViewById(R.id.home);
        Button drank_button = (Button)findViewById(R.id.drank);
        ImageButton scan_button = (ImageButton)findViewById(R.id.barcode);
        ImageButton camera_button = (ImageButton)findViewById(R.id.camera2);

        // Saved state is checked first, so a recreated activity keeps the id of a row it already
        // inserted and does not treat the beer as new a second time.
        mRowId = (savedInstanceState == null) ? null :
                savedInstanceState.getLong("_id");

        // Bundle.getLong returns 0 when the key is absent. A launch without an "_id" extra
        // therefore ends up here as a new beer with a fresh puid.
        if (mRowId == null || mRowId == 0) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id")
                    : null;
            if (mRowId == null || mRowId == 0) {
                bNew = true;
                puid = UUID.randomUUID().toString();
            }

            // Extras can prefill the name and barcode of the form. An empty "upc" extra is
            // ignored, so upc stays "".
            if (extras != null) {
                if (extras.getString("name") != null) txtName.setText(extras.getString("name"));
                if (extras.getString("upc") != null && !extras.getString("upc").equals("")) upc = extras.getString("upc");
            }
        }

        // The three spinners must have adapters before populateFields runs, because it calls
        // setSelection with stored positions.
        chcCategory = (Spinner) findViewById(R.id.varietal);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapter);

        chcState = (Spinner) findViewById(R.id.state);
        ArrayAdapter<CharSequence> stAdapter = ArrayAdapter.createFromResource(this, R.array.states,
                android.R.layout.simple_spinner_item);
        stAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcState.setAdapter(stAdapter);

        chcSource = (Spinner) findViewById(R.id.source);
        ArrayAdapter<CharSequence> soAdapter = ArrayAdapter.createFromResource(this, R.array.sources,
                android.R.layout.simple_spinner_item);
        soAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcSource.setAdapter(soAdapter);
        // The stored currency preference is an index into the currency array. The default 0 labels
        // the field with the first entry; a stored 2 would use the third entry.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int i = prefs.getInt("currency", 0);
        String[] aryCurrency = getResources().getStringArray(R.array.currency);
        TextView lblPrice = (TextView) findViewById(R.id.lblPrice);
        lblPrice.setText("Price (" + aryCurrency[i] + "):");

        populateFields();

        // The camera button only opens the upgrade dialog.
        camera_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showUpgrade();
            }
        });

        // Records one more drink and closes the screen. A blank quantity becomes 1 and "3" becomes
        // "4". Text that does not parse as an integer throws, is caught, and leaves the screen
        // open with nothing saved.
        drank_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (txtQty.getText().toString().equals("")) {
                    txtQty.setText("1");
                    saveState();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    try {
                        txtQty = (EditText) findViewById(R.id.qty);
                        int intQty = Integer.parseInt(txtQty.getText().toString());
                        intQty++;
                        txtQty.setText(Integer.toString(intQty));
                        saveState();
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                    }
                }

            }
        });

        // Starts a ZXing scan limited to the barcode scanner app. The result comes back through
        // onActivityResult with IntentIntegrator.REQUEST_CODE.
        scan_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this);
                    integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
                    integrator.initiateScan();
                } catch (Exception e) {
                    status = (TextView) findViewById(R.id.status);
                    status.setText("There was a problem initiating the barcode scan");
                }
            }
        });

        // Both save buttons behave alike: they persist the form, then let adjustNew choose between
        // staying on screen and closing.
        save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    saveState();
                    adjustNew();
                } catch (Exception e) {
                    status = (TextView) findViewById(R.id.status);
                    status.setText("There was a problem saving this beer");
                }
            }
        });

        save_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    saveState();
                    adjustNew();
                } catch (Exception e) {
                    status = (TextView) findViewById(R.id.status);
                    status.setText("There was a problem saving this beer");
                }
            }
        });

        // Starts out as the delete action. adjustNew and shareThis rebind this same button to
        // addAnother once a new beer has been saved.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDelete();
            }
        });

        // CLEAR_TOP brings back an existing Main instance and drops the activities above it,
        // including this one.
        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                    Intent intent = new Intent(ItemEdit.this, Main.class);
                    intent.putExtra("WithinApp", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

            }
        });

    }

    /**
     * Tells the user the photo feature is not offered in this version. The negative button opens
     * the store page of the full package, and the positive button only closes the dialog.
     */
    private void showUpgrade() {

        myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your beers. Just backup your beers from the free version under Tools and restore them in the paid version.");
        myAlertDialog.setButton(Dialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }
        });

        myAlertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Yes!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.syviza.beer"));
                ItemEdit.this.startActivity(marketIntent);
            }
        });

        myAlertDialog.show();

    }

    /**
     * Builds a short review: the name, then the rating if one was set, then the note. A rating of
     * exactly 1 reads "1.0 star" and 3.5 reads "3.5 stars"; a rating of 0 is left out. The review
     * goes into a share chooser.
     */
    private void sendEmail() {
        String strEmail = "\n" + txtName.getText().toString().trim();

        fltRating = wine_ratingbar.getRating();
        // The float rating is compared with 1 directly. The bar returns whole or half steps, so
        // 1.0 matches exactly.
        if (fltRating > 0) {
            if (fltRating == 1) {
                strEmail += "\n" + fltRating + " star";
            } else {
                strEmail += "\n" + fltRating + " stars";
            }
        }

        strNote = txtNote.getText().toString().trim();
        if (!strNote.equals("")) strEmail += "\n\n" + strNote + "\n";

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Beer Review");
        i.putExtra(android.content.Intent.EXTRA_TEXT, strEmail);
        startActivity(Intent.createChooser(i, "Send mail..."));

    }

    /**
     * Posts the same name, rating and note text through a fixed fallback chain. First it searches
     * the ACTION_SEND text/plain handlers for one activity class name and launches that component
     * directly. If none launched, it tries two custom SendTweet actions in turn. Each failure is
     * swallowed, so nothing at all may happen.
     */
    private void sendTweet() {
        String tweet = txtName.getText().toString().trim();

        fltRating = wine_ratingbar.getRating();
        if (fltRating > 0) {
            if (fltRating == 1) {
                tweet += "\n" + fltRating + " star";
            } else {
                tweet += "\n" + fltRating + " stars";
            }
        }

        strNote = txtNote.getText().toString().trim();
        if (!strNote.equals("")) tweet += "\n" + strNote;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        PackageManager pm = getPackageManager();
        // Lists every installed activity that accepts a plain-text send. The loop below stops
        // acting once one launch succeeds.
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
        boolean sent = false;
        for (int i = 0; i < activityList.size(); i++) {
            if (!sent) {
                ResolveInfo app = activityList.get(i);
                if (app.activityInfo.name.equals("com.twitter.android.PostActivity")) {
                    sent = false;
                    try {
                        ActivityInfo activityInfo = app.activityInfo;
                        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The target is started as its own task by explicit component, so no
                        // chooser appears.
                        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        send.setComponent(name);
                        send.putExtra(android.content.Intent.EXTRA_TEXT, tweet);
                        startActivity(send);
                        sent = true;
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Reached only when no matching component launched. ActivityNotFoundException leaves sent
        // false, which moves control to the next fallback.
        if (!sent) {
            Intent twidroid = new Intent("com.twidroidpro.SendTweet");
            twidroid.putExtra("com.twidroidpro.extra.MESSAGE", tweet);
            twidroid.setType("application/twitter");
            try {
                startActivityForResult(twidroid, 1);
                sent = true;
            } catch (ActivityNotFoundException ex) {
            }
        }

        if (!sent) {
            Intent twidroid = new Intent("com.twidroid.SendTweet");
            twidroid.putExtra("com.twidroid.extra.MESSAGE", tweet);
            twidroid.setType("application/twitter");
            try {
                startActivityForResult(twidroid, 1);
            } catch (ActivityNotFoundException ex) {
            }
        }

    }

    /**
     * For a new beer the screen stays open. The status color flips on each save, green becoming
     * blue and anything else becoming green, so repeated saves visibly change the text. The delete
     * button becomes "Add Another". For an existing beer it reports RESULT_OK, finishes, and
     * returns to Main.
     */
    private void adjustNew() {

        if (bNew) {
            // This local variable hides the field of the same name but looks up the same view id,
            // so both refer to one TextView.
            TextView txtStatus = (TextView)findViewById(R.id.status);
            if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
                txtStatus.setTextColor(getResources().getColor(R.color.blue));
                txtStatus2.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.green));
                txtStatus2.setTextColor(getResources().getColor(R.color.green));
            }

            txtStatus.setText("Your beer has been saved");
            txtStatus2.setText("Your beer has been saved");

            Button cancel_button = (Button) findViewById(R.id.delete);
            cancel_button.setEnabled(true);
            cancel_button.setText("Add Another");
            cancel_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addAnother();
                }
            });
        } else {
            // finish is called before startActivity. The Main start with CLEAR_TOP still runs,
            // because finish only marks the activity to close.
            setResult(RESULT_OK);
            finish();

            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Handles only scan results that were not cancelled. Results with any other request code fall
     * through untouched.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // barcode scan result
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                // The scanned code replaces any upc from the extras or the stored row, and it is
                // what saveState will store.
                upc = scanResult.getContents();
                // The duplicate check runs only for new beers. Any row whose first column is a
                // count above 0 puts the warning in the status line, but saving is still allowed.
                if (bNew) {
                    mDbHelper.open();
                    Cursor t = mDbHelper.getCountBarcode(upc);
                    if (t.moveToFirst()) {
                        do {
                            if (t.getInt(0) > 0) txtStatus.setText("This beer is already in your list\nSaving will add a duplicate");
                        } while (t.moveToNext());
                    }
                    t.close();
                    mDbHelper.close();
                }
                // The dialog is shown before the worker starts. The posted Runnable dismisses it
                // once a reply or a caught error comes back.
                myProgressDialog = new ProgressDialog(ItemEdit.this);
                myProgressDialog.setIcon(R.drawable.barcode);
                myProgressDialog.setTitle("Looking up barcode");
                myProgressDialog.setMessage("Contacting Beer Server...");
                myProgressDialog.show();
                try {
                    // The device's ANDROID_ID is sent as the guid. If it cannot be read,
                    // Android_ID keeps its previous value, which starts as "".
                    Android_ID = android.provider.Settings.Secure.getString(this.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
                } catch (Exception e)  {
                }

                // The Handler is created here on the main thread. Posting to it lets the worker
                // hand its result to code that may touch views, which the worker thread itself
                // must not do.
                final Handler uiThreadCallback = new Handler();
                final Runnable runInUIThread = new Runnable() {
                    public void run() {
                        if (myProgressDialog != null && myProgressDialog.isShowing()) myProgressDialog.dismiss();

                        TextView msgBarcode = (TextView)findViewById(R.id.msg_barcode);

                        // The reply is trimmed before comparison, so the trailing newline added
                        // while reading does not block a match with "notfound" or "nonetwork".
                        strReturn = strReturn.trim();
                        // An unknown barcode reveals the add panel, where the user can send the
                        // current name as the beer for this code.
                        if (strReturn.equals("notfound")) {
                            msgBarcode.setText("Barcode not found");
                            final Button btnBarcode = (Button) findViewById(R.id.barcode_add);
                            LinearLayout layout = (LinearLayout) findViewById(R.id.barcode_layout);
                            layout.setVisibility(View.VISIBLE);
                            btnBarcode.setVisibility(View.VISIBLE);
                            btnBarcode.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    txtName = (EditText) findViewById(R.id.name);
                                    strItem = txtName.getText().toString().trim();

                                    // A name is required before the code can be submitted. An
                                    // empty name only brings up the alert.
                                    if (strItem.equals("")) {
                                        showAlert();
                                    } else {
                                        // Reuses the dialog instance created for the lookup,
                                        // changing its text for the add request.
                                        myProgressDialog.setIcon(R.drawable.barcode);
                                        myProgressDialog.setTitle("Adding barcode");
                                        myProgressDialog.setMessage("Contacting Beer Server...");
                                        myProgressDialog.show();

                                        final Handler uiThreadCallback = new Handler();
                                        final Runnable runInUIThread = new Runnable() {
                                            public void run() {
                                                if (myProgressDialog.isShowing()) myProgressDialog.dismiss();
                                                TextView msgBarcode = (TextView)findViewById(R.id.msg_barcode);
                                                final Button btnBarcode = (Button) findViewById(R.id.barcode_add);
                                                LinearLayout layout = (LinearLayout)findViewById(R.id.barcode_layout);
                                                // Only the "nonetwork" value counts as failure here;
                                                // any other reply is reported as "Barcode added" and
                                                // the add panel is hidden.
                                                if (strReturn.equals("nonetwork")) {
                                                    msgBarcode.setText("Unable to connect to server");
                                                    return;
                                                }
                                                msgBarcode.setText("Barcode added");
                                                layout.setVisibility(View.GONE);
                                                btnBarcode.setVisibility(View.GONE);
                                            }
                                        };

                                        Thread thread = new Thread() {
                                            public void run() {
                                                try {
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                                    String strNickname = prefs.getString("nickname", "");

                                                    URL         url = null;
                                                    BufferedReader  in = null;
                                                    String str;

                                                    try {
                                                        // strItem is replaced by its URL-encoded form before
                                                        // being put into the query string.
                                                        strNickname = URLEncoder.encode(strNickname, "UTF-8");
                                                        strItem = URLEncoder.encode(strItem, "UTF-8");
                                                    } catch (Exception e) {
                                                        Log.e("ItemEdit", "decoding error" + strNickname + " " + strItem);
                                                    }

                                                    // Sends a GET request carrying the device id,
                                                    // version, nickname, code and item name. Each reply
                                                    // line is gathered into strReturn with a trailing
                                                    // newline.
                                                    url = new URL("http://beerserver.example/beer/a104/addBarcode?guid=" + Android_ID + "&v=" + Main.VERSION +"&nickname=" + strNickname + "&code=" + upc + "&item=" + strItem + "&source=android");
                                                    in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                                                    try {
                                                        // strReturn is cleared before reading, so the lookup
                                                        // reply is not mixed into this one.
                                                        strReturn = "";
                                                        while ((str = in.readLine()) != null) {
                                                            strReturn += str + "\n";
                                                        }
                                                    } finally {
                                                        in.close();
                                                    }
                                                } catch (MalformedURLException e) {
                                                    Log.i("ItemEdit", "malformedexception=" + e.getMessage());
                                                } catch (IOException e) {
                                                    Log.i(TAG, "ioexception=" + e.getMessage());
                                                    // An IOException becomes the "nonetwork" value that
                                                    // the UI Runnable checks. A MalformedURLException
                                                    // leaves strReturn as it was.
                                                    strReturn = "nonetwork";
                                                }
                                                // The post is made after success and after either
                                                // caught exception, so the progress dialog gets
                                                // dismissed in those cases.
                                                uiThreadCallback.post(runInUIThread);
                                            }
                                        };
                                        thread.start();
                                    }

                                }
                            });
                        } else if (strReturn.equals("nonetwork")) {
                            msgBarcode.setText("Unable to connect to server");
                        } else {
                            // Any other reply counts as a hit, except the literal text "null",
                            // which shows "Beer not found".
                            if (strReturn != null && !strReturn.equals("null")) {
                                msgBarcode.setText("Barcode found");

                                txtName = (EditText)findViewById(R.id.name);
                                // A reply with several lines fills the name from line one and the
                                // category from line three. For example "Pale Ale\nX\n5" sets the
                                // name to "Pale Ale" and selects position 5. A third line that is
                                // not a number is ignored.
                                if (strReturn.indexOf("\n") > 0) {
                                    String[] split = strReturn.split("\n");
                                    chcCategory = (Spinner) findViewById(R.id.varietal);
                                    if (split != null) {
                                        txtName.setText(split[0]);
                                        if (split.length > 2) {
                                            int intVarietal = 0;
                                            try {
                                                intVarietal = Integer.parseInt(split[2].trim());
                                                chcCategory.setSelection(intVarietal);
                                            } catch (NumberFormatException e) {}
                                        }
                                    } else {
                                        txtName.setText(strReturn);
                                    }
                                } else {
                                    // A single-line reply is taken as the whole name.
                                    txtName.setText(strReturn);
                                }
                            } else {
                                msgBarcode.setText("Beer not found");
                            }
                        }

                    }
                };

                // Lookup worker. It follows the same request, read and post pattern as the
                // add-barcode worker, but sends no item.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            String strNickname = prefs.getString("nickname", "");

                            URL         url = null;
                            BufferedReader  in = null;
                            String str;

                            try {
                                strNickname = URLEncoder.encode(strNickname, "UTF-8");
                            } catch (Exception e) {
                                Log.e("ItemEdit", "encoding error" + strNickname);
                            }

                            // The lookup request sends the device id, version, encoded nickname
                            // and scanned code.
                            url = new URL("http://beerserver.example/beer/a104/barcode?guid=" + Android_ID + "&v=" + Main.VERSION +"&nickname=" + strNickname + "&code=" + upc + "&source=android");
                            in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);

                            try {
                                strReturn = "";
                                while ((str = in.readLine()) != null) {
                                    strReturn += str + "\n";
                                }
                            } finally {
                                in.close();
                            }
                        } catch (MalformedURLException e) {
                            Log.i("ItemEdit", "malformedexception=" + e.getMessage());
                        } catch (IOException e) {
                            Log.i("ItemEdit", "ioexception=" + e.getMessage());
                            // Network failure is turned into the "nonetwork" value. That leaves
                            // the name untouched and shows "Unable to connect to server".
                            strReturn = "nonetwork";
                        }
                        uiThreadCallback.post(runInUIThread);
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * Tells the user a name is needed before a barcode can be added. Failures while building the
     * dialog are only logged.
     */
    private void showAlert() {
        try {
            myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Beer");
            myAlertDialog.setMessage("Please enter a beer name");
            myAlertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (myAlertDialog.isShowing()) {
                        myAlertDialog.dismiss();
                    }
                }
            });

            myAlertDialog.show();

        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * Confirms before deleting the row with id mRowId, then returns to Main. Cancel has an empty
     * handler and relies on the dialog closing itself. The delete button is disabled for new
     * beers, so this runs with a stored id.
     */
    private void confirmDelete() {
        try {
            myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this beer?");
            myAlertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mDbHelper.open();
                    mDbHelper.deleteNote(mRowId);
                    mDbHelper.close();

                    Intent intent = new Intent(ItemEdit.this, Main.class);
                    intent.putExtra("WithinApp", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    if (myAlertDialog.isShowing()) {
                        try {
                            myAlertDialog.dismiss();
                        } catch (Exception e) {}
                    }
                }
            });
            myAlertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();

        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * For an existing row it relabels the header, enables delete, shows the drank button, and
     * copies every column into the fields and widgets. For a new beer it disables delete and hides
     * drank. Any exception is logged, which can leave the form only partly filled.
     */
    private void populateFields() {
        try {
            if (mRowId != null && mRowId != 0) {
                TextView txtHeader = (TextView)findViewById(R.id.header);
                txtHeader.setText("Edit Beer");
                Button cancel_button = (Button) findViewById(R.id.delete);
                cancel_button.setEnabled(true);

                Button drank_button = (Button) findViewById(R.id.drank);
                drank_button.setVisibility(View.VISIBLE);

                mDbHelper.open();
                Cursor note = mDbHelper.fetchNote(mRowId);
                // The loop copies every row the cursor returns; with one row per id it runs once.
                if (note.moveToFirst()) {
                    do {
                        strName = note.getString(note.getColumnIndexOrThrow("name"));
                        puid = note.getString(note.getColumnIndexOrThrow("puid"));
                        strNote = note.getString(note.getColumnIndexOrThrow("note"));
                        strCountry = note.getString(note.getColumnIndexOrThrow("country"));
                        fltPrice = note.getFloat(note.getColumnIndexOrThrow("price"));
                        intQty = note.getInt(note.getColumnIndexOrThrow("quantity"));
                        intVarietal = note.getInt(note.getColumnIndexOrThrow("category"));
                        fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
                        // Generic columns carry specific values here: float1 is ABV, text1 is
                        // brewer, int1 is state, text2 is barcode, int2 is source and text3 holds
                        // the joined tasting notes.
                        fltABV= note.getFloat(note.getColumnIndexOrThrow("float1"));
                        strBrewer = note.getString(note.getColumnIndexOrThrow("text1"));
                        intState = note.getInt(note.getColumnIndexOrThrow("int1"));
                        upc = note.getString(note.getColumnIndexOrThrow("text2"));
                        intSource = note.getInt(note.getColumnIndexOrThrow("int2"));
                        strMisc = note.getString(note.getColumnIndexOrThrow("text3"));

                        txtName.setText(strName);
                        chcCategory.setSelection(intVarietal);
                        txtNote.setText(strNote);
                        txtCountry.setText(strCountry);
                        txtBrewer.setText(strBrewer);
                        chcState.setSelection(intState);
                        chcSource.setSelection(intSource);

                        if (strMisc != null) {
                            // The limit of -1 keeps trailing empty parts. "Gold``Smooth`" splits
                            // into four parts: Gold, empty, Smooth, empty. Text with no backtick
                            // gives one part, which no branch handles, so the notes keep their
                            // defaults.
                            String[] split = strMisc.split("`", -1);
                            if (split != null) {
                                if (split.length == 2) {
                                    strAppearance = split[0];
                                    strAroma = split[1];
                                } else if (split.length == 3) {
                                    strAppearance = split[0];
                                    strAroma = split[1];
                                    strMouthfeel = split[2];
                                } else if (split.length == 4) {
                                    strAppearance = split[0];
                                    strAroma = split[1];
                                    strMouthfeel = split[2];
                                    strFlavor = split[3];
                                }
                            }
                        }
                        txtAppearance.setText(strAppearance);
                        txtAroma.setText(strAroma);
                        txtMouthfeel.setText(strMouthfeel);
                        txtFlavor.setText(strFlavor);

                        // -1 is the no-price value and shows as blank. Other values get two
                        // decimals: 4.5 shows as "4.50", and 0.5 shows as ".50" because the
                        // leading # allows no integer digit.
                        if (fltPrice > -1) {
                            DecimalFormat df = new DecimalFormat("#.00");
                            txtPrice.setText(String.valueOf(df.format(fltPrice)));
                        } else {
                            txtPrice.setText("");
                        }
                        if (intQty == -1) {
                            txtQty.setText("");
                        } else {
                            txtQty.setText(Integer.toString(intQty));
                        }
                        // Only a positive ABV is shown, so both 0 and the -1 no-value appear as an
                        // empty field.
                        if (fltABV > 0) {
                            txtABV.setText(Float.toString(fltABV));
                        } else {
                            txtABV.setText("");
                        }
                        wine_ratingbar.setRating(fltRating);
                    } while (note.moveToNext());
                }
                note.close();
                mDbHelper.close();
            } else {
                Button cancel_button = (Button) findViewById(R.id.delete);
                cancel_button.setEnabled(false);
                Button drank_button = (Button) findViewById(R.id.drank);
                // INVISIBLE hides the button but keeps its space in the layout.
                drank_button.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e("ItemEdit", e.toString());
        }
    }

    /**
     * Saves the beer, then sends its name, category, rating, note, puid and barcode to the server
     * on a worker thread. On return the status color flips, the result or strError is shown, and
     * the share button is relabelled "Home". Nothing happens when the name is empty.
     */
    private void shareThis() {
        strName = txtName.getText().toString();
        if (!strName.equals("")) {
            // Saving first ensures that the fields sent below come from the current form and that
            // a new beer has a row.
            saveState();

            myProgressDialog = new ProgressDialog(ItemEdit.this);
            myProgressDialog.setIcon(R.drawable.dialog);
            myProgressDialog.setTitle("Sharing Beer");
            myProgressDialog.setMessage("Contacting beer server...");

            try {
                myProgressDialog.show();
            } catch (Exception e)  {
            }
            try {
                Android_ID = android.provider.Settings.Secure.getString(this.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception e)  {
                // When the id cannot be read, a fixed placeholder value is sent instead of an
                // empty guid.
                Android_ID = "ID_NOT_FOUND";
            }

            final Handler uiThreadCallback = new Handler();
            final Runnable runInUIThread = new Runnable() {
                public void run() {
                    if (myProgressDialog.isShowing()) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception e)  {
                        }
                    }

                    TextView txtStatus = (TextView)findViewById(R.id.status);
                    if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
                        txtStatus.setTextColor(getResources().getColor(R.color.blue));
                    } else {
                        txtStatus.setTextColor(getResources().getColor(R.color.green));
                    }
                    if (strError.equals("")) {
                        txtStatus.setText("Your beer has been shared");
                    } else {
                        txtStatus.setText(strError);
                    }

                    bShared = true;
                    Button sharethis = (Button)findViewById(R.id.share);
                    sharethis.setText("Home");

                    // Matches adjustNew: a new beer gets the "Add Another" button once it has been
                    // shared.
                    if (bNew) {
                        Button cancel_button = (Button) findViewById(R.id.delete);
                        cancel_button.setEnabled(true);
                        cancel_button.setText("Add Another");
                        cancel_button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                addAnother();
                            }
                        });
                    }
                }
            };

            Thread thread = new Thread() {
                public void run() {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String strNickname = prefs.getString("nickname", "");

                        String[] aryVarietal = getResources().getStringArray(R.array.categories);
                        // A nonzero category appends its name to the shared name. For example
                        // "Foo" with category position 3 becomes "Foo " plus entry 3 of the
                        // categories array. Position 0 adds nothing.
                        String strName2 = strName;
                        if (intVarietal != 0) strName2 += " " + aryVarietal[intVarietal];


                        try {
                            strNickname = URLEncoder.encode(strNickname, "UTF-8");
                            // strName and strNote are overwritten with their encoded forms. They
                            // keep the encoded text until saveState reads the widgets again.
                            strName = URLEncoder.encode(strName, "UTF-8");
                            strNote = URLEncoder.encode(strNote, "UTF-8");
                            strName2 = URLEncoder.encode(strName2.trim(), "UTF-8");
                        } catch (Exception e) {
                            Log.e("ItemEdit", "decoding error" + strNickname + " " + strName + " " + strNote);
                        }

                        URL url = new URL("http://beerserver.example/beer/a104/share?guid=" + Android_ID + "&puid=" + puid + "&source=android&v=" + Main.VERSION + "&author=" + strNickname + "&name=" + strName2.trim() + "&category=" + intVarietal + "&rating=" + fltRating + "&note=" + strNote + "&photo=0&code=" + upc);
                        URLConnection httpConn = url.openConnection();
                        try {
                            // A User-Agent is added only when the connection has none. It has the
                            // form "notset (BRAND/PRODUCT/DEVICE/MODEL)", and each build value is
                            // included only if it is not null.
                            String strUserAgent = httpConn.getRequestProperty("User-Agent");
                            if (strUserAgent == null) {
                                strUserAgent = "";
                                if (Build.BRAND != null) strUserAgent += Build.BRAND;
                                if (Build.PRODUCT != null) strUserAgent += "/" + Build.PRODUCT;
                                if (Build.DEVICE != null) strUserAgent += "/" + Build.DEVICE;
                                if (Build.MODEL != null) strUserAgent += "/" + Build.MODEL;
                                httpConn.setRequestProperty("User-Agent", "notset (" + strUserAgent + ")");
                            }
                        } catch (Exception e) {
                        }

                        // Opening the input stream sends the request. The reply body is not read;
                        // only an exception counts as failure.
                        httpConn.getInputStream().close();
                    } catch (MalformedURLException e) {
                        strError = "There was a problem sharing this beer";

                    } catch (IOException e) {
                        strError = "There was a problem sharing this beer";
                    } catch (Exception e) {
                        strError = "There was a problem sharing this beer";
                    }

                    uiThreadCallback.post(runInUIThread);
                }
            };
            thread.start();
        }
    }

    /**
     * Opens a fresh edit screen with no extras, so it starts as a new beer with its own puid. This
     * activity stays in the back stack.
     */
    private void addAnother() {
        Intent intent = new Intent(this, ItemEdit.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Reads every widget into the fields and writes one row. Fields that do not parse fall back to
     * -1: a price of "abc" or an empty quantity both become -1. Any failure is shown in the status
     * line instead of being thrown.
     */
    private void saveState() {

        try {
            mDbHelper.open();

            strName = txtName.getText().toString().trim();
            strNote = txtNote.getText().toString().trim();
            strCountry = txtCountry.getText().toString().trim();
            strBrewer = txtBrewer.getText().toString().trim();
            strAppearance = txtAppearance.getText().toString().trim();
            strAroma = txtAroma.getText().toString().trim();
            strMouthfeel = txtMouthfeel.getText().toString().trim();
            strFlavor = txtFlavor.getText().toString().trim();

            // The four notes are always joined with three backticks, even when empty, so
            // populateFields later splits them into four parts.
            strMisc = strAppearance + "`" + strAroma + "`" + strMouthfeel + "`" + strFlavor;

            try {
                fltPrice = Float.valueOf(txtPrice.getText().toString().trim());
            } catch (Exception e) {
                fltPrice = -1;
            }
            try {
                fltABV = Float.valueOf(txtABV.getText().toString());
            } catch (Exception e) {
                fltABV = -1;
            }

            try {
                intQty = Integer.parseInt(txtQty.getText().toString());
            } catch (Exception e) {
                intQty = -1;
            }
            intVarietal = chcCategory.getSelectedItemPosition();
            intState = chcState.getSelectedItemPosition();
            intSource = chcSource.getSelectedItemPosition();
            fltRating = wine_ratingbar.getRating();

            // An insert that returns a positive id records it in mRowId. Later saves from the same
            // screen then update that row instead of inserting again.
            if (mRowId == null || mRowId == 0) {
                long id = mDbHelper.createNote(strName, puid, intVarietal, fltRating, strNote, intQty, fltPrice, strCountry, fltABV, strBrewer, intState, upc, intSource, strMisc);
                if (id > 0) {
                    mRowId = id;
                }
            } else {
                mDbHelper.updateNote(mRowId, strName, intVarietal, fltRating, strNote, intQty, fltPrice, strCountry, fltABV, strBrewer, intState, upc, intSource, strMisc);
            }

            mDbHelper.close();
        } catch (Exception e) {
            status = (TextView) findViewById(R.id.status);
            status.setText("There was a problem saving this beer");
        }

    }

    /**
     * Keeps the row id across recreation so onCreate can restore it. A new, unsaved beer has no id
     * to store.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (mRowId != null) {
                outState.putLong("_id", mRowId);
            }
        } catch (Exception e) {
            Log.i("ItemEdit", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent2 = new Intent(this, Main.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                return true;
            case 1:
                Intent intent = new Intent(this, Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Exit returns to Main with mode "exit" and CLEAR_TOP, and also finishes this activity
            // directly.
            case 2:
                Intent intent3 = new Intent(this, Main.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent3.putExtra("mode", "exit");

                startActivity(intent3);
                finish();
                return true;
        }

        return false;
    }

    /**
     * Dismisses any dialog still showing, so no dialog remains tied to the window of an activity
     * that is leaving. Each dismiss is wrapped in its own try.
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
        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same dialog cleanup as onPause, done before super.onDestroy for when the activity is
     * destroyed without the onPause dismissal having run.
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
        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        super.onDestroy();
    }

}
