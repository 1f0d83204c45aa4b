/*
 * Builds one multiple-choice list from two tables: beers by name from DbAdapter, followed by wish
 * list entries from WishDb marked "(Wish List)". arrIDs and arrWish are filled in the same order
 * as the names, so each list position maps to a row id and to the table that holds it. Delete
 * counts the checked positions, asks for confirmation, then deletes each checked row from its own
 * table. It reports how many deletes succeeded and rebuilds the list.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Bulk delete: every beer and every wish list beer in one list with check boxes. The checked ones
 * are deleted after a confirmation.
 */
public class Delete extends Activity {
	private static final String TAG = Delete.class.getName();
	private FirebaseAnalytics mFirebaseAnalytics;

	private ListView mListView;
	private TextView status;
	/**
	 * Kept in a field so onPause can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
	/**
	 * Parallel to the list rows: the row id, and whether it is in the wish list or the beer list.
	 */
	private ArrayList<Long> arrIDs;
	private ArrayList<Boolean> arrWish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.delete);
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
		setListeners();

		status = (TextView) findViewById(R.id.status);
		mListView = (ListView) findViewById(R.id.listv);
		// Multiple choice mode is what makes getCheckedItemPositions report each row's check
		// state.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		fillData();

		Button btnDelete = (Button) findViewById(R.id.delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete();
			}
		});
	}

	private void fillData() {
		ArrayList<String> names = new ArrayList<String>();
		// New lists on each call keep the positions in step with the rebuilt adapter after a
		// delete.
		arrIDs = new ArrayList<Long>();
		arrWish = new ArrayList<Boolean>();

		DbAdapter db = new DbAdapter(this);
		db.open();
		// DbAdapter.getCount creates the beers table if it is missing, so the query below does not
		// fail on a new database; its cursor is closed unused.
		db.getCount().close();
		// Order 1 sorts by name. Columns come in COLUMNS order: 0 is the row id and 1 is the name.
		Cursor c = db.getItemsSorted(1);
		if (c.moveToFirst()) {
			do {
				names.add(c.getString(1));
				arrIDs.add(c.getLong(0));
				arrWish.add(false);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		WishDb wdb = new WishDb(this);
		wdb.open();
		wdb.getCount().close();
		c = wdb.getItems();
		if (c.moveToFirst()) {
			do {
				// Wish list rows are read by the same positions and follow all the beers, so their
				// list positions start after the last beer.
				names.add(c.getString(1) + " (Wish List)");
				arrIDs.add(c.getLong(0));
				arrWish.add(true);
			} while (c.moveToNext());
		}
		c.close();
		wdb.close();

		// Clears the old checks so they do not carry over onto the rows that now sit at those
		// positions.
		mListView.clearChoices();
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	private void confirmDelete() {
		final SparseBooleanArray checked = mListView.getCheckedItemPositions();
		int count = 0;
		// Positions that were never checked read as false. For example, checking positions 0 and 3
		// gives count 2 and the message "delete 2 beers?".
		for (int i = 0; i < arrIDs.size(); i++) {
			if (checked.get(i)) count++;
		}
		// Nothing is checked, so a prompt is shown instead of the dialog.
		if (count == 0) {
			status.setText("Check the beers to delete");
			return;
		}
		myAlertDialog = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Confirm Delete");
		myAlertDialog.setMessage("Are you sure you want to delete " + count + (count == 1 ? " beer?" : " beers?"));
		myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DbAdapter db = new DbAdapter(Delete.this);
				WishDb wdb = new WishDb(Delete.this);
				db.open();
				wdb.open();
				int deleted = 0;
				for (int i = 0; i < arrIDs.size(); i++) {
					if (checked.get(i)) {
						// arrWish picks the table for each position. Only deletes that return true
						// are counted, so deleted can be lower than the count asked about.
						if (arrWish.get(i) ? wdb.deleteNote(arrIDs.get(i)) : db.deleteNote(arrIDs.get(i))) deleted++;
					}
				}
				wdb.close();
				db.close();
				status.setText(deleted + (deleted == 1 ? " beer deleted" : " beers deleted"));
				// Rebuilds the list and clears the checks so that the deleted rows disappear.
				fillData();
			}
		});
		myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			// Cancel has no action; the dialog closes and the checks stay as they were.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		myAlertDialog.show();
	}

	private void setListeners() {
		((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.tab1:
				intent = new Intent(Delete.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.tab2:
				intent = new Intent(Delete.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab3:
				intent = new Intent(Delete.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			case R.id.tab4:
				intent = new Intent(Delete.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		// Dismissed so that an open confirmation does not outlive the paused screen.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.dismiss();
		}
	}
}
