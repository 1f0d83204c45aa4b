/*
 * Backs up the user's beer list and wish list to a remote server. A tap on the send button runs
 * startExport, which checks that the name and email fields are filled in, saves them to shared
 * preferences and shows a progress dialog. A background thread then reads both databases into
 * "~"/"|" delimited text bodies and POSTs them as one URL-encoded form. When the thread finishes,
 * it posts mUpdateResults to a Handler on the UI thread, which shows the counts or the error and
 * turns the send button into a close button. The two threads share the counters, bExported and
 * strError.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ExportServer extends Activity {
	private static final String TAG = ExportServer.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Result of validation in startExport. A later check is skipped once this is false, so at most
	 * one prompt dialog appears per tap.
	 */
	private boolean bSuccess = false;
	/**
	 * Written only by the export thread and read by mUpdateResults after handler.post, so the UI
	 * never reads it while a request is in flight.
	 */
	private boolean bExported = false;
	private String Android_ID = "";
	/**
	 * Created during field initialisation with the activity as context; it is opened and closed
	 * only inside the export thread.
	 */
	DbAdapter db = new DbAdapter(this);
	/**
	 * Rows actually appended to each body. A row that throws while being read is not counted.
	 */
	private int intCount = 0, intCountWish = 0;
	/**
	 * Holds whichever validation dialog was built last, so onPause and onDestroy can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
	private SharedPreferences prefs;
	private EditText txtName, txtEmail;
	/**
	 * Beer rows accumulated as text. Reset to empty at the start of each export attempt.
	 */
	String strName, strEmail, strBody;
	ProgressDialog myProgressDialog;
	/**
	 * Filled only on failure and shown in the status text prefixed with "Unable to export:".
	 */
	private String strError = "";
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.exportserver);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, main);
		
		txtName = (EditText) findViewById(R.id.export_name);
		txtEmail = (EditText) findViewById(R.id.export_email);
		
		// Pre-fills the form with the nickname and email saved by the last successful validation,
		// or empty strings the first time.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String strNameValue = prefs.getString("nickname", "");
		String strEmailValue = prefs.getString("email", "");
		txtName.setText(strNameValue);
		txtEmail.setText(strEmailValue);

		Button btn = (Button) findViewById(R.id.export_send);
		// Send button listener
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				startExport();				
		}});
		
		setListeners();
	}
	
	/**
	 * Validates the form, then starts the asynchronous export. Returns immediately, and the result
	 * arrives later through mUpdateResults.
	 */
	private void startExport() {		
		strName = txtName.getText().toString();	
		strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		intCount = 0;
		
		if (strName.equals("")) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Backup Beers");
				myAlertDialog.setMessage("Please enter a Name");
				myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (myAlertDialog.isShowing()) {
							try {myAlertDialog.dismiss();} catch (Exception ex) {}
						}
					}
				});
				myAlertDialog.show();
			} catch (Exception ex) {
				Log.i("ItemEdit", ex.getMessage());
			}
		}
		// Email is checked only when the name passed, e.g. both fields empty shows only the name
		// prompt.
		if (bSuccess) {
			if (strEmail.equals("")) {
				bSuccess = false;
				try {
					myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
					myAlertDialog.setIcon(R.drawable.dialog);
					myAlertDialog.setTitle("Backup Beers");
					myAlertDialog.setMessage("Please enter an Email Address or something unique");
					myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								try {myAlertDialog.dismiss();} catch (Exception ex) {}
							}
						}
					});
					try {myAlertDialog.show();} catch (Exception ex) {}
				} catch (Exception ex) {
					Log.i("ItemEdit", ex.getMessage());
				}
			}}
		
		if (bSuccess) {			
			// Values are saved only after both checks pass. commit writes synchronously before the
			// progress dialog appears.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("nickname", txtName.getText().toString());
			prefsEditor.putString("email", txtEmail.getText().toString());
			prefsEditor.commit();			
			
			myProgressDialog = new ProgressDialog(ExportServer.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Beer");
			myProgressDialog.setMessage("Exporting Beers...");
			
			try {myProgressDialog.show();} catch (Exception ex) {}
			
			// Built here on the UI thread, so runnables posted from the worker thread run on the
			// UI thread, where touching the views is allowed.
			final Handler handler = new Handler();
			final Runnable mUpdateResults = new Runnable() {
				public void run() {
					// onPause may already have dismissed the dialog, hence the isShowing check.
					if (myProgressDialog.isShowing()) {			
						try {myProgressDialog.dismiss();} catch (Exception ex) {}
					}
					
					TextView status = (TextView) findViewById(R.id.status);					
					if (bExported) {
						status.setText(intCount+" beers successfully exported\n"+intCountWish+" wish list beers exported");
					} else {
						status.setText("Unable to export:\n"+strError);
					}	
	
					Button btn = (Button) findViewById(R.id.export_send);
					// After any attempt, success or failure, the button only finishes the
					// activity, so a second export needs the screen to be reopened.
					btn.setText("Back to Tools");
					btn.setOnClickListener(new View.OnClickListener() {		
						public void onClick(View v) {	
							finish();
						}
					});
				};
			};
			     
		     // Database reads and the blocking HTTP call run off the UI thread; the thread is not
		     // kept or cancelled if the activity goes away.
		     Thread t = new Thread() {
		     	public void run() {
		     	
			    DefaultHttpClient mHttpClient = new DefaultHttpClient();					
				String url = "https://export-host.example/beer/a104/export.php";
				HttpPost mHttpPost = new HttpPost(url);
			      
				try {
					// The 2 is only an initial capacity; nine pairs are added in total.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);					
					
					// Beers
					db.open();
					Cursor mCursor = db.getItemsAsc();
					
					// An empty beer table leaves strBody empty and intCount at 0, and the export
					// is still sent.
					if (mCursor.moveToFirst()) {
						int id,category,dateCreated,quantity,lastUpdate,state,source;
						float rating,price,abv;
						String name,puid,note,barcode,misc,country,brewer;
						do {
							// A row that cannot be read is skipped
							try {
								// Indexes follow the column order of the getItemsAsc cursor. The
								// source is read first but is sent second to last.
								source = mCursor.getInt(15);
								id = mCursor.getInt(0);
								name = mCursor.getString(1);
								puid = mCursor.getString(2);
								category = mCursor.getInt(3);
								rating = mCursor.getFloat(4);
								dateCreated = mCursor.getInt(5);
								lastUpdate = mCursor.getInt(6);
								note = mCursor.getString(7);
								quantity = mCursor.getInt(8);
								price = mCursor.getFloat(9);
								country = mCursor.getString(10);
								abv = mCursor.getFloat(11);
								brewer = mCursor.getString(12);
								state = mCursor.getInt(13);
								barcode = mCursor.getString(14);
								misc = mCursor.getString(16);
								
								// Replace the field and record separators in the text fields
								if (name == null) name = "";
								// "~" separates fields and "|" ends a row. Each text field gets
								// both replaced with "^", e.g. "A~B|C" becomes "A^B^C".
								name = name.replace("~","^");
								name = name.replace("|","^");
								if (puid == null) puid = "";
								if (note == null) note = "";
								if (country == null) country = "";
								if (brewer == null) brewer = "";
								if (barcode == null) barcode = "";
								if (misc == null) misc = "";
								puid = puid.replace("~","^").replace("|","^");
								note = note.replace("~","^").replace("|","^");
								country = country.replace("~","^").replace("|","^");
								brewer = brewer.replace("~","^").replace("|","^");
								barcode = barcode.replace("~","^").replace("|","^");
								misc = misc.replace("~","^").replace("|","^");
								
								// UTF-8 replace special characters
								try {
									 // Only the name is percent-encoded here, e.g. "Pale Ale"
									 // becomes "Pale+Ale", and UrlEncodedFormEntity later encodes
									 // the whole body again. Other text fields go through only
									 // that form encoding.
									 name = URLEncoder.encode(name, "UTF-8");
								} catch (Exception e) {
								 // should never happen
								}
								
								try {
								// One row of 17 fields, e.g. "3~Pale+Ale~9f1c~2~4.5~1500000000~
								// 1500000000~Hoppy~1~3.99~US~5.5~Acme~0~~1~|", where null text
								// fields are sent empty.
								strBody  = strBody + id+"~"+name+"~"+puid+"~"+category+"~"+rating+"~"+dateCreated+"~"+lastUpdate+"~"+note+"~"+quantity+"~"+price+"~"+country+"~"+abv+"~"+brewer+"~"+state+"~"+barcode+"~"+source+"~"+misc;
								strBody  = strBody+"|";
								// Incremented only after the row has been appended, so the count
								// matches the rows in strBody.
								intCount++;
								
								} catch (Exception e) {
							    // should never happen
							    }
							} catch (Exception e) {
							}
						} while (mCursor.moveToNext());
					}
					// Beer cursor and database are closed before the wish list is opened.
					mCursor.close();
					db.close();
					nameValuePairs.add(new BasicNameValuePair("export", strBody));
					
					// get some ID info...
					try {
						// Device identifier sent as "guid". On an exception the literal
						// "ID_NOT_FOUND" is sent instead.
						Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					} catch (Exception e) {
						Android_ID = "ID_NOT_FOUND";
					}
					
					// Wish List
					WishDb wdb = new WishDb(ExportServer.this);
					wdb.open();
					Cursor bCursor = wdb.getCount();
					bCursor.close();
					bCursor = wdb.getItemsAsc();
					String strBodyWish = "";
					
					// Wish rows carry nine fields: id, name, puid, category, rating, created,
					// updated, note and barcode, each row ending in "|".
					if (bCursor.moveToFirst()) {
						int id,category,lastUpdate,dateCreated;
						float rating;
						String name,puid,note,barcode;
						do {
							id = bCursor.getInt(0);
							name = bCursor.getString(1);
							puid = bCursor.getString(2);
							category = bCursor.getInt(3);
							rating = bCursor.getFloat(4);
							dateCreated = bCursor.getInt(5);
							lastUpdate = bCursor.getInt(6);
							note = bCursor.getString(7);
							barcode = bCursor.getString(8);
							
							// Null text is sent empty, and separators in it as "^", as for beers.
							if (puid == null) puid = "";
							if (note == null) note = "";
							if (barcode == null) barcode = "";
							puid = puid.replace("~","^").replace("|","^");
							note = note.replace("~","^").replace("|","^");
							barcode = barcode.replace("~","^").replace("|","^");
							
							// UTF-8 replace special characters
							try {
								 // Same per-field name encoding as for beer rows; an exception
								 // leaves the name unchanged.
								 name = URLEncoder.encode(name, "UTF-8");
							} catch (Exception e) {
							}
							
							strBodyWish  = strBodyWish + id+"~"+name+"~"+puid+"~"+category+"~"+rating+"~"+dateCreated+"~"+lastUpdate+"~"+note+"~"+barcode;
							strBodyWish  = strBodyWish+"|";
							intCountWish++;
						} while (bCursor.moveToNext());
					}
					bCursor.close();
					wdb.close();
					
					// The beer count is sent as "count" and the wish count as "wishcount",
					// alongside the two bodies and the entered nickname and email.
					nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
					nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
					nameValuePairs.add(new BasicNameValuePair("source", "android"));
					nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
					nameValuePairs.add(new BasicNameValuePair("nickname", strName));
					nameValuePairs.add(new BasicNameValuePair("email", strEmail));
					nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
					nameValuePairs.add(new BasicNameValuePair("wishexport", strBodyWish));
				
					mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Set before the request. Any exception below, or an HTTP status other than
					// 200, sets it back to false and records strError. The body is only logged.
					bExported = true;
					// Blocks this thread until the server answers or an IOException is thrown.
					HttpResponse response = mHttpClient.execute(mHttpPost);  
					// The body is read in full before the status is checked.
					String result = EntityUtils.toString(response.getEntity());
					Log.e("response", result);	
					if (response.getStatusLine().getStatusCode() != 200) {
						bExported = false;
						strError = response.getStatusLine().toString();
					}
					
				} catch (ClientProtocolException e) {
					bExported = false;
					strError = "ClientProtocolException - " + e.getMessage();
				} catch (IOException e) {
					bExported = false;
					strError = "IOException - " + e.getMessage();
				} catch (Exception e) {
					bExported = false;
					strError = "Exception - " + e.getMessage();
				}
				    // Runs after the try and every catch, so the UI is updated on success and on
				    // any failure.
				    handler.post(mUpdateResults);
				}};
				t.start();
// end beer export section				
		}
	}

    
	/**
	 * All four tab views share the single onClickListener field, which dispatches on the view id.
	 */
	private void setListeners() {
		TextView tab = (TextView) findViewById(R.id.tab1);
		tab.setOnClickListener(this.onClickListener);
		tab = (TextView) findViewById(R.id.tab2);
		tab.setOnClickListener(this.onClickListener);		
		tab = (TextView) findViewById(R.id.tab3);
		tab.setOnClickListener(this.onClickListener);
		tab = (TextView) findViewById(R.id.tab4);
		tab.setOnClickListener(this.onClickListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 0, 1 and 2 given here are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case 0:
	        	// CLEAR_TOP with Main already on the stack removes the activities above it, this
	        	// one included.
	        	Intent myIntent = new Intent(this,Main.class);
	        	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		this.startActivity(myIntent);
	            return true;	        	
	        case 1:
	        	Intent intSettings = new Intent(this, Settings.class);
	        	intSettings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		this.startActivity(intSettings);
	            return true;	        	
	        case 2:
	        	Intent myIntentExit = new Intent(this,Main.class);
	        	myIntentExit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	myIntentExit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	// Passes mode "exit" to Main and finishes this activity straight away.
	        	myIntentExit.putExtra("mode","exit");
	    		this.startActivity(myIntentExit);
	    		finish();
	            return true;
	    }
	    // Ids not added in onCreateOptionsMenu fall through to false, leaving them to other
	    // handlers.
	    return false;
	}    
	    
    // Create the listener
	private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Ids other than the four tabs do nothing.
            switch (v.getId()) {
                // One of the group IDs
                case R.id.tab1:
    				// home
                	Intent myIntent = new Intent(ExportServer.this,Main.class);
                	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				ExportServer.this.startActivity(myIntent);
                    break;
                case R.id.tab2:    			
    				// search
                	Intent searchIntent = new Intent(ExportServer.this, Search.class);
                	searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				ExportServer.this.startActivity(searchIntent);
                    break;
                case R.id.tab3:    			
    				// stats
                	Intent statsIntent = new Intent(ExportServer.this, Dashboard.class);       
                	statsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				ExportServer.this.startActivity(statsIntent);
                    break;
                case R.id.tab4:    			
    				// wishlist
                	Intent wishlistIntent = new Intent(ExportServer.this, Wishlist.class);       
                	wishlistIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				ExportServer.this.startActivity(wishlistIntent);
                    break;
            }
        }
    };
    
	@Override
	protected void onPause() {
	    super.onPause();
	    // Both dialogs are closed when the activity leaves the foreground. The export thread keeps
	    // running and still updates the status view when it finishes.
	    if (myAlertDialog != null) {
		    if (myAlertDialog.isShowing()) {
		    	try {myAlertDialog.dismiss();} catch (Exception ex) {}
		    }
	    }
	    if (myProgressDialog != null) {
		    if (myProgressDialog.isShowing()) {
		    	try {myProgressDialog.dismiss();} catch (Exception ex) {}
		    }
	    }
	}
	
	@Override
	public void onDestroy() {
		// Same dismissal as onPause, done before super.onDestroy so the dialogs close while their
		// window still exists.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {myAlertDialog.dismiss();} catch (Exception ex) {}
			}
		}
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				try {
					myProgressDialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}
		super.onDestroy();	
	}
}
