/*
 * Runs a scan loop: tapping Scan resets the tally and launches the external barcode scanner, and
 * each result comes back through onActivityResult. A result starts a background thread that reads
 * the server's reply for that code into strReturn. The thread then posts a Runnable to the UI
 * thread, which classifies the reply, inserts a beer through DbAdapter when one is found, appends
 * a line to strResults and calls startScan again. The loop ends when a scan is cancelled or
 * returns no contents, and the total added is then reported. The tabs and the options menu move to
 * other screens.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Bulk scan: scans barcodes one after another. Each code is looked up on the beer server as
 * ItemEdit does, and a beer found is added with its name, style and barcode. The screen lists what
 * was added or not found; a cancelled scan ends the run.
 */
public class Bulk extends Activity {
	private static final String TAG = Bulk.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Shown while a lookup runs; dismissed by the posted Runnable or by onPause.
	 */
	private ProgressDialog myProgressDialog = null;
	private TextView status;
	private String Android_ID = "";
	private String upc = "";
	/**
	 * Written by the lookup thread and read by the Runnable that the thread posts once it has
	 * finished reading.
	 */
	private String strReturn = "";
	/**
	 * One line per scanned code, each starting with "\n"; it is trimmed before display so the
	 * first line has no leading break.
	 */
	private String strResults = "";
	private int intAdded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.bulk);
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
		setListeners();

		status = (TextView) findViewById(R.id.status);
		Button btnScan = (Button) findViewById(R.id.scan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset so that each run reports only its own lookups and count.
				strResults = "";
				intAdded = 0;
				startScan();
			}
		});
	}

	private void startScan() {
		try {
			IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
			// Limits the scan intent to the barcode scanner app itself.
			integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
			integrator.initiateScan();
		} catch (Exception e) {
			status.setText("There was a problem initiating the barcode scan");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Ignores results that belong to other request codes.
		if (requestCode != IntentIntegrator.REQUEST_CODE) return;
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// Cancelling or getting empty contents ends the loop. With intAdded 3 it appends "Scanning
		// stopped: 3 beers added"; with 1 it appends "1 beer added".
		if (resultCode == RESULT_CANCELED || scanResult == null || scanResult.getContents() == null) {
			strResults += "\nScanning stopped: " + intAdded + (intAdded == 1 ? " beer added" : " beers added");
			status.setText(strResults.trim());
			return;
		}
		upc = scanResult.getContents();

		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setIcon(R.drawable.barcode);
		myProgressDialog.setTitle("Looking up barcode");
		myProgressDialog.setMessage("Contacting Beer Server...");
		myProgressDialog.show();
		try {
			// The device id is sent as guid. If reading it throws, a fixed marker is sent in its
			// place.
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Android_ID = "ID_NOT_FOUND";
		}

		// Created here on the UI thread, so the Runnable posted from the lookup thread runs on the
		// UI thread and can touch views.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			public void run() {
				if (myProgressDialog.isShowing()) myProgressDialog.dismiss();

				// Trimmed so that a reply such as "notfound\n" matches the exact strings below.
				strReturn = strReturn.trim();
				if (strReturn.equals("notfound")) {
					strResults += "\nNot found: " + upc;
				} else if (strReturn.equals("nonetwork") || strReturn.equals("")) {
					strResults += "\nUnable to connect to server: " + upc;
				} else {
					// first line is the beer name, the third its style
					String[] split = strReturn.split("\n");
					int intVarietal = 0;
					if (split.length > 2) {
						try {
							intVarietal = Integer.parseInt(split[2].trim());
						} catch (NumberFormatException e) {
						}
					}
					DbAdapter db = new DbAdapter(Bulk.this);
					db.open();
					// Inserted with a new random UUID as puid and the scanned code as barcode.
					// Rating, state and source are 0, quantity, price and ABV are -1, and the text
					// fields are empty.
					db.createNote(split[0].trim(), UUID.randomUUID().toString(), intVarietal, 0, "", -1, -1, "", -1, "", 0, upc, 0, "");
					db.close();
					intAdded++;
					strResults += "\nAdded: " + split[0].trim();
				}
				status.setText(strResults.trim());
				// Relaunches the scanner at once, so the loop goes on until a scan is cancelled.
				startScan();
			}
		};

		Thread thread = new Thread() {
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// The nickname is URL-encoded because it goes into the query string; it is
					// empty when none is saved.
					String strNickname = URLEncoder.encode(prefs.getString("nickname", ""), "UTF-8");
					URL url = new URL("http://beerserver.example/beer/a104/barcode?guid=" + Android_ID + "&v=" + Main.VERSION
							+ "&nickname=" + strNickname + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&source=android");
					try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192)) {
						// Cleared only once the stream has opened. Each line is stored with a "\n"
						// so the Runnable can split the reply by lines.
						strReturn = "";
						String str;
						while ((str = in.readLine()) != null) {
							strReturn += str + "\n";
						}
					}
				} catch (IOException e) {
					Log.i(TAG, "ioexception=" + e.getMessage());
					// Any IOException becomes "nonetwork", which the Runnable reports as "Unable
					// to connect to server".
					strReturn = "nonetwork";
				}
				// Posted after both a read and an IOException, so the dialog is dismissed and
				// scanning continues in either case.
				uiThreadCallback.post(runInUIThread);
			}
		};
		thread.start();
	}

	private void setListeners() {
		((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves all four tabs. Home clears the back stack to Main; the others open
	 * without animation.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.tab1:
				intent = new Intent(Bulk.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.tab2:
				intent = new Intent(Bulk.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab3:
				intent = new Intent(Bulk.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab4:
				intent = new Intent(Bulk.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case 1:
			intent = new Intent(this, Settings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		case 2:
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Exit goes back to Main with mode "exit" and finishes this screen.
			intent.putExtra("mode", "exit");
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed so the dialog does not outlive a paused screen. The Runnable checks isShowing
		// first, so dismissing it twice is avoided.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}
}
