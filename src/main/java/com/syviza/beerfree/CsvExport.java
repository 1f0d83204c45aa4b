/*
 * Shows the CSV export options screen, with field checkboxes and a delimiter picker, but the
 * email, save and attach buttons all open an upgrade dialog instead of exporting. onCreate must
 * inflate the csvexport layout before any view lookup, then binds the tab bar, the checkboxes, the
 * spinner and the three buttons. A shared click listener switches on the view id to move between
 * the four tab screens, and the options menu offers Home, Settings and Exit.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class CsvExport extends Activity {
	
	private static final String TAG = CsvExport.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
    
    /**
     * Field selection boxes, one per column. They are bound in onCreate and stay null until then.
     */
    CheckBox chkName;
    CheckBox chkCategory;
    CheckBox chkRating;
    CheckBox chkNote;
    CheckBox chkDrank;
    CheckBox chkPrice;
    CheckBox chkCountry;
    CheckBox chkABV;
    CheckBox chkBrewer;
    CheckBox chkState;
    CheckBox chkBarcode;
    
    /**
     * Filled in onCreate from the delimiters string-array resource.
     */
    private Spinner chcDelimiter;
	ProgressDialog myProgressDialog;

    TextView status;
    String strExport = "";
    boolean bSuccess = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is added, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//start crashlytics+answers
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags later crash reports with this activity's class name.
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Every findViewById below depends on this layout being set first. Without it the lookups
        // return null, and setListeners and the casts fail with a NullPointerException.
        setContentView(R.layout.csvexport);
		
		// get theme
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));

		setListeners();

		status = (TextView) findViewById(R.id.status);
        chkName = (CheckBox) findViewById(R.id.chk_name);
        chkCategory = (CheckBox) findViewById(R.id.chk_category);
        chkRating = (CheckBox) findViewById(R.id.chk_rating);
        chkNote = (CheckBox) findViewById(R.id.chk_note);
        chkDrank = (CheckBox) findViewById(R.id.chk_drank);
        chkPrice = (CheckBox) findViewById(R.id.chk_price);
        chkCountry = (CheckBox) findViewById(R.id.chk_country);
        chkABV = (CheckBox) findViewById(R.id.chk_abv);
        chkBrewer = (CheckBox) findViewById(R.id.chk_brewer);
        chkState = (CheckBox) findViewById(R.id.chk_state);
        chkBarcode = (CheckBox) findViewById(R.id.chk_barcode);

        //name is always exported
        chkName.setEnabled(false);

		chcDelimiter = (Spinner) findViewById(R.id.delimiter);
		// The closed spinner uses simple_spinner_item and the open list uses the dropdown layout
		// set on the next line.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delimiters, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcDelimiter.setAdapter(adapter);

        Button btnEmail = (Button) findViewById(R.id.btn_email);
        Button btnSave = (Button) findViewById(R.id.btn_save);
        Button btnAttach = (Button) findViewById(R.id.btn_attach);

        // The email, save and attach buttons all route to showUpgrade, and no code in this class
        // writes any data.
        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //give option to upgrade
                showUpgrade();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //give option to upgrade
                showUpgrade();
            }
        });

        btnAttach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //give option to upgrade
                showUpgrade();
            }
        });

	}

    /**
     * Builds a new dialog on each call and keeps it only in a local final, so the button listener
     * can capture it. The decline text sits in the positive slot, and the accept text sits in the
     * negative slot, which opens the store page.
     */
    private void showUpgrade() {
        final AlertDialog myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your beers. Just backup your beers from the free version under Tools and restore them in the paid version.");
        myAlertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "No Thanks", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (myAlertDialog != null) {
                    if (myAlertDialog.isShowing())
                        myAlertDialog.dismiss();
                }
            }
        });
        myAlertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Yes!", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //go to market to buy app
                Intent i = new Intent(Intent.ACTION_VIEW);
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // market: scheme.
                i.setData(Uri.parse("market://details?id=com.syviza.beer"));
                startActivity(i);
            }
        });
        myAlertDialog.show();
    }

	/**
	 * All four tabs share one listener, which tells them apart by view id.
	 */
	private void setListeners() {
		// Tab 1
		TextView tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		// Tab 2
		TextView tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		// Tab 3
		TextView tab3 = (TextView) findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		// Tab 4
		TextView tab4 = (TextView) findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}

	/**
	 * setFlags replaces all flags and addFlags ORs into them, so their order matters. If setFlags
	 * ran second, it would drop CLEAR_TOP.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			// Home uses CLEAR_TOP so an existing Main instance comes to the front and the
			// activities above it close. The other tabs stack a new activity on top.
			case R.id.tab1:
				intent = new Intent(CsvExport.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.tab2:
				intent = new Intent(CsvExport.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab3:
				intent = new Intent(CsvExport.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab4:
				intent = new Intent(CsvExport.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on, so
		// renumbering one side needs the same change on the other.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent myIntent1 = new Intent(this, Main.class);
			myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(myIntent1);
			return true;
		case 1:
			Intent myIntent2 = new Intent(this, Settings.class);
			myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(myIntent2);
			return true;
		// Exit brings Main to the top with the mode extra set to "exit" and then finishes this
		// activity.
		case 2:
			Intent myIntent3 = new Intent(this, Main.class);
			myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent3.putExtra("mode", "exit");
			this.startActivity(myIntent3);

			finish();
			return true;
		}
		// Returning false for an unmatched id leaves the item to the framework's default handling.
		return false;
	}
	
	

}
