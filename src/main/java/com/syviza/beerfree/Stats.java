/*
 * Builds a read-only statistics screen. onCreate opens the beer database through DbAdapter and the
 * wish list through WishDb, then runs a fixed series of count and average queries. Each result is
 * appended as an HTML fragment to one string, which is rendered into a single TextView. Each
 * grouped section collects its rows in its own msg buffer and adds its bold heading only when at
 * least one row produced text. Category, source and state numbers read from the database become
 * labels by indexing string-array resources, and a tab bar and options menu lead to the app's
 * other screens.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class Stats extends Activity {
    /**
     * The class name serves both as the log tag and as the "activity" value attached to crash
     * reports in onCreate.
     */
    private static final String TAG = Stats.class.getName();


    /**
     * Assigned from the layout only after the Mobile Ads SDK is initialised at the end of
     * onCreate.
     */
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before any content is added, so
        // this call must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags any later crash report with this activity's name, so Fabric must already be
        // initialised by the two calls above.
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        setContentView(R.layout.stats);

        RelativeLayout baseLayout = (RelativeLayout) this
                .findViewById(R.id.baselayout);
        // Passes the root layout to App.getTheme, so it has to run after setContentView has
        // inflated R.layout.stats.
        App.getTheme(this, baseLayout);

        // The tab views are looked up by id, so this only works after the layout is inflated.
        setListeners();
        TextView tv = (TextView) findViewById(R.id.lblStats);

        // txt is declared outside the try so the catch block can still show whatever sections were
        // built before a failure.
        DbAdapter dba = null;
        String msg = "";
        String txt = "";
        int total = 0;
        try {
            dba = new DbAdapter(this);
            dba.open();

            Cursor c = dba.getCount();
            // Every row of the cursor appends its own line; with one row holding 1 the text reads
            // "1 beer tracked", with 5 it reads "5 beers tracked".
            if (c.moveToFirst()) {
                do {
                    total = c.getInt(0);
                    if (total == 1)
                        txt += total + " beer tracked";
                    else
                        txt += total + " beers tracked";

                } while (c.moveToNext());
            }
            c.close();

            // rating is reused later for the per-style averages.
            float rating = 0;
            c = dba.getAverage();
            if (c.moveToFirst()) {
                do {
                    rating = c.getFloat(0);
                    // The pattern "#.00" always prints two decimals but allows no integer digit,
                    // so 3.5 becomes "3.50" and 0.5 becomes ".50".
                    DecimalFormat format = new DecimalFormat("#.00");
                    txt += "<br/><br/>Average rating: " + format.format(rating)
                            + " stars";
                } while (c.moveToNext());
            }
            c.close();

            // Wish-list counts come from a separate database helper that is opened and closed
            // around this single query.
            WishDb wdb = new WishDb(this);
            wdb.open();
            c = wdb.getCount();
            if (c.moveToFirst()) {
                do {
                    total = c.getInt(0);
                    // A zero count adds nothing, so the wish-list line appears only when the list
                    // has entries.
                    if (total > 0) {
                        if (total == 1)
                            txt += "<br/><br/>" + total
                                    + " beer in your wish list";
                        else
                            txt += "<br/><br/>" + total
                                    + " beers in your wish list";
                    }
                } while (c.moveToNext());
            }
            c.close();
            wdb.close();

            // msg is cleared before each grouped section so its rows and heading never mix with
            // the previous section.
            msg = "";
            c = dba.getConsumed();
            if (c.moveToFirst()) {
                do {
                    String nm = c.getString(0);
                    int cnt = c.getInt(1);
                    // Rows with a zero count are dropped, so a section whose counts are all zero
                    // gets no heading either.
                    if (cnt > 0) {
                        if (cnt == 1)
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + nm + ": "
                                    + cnt + " beer";
                        else
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + nm + ": "
                                    + cnt + " beers";
                    }
                } while (c.moveToNext());
            }
            c.close();
            // The heading is added only when at least one row produced text.
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Most Consumed</b>";
                txt += msg;
            }

            // Category numbers from the database index this resource array directly; number 0 is
            // printed as "Uncategorized" instead of being looked up.
            String[] cats = getResources().getStringArray(R.array.categories);

            msg = "";
            c = dba.getTop();
            if (c.moveToFirst()) {
                do {
                    int catnum = c.getInt(0);
                    int cnt = c.getInt(1);
                    if (catnum == 0) {
                        if (cnt == 1)
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: "
                                    + cnt + " beer";
                        else
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: "
                                    + cnt + " beers";
                    } else {
                        // A category number beyond the array length throws
                        // ArrayIndexOutOfBoundsException, which is caught here so only that row is
                        // dropped and the rest of the section continues.
                        try {
                            if (cnt == 1)
                                msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;"
                                        + cats[catnum] + ": " + cnt + " beer";
                            else
                                msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;"
                                        + cats[catnum] + ": " + cnt + " beers";
                        } catch (Exception e) {
                            // unknown category index is skipped
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Beers by Style</b>";
                txt += msg;
            }

            // One formatter is shared by every average in this section, with the same two-decimal
            // output as the overall average.
            DecimalFormat format = new DecimalFormat("#.00");

            msg = "";
            c = dba.getCategoryAverage();
            if (c.moveToFirst()) {
                do {
                    rating = c.getFloat(0);
                    int catNum = c.getInt(1);
                    // Rows with no rating or with category 0 are skipped, so only rated,
                    // categorised styles are listed.
                    if (rating > 0 && catNum > 0) {
                        try {
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + cats[catNum]
                                    + ": " + format.format(rating) + " stars";
                        } catch (Exception e) {
                            // Unlike the count section above, an unknown category index here still
                            // prints its average, labelled "??".
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;??: "
                                    + format.format(rating) + " stars";
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Average Rating by Style</b>";
                txt += msg;
            }

            // Serving-type numbers index this array with no inner catch, so an out-of-range number
            // reaches the outer catch and stops every later section.
            String[] srcs = getResources().getStringArray(R.array.sources);

            msg = "";
            c = dba.getSource();
            if (c.moveToFirst()) {
                do {
                    int srcnum = c.getInt(0);
                    int cnt = c.getInt(1);
                    if (cnt == 1) {
                        msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + srcs[srcnum]
                                + ": " + cnt + " beer";
                    } else {
                        msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + srcs[srcnum]
                                + ": " + cnt + " beers";
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Beers by Serving Type</b>";
                txt += msg;
            }

            msg = "";
            String nm = "";
            c = dba.getCountry();
            if (c.moveToFirst()) {
                do {
                    nm = c.getString(0);
                    total = c.getInt(1);
                    // Blank or whitespace-only country names are shown as "Unspecified" rather
                    // than as an empty label.
                    if (nm.trim().equals("")) {
                        if (total == 1)
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: "
                                    + total + " beer";
                        else
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: "
                                    + total + " beers";
                    } else {
                        if (total == 1)
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + nm + ": "
                                    + total + " beer";
                        else
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + nm + ": "
                                    + total + " beers";
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Beers by Country</b>";
                txt += msg;
            }

            int st = 0;

            // State numbers index this array in the same way as categories, with 0 meaning
            // "Unspecified".
            String[] sts = getResources().getStringArray(R.array.states);

            msg = "";
            c = dba.getState();
            if (c.moveToFirst()) {
                do {
                    st = c.getInt(0);
                    total = c.getInt(1);
                    if (st == 0) {
                        if (total == 1)
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: "
                                    + total + " beer";
                        else
                            msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: "
                                    + total + " beers";
                    } else {
                        // An out-of-range state number is caught per row, so only that row is
                        // lost.
                        try {
                            if (total == 1)
                                msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + sts[st]
                                        + ": " + total + " beer";
                            else
                                msg += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + sts[st]
                                        + ": " + total + " beers";
                        } catch (Exception e) {
                            // unknown state index is skipped
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            if (!msg.equals("")) {
                txt += "<br/><br/><b>Beers by State</b>";
                txt += msg;
            }

            // The beer database stays open across every query above and is closed only once all
            // sections are built.
            dba.close();

            // The text is built as HTML fragments with <br/> and &nbsp;, so Html.fromHtml renders
            // the line breaks and indents.
            txt = "<html><body>" + txt + "</body></html>";
            // Html.fromHtml turns the accumulated fragments into styled text, so the bold headings
            // render rather than showing as tags.
            tv.setText(Html.fromHtml(txt));

        } catch (Exception e) {
            // Any exception from any query ends the remaining sections; the partial text is shown
            // without the html/body wrapper, followed by the exception's description.
            tv.setText(Html.fromHtml(txt + "<br/><br/>Error loading stats: "
                    + e.toString()));
        }


        // Initialize the Mobile Ads SDK.
        try {
            // The ad setup has its own try block, so an ad failure is only logged and never
            // affects the statistics already shown.
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        catch (Exception e){
            Log.e(TAG,"error loading ad" + e.getMessage());
        }


    } // end onCreate
	
	
	
	/**
	 * All four tabs share one listener, which tells them apart by view id.
	 */
	private void setListeners()
	{
		TextView tv = (TextView) findViewById(R.id.tab1);
		tv.setOnClickListener(onClickListener);
	
		tv = (TextView) findViewById(R.id.tab2);
		tv.setOnClickListener(onClickListener);
	
		tv = (TextView) findViewById(R.id.tab3);
		tv.setOnClickListener(onClickListener);
	
		tv = (TextView) findViewById(R.id.tab4);
		tv.setOnClickListener(onClickListener);
	}
	
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
	        case R.id.tab1:
	    		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Main instance and finishes the
	    		// screens above it, instead of stacking another Main.
	    		Intent i = new Intent(Stats.this, Main.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	               break;
	        case R.id.tab2:
	        	// Search, Dashboard and Wishlist are started without CLEAR_TOP, so each tap pushes
	        	// a new instance onto the back stack.
	        	Intent s = new Intent(Stats.this, Search.class);
	        	s.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(s);
	               break;
	        case R.id.tab3:
	    		Intent d = new Intent(Stats.this, Dashboard.class);
	        	d.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		startActivity(d);
	               break;
	        case R.id.tab4:
	    		Intent i2 = new Intent(Stats.this, Wishlist.class);
	        	i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(i2);
	               break;
	        default:
	               break;
			}
		}
	};

	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item ids 0, 1 and 2 given here are the values onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			Intent i = new Intent(Stats.this, Main.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		}
		case 1: {
			Intent i = new Intent(Stats.this, Settings.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		}
		case 2: {
			// Exit clears the stack down to Main and passes mode "exit", so the close is handled
			// by Main; this screen also finishes itself.
			Intent i = new Intent(Stats.this, Main.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode", "exit");
			startActivity(i);
			finish();
			return true;
		}
		}
		// Returning false for any other id lets the framework process the item.
		return false;
	}

}
