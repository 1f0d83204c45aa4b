/*
 * Robolectric tests that drive the wish list screens through the Screens helpers: Main's fourth
 * tab opens Wishlist, a tapped row opens WishEdit, and confirming, deleting or moving an entry
 * returns to a list whose rows are checked as text. Each test starts from a fresh Main, so the
 * list begins empty and shows help text in row 1. Style index 17 is used throughout, and expected
 * row text looks it up in the categories array rather than hard-coding it.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

    @Test
    public void listsTheEntriesAndOpensTheEditScreen() {
        Main main = start(Main.class);
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        // With no entries, row 1 holds the help text rather than a beer.
        assertTrue(row(wishlist, 1).startsWith("Keep track of your wish list of beers to try."));
        tapRow(wishlist, 1);
        WishEdit first = next(wishlist, WishEdit.class);
        type(first, R.id.name, "Westvleteren 12");
        tap(first, R.id.confirm);
        back(wishlist, first);
        // Saving a name from the help row makes row 1 show a rating bar.
        assertEquals(View.VISIBLE, rowView(wishlist, 1).findViewById(R.id.list_ratingbar).getVisibility());

        addWish(main, "Saison Dupont", 17, "Recommended by a friend at the pub");
        tap(main, R.id.tab4);
        wishlist = next(main, Wishlist.class);
        String style = wishlist.getResources().getStringArray(R.array.categories)[17];
        // Row 0 is the count header, with "beers" for two.
        assertEquals("2 beers", row(wishlist, 0));
        // The note is cut to its first 25 characters, "Recommended by a friend a", plus "..".
        assertEquals("Saison Dupont " + style + "\nRecommended by a friend a..", row(wishlist, 1));
        tapRow(wishlist, 1);
        WishEdit edit = next(wishlist, WishEdit.class);
        assertEquals("Saison Dupont", text(edit, R.id.name));
        // The header opens WishEdit as a row tap does.
        tap(wishlist, R.id.header);
        next(wishlist, WishEdit.class);
    }

    @Test
    public void addEditAndDeleteAnEntry() {
        Main main = start(Main.class);
        WishEdit wish = addWish(main, "Saison Dupont", 17, "");
        assertEquals("Added to Wish List", text(wish, R.id.status));
        tap(wish, R.id.delete);
        assertEquals("", text(next(wish, WishEdit.class), R.id.name));
        tap(wish, R.id.share);
        Wishlist wishlist = next(wish, Wishlist.class);

        tapRow(wishlist, 1);
        WishEdit edit = next(wishlist, WishEdit.class);
        assertEquals("Edit Wish List Beer", text(edit, R.id.header));
        // The spinner position matches the style index passed to addWish.
        assertEquals(17, ((Spinner) edit.findViewById(R.id.varietal)).getSelectedItemPosition());
        type(edit, R.id.note, "From the abbey");
        tap(edit, R.id.confirm);
        // Confirm finishes the edit screen before Wishlist is shown again.
        assertTrue(edit.isFinishing());
        wishlist = next(edit, Wishlist.class);
        assertTrue(row(wishlist, 1).endsWith("\nFrom the abbey"));

        tapRow(wishlist, 1);
        edit = next(wishlist, WishEdit.class);
        tap(edit, R.id.delete);
        assertEquals("Are you sure you want to delete this beer from your wish list?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, rows(next(edit, Wishlist.class)));
    }

    @Test
    public void drankMovesTheEntryToTheBeerList() {
        Main main = start(Main.class);
        addWish(main, "Saison Dupont", 17, "Peppery");
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        tapRow(wishlist, 1);
        WishEdit edit = next(wishlist, WishEdit.class);
        tap(edit, R.id.share);
        assertEquals("Add this beer to your main list and delete from wish list?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        main = next(edit, Main.class);
        // Moving the entry counts it on the main list as "1 beer", with the note untruncated.
        assertEquals("1 beer", row(main, 0));
        assertEquals("Saison Dupont " + main.getResources().getStringArray(R.array.categories)[17] + "\nPeppery",
                row(main, 1));
        tap(main, R.id.tab4);
        assertTrue(row(next(main, Wishlist.class), 1).startsWith("Keep track of your wish list"));
    }
}
