/*
 * Robolectric tests that drive the beer edit screen through the app's screens using the Screens
 * helpers. They cover adding a beer, reopening it to check every saved field and saving a new
 * name, and the drank, camera and delete actions. Each test starts at Main and checks results by
 * status texts, the values loaded into the edit fields and the first list row on Main.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemEditTest {

    @Test
    public void addsABeerThenOffersAnother() {
        Main main = start(Main.class);
        ItemEdit edit = addFullBeer(main);
        assertEquals("Your beer has been saved", text(edit, R.id.status));
        assertEquals("Your beer has been saved", text(edit, R.id.status2));
        // After a save, tapping R.id.delete opens a new ItemEdit, which the test confirms by the
        // empty name and the "Add Beer" header.
        tap(edit, R.id.delete);
        ItemEdit another = next(edit, ItemEdit.class);
        assertEquals("", text(another, R.id.name));
        assertEquals("Add Beer", text(another, R.id.header));
        back(main, edit);
        assertTrue(row(main, 1).startsWith("Pale Ale"));
    }

    @Test
    public void editLoadsEveryFieldAndSaveReturns() {
        Main main = start(Main.class);
        back(main, addFullBeer(main));
        tapRow(main, 1);
        ItemView view = next(main, ItemView.class);
        tap(view, R.id.edit);
        ItemEdit edit = next(view, ItemEdit.class);
        assertEquals("Edit Beer", text(edit, R.id.header));
        // Joins eleven text fields into one string, so a single mismatch shows every loaded value
        // at once.
        assertEquals("Pale Ale|Bright, hoppy and a little bitter|USA|Acme|4.50|2|5.5|Golden|Citrus|Light|Grapefruit",
                String.join("|", text(edit, R.id.name), text(edit, R.id.note), text(edit, R.id.country),
                        text(edit, R.id.brewer), text(edit, R.id.price), text(edit, R.id.qty), text(edit, R.id.abv),
                        text(edit, R.id.appearance), text(edit, R.id.aroma), text(edit, R.id.mouthfeel),
                        text(edit, R.id.flavor)));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.varietal)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) edit.findViewById(R.id.state)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.source)).getSelectedItemPosition());
        // A delta of 0 requires the rating to come back as exactly 4.
        assertEquals(4f, ((RatingBar) edit.findViewById(R.id.wine_ratingbar)).getRating(), 0);

        type(edit, R.id.name, "Pale Ale Reserve");
        tap(edit, R.id.confirm);
        assertTrue(edit.isFinishing());
        back(view, edit);
        // The title starts with the new name followed by a space, which shows the save reached the
        // view screen.
        assertTrue(text(view, R.id.view_title).startsWith("Pale Ale Reserve "));
    }

    @Test
    public void drankAddsOneDeleteAsksAndCameraIsForThePaidVersion() {
        Main main = start(Main.class);
        back(main, addFullBeer(main));
        ItemEdit edit = openEdit(main);
        // In this version the second camera button only shows a dialog; the positive answer closes
        // it.
        tap(edit, R.id.camera2);
        assertEquals("Not Available in Free Version", shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);

        tap(edit, R.id.drank);
        assertTrue(edit.isFinishing());
        main = start(Main.class);
        // The beer was saved with quantity 2 (as the edit check shows), so one drank gives "3
        // consumed".
        assertTrue(row(main, 1).contains("\n3 consumed."));

        edit = openEdit(main);
        tap(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this beer?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        main = next(edit, Main.class);
        // With the only beer deleted, the first row is the placeholder text instead of a beer.
        assertTrue(row(main, 1).startsWith("Keep track of your tasting notes"));
    }

    /**
     * Reaches edit by tapping the view title instead of the edit button, which tests the second
     * way into ItemEdit.
     */
    private static ItemEdit openEdit(Main main) {
        tapRow(main, 1);
        ItemView view = next(main, ItemView.class);
        tap(view, R.id.view_title);
        return next(view, ItemEdit.class);
    }
}
