/*
 * Robolectric tests of the main list screen. They cover the intro row shown on an empty database,
 * how a saved beer is drawn in its row, and where the header, a row and the add button lead. They
 * also check the four orders that DbAdapter's getItemsSorted returns for three saved beers.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsWithTheIntroRowWhichOpensTheAddScreen() {
        Main main = start(Main.class);
        // With no beers, the list still holds the header plus one intro row.
        assertEquals(2, rows(main));
        assertTrue(row(main, 1).startsWith("Keep track of your tasting notes and beer ratings."));
        tapRow(main, 1);
        next(main, ItemEdit.class);
    }

    @Test
    public void aSavedBeerShowsWithItsStyleDetailsAndRating() {
        Main main = start(Main.class);
        back(main, addFullBeer(main));
        String[] styles = main.getResources().getStringArray(R.array.categories);
        String[] states = main.getResources().getStringArray(R.array.states);
        assertEquals("1 beer", row(main, 0));
        // The row text joins the label and the details, and the note is cut short with two dots.
        assertEquals("Pale Ale " + styles[2] + "\nAcme. \n2 consumed. \n$4.50. 5.5% ABV. " + states[5]
                + ". USA. \nBright, hoppy and a little..", row(main, 1));
        ListView list = (ListView) main.findViewById(R.id.listv);
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.list_ratingbar)).getRating(), 0);
        // The icon is checked by the resource its drawable was created from, as recorded by
        // Robolectric's shadow.
        assertEquals(R.drawable.list_icon3, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        tapRow(main, 1);
        next(main, ItemView.class);
        tapRow(main, 0);
        next(main, Stats.class);
        tap(main, R.id.header);
        next(main, ItemEdit.class);
    }

    @Test
    public void theFourSortOrders() {
        Main main = start(Main.class);
        addBeerFrom(main, "Bock One", 3, "Germany");
        addBeerFrom(main, "Amber Two", 5, "USA");
        addBeerFrom(main, "Cider Three", 4, "Belgium");
        DbAdapter db = new DbAdapter(main).open();
        // The expected orders match, in turn: rating high to low (5, 4, 3), name A to Z, latest
        // added first, and country A to Z.
        assertEquals("Amber Two,Cider Three,Bock One", names(db.getItemsSorted(0)));
        assertEquals("Amber Two,Bock One,Cider Three", names(db.getItemsSorted(1)));
        assertEquals("Cider Three,Amber Two,Bock One", names(db.getItemsSorted(2)));
        assertEquals("Cider Three,Bock One,Amber Two", names(db.getItemsSorted(3)));
        db.close();
    }

    private static void addBeerFrom(Main main, String name, float rating, String country) {
        // Runs the main looper forward five simulated seconds before each add, so that work
        // delayed from the previous screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // addBeer has already saved once; typing the country and confirming again saves the same
        // screen a second time, and the test expects one beer per name with the country set.
        ItemEdit edit = addBeer(main, name, 0, rating, "");
        type(edit, R.id.country, country);
        tap(edit, R.id.confirm);
    }

    private static String names(android.database.Cursor c) {
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) names.append(names.length() == 0 ? "" : ",").append(c.getString(1));
        c.close();
        return names.toString();
    }
}
