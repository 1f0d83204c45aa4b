package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class WhatsNew extends Activity {
    private static final String TAG = WhatsNew.class.getName();

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this line has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Labels any later crash report with this activity's class name, which needs Fabric
        // initialised just above.
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.whatsnew);


        RelativeLayout baseLayout = (RelativeLayout) this
                .findViewById(R.id.baselayout);
        // Applies the app theme to the inflated root layout, so it must follow setContentView.
        App.getTheme(this, baseLayout);


        setListeners();
        
        TextView tvNew = (TextView) findViewById(R.id.txt_new);
        TextView tvOld = (TextView) findViewById(R.id.txt_old);

        // These are set as plain text, not HTML, so line breaks come from the "\n" characters.
        String txt = "LATEST UPDATE\n";
        txt += " - Changed Ad Networks\n";
        txt += " - Fixed tablet bugs\n"; 
        txt += " - Fixed Stats\n";
        txt += "\n";
        tvNew.setText(txt);
        
        txt = "PREVIOUS UPDATES\n";
        txt +=" - Restore/Import should now update a beer if the import is newer instead of always adding for those synching between different devices)\n";
        txt +=" - Backup to Server sends email confirmation if email address is entered\n"; 
        txt +=" - Added Wish List to Bulk Delete\n";
        txt +=" - Improved UI on Tablets\n";
        txt +=" - Added price to main list\n";
        txt +=" - Added new sorting options\n";
        txt +=" - added Country to sort options\n";
        txt +=" - Can now add shared beers/online search to beer list and wish list\n";
        txt +=" - Fixed Post to Facebook\n";
        txt +=" - Tapping on someone's name in shared ratings shows all their past beer ratings\n";
        txt +=" - Added Sample to Serving Types\n";
        txt +=" - Added Norwegian currency\n";
        txt +="- Added Post Beer to Facebook Wall\n";
        txt +="- Send beer review via Email\n";
        txt +="- Added Barcode option to Wish List\n";
        txt +="- Wish List is exported to server\n";
        txt +="- Can now add a shared beer from Others to wish list\n";
        txt +="- Added ability to change currency under Settings\n";
        txt +="- Export to Server now supports utf8 characters";
        tvOld.setText(txt);
        
        //Rate it button
        Button btnRate = (Button) findViewById(R.id.btn_rate);
        // The rate button is looked up from the inflated layout, so the listener is attached only
        // after setContentView.
        btnRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.syviza.beerfree"));
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(i);				
			}
		});
        
    }
    
	
	/**
	 * The four tab views share one listener, which tells them apart by view id.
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
	    		// CLEAR_TOP brings an existing Main forward and finishes this screen and any
	    		// others above it.
	    		Intent i = new Intent(WhatsNew.this, Main.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	               break;
	        case R.id.tab2:
	        	Intent s = new Intent(WhatsNew.this, Search.class);
	        	s.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(s);
	               break;
	        case R.id.tab3:
	    		Intent d = new Intent(WhatsNew.this, Dashboard.class);
	        	d.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		startActivity(d);
	               break;
	        case R.id.tab4:
	    		Intent i2 = new Intent(WhatsNew.this, Wishlist.class);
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

		// The item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			Intent i = new Intent(WhatsNew.this, Main.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		}
		case 1: {
			Intent i = new Intent(WhatsNew.this, Settings.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		}
		case 2: {
			// Exit returns to Main with mode "exit" and finishes this activity, so the close
			// itself is handled by Main.
			Intent i = new Intent(WhatsNew.this, Main.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode", "exit");
			startActivity(i);
			finish();
			return true;
		}
		}
		// Unrecognised item ids return false so the framework can handle them.
		return false;
	}

}
