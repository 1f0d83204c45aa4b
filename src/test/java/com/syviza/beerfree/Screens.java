package com.syviza.beerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would: taps, typing, dialogs and the screens they open. */
class Screens {

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen that the last tap opened, started with the intent the app gave it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue("tap on a view that does not show", view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void pick(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a list row by its position, header included. */
    static void tapRow(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    static int rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listv);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** A list row's label and details, one line each, or the header's text. */
    static String row(Activity screen, int position) {
        View row = rowView(screen, position);
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        return ((TextView) row.findViewById(R.id.label)).getText() + "\n" + ((TextView) row.findViewById(R.id.details)).getText();
    }

    static View rowView(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listv);
        return list.getAdapter().getView(position, null, list);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's background threads post back. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Adds a beer through Main's add button and ItemEdit's save; returns the ItemEdit screen. */
    static ItemEdit addBeer(Main main, String name, int style, float rating, String note) {
        tap(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        type(edit, R.id.name, name);
        pick(edit, R.id.varietal, style);
        ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).setRating(rating);
        type(edit, R.id.note, note);
        tap(edit, R.id.confirm);
        return edit;
    }

    /** Every field of the add screen filled in and saved; returns the add screen. */
    static ItemEdit addFullBeer(Main main) {
        ItemEdit edit = addBeer(main, "Pale Ale", 2, 4, "Bright, hoppy and a little bitter");
        pick(edit, R.id.state, 5);
        pick(edit, R.id.source, 2);
        type(edit, R.id.country, "USA");
        type(edit, R.id.brewer, "Acme");
        type(edit, R.id.price, "4.5");
        type(edit, R.id.qty, "2");
        type(edit, R.id.abv, "5.5");
        type(edit, R.id.appearance, "Golden");
        type(edit, R.id.aroma, "Citrus");
        type(edit, R.id.mouthfeel, "Light");
        type(edit, R.id.flavor, "Grapefruit");
        tap(edit, R.id.confirm);
        return edit;
    }

    /** Adds a wish list beer through the Wish List tab and WishEdit's save; returns WishEdit. */
    static WishEdit addWish(Main main, String name, int style, String note) {
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        tap(wishlist, R.id.fab);
        WishEdit wish = next(wishlist, WishEdit.class);
        type(wish, R.id.name, name);
        pick(wish, R.id.varietal, style);
        type(wish, R.id.note, note);
        tap(wish, R.id.confirm);
        return wish;
    }

    /** The user leaves the child screen with Back: it closes and its parent gets its result. */
    static void back(Activity parent, Activity child) {
        child.finish();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The barcode scanner app, which the device has installed beside this one. */
    static void installScanner() {
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, info);
    }

    /** Taps the scan button and answers from the scanner app with the code, or cancels with null. */
    static void scan(Activity screen, int button, String code) {
        tap(screen, button);
        scanned(screen, code);
    }

    static void scanned(Activity screen, String code) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        shadowOf(screen).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }
}
