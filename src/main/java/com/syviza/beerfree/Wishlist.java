/*
 * Shows the user's beer wish list, read from WishDb, as a ListView with a count header, or a
 * single intro row when the database has no items. fillData rebuilds a set of parallel row lists
 * and installs a fresh IconicAdapter over them; the adapter's getView reads those lists by row
 * index. Tapping a row, the header image or the floating button opens WishEdit for a result, and
 * onActivityResult calls fillData again so edits appear on return. A four-tab bar and an options
 * menu start the other screens of the app.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Wishlist extends AppCompatActivity {
    /**
     * Request codes handed to startActivityForResult; onActivityResult does not check them and
     * refreshes the list for either code.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;

    private static final String TAG = Wishlist.class.getName();

    /**
     * True while the list holds only the placeholder intro row; getView reads it to hide the
     * rating bar.
     */
    private boolean bIntro = false;

    /**
     * Row data kept as parallel lists: matches, arrDetails, arrRatings and arrIcons at index i all
     * describe the same row. arrIDs is filled only for real database rows, so it stays empty in
     * the intro state.
     */
    ArrayList<String> matches, arrDetails, arrIDs, arrCompleted;
    ArrayList<Float> arrRatings;
    ArrayList<Integer> arrIcons;

    static boolean bMatch;
    TextView selection;
    TextView statView;
    private ListView mListView;
    String strPassword;
    int intSort, intSelected;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Crash reporting kits are registered before the activity key is set, so reports from this
        // screen carry its class name.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Crashlytics set key/value
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.wishlist);

        mListView = (ListView) findViewById(R.id.listv);

        // set background
        RelativeLayout rel = (RelativeLayout) findViewById(R.id.baselayout);
        App.getListTheme(this, rel);
        App.getListDivider(this, mListView);
        mListView.setDividerHeight(1);

        // intent
        Bundle b = getIntent().getExtras();

        // When started with mode "exit" the activity asks to close, but finish() does not return
        // early, so the rest of onCreate still runs.
        if (b != null) {
            if (b.getString("mode") != null) {
                if (b.getString("mode").equals("exit"))
                    finish();
            }
        }

        // initialize
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();
        arrIcons = new ArrayList<Integer>();

        // get controls
        ImageView header = (ImageView) findViewById(R.id.header);
        // statView is added as a list header, which shifts ListView positions by one against the
        // data lists; onListItemClick subtracts one to compensate.
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        mListView.addHeaderView(statView);

        // fill adapter and run
        fillData();
        setListeners();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Wishlist.this.onListItemClick(mListView, view, position, id);
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNote();
            }
        });

        // add note button
        FloatingActionButton fab2 =
                (FloatingActionButton) findViewById(R.id.fab);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNote();
            }
        });
    }

    /**
     * Clears every row list, queries the count and the sorted items, and rebuilds the adapter; it
     * runs in onCreate and again after each return from WishEdit.
     */
    private void fillData() {
        // Get all of the wish list items from the database and create the item list
        bIntro = false;
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrIDs = new ArrayList<String>();

        WishDb db = new WishDb(this);

        // The database must be open before the queries; both cursors are closed before db.close().
        db.open();

        Cursor c = db.getCount();
        // If the count cursor returns several rows, the text from the last one wins. A count of 1
        // shows "1 beer" and 3 shows "3 beers".
        if (c.moveToFirst()) {
            do {
                int intTotal = c.getInt(0);

                if (intTotal == 1)
                    statView.setText(intTotal + " beer");
                else
                    statView.setText(intTotal + " beers");

            } while (c.moveToNext());
        }
        c.close();

        // database values cursor
        c = db.getItemsSorted(0);

        if (c.moveToFirst()) {
            do {
                String strTitle = c.getString(1);
                int intCategory = c.getInt(3);
                String strDescription = c.getString(7);
                float fltRating = c.getFloat(4);

                // convert category
                String[] items = getResources().getStringArray(R.array.categories);

                // The category name is appended only when the index fits the categories array; an
                // out-of-range index leaves the title unchanged.
                if (intCategory < items.length)
                    strTitle += " " + items[intCategory];

                matches.add(strTitle);
                arrRatings.add(fltRating);

                // Descriptions of 26 characters or fewer are kept whole. A 30-character one
                // becomes its first 25 characters, trimmed, plus "..".
                if (strDescription.length() > 26)
                    strDescription = strDescription.substring(0, 25).trim() + "..";

                arrDetails.add(strDescription);

                // icon
                arrIcons.add(0);

                // add id to array
                arrIDs.add(c.getString(0));

            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // No items found: one intro row with an empty detail, a zero rating and icon code 0 is
        // shown, and the count header is blanked. arrIDs stays empty, which is how onListItemClick
        // recognises this state.
        if (matches.size() == 0) {

            bIntro = true;
            matches.add("Keep track of your wish list of beers to try.\n\nTap the Add button in the upper right to add a beer " +
                    "to your wish list.\n\n\n\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add(0f);
            arrIcons.add(0);

            statView.setText("");
        }

        // A new adapter is built on every refresh over the same matches list that was just
        // refilled.
        mListView.setAdapter(new IconicAdapter(this));
    }

    /**
     * No "_id" extra is passed, unlike the view path in onListItemClick.
     */
    private void createNote() {
        Intent i = new Intent(this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);
    }

    /**
     * In the intro state any tap opens a new item. Otherwise position 0 is the header and is
     * ignored, and position p maps to arrIDs entry p - 1.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (arrIDs.size() == 0) {
            createNote();

        } else {

            // get object; position 0 is the header
            if (position != 0) {

                String strID = arrIDs.get(position - 1);

                // An id of a single space marks a row with nothing to open; the adapter gives such
                // rows the blank icon.
                if (!strID.equals(" ")) {
                    long rowID = Long.parseLong(strID);

                    // Create intent to view/edit wish read
                    Intent i = new Intent(this, WishEdit.class);
                    i.putExtra("_id", rowID);
                    startActivityForResult(i, ACTIVITY_VIEW);
                }
            }
        }
    }

    /**
     * All four tabs share one listener, which switches on the view id.
     */
    private void setListeners() {
        final TextView tab1 = (TextView) findViewById(R.id.tab1);
        final TextView tab2 = (TextView) findViewById(R.id.tab2);
        final TextView tab3 = (TextView) findViewById(R.id.tab3);
        final TextView tab4 = (TextView) findViewById(R.id.tab4);

        tab1.setOnClickListener(onClickListener);
        tab2.setOnClickListener(onClickListener);
        tab3.setOnClickListener(onClickListener);
        tab4.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // layout selection
            switch (v.getId()) {
                case R.id.tab1: {

                    Intent myIntent = new Intent(Wishlist.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to an existing Main instance in the task instead of
                    // stacking another on top.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
                }
                case R.id.tab2: {

                    Intent myIntent = new Intent(Wishlist.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                }

                case R.id.tab3: {

                    Intent myIntent = new Intent(Wishlist.this, Dashboard.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                }

                case R.id.tab4: {

                    // The wish-list tab starts a new instance of this same activity.
                    Intent myIntent = new Intent(Wishlist.this, Wishlist.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                }
            }
        }
    };

    /**
     * Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // optionMenu
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 0:
                Intent myIntent = new Intent(this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;

            case 1:
                myIntent = new Intent(this, Settings.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                return true;

            // Exit returns to Main with mode "exit" and closes this screen as well.
            case 2:
                myIntent = new Intent(this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("mode", "exit");
                startActivity(myIntent);
                finish();
                return true;
        }
        // Unknown items return false, so default handling can still process them.
        return false;
    }

    // returned from the edit screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // The list is refreshed whatever the request or result code, including when WishEdit was
        // cancelled.
        super.onActivityResult(requestCode, resultCode, intent);

        // Refresh list
        fillData();
    }

    /**
     * Adapter backed by matches; the other row lists are read at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated for every position.
            View row = inflater.inflate(R.layout.row, null);

            TextView label = (TextView) row.findViewById(R.id.label);
            TextView details = (TextView) row.findViewById(R.id.details);
            RatingBar rt = (RatingBar) row.findViewById(R.id.list_ratingbar);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);

            // The rating bar is hidden in the intro state and also for any row whose rating is -1;
            // other rows show their stored rating.
            if (bIntro)
                rt.setVisibility(View.INVISIBLE);

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());

            // handle notes or items
            if (arrRatings.get(position) == -1)
                rt.setVisibility(View.INVISIBLE);
            else
                rt.setRating(arrRatings.get(position));

            // Icon codes 1 to 5 select drawables and anything else uses list_icon1. fillData
            // stores 0 for every row, so rows get list_icon1 unless an id of a single space at a
            // position above 0 switches them to the blank icon.
            if (arrIcons.get(position) == 5)
                icon.setImageResource(R.drawable.list_icon2);
            else if (arrIcons.get(position) == 4)
                icon.setImageResource(R.drawable.list_icon5);
            else if (arrIcons.get(position) == 3)
                icon.setImageResource(R.drawable.list_icon4);
            else if (arrIcons.get(position) == 2)
                icon.setImageResource(R.drawable.list_icon3);
            else if (arrIcons.get(position) == 1)
                icon.setImageResource(R.drawable.list_icon2);
            else
                icon.setImageResource(R.drawable.list_icon1);

            // special blank icon
            if (position > 0 && arrIDs.get(position).equals(" "))
                icon.setImageResource(R.drawable.blank);

            return (row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static match flag is reset whenever this screen leaves the foreground.
        bMatch = false;
    }

}
