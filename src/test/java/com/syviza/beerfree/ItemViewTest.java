/*
 * Robolectric tests of the single-beer detail screen. One test saves a fully filled beer through
 * Main, opens its row, and checks the title, rating, body and footer. It then taps plus and checks
 * that the consumed count in the list goes up by one. The other test saves three beers and walks
 * the arrow buttons, checking that they follow the list order and wrap at both ends.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

    @Test
    public void showsTheBeerAndPlusOneAddsOneConsumed() {
        Main main = start(Main.class);
        back(main, addFullBeer(main));
        // Row 0 is the header, so row 1 is the first beer.
        tapRow(main, 1);
        ItemView view = next(main, ItemView.class);
        // The expected text is built from the same resource arrays at the indices that addFullBeer
        // picked, so the test does not depend on the labels' wording.
        String[] res = {view.getResources().getStringArray(R.array.categories)[2],
                view.getResources().getStringArray(R.array.sources)[2], view.getResources().getStringArray(R.array.states)[5]};
        assertEquals("Pale Ale " + res[0], text(view, R.id.view_title));
        assertEquals(4f, ((RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);
        assertEquals("\n2 beers consumed\n\nBright, hoppy and a little bitter\n\nServing Type: " + res[1]
                + "\n5.5% ABV\nPrice: $4.50\nAcme\n" + res[2] + "\nUSA\nAppearance: Golden\nAroma: Citrus"
                + "\nMouthfeel: Light\nFlavor: Grapefruit", text(view, R.id.view_main));
        assertTrue(text(view, R.id.view_footer).matches("(?s)_+\nCreated on \\w+ \\d+, \\d{4} .*\nLast updated .*"));

        tap(view, R.id.plus);
        assertTrue(view.isFinishing());
        back(main, view);
        assertTrue(row(main, 1).contains("\n3 consumed."));
    }

    @Test
    public void arrowsStepThroughTheSortedListAndWrap() {
        Main main = start(Main.class);
        addBeer(main, "Middle", 0, 4, "");
        addBeer(main, "Top", 0, 5, "");
        addBeer(main, "Bottom", 0, 3, "");
        // A fresh Main reloads the list, which the test expects in rating order: Top, Middle,
        // Bottom in rows 1 to 3.
        main = start(Main.class);
        tapRow(main, 2);
        ItemView view = next(main, ItemView.class);
        assertEquals("Middle", text(view, R.id.view_title).trim());
        assertEquals("Top", step(view, R.id.left_arrow));
        assertEquals("Bottom", step(view, R.id.right_arrow));
        // Stepping left from Top and right from Bottom checks the wrap-around at each end of the
        // list.
        tap(view, R.id.left_arrow);
        ItemView top = next(view, ItemView.class);
        assertEquals("Bottom", step(top, R.id.left_arrow));
        tap(view, R.id.right_arrow);
        ItemView bottom = next(view, ItemView.class);
        assertEquals("Top", step(bottom, R.id.right_arrow));
    }

    private static String step(ItemView view, int arrow) {
        tap(view, arrow);
        return text(next(view, ItemView.class), R.id.view_title).trim();
    }
}
