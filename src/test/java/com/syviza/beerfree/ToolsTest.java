/*
 * Robolectric tests of the Tools screen and the screens it leads to. They cover where each tool
 * button goes, the stats text, and the sort, currency and theme settings. They also cover the
 * backup and restore input checks, the CSV upgrade prompt, picking at random, bulk delete, and the
 * about screen. The last test checks the tabs and menu shared by the screens. The helpers reach
 * Tools through the third tab, read a layout's background resource, and list a ListView adapter's
 * entries.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void eachToolsButtonOpensItsScreen() {
        Dashboard tools = openTools(start(Main.class));
        // buttons and screens are parallel arrays: each tap must start the screen at the same
        // index.
        int[] buttons = {R.id.btn_settings, R.id.btn_stats, R.id.btn_export, R.id.btn_import, R.id.btn_bulkscan,
                R.id.btn_csvexport, R.id.btn_about, R.id.btn_delete, R.id.btn_wish, R.id.btn_random};
        Class<?>[] screens = {Settings.class, Stats.class, ExportServer.class, Restore.class, Bulk.class,
                CsvExport.class, WhatsNew.class, Delete.class, Wishlist.class, PickRandom.class};
        for (int i = 0; i < buttons.length; i++) {
            tap(tools, buttons[i]);
            next(tools, screens[i].asSubclass(Activity.class));
        }
        // Categories is locked in this build and answers with a dialog titled as not available.
        tap(tools, R.id.btn_categories);
        assertEquals("Not Available in Free Version", shadowOf(dialog()).getTitle().toString());
        tap(tools, R.id.btn_rate);
        // Rate starts a store link for this app's package.
        assertEquals("market://details?id=com.syviza.beerfree", shadowOf(tools).getNextStartedActivity().getDataString());
    }

    @Test
    public void statsShowsEverySection() {
        Main main = start(Main.class);
        // Two beers rated 4 and 2 and one wish, so the average is (4 + 2) / 2 = 3.00 stars.
        addFullBeer(main);
        addBeer(main, "Dark Star", 19, 2, "");
        addWish(main, "Saison Dupont", 0, "");
        // Row 0 of a fresh Main is the header, which opens Stats.
        tapRow(main = start(Main.class), 0);
        // Non-breaking spaces become plain spaces, so the expected indents can be written as
        // spaces.
        String text = text(next(main, Stats.class), R.id.lblStats).replace('\u00a0', ' ');
        String[] styles = main.getResources().getStringArray(R.array.categories);
        String[] sources = main.getResources().getStringArray(R.array.sources);
        // Most Consumed lists only Pale Ale with its quantity of 2. The style, serving-type,
        // country and state sections count one beer each, and the empty country and state are
        // shown as Unspecified.
        assertEquals("2 beers tracked\n\nAverage rating: 3.00 stars\n\n1 beer in your wish list"
                + "\n\nMost Consumed\n    Pale Ale: 2 beers"
                + "\n\nBeers by Style\n    " + styles[2] + ": 1 beer\n    " + styles[19] + ": 1 beer"
                + "\n\nAverage Rating by Style\n    " + styles[2] + ": 4.00 stars\n    " + styles[19] + ": 2.00 stars"
                + "\n\nBeers by Serving Type\n    " + sources[0] + ": 1 beer\n    " + sources[2] + ": 1 beer"
                + "\n\nBeers by Country\n    Unspecified: 1 beer\n    USA: 1 beer"
                + "\n\nBeers by State\n    Unspecified: 1 beer\n    " + main.getResources().getStringArray(R.array.states)[5]
                + ": 1 beer", text.trim());
    }

    @Test
    public void settingsSortAndCurrencyAreUsedAndThemesPreview() {
        Main main = start(Main.class);
        // back hands ItemEdit's result to Main before the next add.
        back(main, addFullBeer(main));
        addBeer(main, "Amber", 0, 5, "");
        // Menu item 1 opens Settings, as the menu test at the end also checks.
        shadowOf(main).clickMenuItem(1);
        Settings settings = next(main, Settings.class);
        // Sort choice 1 puts Amber first by name, and currency choice 1 shows the price with a
        // euro sign.
        pick(settings, R.id.chcSort, 1);
        pick(settings, R.id.chcCurrency, 1);
        tap(settings, R.id.save_settings);
        main = next(settings, Main.class);
        assertTrue(row(main, 1).startsWith("Amber"));
        assertTrue(row(main, 2).contains("\n€4.50. "));

        shadowOf(main).clickMenuItem(1);
        settings = next(main, Settings.class);
        // Reopening Settings shows the saved sort choice.
        assertEquals(1, ((android.widget.Spinner) settings.findViewById(R.id.chcSort)).getSelectedItemPosition());
        // Theme 2 is locked: a dialog appears, yet the gray background is already shown while it
        // is open.
        tap(settings, R.id.btnTheme2);
        assertEquals("Not Available in Free Version", shadowOf(dialog()).getTitle().toString());
        assertEquals(R.drawable.back_gradient_gray, background(settings));
        // After the dialog is dismissed, theme 0 shows the blue background, only its toggle is
        // checked, and no dialog is showing.
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(settings, R.id.btnTheme0);
        assertEquals(R.drawable.back_gradient_blue, background(settings));
        assertTrue(((ToggleButton) settings.findViewById(R.id.btnTheme0)).isChecked());
        assertTrue(!((ToggleButton) settings.findViewById(R.id.btnTheme2)).isChecked());
        assertTrue(!dialog().isShowing());
    }

    @Test
    public void backupAndRestoreAskForANameAndEmail() {
        Dashboard tools = openTools(start(Main.class));
        tap(tools, R.id.btn_export);
        ExportServer export = next(tools, ExportServer.class);
        tap(export, R.id.export_send);
        // Backup checks the name before the email, and restore does the same with its own wording
        // for a missing email.
        assertEquals("Please enter a Name", dialogMessage());
        type(export, R.id.export_name, "sam");
        tap(export, R.id.export_send);
        assertEquals("Please enter an Email Address or something unique", dialogMessage());
        tap(tools, R.id.btn_import);
        Restore restore = next(tools, Restore.class);
        tap(restore, R.id.import_send);
        assertEquals("Please enter a Name", dialogMessage());
        type(restore, R.id.import_name, "sam");
        tap(restore, R.id.import_send);
        assertEquals("Please enter the email address you specified when exporting", dialogMessage());
    }

    @Test
    public void csvExportOffersTheUpgrade() {
        Dashboard tools = openTools(start(Main.class));
        tap(tools, R.id.btn_csvexport);
        CsvExport csv = next(tools, CsvExport.class);
        // The delimiter picker still offers four choices.
        assertEquals(4, ((android.widget.Spinner) csv.findViewById(R.id.delimiter)).getCount());
        // Each of the three buttons shows the same upgrade prompt, which is dismissed before the
        // next tap.
        for (int button : new int[] {R.id.btn_email, R.id.btn_save, R.id.btn_attach}) {
            tap(csv, button);
            assertTrue(dialogMessage().startsWith("CSV Export is not available in the free version"));
            answer(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void pickAtRandomShowsOneWhichOpens() {
        Main main = start(Main.class);
        addBeer(main, "Amber", 0, 5, "");
        addBeer(main, "Dark Star", 0, 3, "");
        Dashboard tools = openTools(main);
        tap(tools, R.id.btn_random);
        PickRandom pick = next(tools, PickRandom.class);
        // Each scrolling text view shows a saved name followed by its separator.
        assertTrue(text(pick, R.id.MarqueeText2).contains("Amber   |   "));
        assertTrue(text(pick, R.id.MarqueeText3).contains("Dark Star   |   "));
        tap(pick, R.id.pick);
        String name = text(pick, R.id.title);
        // The pick is random, so either name passes; the detail title then adds a trailing space.
        assertTrue(name.equals("Amber") || name.equals("Dark Star"));
        tap(pick, R.id.title);
        assertEquals(name + " ", text(next(pick, ItemView.class), R.id.view_title));
    }

    @Test
    public void bulkDeleteRemovesOnlyTheCheckedBeers() {
        Main main = start(Main.class);
        addBeer(main, "Amber", 0, 5, "");
        addBeer(main, "Bock", 0, 3, "");
        addWish(main, "Cider", 0, "");
        addWish(main, "Dubbel", 0, "");
        Dashboard tools = openTools(main);
        tap(tools, R.id.btn_delete);
        Delete delete = next(tools, Delete.class);
        tap(delete, R.id.delete);
        assertEquals("Check the beers to delete", text(delete, R.id.status));
        ListView list = (ListView) delete.findViewById(R.id.listv);
        // Beers come first and wishes follow with a suffix; Dubbel is listed before Cider, though
        // it was added after it.
        assertEquals("[Amber, Bock, Dubbel (Wish List), Cider (Wish List)]", items(list));
        // Checks the first beer and the second wish, at positions 0 and 3.
        list.setItemChecked(0, true);
        list.setItemChecked(3, true);
        tap(delete, R.id.delete);
        assertEquals("Are you sure you want to delete 2 beers?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The list updates in place, and a fresh Main's header then counts one beer.
        assertEquals("2 beers deleted", text(delete, R.id.status));
        assertEquals("[Bock, Dubbel (Wish List)]", items(list));
        assertEquals("1 beer", row(start(Main.class), 0));
    }

    @Test
    public void aboutShowsTheChangesAndRateItOpensTheStore() {
        Dashboard tools = openTools(start(Main.class));
        tap(tools, R.id.btn_about);
        WhatsNew about = next(tools, WhatsNew.class);
        // Only the start of each section is compared.
        assertTrue(text(about, R.id.txt_new).startsWith("LATEST UPDATE\n - Changed Ad Networks"));
        assertTrue(text(about, R.id.txt_old).startsWith("PREVIOUS UPDATES\n"));
        tap(about, R.id.btn_rate);
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.syviza.beerfree", rate.getDataString());
    }

    @Test
    public void theTabsAndTheMenuOnEveryScreen() {
        Class<?>[] screens = {Main.class, Search.class, MySearch.class, ItemView.class, Dashboard.class, Stats.class,
                Settings.class, CsvExport.class, ExportServer.class, Restore.class, PickRandom.class, WhatsNew.class,
                Wishlist.class, Delete.class, Bulk.class};
        Class<?>[] tabs = {Main.class, Search.class, Dashboard.class, Wishlist.class};
        int[] tabIds = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        for (Class<?> screen : screens) {
            Activity activity = start(screen.asSubclass(Activity.class));
            for (int t = 0; t < 4; t++) {
                tap(activity, tabIds[t]);
                Intent started = shadowOf(activity).getNextStartedActivity();
                // A tab tapped on its own screen starts nothing, except the Wish List tab, which
                // starts Wishlist again even from Wishlist.
                if (screen == tabs[t] && screen != Wishlist.class) {
                    assertNull(screen.getName(), started);
                } else {
                    // The screen name is the failure message, showing which screen failed.
                    assertEquals(screen.getName(), tabs[t].getName(), started.getComponent().getClassName());
                }
            }
        }
        // On these screens, menu items 0, 1 and 2 start Main, start Settings, and finish the
        // screen while starting a Main that finishes at once.
        for (Class<?> screen : new Class<?>[] {Search.class, ItemEdit.class, WishEdit.class, Stats.class}) {
            Activity activity = start(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(0);
            assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            shadowOf(activity).clickMenuItem(1);
            next(activity, Settings.class);
            shadowOf(activity).clickMenuItem(2);
            assertTrue(activity.isFinishing());
            assertTrue(next(activity, Main.class).isFinishing());
        }
    }

    private static Dashboard openTools(Main main) {
        tap(main, R.id.tab3);
        return next(main, Dashboard.class);
    }

    private static int background(Activity screen) {
        // Compares by the resource that the background drawable was created from, as recorded by
        // Robolectric.
        return shadowOf(screen.findViewById(R.id.baselayout).getBackground()).getCreatedFromResId();
    }

    private static String items(ListView list) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is written with its string form, comma-separated and wrapped in brackets
            // like a List's toString.
            items.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
        }
        return "[" + items + "]";
    }
}
