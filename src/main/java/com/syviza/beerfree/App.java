/*
 * Keeps a process-wide handle to the application and a lazily built Volley request queue, and maps
 * the saved "theme" preference to a background drawable for a screen's root layout. onCreate
 * stores the instance, so getInstance returns null until the application has been created. The
 * theme helpers are static and read the preferences on every call, so a change made in Settings
 * shows on the next screen that applies them.
 */
package com.syviza.beerfree;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue and applies the background chosen in
 * Settings (int "theme" in the default preferences) to each screen.
 */
public class App extends Application {

    /**
     * Set in onCreate, so null before the application is created.
     */
    private static App mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static App getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Built on the first request from the application context, so it is not tied to any one
        // screen; later calls reuse it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        req.setTag(tag);
        mRequestQueue.add(req);
    }

    /**
     * Theme 0 blue, 1 white, 2 gray, 3 green: the same backgrounds Settings previews.
     */
    public static void getTheme(Activity activity, RelativeLayout layout) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // A missing key reads as 0. Any value other than 1 to 3 falls to the blue default, so 0
        // and, say, 7 both give blue.
        switch (prefs.getInt("theme", 0)) {
            case 1:
                layout.setBackgroundResource(R.drawable.back_gradient_white);
                break;
            case 2:
                layout.setBackgroundResource(R.drawable.back_gradient_gray);
                break;
            case 3:
                layout.setBackgroundResource(R.drawable.back_gradient_green);
                break;
            default:
                layout.setBackgroundResource(R.drawable.back_gradient_blue);
                break;
        }
    }

    /**
     * Delegates to getTheme, so list screens get the same background as every other screen.
     */
    public static void getListTheme(Activity activity, RelativeLayout layout) {
        getTheme(activity, layout);
    }

    public static void getListDivider(Activity activity, ListView listView) {
        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.darkgray)));
    }
}
