/*
 * Robolectric test of the search screen. It saves three beers, then checks the prompt for empty
 * input and a case-insensitive text match containing an apostrophe. It goes on to check a
 * text-plus-style filter, style alone, and a no-match row that opens nothing. Finally it checks
 * that reopening Search shows the last text typed.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchesByTextAndStyleAndRemembersTheLastSearch() {
        Main main = start(Main.class);
        addBeer(main, "O'Brien's Stout", 19, 4, "");
        addBeer(main, "Pale Ale", 2, 3, "");
        addBeer(main, "Stout Pale", 2, 3, "");

        Search search = openSearch(main);
        tap(search, R.id.btnSearch);
        assertEquals("Please enter something", dialogMessage());

        // Lowercase input with an apostrophe still finds the stored mixed-case name.
        type(search, R.id.txtSearch, "o'brien");
        tap(search, R.id.btnSearch);
        MySearch found = next(search, MySearch.class);
        assertEquals(1, rows(found));
        assertTrue(row(found, 0).startsWith("O'Brien's Stout"));
        tapRow(found, 0);
        next(found, ItemView.class);

        type(search, R.id.txtSearch, "stout");
        pick(search, R.id.category, 2);
        tap(search, R.id.btnSearch);
        found = next(search, MySearch.class);
        assertEquals(1, rows(found));
        assertTrue(row(found, 0).startsWith("Stout Pale"));

        // With the text cleared, the style picked before still filters, leaving the two beers of
        // style 2.
        type(search, R.id.txtSearch, "");
        tap(search, R.id.btnSearch);
        assertEquals(2, rows(next(search, MySearch.class)));

        type(search, R.id.txtSearch, "lager");
        pick(search, R.id.category, 0);
        tap(search, R.id.btnSearch);
        found = next(search, MySearch.class);
        assertEquals("No matches found.  Please try a different search.\n", row(found, 0));
        tapRow(found, 0);
        // The no-match row is plain text, so tapping it starts no screen.
        assertEquals(null, org.robolectric.Shadows.shadowOf(found).getNextStartedActivity());

        assertEquals("lager", text(openSearch(main), R.id.txtSearch));
    }

    private static Search openSearch(Main main) {
        tap(main, R.id.tab2);
        return next(main, Search.class);
    }
}
