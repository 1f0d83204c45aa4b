/*
 * Shows the database rows that match a search text passed in the starting intent, limited to one
 * category unless the category extra is empty or "0". fillData queries through DbAdapter and turns
 * each cursor row into a label, a detail text, a rating, a source code and an ID, held in parallel
 * lists by index. IconicAdapter renders those lists. Tapping a row stores its position in
 * preferences and opens ItemView for that ID. Returning rebuilds the list, and onResume scrolls
 * back to the stored position. The bottom tabs and the options menu move to other screens.
 */
package com.syviza.beerfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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
import java.util.ArrayList;
import java.util.Locale;

public class MySearch extends AppCompatActivity {

	/**
	 * Row labels that back IconicAdapter. arrDetails, arrRatings and arrIcons must keep the same
	 * length and order, because getView reads all four at one position.
	 */
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	ArrayList<Float> arrRatings;
	ArrayList<Integer> arrIcons;
	ArrayList<String> arrIDs;
	ArrayList<String> arrCompleted;
	String[] arrCurrency;
	/**
	 * Set when no match is found, so getView hides the rating bar of the placeholder row.
	 */
	private boolean bIntro = false;
	private String strSearch = "";
	static boolean bMatch;
	private String strCategory = "";
	/**
	 * Index into arrCurrency, read from the "currency" preference with 0 as the default.
	 */
	int intCurrency;
	int intSelected, intSort;
	String strKeywords="";
	DecimalFormat dec;
	TextView selection;
	String strPassword;
	private SharedPreferences prefs;
	private FirebaseAnalytics mFirebaseAnalytics;

	private static final String TAG = MySearch.class.getName();
	private static final int ACTIVITY_VIEW = 2;
	private ListView mListView;
	private AdView mAdView;

	/**
	 * One listener shared by the four bottom tabs, which it tells apart by view ID. Only the home
	 * tab adds CLEAR_TOP, so an existing Main is brought back instead of a new one being stacked.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.tab1: {
					intent = new Intent(MySearch.this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MySearch.this.startActivity(intent);
					break;
				}
				case R.id.tab2: {
					intent = new Intent(MySearch.this, Search.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MySearch.this.startActivity(intent);
					break;
				}
				case R.id.tab3: {
					intent = new Intent(MySearch.this, Dashboard.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MySearch.this.startActivity(intent);
					break;
				}
				case R.id.tab4: {
					intent = new Intent(MySearch.this, Wishlist.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MySearch.this.startActivity(intent);
					break;
				}
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.mysearch);
        mListView = (ListView) findViewById(R.id.listv);

		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getListTheme(this, baseLayout);

       	// Prices show two decimals with grouping, so 1234.5 becomes "1,234.50". No integer digit
       	// is forced, so 0.5 becomes ".50".
       	arrCurrency = getResources().getStringArray(R.array.currency);
       	dec = new DecimalFormat("#,###.00");

        // Created once. The adapter is built over matches, and fillData clears and refills these
        // same lists.
        matches = new ArrayList<>();
        arrDetails = new ArrayList<>();
        arrRatings = new ArrayList<>();
        arrIcons = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intCurrency = prefs.getInt("currency", 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			if(extras.getString("search") != null) {
				strSearch = extras.getString("search");
				// strKeywords gets a lower-cased, trimmed and censored copy, while the query in
				// fillData uses strSearch unchanged.
				strKeywords = strSearch;
				strKeywords = strKeywords.toLowerCase(Locale.ENGLISH).trim();
				strKeywords = Common.doCensor(strKeywords).trim();
			}
			if(extras.getString("category") != null) {
				strCategory = extras.getString("category");
			}
        }
        // fillData needs mListView and the lists set up above, because it ends by attaching the
        // adapter.
        fillData();
        setListeners();

		mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(mListView, view, position, id);
			}
		});

        // Ad set-up failures are caught and logged, so the screen still opens.
        try {
			MobileAds.initialize( this, "ca-app-pub-0000000000000000/0000000000" );
			mAdView = (AdView) findViewById( R.id.adView );
			AdRequest adRequest = new AdRequest.Builder()
				.build();
			mAdView.loadAd( adRequest );
		} catch (Exception e) {
			Log.e(TAG,  "error loading ad" + e.getMessage());
        }

  	}
	/**
	 * Rebuilds the result lists from the database and attaches a fresh adapter. It runs on create
	 * and again after every return from ItemView.
	 */
	private void fillData() {
		matches.clear();
   		arrDetails.clear();
   		arrRatings.clear();
   		arrIcons.clear();
   		// arrIDs gets a new list instead of being cleared. It is filled only for real matches.
   		arrIDs = new ArrayList<>();
   		DbAdapter mDbHelper = new DbAdapter(this);
   		mDbHelper.open();
    	Cursor c;
		// An empty or "0" category means the search covers all categories.
		if(strCategory.equals("") || strCategory.equals("0")) {
			// The text goes to the query as a bound parameter, so a quote needs no escaping.
			c = mDbHelper.getItemsSearch(strSearch);
		} else {
			c = mDbHelper.getItemsSearchCategory(strSearch, strCategory);
		}
		String strItem, strAdd;
   		// A null or empty cursor skips the loop and leads to the placeholder row below.
   		if (c != null && c.moveToFirst()) {
			int beers, itemCategory, iSource, iState;
			float iRating, dblPrice;
			float fltABV;
			String strDetails;
			String strPrice;
			String strBrewer, strCountry, strNote;
			do {
				// Column positions must follow the column order of the search query: 0 id, 1 name,
				// 3 category, 4 rating, 7 note, 8 beer count, 9 price, 10 country, 11 ABV, 12
				// brewer, 13 state, 15 source.
				strItem = c.getString(1);
				itemCategory = c.getInt(3);
				beers =  c.getInt(8);
				strNote = c.getString(7);
				iRating = c.getFloat(4);
				dblPrice = c.getFloat(9);
				strCountry = c.getString(10);
				fltABV = c.getFloat(11);
				strBrewer = c.getString(12);
				iState = c.getInt(13);
				iSource = c.getInt(15);
				String[] arrCategories = getResources().getStringArray(R.array.categories);
				String[] arrStates = getResources().getStringArray(R.array.states);
				// The category index picks a name from the categories array. A row named X with
				// category 2 shows as X, a space, then the third entry of that array.
				strItem = strItem + " " + arrCategories[itemCategory];
				matches.add(strItem);
				arrRatings.add(iRating);
				strDetails = "";

				// A count of -1 leaves the count out. A count of 1 reads "1 beer consumed. " and 3
				// reads "3 beers consumed. ".
				if(beers!=-1) {
					if(beers==1) {
						strAdd = beers+" beer consumed. ";
					} else {
						strAdd = beers+" beers consumed. ";
					}
					strDetails = strDetails + strAdd;
				}

				// Only a positive price is shown, and it starts a new line. For example, currency
				// index 0 and price 4.5 give the first currency entry followed by "4.50. ". ABV
				// and the later parts follow on that same line.
				if(dblPrice>0.0) {
					strPrice = arrCurrency[intCurrency] + dec.format(dblPrice)+". ";
					strDetails = strDetails + "\n" + strPrice;
				}

				if(fltABV>0.0) {
					strDetails = strDetails + fltABV + "% ABV. ";
				}

				if(strBrewer!=null && !strBrewer.equals("")) {
					strDetails = strDetails + strBrewer + ". ";
				}

				// State 0 adds nothing. Other values index the states array.
				if (iState!=0) {
					strDetails = strDetails + arrStates[iState]+". ";
				}

				if (strCountry!=null && !strCountry.equals("")) {
					strDetails = strDetails + strCountry+". ";
				}

				// Notes longer than 16 characters keep their first 15, trimmed, plus "..", so a
				// 20-character note shows as at most 17 characters. Exactly 16 is kept whole.
				if (strNote.length()>16) {
					strNote = strNote.substring(0,15).trim().concat("..");
				}

				// The note ends the detail text, with no period added.
				strDetails = strDetails + strNote;

				arrDetails.add(strDetails);
				arrIcons.add(iSource);
				// The ID is stored as text and parsed to a long when the row is tapped.
				arrIDs.add(c.getString(0));

			} while (c.moveToNext());
		}
		c.close();
		mDbHelper.close();

		// With no match, one placeholder row goes into the four display lists but not into arrIDs.
		// arrIDs stays empty, so tapping the placeholder does nothing.
		if(matches.size() == 0) {
			bIntro = true;
			matches.add("No matches found.  Please try a different search.");
			arrDetails.add("");
			arrRatings.add(0f);
			arrIcons.add(0);
		}

		// A new adapter on each call makes the list redraw from the refilled lists.
		mListView.setAdapter(new IconicAdapter(this));
	}

    /**
     * Opens the tapped match in ItemView for a result, so onActivityResult can rebuild the list
     * afterwards.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// An empty arrIDs means only the placeholder row is shown.
    	if(arrIDs.size() != 0) {
    		String idc = arrIDs.get(position);
    		// A single-space ID marks a row that opens nothing.
    		if (!idc.equals(" ")) {
	   			SharedPreferences.Editor editor = prefs.edit();
	   			// Stores the position plus one. Tapping row 3 saves 4, and onResume later calls
	   			// setSelection(4) if the list has more than four rows.
	   			editor.putInt("selectedsearch", position+1);
	   			editor.commit();
	    		long selid;
	   			selid = Long.parseLong(idc);
	    		Intent i = new Intent(this, ItemView.class);
	    		i.putExtra("_id", selid);
	    		startActivityForResult(i, ACTIVITY_VIEW);
    		}
    	}
    }
	/**
	 * Wires the four bottom tabs to the shared onClickListener.
	 */
	private void setListeners() {

		TextView tab1, tab2, tab3, tab4;

		tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);

		tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);

		tab3 = (TextView) findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);

		tab4 = (TextView) findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);

	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item IDs 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }

    /**
     * Renders one result row from the parallel lists at the given position.
     */
    class IconicAdapter  extends ArrayAdapter<String> {

        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context=context;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater=context.getLayoutInflater();
            // A new row is inflated on every call rather than reusing convertView.
            View row=inflater.inflate(R.layout.row, null);

            TextView label=(TextView)row.findViewById(R.id.label);
            TextView details=(TextView)row.findViewById(R.id.details);
            RatingBar ratings=(RatingBar)row.findViewById(R.id.list_ratingbar);
            ImageView icon=(ImageView)row.findViewById(R.id.icon);

			if(bIntro) {
				ratings.setVisibility(View.INVISIBLE);
			}

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position));
            ratings.setRating(arrRatings.get(position));

			// Source values 1 to 6 pick an icon; 1 and 5 share list_icon2, and any other value
			// gets list_icon1.
			if (arrIcons.get(position)== 6) {
				icon.setImageResource(R.drawable.list_icon7);
			} else if (arrIcons.get(position)== 5) {
				icon.setImageResource(R.drawable.list_icon2);
			} else if (arrIcons.get(position)== 4) {
				icon.setImageResource(R.drawable.list_icon5);
			} else if (arrIcons.get(position)== 3) {
				icon.setImageResource(R.drawable.list_icon4);
			} else if (arrIcons.get(position)== 2) {
				icon.setImageResource(R.drawable.list_icon3);
			} else if (arrIcons.get(position)== 1) {
				icon.setImageResource(R.drawable.list_icon2);
			} else {
				icon.setImageResource(R.drawable.list_icon1);
			}

			// Row 0 never gets the blank icon. Later rows whose ID is a single space do.
			if(position>0){
     			if(arrIDs.get(position).equals(" ")) icon.setImageResource(R.drawable.blank);
			}
            
            return(row);
        }
        
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	        Intent intent;
	        // Exit goes to Main with CLEAR_TOP and the "mode" extra set to "exit", then also
	        // finishes this screen.
	        switch (item.getItemId()) {
	            case 0:
	                intent = new Intent(this, Main.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
	                return true;
	            case 1:
	                intent = new Intent(this, Settings.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                startActivity(intent);
	                return true;
	            case 2:
	            	intent = new Intent(this, Main.class);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.putExtra( "mode", "exit" );
	            	startActivity(intent);
	        		finish();
	                return true;
	        }

	        return false;
	    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
		// Rebuilds whatever the request or result code is, so changes made in ItemView show in the
		// list.
		fillData();
	}

	@Override
	protected void onPause() {
		super.onPause();
       	// Static flag that is reset each time this screen leaves the foreground.
       	bMatch = false;
	}

	@Override
	protected void onResume() {
	    super.onResume();
        // onResume also runs right after onCreate, so a position stored on an earlier visit is
        // applied then as well.
        if(mListView != null) {
      		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      		intSelected = prefs.getInt("selectedsearch", 0);
			// Scrolls only when the saved position lies inside the current list.
			if(intSelected < mListView.getCount()) {
				mListView.setSelection(intSelected);
			}
		}
	}
}
