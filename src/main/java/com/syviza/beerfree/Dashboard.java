/*
 * Provides the tools hub: each button either starts another activity with the no-animation flag
 * or, for categories, opens an upgrade dialog. The rate button opens this app's store listing. The
 * upgrade dialog is kept in a field so that onPause can dismiss it, and onPause also closes the
 * progress dialog through hideProgress. The tab bar and options menu navigate like the other
 * screens, but the tab listener has no branch for the third tab.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Dashboard extends Activity {

	private static final String TAG = Dashboard.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;

	private WebView webview;
	private ProgressDialog progress;
    /**
     * Holds the most recently built upgrade dialog, so onPause can close it. It stays null until
     * showUpgrade first runs.
     */
    private AlertDialog myAlertDialog = null;
	String strURL = "http://beerapp.example/beer/a104/dash?p=0";
	private boolean isError = false;
	int randomAppwall = 1;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must precede setContentView, because Android rejects window features once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The button lookups below return null unless this layout is set first.
		setContentView(R.layout.dashboard);
		
		// get theme
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
		
		setListeners();

		Button btnSettings = (Button) findViewById(R.id.btn_settings);
		Button btnStats = (Button) findViewById(R.id.btn_stats);
		Button btnExport = (Button) findViewById(R.id.btn_export);
		Button btnImport = (Button) findViewById(R.id.btn_import);
		Button btnBulkscan = (Button) findViewById(R.id.btn_bulkscan);
		Button btnCSVExport = (Button) findViewById(R.id.btn_csvexport);
		Button btnAbout = (Button) findViewById(R.id.btn_about);
		Button btnDelete = (Button) findViewById(R.id.btn_delete);
		Button btnWish = (Button) findViewById(R.id.btn_wish);
		Button btnCategories = (Button) findViewById(R.id.btn_categories);
		Button btnRate = (Button) findViewById(R.id.btn_rate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the store listing for this free package, and throws
				// ActivityNotFoundException when no app handles market: URIs.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syviza.beerfree")));
			}
		});

		Button btnRandom = (Button) findViewById(R.id.btn_random);
		btnRandom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent1 = new Intent(Dashboard.this, PickRandom.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent1);
			}
		});

		btnCategories.setOnClickListener(new View.OnClickListener() {
			// Categories is the only dashboard button that is gated behind the upgrade dialog.
			public void onClick(View v) {
				//offer paid upgrade
				showUpgrade();
			}
		});
		
		btnWish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent1 = new Intent(Dashboard.this, Wishlist.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent1);
			}
		});
		
		// delete
		btnDelete.setOnClickListener(new View.OnClickListener() {
			// Each button starts its target screen on top of the dashboard and passes no extras.
			public void onClick(View v) {
				//normal delete
				Intent myIntent1 = new Intent(Dashboard.this, Delete.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent1);
			}
		});

		// settings
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, Settings.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// stats
		btnStats.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, Stats.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// export
		btnExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, ExportServer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// import
		btnImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, Restore.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// bulkscan
		btnBulkscan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, Bulk.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// CSV Export
		btnCSVExport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the CSV export screen, which itself only offers the upgrade dialog.
				Intent i = new Intent(Dashboard.this, CsvExport.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
		
		// about
		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, WhatsNew.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
		
	}

    /**
     * Both checks are needed: progress may never have been created, and dismiss is only called
     * while the dialog is on screen.
     */
    private void hideProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }
    
	/**
	 * Works the same way as CsvExport's upgrade dialog, except that it stores the dialog in the
	 * field and labels the store button "More Info". Each call replaces the stored reference.
	 */
	private void showUpgrade() {
        myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("This feature is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your beers. Just backup your beers from the free version under Tools and restore them in the paid version.");
        myAlertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "No Thanks", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener reads the field at click time, so it checks whichever dialog was
                // built last.
                if (myAlertDialog != null) {
                    if (myAlertDialog.isShowing())
                        myAlertDialog.dismiss();
                }
            }
        });
        myAlertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "More Info", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //go to market to buy app
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.syviza.beer"));
                startActivity(i);
            }
        });
        myAlertDialog.show();
	}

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
	 * Dispatches on view id. tab3 has a listener here but no case, so tapping it starts nothing
	 * and the dashboard stays as it is.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;

			switch (v.getId()) {
			case R.id.tab1:
				intent = new Intent(Dashboard.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// CLEAR_TOP is added after setFlags, because setFlags would overwrite it if the
				// order were reversed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.tab2:
				intent = new Intent(Dashboard.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab4:
				intent = new Intent(Dashboard.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 0 to 2 must match the cases in onOptionsItemSelected.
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
		// Exit brings Main forward with the mode extra set to "exit" and then finishes the
		// dashboard.
		case 2:
			Intent myIntent3 = new Intent(this, Main.class);
			myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent3.putExtra("mode", "exit");
			this.startActivity(myIntent3);

			finish();
			return true;
		}
		// false lets the framework handle any item id not listed above.
		return false;
	}

	// On pause
	@Override
	protected void onPause() {
		// Closing dialogs on pause keeps a showing dialog from outliving the window it was
		// attached to when the activity goes away.
		super.onPause();

        //close any open popups
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing())
                myAlertDialog.dismiss();
        }

        // This is safe to call when no progress dialog was ever created.
        hideProgress();
	}
}
