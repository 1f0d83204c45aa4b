/*
 * Loads every item from the database and lets the user pick one at random. Names go into items,
 * which is shuffled separately for each of three scrolling marquee lines. ids holds the row IDs,
 * and ids_items maps each ID back to its name. The Pick button shuffles ids, shows the name of the
 * first ID with a fade-in, and makes that name open ItemView for the same ID. onResume reshuffles
 * and resets only the first marquee line. The bottom tabs and the options menu move to other
 * screens.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;

public class PickRandom extends Activity {
	
	/**
	 * Item names in cursor order, reordered by every shuffle.
	 */
	private ArrayList<String> items;
	/**
	 * Row IDs. After each Pick, ids.get(0) is the chosen item for both the title text and its
	 * click.
	 */
	private ArrayList<Integer> ids;
	/**
	 * Keyed by row ID. put replaces an earlier value for the same ID.
	 */
	private SparseArray<String> ids_items, ids_barcodes, ids_puid;
	private AdView mAdView;
	private static final String TAG = PickRandom.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Shared by the four bottom tabs, which it tells apart by view ID. The home tab adds CLEAR_TOP
	 * to bring back an existing Main.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.tab1: {
					intent = new Intent(PickRandom.this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PickRandom.this.startActivity(intent);
					break;
				}
				case R.id.tab2: {
					intent = new Intent(PickRandom.this, Search.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					PickRandom.this.startActivity(intent);
					break;
				}
				case R.id.tab3: {
					intent = new Intent(PickRandom.this, Dashboard.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					PickRandom.this.startActivity(intent);
					break;
				}
				case R.id.tab4: {
					intent = new Intent(PickRandom.this, Wishlist.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					PickRandom.this.startActivity(intent);
					break;
				}
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.pick_random);
        RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this, baseLayout);

        setListeners();
        
		String item;
        items = new ArrayList<>();
        ids = new ArrayList<>();
        ids_items = new SparseArray<>();
        ids_barcodes = new SparseArray<>();
        ids_puid = new SparseArray<>();
        
		// Columns read: 0 is the ID, 1 the name, 2 is kept as puid, and 9 is the barcode.
		DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();
	   	Cursor c = mDbHelper.getItems();
	   	if(c.moveToFirst()) {
		   	do {
	   			if (c != null ) {
	   				item = c.getString(1);
	   				items.add(item);
	   				ids.add(c.getInt(0));
	   				ids_items.put(c.getInt(0), item);
	   				ids_puid.put(c.getInt(0), c.getString(2));
	   				ids_barcodes.put(c.getInt(0), c.getString(9));
	   			}
	   		} while (c.moveToNext());
		}
		// Closed before the marquees are built, because everything needed is now held in the lists
		// and maps.
		c.close();
		mDbHelper.close();
		// Each marquee gets its own shuffle, so the three lines scroll in different orders.
		Collections.shuffle(items);
		StringBuilder marqueeText= new StringBuilder("");
		for(int i=0;i<items.size();i++){
			// Every name is followed by the separator, the last one included, so items A and B
			// give "A   |   B   |   ".
			marqueeText.append(items.get(i) + "   |   ");
		}
		Collections.shuffle(items);
		String marqueeText2= "";
		for(int i=0;i<items.size();i++){
			marqueeText2 = marqueeText2 + items.get(i) + "   |   ";
		}
		Collections.shuffle(items);
		String marqueeText3= "";
		for(int i=0;i<items.size();i++){
			marqueeText3 = marqueeText3 + items.get(i) + "   |   ";
		}
		TextView marquee = (TextView) findViewById(R.id.MarqueeText);
		marquee.setText(marqueeText);
		TextView marquee2 = (TextView) findViewById(R.id.MarqueeText2);
		marquee2.setText(marqueeText2);
		TextView marquee3 = (TextView) findViewById(R.id.MarqueeText3);
		marquee3.setText(marqueeText3);

		// A marquee TextView scrolls only while it is selected, so each line is selected here.
		marquee.setSelected(true);
		marquee2.setSelected(true);
		marquee3.setSelected(true);
		((Button) findViewById(R.id.pick)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// Skips picking when the database had no items. items and ids are filled together,
            	// so ids is then empty too.
            	if(items.size()>0) {
		            // Shuffling the whole ID list and taking index 0 gives each ID an equal
		            // chance.
		            Collections.shuffle(ids);
		            Animation myFadeInAnimation = AnimationUtils.loadAnimation(PickRandom.this, R.anim.fadein);
		            TextView randomname = (TextView) findViewById(R.id.title);
		            randomname.setText(ids_items.get(ids.get(0)));
		            randomname.startAnimation(myFadeInAnimation);
					// This listener is replaced on every Pick. It reads ids.get(0) at tap time,
					// which still matches the shown name because nothing reorders ids between
					// picks.
					randomname.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(PickRandom.this, ItemView.class);
							// Sent as a long under "_id", the same extra key and type that
							// MySearch passes to ItemView.
							intent.putExtra("_id", Long.valueOf(ids.get(0)));
							startActivity(intent);
						}
					});
	            }
            }
        });

		// Ad set-up failures are only logged.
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
	 * Wires the four bottom tabs to the shared onClickListener.
	 */
	private void setListeners() {

		TextView tab1, tab2, tab3, tab4;

		tab1=(TextView)findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);

		tab2=(TextView)findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);

		tab3=(TextView)findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);

		tab4=(TextView)findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);

	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // IDs 0 to 2 match the cases in onOptionsItemSelected.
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
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case 1:
                intent = new Intent(this, Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Exit returns to Main with the "mode" extra set to "exit", then finishes this screen.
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
    
	/**
	 * Also runs right after onCreate, so the first marquee is reshuffled again at once. The other
	 * two lines keep their order.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Guards against items not having been built yet.
			if(items!=null) {
				Collections.shuffle(items);
				String marqueeText= "";
				for(int i=0;i<items.size();i++){
					marqueeText = marqueeText + items.get(i)+ "   |   ";
				}
				((TextView)findViewById(R.id.MarqueeText)).setText(marqueeText);
			}
		} catch (Exception ex) {
			// Any failure here is logged and the screen carries on.
			Log.e(TAG, "error in PickRandom");
		}
	}

}
