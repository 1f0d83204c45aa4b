/*
 * Shows one stored beer record as a read-only detail screen, with buttons to edit it, add one to
 * its consumed count, and step to the previous or next record in the user's chosen sort order.
 * onCreate reads the record id from saved state or the launching intent, then calls
 * populateFields, which opens the database helper that getPrevNext and plusOne later reuse, so
 * that order must hold. getPrevNext fills mPrev and mNext, which the arrow buttons pass as the
 * "_id" extra to a fresh copy of this screen. Editing goes through ItemEdit for a result, and a
 * successful result redraws the fields from the database.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Displays a beer record
 */
public class ItemView extends Activity {
	
	private static final String TAG = ItemView.class.getName();
	
	/**
	 * Ids of the neighbouring records, where 0 means not yet found; getPrevNext only assigns them
	 * while they are still 0, so they must start at 0.
	 */
	private long mPrev = 0;
	private long mNext = 0;

	/**
	 * Request code that onActivityResult matches to know the returning screen is the editor.
	 */
	private static final int ACTIVITY_EDIT=3;

	private RatingBar view_ratingbar;
	private Long mRowId;
	private DbAdapter mDbHelper;
	/**
	 * Consumed count copied from the record by populateFields; -1 is the value for which no
	 * consumed line is displayed.
	 */
	private int qty = 0;
	
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		setContentView(R.layout.item_view);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.baselayout);
		App.getTheme(ItemView.this,layout);
		setListeners();
		view_ratingbar = (RatingBar) findViewById(R.id.view_ratingbar);
		
		// A saved id from a recreated screen takes precedence over the intent extra, so a rotation
		// keeps showing the same record.
		mRowId = (savedInstanceState == null) ? null :
			savedInstanceState.getLong("_id");
	    if (mRowId == null) {
	        Bundle extras = getIntent().getExtras(); 
	        mRowId = extras != null ? extras.getLong("_id")
	                                : null;
	    }

	    // Must run before getPrevNext and before any plus click, because it is where mDbHelper is
	    // created.
	    populateFields();
	        
	    ImageView edit = (ImageView) findViewById(R.id.edit);
	    ImageView plus = (ImageView) findViewById(R.id.plus);
	    TextView title = (TextView) findViewById(R.id.view_title);
	
	    edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		editNote();
			}
		});
	    
	    plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				plusOne();	    		    		
			}
		});

	    title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		editNote();
			}
		});
	    
	    // Fills mPrev and mNext once per screen; every arrow click below starts a new ItemView
	    // without finishing this one, so each step adds a screen to the back stack.
	    getPrevNext();
	    
	    ImageView left_arrow = (ImageView) findViewById(R.id.left_arrow);
	    ImageView right_arrow = (ImageView) findViewById(R.id.right_arrow);
	    
	    left_arrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
	    		intent.setClass(getBaseContext(), ItemView.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		intent.putExtra("_id", mPrev);
	    		startActivity(intent);			}
		});

	    right_arrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
	    		intent.setClass(getBaseContext(), ItemView.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		intent.putExtra("_id", mNext);
	    		startActivity(intent);			}
		});
	   
	    // Ads
	    try {
		    MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");	    
			mAdView = (AdView) findViewById(R.id.adView);  			
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);	    	
	    } catch (Exception ex) {
	    	Log.e(TAG, "error loading ad" + ex.getMessage());
	    }
	}
	
	String strKeywords = "";

	private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
			{				
				// CLEAR_TOP returns to an existing Main instance by removing the screens above it
				// instead of stacking another Main.
				Intent intent = new Intent(ItemView.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				break;
			}
			case R.id.tab2:
			{
				Intent intent = new Intent(ItemView.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				
				break;
			}
			case R.id.tab3:
			{
				Intent intent = new Intent(ItemView.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
			case R.id.tab4:
			{
				Intent intent = new Intent(ItemView.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

				break;
			}
			default:
				break;
			}
		}
	
	};

	
	/**
	 * Stores the count plus one and closes the screen whether or not the update succeeded. A count
	 * of -1 is first treated as 0, so the stored value becomes 1 rather than 0; otherwise 4
	 * becomes 5.
	 */
	private void plusOne() {
		try {
		    if (qty == -1) {qty = 0;}
			mDbHelper.open();
		    mDbHelper.updateQty(mRowId, qty + 1);
		    mDbHelper.close();
		} catch (Exception ex){
			Log.e(TAG, "plusOne error" + ex.getMessage());
		}
		finish();
	}
	
	private AdView mAdView;

	// Finds the neighbours of the current item in the sorted list, wrapping around at both ends
	private void getPrevNext() {
		try {
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Uses the same sort index the list screens store, so the order here matches the list
			// the user came from.
			int selSort = settings.getInt("sort", 0);
			mDbHelper.open();
			Cursor notesCursor = mDbHelper.getItemsSorted(selSort);

			long prev = 0;
			long first = 0;	
			long id = 0;

			if (notesCursor.moveToFirst()) { 
		        do {	
		            id = notesCursor.getLong(0);	
		            if (first == 0) {
		            	first = id;
		            }    
		             
		            // Once the current item has been passed, mPrev is non-zero and the next row
		            // visited becomes mNext.
		            if (mPrev != 0 && mNext == 0) {
		            	mNext = id;
		            }
	
		            // Covers the current item being first in the list, where mPrev stays 0 and the
		            // previous branch cannot fire.
		            if (prev == mRowId.longValue() && mNext == 0) {
		            	mNext = id;
		            }
	            	if (id == mRowId.longValue()) {
	            		mPrev = prev;    		
	            	}
	            	prev = notesCursor.getLong(0);
		            	
		        } while (notesCursor.moveToNext());
			} 
			
			// With no row after the current one, the next step wraps to the first row.
			if (mNext == 0) {mNext = first;}
			// With no row before the current one, id still holds the last row read, so the
			// previous step wraps to the end.
			if (mPrev == 0) {mPrev = id;}		
					
			notesCursor.close();
			mDbHelper.close();
		} catch (Exception ex) {}
	} 

	private void editNote() {
		Intent i = new Intent(this, ItemEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The editor receives the same "_id" extra key this screen reads in onCreate.
		i.putExtra("_id", mRowId);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	/**
	 * Rebuilds the title, rating, details and footer from the stored row; each call creates a new
	 * DbAdapter, replacing the one used by getPrevNext and plusOne. Nothing is shown when mRowId
	 * is null.
	 */
	private void populateFields() {
		if (mRowId != null) {
	    	TextView title = (TextView) findViewById(R.id.view_title);
	    	TextView main = (TextView) findViewById(R.id.view_main);
	    	TextView footer = (TextView) findViewById(R.id.view_footer);

			String[] beer_categories = getResources().getStringArray(R.array.categories);			
			String[] states = getResources().getStringArray(R.array.states);
			String[] sources = getResources().getStringArray(R.array.sources);

			 
			mDbHelper = new DbAdapter(this);
			mDbHelper.open();
			Cursor ncur = mDbHelper.fetchNote(mRowId);
	        if (ncur.moveToFirst()) { 
            	String name_string = "";
            	String details = "";
	        	do {
		    		String name = ncur.getString(ncur.getColumnIndexOrThrow("name"));
		    		int category = ncur.getInt(ncur.getColumnIndexOrThrow("category"));
		    		int quantity = ncur.getInt(ncur.getColumnIndexOrThrow("quantity"));
		    		float price = ncur.getFloat(ncur.getColumnIndexOrThrow("price"));
		    		float rating = ncur.getFloat(ncur.getColumnIndexOrThrow("rating"));
		    		qty = quantity;
		    		String note = ncur.getString(ncur.getColumnIndexOrThrow("note"));
		    		String country = ncur.getString(ncur.getColumnIndexOrThrow("country"));
		    		long last_update = ncur.getInt(ncur.getColumnIndexOrThrow("last_update"));
		    		long date_created = ncur.getInt(ncur.getColumnIndexOrThrow("date_created"));
		    		float abv = ncur.getFloat(ncur.getColumnIndexOrThrow("float1"));
		    		String brewer = ncur.getString(ncur.getColumnIndexOrThrow("text1"));
		    		int state = ncur.getInt(ncur.getColumnIndexOrThrow("int1"));
		    		int source = ncur.getInt(ncur.getColumnIndexOrThrow("int2"));
		    		String misc = ncur.getString(ncur.getColumnIndexOrThrow("text3"));
		    		name_string = name_string + name;
		    		try {
		    			// An out-of-range category index throws inside the try, so the title falls
		    			// back to the bare name.
		    			name_string = name_string + " " + beer_categories[category];
		            } catch (Exception e) {
		            }
		    		
	            	// OK - set name & category

        					strKeywords = name;
        					// Keywords are derived from the lowercased, trimmed name passed
        					// through Common.doCensor.
        					strKeywords = strKeywords.toLowerCase(Locale.ENGLISH).trim();
        					strKeywords = Common.doCensor(strKeywords).trim();
	        			    	
			    			if (quantity == -1) {
			    				// do nothing
			    			} else if (quantity == 1) {
			    				details = details + "\n1 beer consumed";
			    			} else {
			    				// Any count other than -1 and 1 uses the plural, so 0 reads "0
			    				// beers consumed" and 3 reads "3 beers consumed".
			    				details = details + "\n" + quantity + " beers consumed";		
			    			}		
			    			// equals on the note requires the column to be non-null, unlike brewer
			    			// and country, which are null-checked below.
			    			if (!note.equals("")) {
			    				details = details + "\n\n" + note + "\n";
			    			}
			    			
							// The serving type is looked up directly by index, with no fallback
							// for an out-of-range source value.
							details = details + "\nServing Type: " + sources[source];


			    			// One decimal with no forced leading digit: 6.5 becomes "6.5" and 0.5
			    			// becomes ".5"; an ABV of 0 or less is left out.
			    			DecimalFormat abvFormat = new DecimalFormat("#.0");
			    			if (abv > 0) {
			    				details += "\n" + abvFormat.format(abv) + "% ABV";
			    			}	
			    			
			    			// Grouped with two decimals: 1234.5 becomes "1,234.50"; a price of -1
			    			// or lower is left out, while 0 prints as ".00".
			    			DecimalFormat priceFormat = new DecimalFormat("#,###.00");
			    			if (price > -1) {
				    	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				    			String[] list = getResources().getStringArray(R.array.currency);
				    			// The currency index comes from shared preferences and selects the
				    			// symbol placed before the amount.
				    			int currency_idx = settings.getInt("currency", 0);
				    			
				    			details += "\nPrice: " + list[currency_idx] + priceFormat.format(price);
			    			} 
			    			if (brewer != null && !brewer.equals("")) {
			    				details += "\n" + brewer;		    				
			    			}
			    			// State 0 is skipped, so index 0 of the states array is never
			    			// displayed.
			    			if (state != 0) {
			    				details += "\n" + states[state];
			    			}
			    			
			    			if (country != null && !country.equals("")) {
			    				details += "\n" + country;
			    			}
			    			
			             	// detailed ratings are stored in text3, separated by backticks
							String ratings_appearance = "";
							String ratings_aroma = "";
							String ratings_mouthfeel = "";
							String ratings_flavor = "";
			        	    if (misc != null) {
								// The -1 limit keeps trailing empty fields, so "4`5``" yields four
								// parts with empty mouthfeel and flavor, which the checks below
								// omit. Two parts fill appearance and aroma, three add mouthfeel,
								// four add flavor, and any other count leaves all four empty.
								String[] split = misc.split("`", -1);
								if (split != null) {
									ratings_mouthfeel = "";
									ratings_flavor = "";
									if (split.length == 2) {
									    ratings_appearance = split[0];
										ratings_aroma = split[1];
									} else if (split.length == 3) {
									    ratings_appearance = split[0];
										ratings_aroma = split[1];
										ratings_mouthfeel = split[2];
									} else if (split.length == 4) {
										ratings_appearance = split[0];
										ratings_aroma = split[1];
										ratings_mouthfeel = split[2];
										ratings_flavor = split[3];
									}
								} 
			             	}

							if (!ratings_appearance.equals("")) {
			    				details += "\nAppearance: " + ratings_appearance;		    				
			    			}						
			    			if (!ratings_aroma.equals("")) {
			    				details += "\nAroma: " + ratings_aroma;		    				
			    			}			
			    			if (!ratings_mouthfeel.equals("")) {
			    				details += "\nMouthfeel: " + ratings_mouthfeel;		    				
			    			}						
			    			if (!ratings_flavor.equals("")) {
			    				details += "\nFlavor: " + ratings_flavor;		    				
			    			}
			    			
			    			// The rule line is always shown; the created and updated lines are
			    			// added only for timestamps above 0.
			    			String footerText = "_________________________________________\n";

			    			if (date_created > 0) {
				    			SimpleDateFormat formatter =
				    	                new SimpleDateFormat ("MMM d, yyyy h:mma", Locale.US);
				    			Calendar calendar = Calendar.getInstance();
				    			// The stored values are seconds, so multiplying by 1000 gives the
				    			// milliseconds Calendar expects, for example 1,000 seconds becomes
				    			// 1,000,000 ms.
				    			calendar.setTimeInMillis(date_created * 1000);
								footerText = "_________________________________________\nCreated on " 
										+ formatter.format(calendar.getTime());		    			
			    			}
			    			if (last_update > 0) {
				    			SimpleDateFormat formatter =
				    	                new SimpleDateFormat ("MMM d, yyyy h:mma", Locale.US);
				    			Calendar calendar = Calendar.getInstance();
				    			calendar.setTimeInMillis(last_update * 1000);
								footerText += ("\nLast updated " + formatter.format(calendar.getTime()));
			    			}

			    	    	title.setText(name_string);
			    	    	view_ratingbar.setRating(rating);
			    	    	main.setText(details);
			    	    	LinearLayout l = (LinearLayout) findViewById(R.id.item_view_main);
			    	    	
			    		    // The background image is used only in portrait; landscape gets the
			    		    // blank drawable.
			    		    Configuration config = getResources().getConfiguration();
			    		    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			    		    	l.setBackgroundResource(R.drawable.background);
			    		    } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    		    	l.setBackgroundResource(R.drawable.blank);	
			    		    } 

			    	    	footer.setText(footerText);
	        	} while (ncur.moveToNext());
	        } 
		
			ncur.close();
			mDbHelper.close();
		}
	}

	/**
	 * All four tabs share one listener that dispatches on the clicked view's id.
	 */
	private void setListeners() {
		((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case 0:
		{
			Intent changeIntent = new Intent(ItemView.this, Main.class);
			changeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			changeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(changeIntent);
			return true;
		}
		case 1:
		{
			Intent intent = new Intent(ItemView.this, Settings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		}
		case 2:
		{
			// Exit goes back to Main with a "mode" extra of "exit", and this screen also finishes
			// itself.
			Intent intent = new Intent(ItemView.this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("mode", "exit");
			startActivity(intent);
			finish(); 
			return true;
		}		
		}
		return false;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent); 
		switch(requestCode) {
	    	case ACTIVITY_EDIT:
	    		if (resultCode == RESULT_OK) {
		    	    // Only a successful edit triggers a redraw; cancelling the editor leaves the
		    	    // old values on screen.
		    	    populateFields();	    			
	    		}
	    		break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Unboxing a null mRowId throws here, and the catch then leaves the id out of the saved
	    // state.
	    try {outState.putLong("_id", mRowId);} catch (Exception e1) {}
	}

}
