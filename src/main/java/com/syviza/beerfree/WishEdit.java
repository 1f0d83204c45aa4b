/*
 * Edits a single wish list beer: its name, category spinner, note, rating and barcode, stored
 * through WishDb. onCreate takes the row id from saved state or intent extras, treating null or 0
 * as a new entry, then fills the form through populateFields and wires the buttons. Saving runs
 * saveState and then adjustNew. A barcode scan returns through onActivityResult, which queries a
 * remote server on a background thread and posts the reply to the UI thread through a Handler,
 * sharing strReturn, upc and Android_ID between threads. Confirming "drank" copies the entry into
 * the main list through DbAdapter and deletes the wish row.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class WishEdit extends Activity {
	/**
	 * Wish list database helper, opened and closed around each read or write.
	 */
	private WishDb mDbHelper;
	private static final String TAG = WishEdit.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
	
    private Spinner chcVarietal;
    private EditText txtName;
	private EditText txtNote;
	private RatingBar wine_ratingbar;
	private TextView status;
	/**
	 * Row id of the entry being edited; null or 0 means it has not been saved yet. It is set after
	 * the first successful insert, so later saves update that row.
	 */
	private Long mRowId;
	
	private ProgressDialog myProgressDialog = null;
    /**
     * Sent as the guid query parameter. It is read from Settings.Secure when a scan result
     * arrives, and becomes "ID_NOT_FOUND" if that lookup throws.
     */
    private String Android_ID = "";
    /**
     * Barcode saved with the entry; it comes from intent extras, the row's text2 column, or a scan
     * result.
     */
    private String upc = "";
	/**
	 * Reply text written by the background request threads and read by the UI runnables after they
	 * are posted; it also carries the markers "nonetwork" and "notfound".
	 */
	private String strReturn = "";
	private AlertDialog myAlertDialog = null;
	/**
	 * True when the activity opened without a row id; it changes what the share button and a save
	 * do.
	 */
	private boolean bNew = false;
	
    /**
     * A fresh UUID for new entries, otherwise read from the row; passed to both the wish and main
     * list inserts.
     */
    private String puid;
    private int intVarietal;
    private float fltRating;
    /**
     * Last loaded or saved values; confirmBought copies these, not whatever is currently on
     * screen.
     */
    private String strName, strNote, strItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        // Crash reporting and analytics.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        mDbHelper = new WishDb(this);
		
    	setContentView(R.layout.wish_edit);
    	
    	RelativeLayout rel = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, rel);
		
		txtName = (EditText) this.findViewById(R.id.name);
		txtNote = (EditText) this.findViewById(R.id.note);
		wine_ratingbar = (RatingBar) this.findViewById(R.id.wine_ratingbar);
		Button btnConfirm = (Button) this.findViewById(R.id.confirm);
		Button btnDelete = (Button) this.findViewById(R.id.delete);
		Button btnDrank = (Button) this.findViewById(R.id.share);
		ImageButton btnBarcode = (ImageButton) this.findViewById(R.id.barcode);
		// getLong yields 0 when "_id" is absent, so a missing key falls into the 0 check below
		// just like null.
		mRowId = (savedInstanceState == null) ? null :
            savedInstanceState.getLong("_id");
		
        // Saved state takes priority, so a row created before recreation is reopened instead of
        // starting a new blank entry.
        if (mRowId == null || mRowId == 0) {
        	Bundle extras = getIntent().getExtras(); 
            mRowId = extras != null ? extras.getLong("_id") 
                                    : null;
            if (mRowId == null || mRowId == 0){
            	// The UUID is made once per new entry, so repeated saves and a later move to the
            	// main list keep the same puid.
            	bNew = true;
            	puid = UUID.randomUUID().toString();
            	
            	// change text to Done
            	btnDrank.setText("Done");
            }
            	
            // Name and barcode can be preset by the caller; an empty upc extra is ignored and
            // leaves upc as "".
            if (extras != null) {
            	if (extras.getString("name") != null)
            		txtName.setText(extras.getString("name"));
            	if (extras.getString("upc") != null && !extras.getString("upc").equals("")){
            		upc = extras.getString("upc");
                }
            }
        }
		
		// The adapter must be in place before populateFields, because that selects the stored
		// category by position.
		chcVarietal = (Spinner) this.findViewById(R.id.varietal);
    	ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.categories, android.R.layout.simple_spinner_item);
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	chcVarietal.setAdapter(adapter2);
    	
		populateFields();
		
		// Starts the external scanner; its result returns to onActivityResult under
		// IntentIntegrator.REQUEST_CODE.
		btnBarcode.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try{
	            	IntentIntegrator scanIntegrator = new IntentIntegrator(WishEdit.this);
	                scanIntegrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
	                scanIntegrator.initiateScan();
				} catch (Exception ex) {
					status = (TextView) findViewById(R.id.status); 
					status.setText("There was a problem initiating the barcode scan");
				}
			}
		});
		
		// saveState rethrows after setting the status text, so adjustNew runs only after a
		// successful save.
		btnConfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try{
					saveState();
					adjustNew();
				} catch(Exception e){
					status = (TextView) findViewById(R.id.status); 
					status.setText("There was a problem saving this beer");
				}
			}
		});
		
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				confirmDelete();
			}
		});
		
		// For a new entry this is the Done button and returns to Wishlist, clearing activities
		// above it. For an existing entry it asks to move the beer to the main list.
		btnDrank.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (bNew){
					Intent myIntent = new Intent(WishEdit.this, Wishlist.class);
					myIntent.putExtra("WithinApp", "true");
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					WishEdit.this.startActivity(myIntent);
				} else {
					confirmBought();
				}
			}
		});
    }
    
    /**
     * A new entry stays on screen after saving: Done is enabled, and the delete button becomes
     * "Add Another". An edited entry reports RESULT_OK, closes, and reopens Wishlist.
     */
    private void adjustNew(){
    	if (bNew){
    		Button btnDone = (Button) this.findViewById(R.id.share);
    		btnDone.setVisibility(android.view.View.VISIBLE);
    		btnDone.setEnabled(true);
    		btnDone.setText("Done");
    		
    		TextView txtStatus = (TextView) findViewById(R.id.status); 
    		// The status text is identical on every save, so alternating green and blue shows that
    		// a repeated save took effect.
    		if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green))
    			txtStatus.setTextColor(getResources().getColor(R.color.blue));
    		else
    			txtStatus.setTextColor(getResources().getColor(R.color.green));
			txtStatus.setText("Added to Wish List");
			
			Button btnAddAnother = (Button) this.findViewById(R.id.delete);
    		btnAddAnother.setEnabled(true);
    		btnAddAnother.setText("Add Another");
    		// Replaces the confirmDelete listener set in onCreate, since a new entry has nothing
    		// to delete from this screen.
    		btnAddAnother.setOnClickListener(new OnClickListener() {
    			public void onClick(View view) {
    				addAnother();
    			}
    		});
    	} else {
    		setResult(RESULT_OK);
			finish();
			Intent myIntent = new Intent(WishEdit.this, Wishlist.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			WishEdit.this.startActivity(myIntent);
    	}
    }
    
    /**
     * Handles only scanner results; a cancelled scan leaves the form untouched. upc takes the
     * scanned code before the server answers, so a later save stores it even if the lookup fails.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode != RESULT_CANCELED) {
				IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanningResult != null) {
					upc = scanningResult.getContents();
					myProgressDialog = new ProgressDialog(this);  
					myProgressDialog.setIcon(R.drawable.barcode);
					myProgressDialog.setTitle("Looking up barcode");  
					myProgressDialog.setMessage("Contacting Beer Server...");  
					try{
						myProgressDialog.show();  
					}catch(Exception e){}
			    	try{    		
			    		Android_ID = android.provider.Settings.Secure.getString(WishEdit.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			    	}catch(Exception e){
					   Android_ID = "ID_NOT_FOUND";
					}
			    	
			    	// Created on the UI thread, so runnables posted to it run there and may touch
			    	// views.
			    	final Handler uiThreadCallback = new Handler();
					
					//Create runnable for posting result  
					final Runnable runInUIThread = new Runnable() {  
					    public void run() {  
					    	if (myProgressDialog!=null && myProgressDialog.isShowing()) 
					    		myProgressDialog.dismiss();
					    	
					    	TextView txtBarcode = (TextView) WishEdit.this.findViewById(R.id.msg_barcode);
					    	// Each reply line gets a "\n" appended, so trimming is needed before
					    	// comparing markers, e.g. "notfound\n" becomes "notfound".
					    	strReturn = strReturn.trim();
					    	// Unknown barcode: shows the add panel so the user can submit the
					    	// typed name for this code.
					    	if (strReturn.equals("notfound")){
					    		txtBarcode.setText("Barcode not found");
					    		Button btnAdd = (Button) WishEdit.this.findViewById(R.id.barcode_add);
    							LinearLayout layoutBarcode = (LinearLayout) WishEdit.this.findViewById(R.id.barcode_layout);
    							layoutBarcode.setVisibility(android.view.View.VISIBLE);
								btnAdd.setVisibility(android.view.View.VISIBLE);
								btnAdd.setOnClickListener(new OnClickListener() {
								    public void onClick(View view) {
								    	
								    	txtName = (EditText) WishEdit.this.findViewById(R.id.name);
								    	strItem = txtName.getText().toString().trim();
								    	// An empty name shows an alert and sends nothing.
								    	if (strItem.equals("")){
								        	showAlert();
								        } else {
									    	// Reuses the progress dialog created for the lookup.
									    	myProgressDialog.setIcon(R.drawable.barcode);
									    	myProgressDialog.setTitle("Adding barcode");  
									    	myProgressDialog.setMessage("Contacting Beer Server...");  
									    	myProgressDialog.show();
									    	
									    	final Handler uiAddThreadCallback = new Handler();
											
											//Create runnable for posting result  
											final Runnable runInUIThreadAdd = new Runnable() {  
											    public void run() {
											    	if (myProgressDialog.isShowing()) 
											    		myProgressDialog.dismiss();
											    	TextView txtBarcode = (TextView) WishEdit.this.findViewById(R.id.msg_barcode);
									    			Button btnAdd = (Button) WishEdit.this.findViewById(R.id.barcode_add);
													LinearLayout layoutBarcode = (LinearLayout) WishEdit.this.findViewById(R.id.barcode_layout);
									    			// Only the IOException marker counts as failure; any
									    			// other reply is reported as "Barcode added" and the
									    			// add panel is hidden.
									    			if (strReturn.equals("nonetwork")) {
									    				txtBarcode.setText("Unable to connect to server");
									    				return;
									    			}
									    			txtBarcode.setText("Barcode added");
											    	layoutBarcode.setVisibility(android.view.View.GONE);
										    		btnAdd.setVisibility(android.view.View.GONE);
											    }  
											};
											//Background work here  
											Thread thread = new Thread() {  
											    public void run() {
											    	try {
													  // Nickname defaults to "" when the preference is
													  // unset.
													  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
								    		    	  String strNickname = settings.getString("nickname", "");
								    		    	  String strCode = upc;
								    		    	  // strItem is replaced by its encoded form. If
								    		    	  // encoding throws, the values are sent as they are
								    		    	  // and the error is logged.
								    		    	  try {
								    		    		  strNickname = URLEncoder.encode(strNickname, "UTF-8");
								    		    		  strItem = URLEncoder.encode(strItem, "UTF-8");
								    		    		  strCode = URLEncoder.encode(strCode, "UTF-8");
								    		          } catch (Exception ex){
								    		        	  Log.e("WishEdit", "encoding error");
								    		          }
								    		    	  URL url = new URL("http://beer-server.example/beer/a104/addBarcode?guid=" 
						    		    	  							+ Android_ID + "&v=" + Main.VERSION + "&nickname=" + strNickname
						    		    	  							+ "&code=" + strCode + "&item=" + strItem + "&source=android");
												  // Resets strReturn and then reads the whole body
												  // line by line, so an earlier reply is never mixed
												  // into this one.
												  try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192)) {
													  strReturn = "";
													  String str;
													  while ((str = in.readLine()) != null) {
														  strReturn = strReturn + str + "\n";
													  }
												  }
												} catch (MalformedURLException e) {
												  Log.i("WishEdit", "malformedexception=" + e.getMessage());
												} catch (IOException e) { 
												  Log.i("WishEdit", "ioexception=" +  e.getMessage());
												  strReturn = "nonetwork";
												}
								    		     
												// Posted on every path, so the progress dialog is
												// dismissed even after a failure.
												uiAddThreadCallback.post(runInUIThreadAdd);
											    }  
											};
											thread.start(); 
								        }
								    }
								});
								
					    	} else if (strReturn.equals("nonetwork")){
					    		txtBarcode.setText("Unable to connect to server");
					    	} else {
					    		// A literal "null" reply means the code is known but has no beer.
					    		if (strReturn==null || strReturn.equals("null")) {
					    			txtBarcode.setText("Beer not found");
					    		} else {
					    			txtBarcode.setText("Barcode found");
					    			txtName = (EditText) WishEdit.this.findViewById(R.id.name);
					    			// After trimming, a single-line reply has no newline and
					    			// becomes the name as it stands. For a multi-line reply, the
					    			// first line is the name and the third is the category
					    			// position. For example, "A\nB\n3" fills the name with "A" and
					    			// selects spinner position 3.
					    			if (strReturn.indexOf("\n") > 0) {
					    				try {
					    					String arrBeer[] = strReturn.split("\n");
					    					chcVarietal = (Spinner) WishEdit.this.findViewById(R.id.varietal);
					        				if (arrBeer != null) {
					        					// first line is the beer name
					        					if (arrBeer.length > 1) {
					        						txtName.setText(arrBeer[0]);
						        				} else {
						        					txtName.setText(strReturn);
						        				}
					        					// parse category
					        					if (arrBeer.length > 2){
					        						try {
								    					// A non-numeric third line is ignored and leaves the
								    					// spinner as it was.
								    					int intVarietal = Integer.parseInt(arrBeer[2].trim());
								    					chcVarietal.setSelection(intVarietal);
					        						} catch (NumberFormatException n1){
					        							
					        						}
								    			}
					        				}
					    				} catch (Exception er) {
					    					Log.e(TAG, "error=" + er.getMessage());
					    				}
					    			} else {
					    				txtName.setText(strReturn);
					    			}
					    		}
					    	}
					    }  
					};
		 
					//Background work here  
					Thread thread = new Thread() {  
					    // Lookup request. It has the same reading and marker rules as the add
					    // request, but sends no item parameter.
					    public void run() {
					    	try {
							  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				    		  String strNickname = settings.getString("nickname", "");
				    		  String strCode = upc;
				    		  try {
				    			  strNickname = URLEncoder.encode(strNickname, "UTF-8");
				    			  strCode = URLEncoder.encode(strCode, "UTF-8");
				    		  } catch (Exception ex){
				    			  Log.e("ItemEdit", "decoding error" + strNickname);
				    		  }
							  URL url = new URL("http://beer-server.example/beer/a104/barcode?guid=" 
	    		    	  							+ Android_ID + "&v=" + Main.VERSION + "&nickname=" + strNickname
	    		    	  							+ "&code=" + strCode + "&source=android");
							  try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192)) {
								  strReturn = "";
								  String str;
								  while ((str = in.readLine()) != null) {
									  strReturn = strReturn + str + "\n";
								  }
							  }
							} catch (MalformedURLException e) {
							  Log.i("WishEdit", "malformedexception=" + e.getMessage());
							} catch (IOException e) { 
							  Log.i("WishEdit", "ioexception=" + e.getMessage());
							  strReturn = "nonetwork";
							}
					    		     
						uiThreadCallback.post(runInUIThread);
					    }  
					};
					thread.start();  
				}
			}
		}
	}
	
	/**
	 * Tells the user a name is needed before a barcode can be added.
	 */
	private void showAlert(){
        try{
        	myAlertDialog = new AlertDialog.Builder(this).create();
        	myAlertDialog.setIcon(R.drawable.dialog);
          	myAlertDialog.setTitle("Beer");
          	myAlertDialog.setMessage("Please enter a beer name");
          	myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
			   	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (myAlertDialog.isShowing()) 
							myAlertDialog.dismiss();
					}
				}
		 	);
          	myAlertDialog.show();
        }catch(Exception e){
      	  Log.i("WishEdit", e.getMessage());
        }
	}
    
    /**
     * On OK, inserts the loaded or saved values into the main list through DbAdapter, deletes this
     * wish row, and opens Main with the stack above it cleared. Cancel does nothing else.
     */
    private void confirmBought(){
		try{
			myAlertDialog = new AlertDialog.Builder(this).create();
	    	myAlertDialog.setIcon(R.drawable.dialog);
	      	myAlertDialog.setTitle("Confirm Drank");
	      	myAlertDialog.setMessage("Add this beer to your main list and delete from wish list?");
	      	myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
				   	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DbAdapter mDbAdapter = new DbAdapter(WishEdit.this);
							mDbAdapter.open();
							// upc carries the barcode into the main list entry; the remaining
							// arguments are fixed values.
							mDbAdapter.createNote(strName, puid, intVarietal, fltRating,
	                                strNote, -1, -1.0F, "", 0.0F, "", 0, upc, 0, "");
							mDbAdapter.close();
							
							mDbHelper.open();
							mDbHelper.deleteNote(mRowId);
	                        mDbHelper.close();
	                        
	                        Intent intent = new Intent(WishEdit.this, Main.class);
	                        intent.putExtra("WithinApp", "true");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            			WishEdit.this.startActivity(intent);
	            				
	                        if (myAlertDialog.isShowing()) 
								myAlertDialog.dismiss();
						}
					}
			 	);
	    	myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
   	    		new DialogInterface.OnClickListener() {
   					public void onClick(DialogInterface dialog, int which) {
   					}
   				}
   		 	);
	      	myAlertDialog.show();
	    }catch(Exception e){
	  	  Log.i("WishEdit", e.getMessage());
	    }
    }
    
    /**
     * On OK, deletes row mRowId and returns to Wishlist, clearing the activities above it.
     */
    private void confirmDelete(){
		try{
			myAlertDialog = new AlertDialog.Builder(this).create();
	    	myAlertDialog.setIcon(R.drawable.dialog);
	      	myAlertDialog.setTitle("Confirm Delete");
	      	myAlertDialog.setMessage("Are you sure you want to delete this beer from your wish list?");
	      	myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
				   	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDbHelper.open();
							mDbHelper.deleteNote(mRowId);
	                        mDbHelper.close();
	                        
	                        Intent intent = new Intent(WishEdit.this, Wishlist.class);
	                        intent.putExtra("WithinApp", "true");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            			WishEdit.this.startActivity(intent);
	            				
	                        if (myAlertDialog.isShowing()) 
								myAlertDialog.dismiss();
						}
					}
			 	);
	    	myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
	    		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		 	);
	      	myAlertDialog.show();
	    }catch(Exception e){
	  	  Log.i("WishEdit", e.getMessage());
	    }
    }
    
    /**
     * For an existing row, loads its columns into the fields and widgets; the barcode is kept in
     * column text2. For a new entry, delete and share stay disabled until adjustNew enables them
     * after the first save.
     */
    private void populateFields() {
        try{
        	if (mRowId != null && mRowId != 0) {
        		TextView txtHeader = (TextView) findViewById(R.id.header);
        		txtHeader.setText("Edit Wish List Beer");
        		Button btnDelete = (Button) this.findViewById(R.id.delete);
        	    btnDelete.setEnabled(true);
	            mDbHelper.open();
	            Cursor note = mDbHelper.fetchNote(mRowId);
	            if (note.moveToFirst()) {
	            	// Runs once for each returned row, so if several match, the last row's values
	            	// win.
	            	do {
		                strName = note.getString(note.getColumnIndexOrThrow("name"));
		                puid = note.getString(note.getColumnIndexOrThrow("puid"));
                        strNote = note.getString(note.getColumnIndexOrThrow("note"));
		                intVarietal = note.getInt(note.getColumnIndexOrThrow("category"));
		                fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
		                upc = note.getString(note.getColumnIndexOrThrow("text2"));
		                
		                txtName.setText(strName);
                        chcVarietal.setSelection(intVarietal);
                        txtNote.setText(strNote);
                        wine_ratingbar.setRating(fltRating);
                        
	                } while (note.moveToNext());
              }
              note.close();
              mDbHelper.close();
	        } else {
	        	Button btnDelete = (Button) this.findViewById(R.id.delete);
	        	btnDelete.setEnabled(false);
	        	Button btnDrank = (Button) this.findViewById(R.id.share);
	        	btnDrank.setEnabled(false);
	        }
    	} catch(Exception e){
    		Log.e("WishEdit", e.toString());
    	}
    }
    
    /**
     * Opens a fresh WishEdit with no extras, so it starts as a new entry with its own UUID; this
     * screen stays in the back stack.
     */
    private void addAnother(){
    	Intent i = new Intent(WishEdit.this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	WishEdit.this.startActivity(i);
    }

    /**
     * Copies the form into the fields, then updates the row or inserts a new one. A new id is
     * stored in mRowId, so the next save updates the same row instead of inserting again.
     */
    private void saveState() {
    	try{
    		mDbHelper.open();
    		mDbHelper.getCount(); 
    		strName = txtName.getText().toString().trim(); 
    		strNote = txtNote.getText().toString().trim();
    		intVarietal = chcVarietal.getSelectedItemPosition();
    		fltRating = wine_ratingbar.getRating();
    		if (mRowId != null && mRowId != 0) {
    			mDbHelper.updateNote(mRowId, strName, intVarietal, fltRating, strNote, upc);
    		} else {
    			mDbHelper.getCount();
    			long id = mDbHelper.createNote(strName, puid, intVarietal, fltRating, strNote, upc);
    			// If the insert returns an id of 0 or less, mRowId stays unset and the next save
    			// inserts again.
    			if (id > 0) {
    				mRowId = id;
    			}
    		}
    		mDbHelper.close();
    	} catch(Exception e){
    		status = (TextView) findViewById(R.id.status); 
			status.setText("There was a problem saving this beer");
			// Rethrown so the confirm handler skips adjustNew.
			throw e;
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
        	if (mRowId != null)
        		outState.putLong("_id", mRowId);
        } catch(Exception ee){}
    }
    
    /**
     * Item ids 0, 1 and 2 are the ones matched in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 0, 0, "Home");
    	menu.add(0, 1, 0, "Settings");
    	menu.add(0, 2, 0, "Exit");
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        case 0:
        	Intent myIntent = new Intent(WishEdit.this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			WishEdit.this.startActivity(myIntent);
			return true;
        case 1:
        	myIntent = new Intent(WishEdit.this, Settings.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			WishEdit.this.startActivity(myIntent);
			return true;
        // Exit opens Main with mode "exit" and the stack above it cleared, then closes this
        // screen.
        case 2:
        	myIntent = new Intent(WishEdit.this, Main.class);
        	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	myIntent.putExtra("mode", "exit");
            WishEdit.this.startActivity(myIntent);
            WishEdit.this.finish();
            return true;
        }
        return false;
    }
    
    @Override
	protected void onPause() {  
		super.onPause(); 
		if (myAlertDialog != null && myAlertDialog.isShowing())
			myAlertDialog.dismiss();
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try{
				myProgressDialog.dismiss();
			} catch (Exception er){}
		}
	}
	
	@Override
	public void onDestroy() {
		if (myAlertDialog != null && myAlertDialog.isShowing())
			myAlertDialog.dismiss();
		if (myProgressDialog != null && myProgressDialog.isShowing())
			myProgressDialog.dismiss();
		super.onDestroy();
	}
}
