/*
 * Shows the user's beer list as the app's home screen, with a header row giving the total count,
 * plus tabs, an add button, a banner ad and a menu. fillData reads the count and the sorted rows
 * from DbAdapter and fills parallel lists that IconicAdapter reads by position. Each return from
 * the edit or view screens reloads the list. The tapped row is saved in preferences and restored
 * in onResume. Exit works by relaunching this activity with mode "exit", which finishes it in
 * onCreate.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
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

public class Main extends AppCompatActivity {
	private AdView mAdView;
	/**
	 * Parallel lists rebuilt by fillData, where index i in each describes the same row: display
	 * name, detail text, rating, icon code and database ID as a string.
	 */
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	ArrayList<Float> arrRatings;
	ArrayList<Integer> arrIcons;
	ArrayList<String> arrCompleted;
	ArrayList<String> arrIDs;
	static boolean bMatch;
	/**
	 * intSort and intCurrency come from the "sort" and "currency" preferences. intSort picks the
	 * database ordering and intCurrency indexes arrCurrency.
	 */
	int intSelected, intSort, intCurrency;
	private SharedPreferences prefs;
	/**
	 * Request codes for the edit and view screens; onActivityResult ignores them and reloads on
	 * any result.
	 */
	private static final int ACTIVITY_CREATE=0;
	private static final int ACTIVITY_VIEW=2;
	private ListView mListView;
	/**
	 * True only while the placeholder intro row is shown; the adapter then hides the rating bar.
	 */
	private boolean bIntro = false;
	String strWithinApp = null;
	String strPassword;
	int randomInterstitial = 1;
	String[] arrCurrency;
	DecimalFormat dec;
	private FirebaseAnalytics mFirebaseAnalytics;
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // If the package lookup throws, VERSION keeps its "notset" value.
        try {
            Main.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e){
        }

        setContentView(R.layout.main);
		mListView=(ListView) findViewById(R.id.listv);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.baselayout);
		App.getListTheme(Main.this, rl);
		App.getListDivider(Main.this, mListView);
		mListView.setDividerHeight(1);
		final Bundle bundle=getIntent().getExtras();
		// catch kill command from other activities
		if(bundle!=null && bundle.getString("mode")!=null
				&& bundle.getString("mode").equals("exit")){
			  // finish() does not leave onCreate, so the setup below still runs before the
			  // activity is torn down.
			  finish();
			}
		arrCurrency=getResources().getStringArray(R.array.currency);
		// The integer part is optional in this pattern, so 0.5 formats as ".50" and 1234.5 as
		// "1,234.50".
		dec = new DecimalFormat("#,###.00");
		matches=new ArrayList<String>();
		arrDetails=new ArrayList<String>();
		arrRatings=new ArrayList<Float>();
		arrIcons=new ArrayList<Integer>();
		prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		intSort=prefs.getInt("sort",0);
		intCurrency=prefs.getInt("currency",0);

		ImageView iv = (ImageView) findViewById(R.id.header);
		statView=new TextView(this);
		statView.setGravity(Gravity.CENTER);
		statView.setTextColor(getResources().getColor(R.color.darkgray));
		// The header takes list position 0, so every data row's list position is one more than its
		// index in the parallel lists.
		mListView.addHeaderView(statView);
		// statView must exist before fillData runs, because fillData writes the count into it.
		fillData();
        setListeners();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View v, int position, long id){
			   onListItemClick(mListView, v, position, id);
			}
		});
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	createNote();
            }
        });
		// Load a Banner Ad
            try {
				// Any failure in ad setup is caught and logged, so the list still works without
				// the banner.
				MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mAdView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch(Exception e){
                Log.e(TAG, "error loading ad" + e.getMessage());
            }
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNote();
			}
		});

    }
    TextView statView;
	/**
	 * Rebuilds every row from the database: it clears the lists, reads the count into the header,
	 * walks the sorted rows building the display strings, closes both cursors and the database,
	 * then sets a fresh adapter.
	 */
	private void fillData() {
		bIntro=false;
		matches.clear();
		arrDetails.clear();
		arrRatings.clear();
		arrIcons.clear();
		arrIDs=new ArrayList<String>();
		DbAdapter db = new DbAdapter(Main.this);
		db.open();
		Cursor c=db.getCount();
		// The count query gives one number; a count of 1 reads "1 beer" and a count of 3 reads "3
		// beers".
		if (c.moveToFirst()){
			do{
				int count=c.getInt(0);
				if(count==1)
					statView.setText(count+" beer");
					else
					statView.setText(count+" beers");
			}while(c.moveToNext());
		}
		c.close();
		Cursor cursor = db.getItemsSorted(intSort);
		if (cursor.moveToFirst()) {
			do {
				// Columns read by index: 0 ID, 1 name, 3 category, 4 rating, 7 notes, 8 consumed
				// count, 9 price, 10 country, 11 ABV, 12 brewer, 13 state, 15 icon code.
				String name = cursor.getString(1);
				int category=cursor.getInt(3);
				int drunk=cursor.getInt(8);
				String notes=cursor.getString(7);
				float rating=cursor.getFloat(4);
				float price=cursor.getFloat(9);
				String country=cursor.getString(10);
				float abv=cursor.getFloat(11);
				String brewer=cursor.getString(12);
				int state=cursor.getInt(13);
				int icon=cursor.getInt(15);
				String[] arrCategories = getResources().getStringArray(R.array.categories);
				String[] arrStates = getResources().getStringArray(R.array.states);
				try {
					// The category name is appended only when its index falls inside the
					// categories array; otherwise the name is left as stored.
					if(category<arrCategories.length)
						name=name+" "+arrCategories[category];
				} catch(Exception e){};
				matches.add(name);
				arrRatings.add(rating);
				String details = "";
				if(brewer!=null && ! brewer.equals(""))details=brewer+". ";
				// A consumed count of -1 adds no line; a count of 2 adds "\n2 consumed. ".
				if(drunk!=-1){
					if(drunk==1)
						details=details+"\n"+drunk+" consumed. ";
					else
					    details=details+"\n"+drunk+" consumed. ";
				}
				// The price is prefixed with the chosen currency symbol, e.g. "$1,234.50. ".
				if(price>0){
					details=details+"\n"+arrCurrency[intCurrency]+dec.format(price)+". ";
				}
				// The float is joined as it prints, so an ABV of 5 gives "5.0% ABV. ".
				if(abv>0)
					details=details+abv+"% ABV. ";
				// State 0 adds nothing; any other value indexes the states array.
				if(state!=0)
					details=details+arrStates[state]+". ";
				if(country!=null && ! country.equals(""))
					details=details+country+". ";

				// A note of 27 characters or fewer is kept whole; a 30-character note becomes its
				// first 26 characters, trimmed, plus "..".
				if (notes.length()>27) {
						details=details+"\n"+notes.substring(0,26).trim()+"..";
						}
					else
						details=details+"\n"+notes;

				arrDetails.add(details);
				arrIcons.add(icon);
				arrIDs.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// With no rows, a single intro row is shown and arrIDs stays empty. onListItemClick relies
		// on that to open the editor on any tap.
		if(matches.size()==0) {
			bIntro=true;
			matches.add("Keep track of your tasting notes and beer ratings.\n\n" +
					"Have a history of your favorite beers on your phone at all times.\n\n" +
					"Tap the Tools tab on the bottom to access the Wish List, Stats, and other features.\n\n" +
					"Tap the Add button in the upper right to add your first beer.\n\n\n\n\n\n\n\n");
			arrDetails.add("");
			arrRatings.add(0.0f);
			arrIcons.add(0);
			statView.setText("");
		}
		// The adapter is backed by the matches list itself and is replaced on every reload.
		IconicAdapter adapter = new IconicAdapter(Main.this);
		mListView.setAdapter(adapter);
	}
    /**
     * Opens the editor for a result, so saving there triggers a reload through onActivityResult.
     */
    private void createNote() {
    	Intent i = new Intent(this, ItemEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);
	}
	public void onListItemClick(ListView l, View v, int position, long id) {
		if(arrIDs.size()==0){
			createNote();
		} else {
			// Position 0 is the count header, which opens the stats screen.
			if(position==0){
				Intent myIntent = new Intent(this, Stats.class);
				startActivity(myIntent);
			} else {
				// skip the header row
				position=position-1;
				// Stores the list position including the header, e.g. tapping the third beer gives
				// list position 3, index 2, saved value 3, which onResume passes to setSelection.
				SharedPreferences.Editor editor = prefs.edit();
	      		editor.putInt("selectedmain", position+1);
	      		editor.commit();
				String _ID=arrIDs.get(position);
				// A row whose ID is a single space opens nothing.
				if(! _ID.equals(" ")){
					long id2=Long.parseLong(_ID);
					Intent i = new Intent(this, ItemView.class);
			        i.putExtra("_id",id2);
			        startActivityForResult(i, ACTIVITY_VIEW);
				}
			}
		}
	}
	private void setListeners(){
		TextView tabHome =(TextView) findViewById(R.id.tab1);
		tabHome.setOnClickListener(onClickListener);
        TextView tabSearch =(TextView) findViewById(R.id.tab2);
		tabSearch.setOnClickListener(onClickListener);
		TextView tabTools =(TextView) findViewById(R.id.tab3);
		tabTools.setOnClickListener(onClickListener);
		TextView tabMore =(TextView) findViewById(R.id.tab4);
		tabMore.setOnClickListener(onClickListener);
	}
	 /**
	  * Shared handler for the bottom tabs: tab 2 opens Search, tab 3 Dashboard and tab 4 Wishlist,
	  * each without animation. tab1 has no case, so tapping it does nothing.
	  */
	 private View.OnClickListener onClickListener = new View.OnClickListener() {
	        public void onClick(View view) {
	            switch (view.getId()) {
	            	case R.id.tab2:
	                Intent i = new Intent(Main.this, Search.class);
	                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                startActivity(i);
	            	break;
	                case R.id.tab3:
					Intent i2 = new Intent(Main.this, Dashboard.class);
					i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i2);
					break;
					case R.id.tab4:
						Intent i3 = new Intent(Main.this, Wishlist.class);
						i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i3);
						break;
	            }
	        }
	    };
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
		fillData();
        }
	public static String VERSION="notset";
    public static final String SERVER_URL = "http://beerapp.example/beer/a104/";
    public static final String THUMBNAIL_URL = "http://beerthumbs.example/beer/";
	/**
	 * Item IDs 0, 1 and 2 are the ones onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0, 0, "Home");
		menu.add(0,1, 0, "Settings");
		menu.add(0,2, 0, "Exit");
		return true;
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case 0:
            	return true;
	        case 1:
	        	Intent i = new Intent(this, Settings.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            startActivity(i);
	            return true;
	        case 2:
	        	// CLEAR_TOP removes the activities above Main in the task. The Main that receives
	        	// this intent sees mode "exit" in onCreate and finishes, and this instance
	        	// finishes as well.
	        	Intent intent = new Intent(this, Main.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intent.putExtra("mode","exit");
	        	startActivity(intent);
	            finish();
	        	return true;

	        }
	        // Any other item is left unhandled.
	        return false;
	    }
	protected void onResume(){
		  super.onResume();
		  if(mListView!=null){
			  prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			  // The saved position is applied only when it is still inside the list, since rows
			  // may have been removed since it was stored.
			  intSelected=prefs.getInt("selectedmain", 0);
			  if(intSelected<mListView.getCount())
				  mListView.setSelection(intSelected);
		  	}
		 }
	protected void onPause(){
			super.onPause();
			bMatch=false;
		 };
	 /**
	  * Draws each row from the parallel lists at the given position, inflating a new row view on
	  * every call.
	  */
	 class IconicAdapter extends ArrayAdapter<String> {
			Activity context;
			IconicAdapter(Activity context) {
			    super(context, R.layout.row, matches);
			    this.context=context;
			    }
			 public View getView(int position, View convertView, ViewGroup parent){
				    LayoutInflater inflater=context.getLayoutInflater();
				    View row=inflater.inflate(R.layout.row, null);
				    TextView label=(TextView)row.findViewById(R.id.label);
				    TextView details=(TextView)row.findViewById(R.id.details);
				    RatingBar list_ratingbar=(RatingBar)row.findViewById(R.id.list_ratingbar);
				    ImageView icon=(ImageView)row.findViewById(R.id.icon);
				    if(bIntro)
				    	list_ratingbar.setVisibility(View.INVISIBLE);
				    label.setText(matches.get(position));
				    details.setText(arrDetails.get(position).trim());
				    // A rating of -1 hides the bar rather than showing zero stars.
				    if(arrRatings.get(position)==-1.0f)
				    	list_ratingbar.setVisibility(View.INVISIBLE);
				    else
				    	list_ratingbar.setRating(arrRatings.get(position));
					// Icon codes 1 and 5 both use list_icon2; codes outside 1 to 6, including 0,
					// use list_icon1.
					if(arrIcons.get(position)==6)
						icon.setImageResource(R.drawable.list_icon7);
					else if(arrIcons.get(position)==5)
						icon.setImageResource(R.drawable.list_icon2);
					else if(arrIcons.get(position)==4)
				    	icon.setImageResource(R.drawable.list_icon5);
					else if(arrIcons.get(position)==3)
				    	icon.setImageResource(R.drawable.list_icon4);
					else if(arrIcons.get(position)==2)
				    	icon.setImageResource(R.drawable.list_icon3);
					else if(arrIcons.get(position)==1)
				    	icon.setImageResource(R.drawable.list_icon2);
					else // default
						icon.setImageResource(R.drawable.list_icon1);
					// Position 0 is left out of this check; any other row whose ID is a single
					// space gets a blank image.
					if(position>0) {
						if(arrIDs.get(position).equals(" "))
							icon.setImageResource(R.drawable.blank);
					}
				    return row;
				    }
		  }
	/**
	 * Used as the Crashlytics "activity" value and as the log tag.
	 */
	private static final String TAG = Main.class.getName();
}
