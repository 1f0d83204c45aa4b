/*
 * Robolectric tests of the features that talk to the stub BeerServer. These are barcode lookup and
 * adding from the beer and wish-list edit screens, bulk scanning, backing up, and restoring or
 * deleting backups. The tests also check how each feature reports a server that is down or
 * failing. Each test gets a fresh server and a registered scanner app, and the server is stopped
 * afterwards. Server replies come back on background threads, so checks use waitFor until the
 * screen text changes. The backup, openRestore and tapRestoreRow helpers drive the Tools screens
 * and the restore list rows.
 */
package com.syviza.beerfree;

import static com.syviza.beerfree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import beerserver.BeerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

/** The jobs that reach the servers (stubs/server), by the host names the app names. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Set to null once a test stops the server itself, so the cleanup does not stop it a second
     * time.
     */
    private BeerServer server;

    @Before
    public void startServer() throws Exception {
        // Listens on ports 80 and 443, with its TLS set up from the keystore file and password
        // under target.
        server = new BeerServer(80, 443, "target/stub-server.jks", "changeit");
        // Registers the scanner app so that every scan button has an activity to start.
        installScanner();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void scanWhileAddingABeer() {
        // Seeds the server with one known code, the beer name and the style index 3, which the
        // scan below must fill into the form.
        server.addBarcode("0123", "Hop Bomb", "sam", "3");
        Main main = start(Main.class);
        tap(main, R.id.fab);
        ItemEdit first = next(main, ItemEdit.class);
        scan(first, R.id.barcode, "0123");
        waitFor(() -> text(first, R.id.msg_barcode).equals("Barcode found"));
        assertEquals("Hop Bomb", text(first, R.id.name));
        assertEquals(3, ((Spinner) first.findViewById(R.id.varietal)).getSelectedItemPosition());
        // After saving, the delete button starts another ItemEdit, which the rest of the test
        // uses; the saved beer stays, as the duplicate warning below shows.
        tap(first, R.id.confirm);
        tap(first, R.id.delete);
        ItemEdit edit = next(first, ItemEdit.class);

        scan(edit, R.id.barcode, "0123");
        // The duplicate warning is checked right after the scan returns, without waitFor.
        assertEquals("This beer is already in your list\nSaving will add a duplicate", text(edit, R.id.status));

        scan(edit, R.id.barcode, "999");
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode not found"));
        type(edit, R.id.name, "");
        // Adding an unknown code needs a name first, so the empty name brings up a dialog instead.
        tap(edit, R.id.barcode_add);
        assertEquals("Please enter a beer name", dialogMessage());
        type(edit, R.id.name, "Mystery Ale");
        tap(edit, R.id.barcode_add);
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));

        // Clearing the name and scanning 999 again shows that the server now returns the name just
        // added.
        type(edit, R.id.name, "");
        scan(edit, R.id.barcode, "999");
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode found"));
        assertEquals("Mystery Ale", text(edit, R.id.name));
    }

    @Test
    public void backupThenRestoreOnAnEmptiedDatabase() {
        // The note mixes a pipe, a tilde, percent and plus signs and a newline. After the round
        // trip, the pipe and tilde come back as carets and the rest survives, as the restored
        // string below asserts.
        String note = "Dark fruit | 50% figs\nplums + raisins ~ cocoa";
        Main main = start(Main.class);
        addBeer(main, "Rochefort 10", 2, 4, note);
        // The non-ASCII name, brewer and country check that such text survives backup and restore
        // unchanged.
        ItemEdit kolsch = addBeer(main, "K\u00f6lsch", 19, 3, "");
        type(kolsch, R.id.brewer, "Fr\u00fch");
        type(kolsch, R.id.country, "K\u00f6ln");
        tap(kolsch, R.id.confirm);
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        tap(wishlist, R.id.fab);
        WishEdit wish = next(wishlist, WishEdit.class);
        scan(wish, R.id.barcode, "0123");
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode not found"));
        type(wish, R.id.name, "Fr\u00fch + 100% Wish");
        type(wish, R.id.note, note);
        tap(wish, R.id.confirm);
        // First backup: two beers and one wish list beer.
        backup(start(Main.class), "sam", "sam@example.com", "2 beers successfully exported\n1 wish list beers exported");

        // newer data on the server: one beer edited in a later second, as last_update counts whole seconds
        long second = System.currentTimeMillis() / 1000;
        // waitFor idles and sleeps 20 ms between checks, so this wait takes at most about one
        // second.
        waitFor(() -> System.currentTimeMillis() / 1000 > second);
        main = start(Main.class);
        // In rating order, row 2 is the Kölsch rated 3. Raising it to 5 makes the second backup
        // differ from the first in this one beer.
        tapRow(main, 2);
        ItemView view = next(main, ItemView.class);
        tap(view, R.id.edit);
        ItemEdit edit = next(view, ItemEdit.class);
        ((android.widget.RatingBar) edit.findViewById(R.id.wine_ratingbar)).setRating(5);
        tap(edit, R.id.confirm);
        backup(start(Main.class), "sam", "sam@example.com", "2 beers successfully exported\n1 wish list beers exported");

        // Deleting the database file leaves the next Main with an empty list, so the first restore
        // starts from nothing.
        RuntimeEnvironment.getApplication().deleteDatabase("beer_notes");
        main = start(Main.class);
        Restore restore = openRestore(main, 2);
        // Restoring into the emptied database brings in both beers and the wish from that backup.
        tapRestoreRow(restore, 0, R.id.restore);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Imported 2 beers\n1 wish list beer\n", ShadowToast.getTextOfLatestToast());
        main = next(restore, Main.class);
        assertEquals("2 beers", row(main, 0).trim());
        assertTrue(row(main, 1).startsWith("Rochefort 10 " + main.getResources().getStringArray(R.array.categories)[2]));

        restore = openRestore(main, 2);
        // Restoring the other backup over the filled database imports only the beer edited later.
        // The row count stays at three (header plus two beers), so the newer copy replaced the
        // older one instead of being added.
        tapRestoreRow(restore, 1, R.id.restore);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Imported 1 beer\n0 wish list beers\n", ShadowToast.getTextOfLatestToast());
        main = next(restore, Main.class);
        assertEquals(3, rows(main));
        tapRow(main, 1);
        view = next(main, ItemView.class);
        // The top row is now the re-rated beer, at 5 stars.
        assertEquals(5f, ((android.widget.RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);
        Cursor beers = new DbAdapter(main).open().getItemsAsc();
        beers.moveToFirst();
        assertEquals("Rochefort 10", beers.getString(1));
        String restored = "Dark fruit ^ 50% figs\nplums + raisins ^ cocoa";
        assertEquals(restored, beers.getString(7));
        beers.moveToNext();
        // Columns 1, 10 and 12 hold the name, country and brewer, as this test set them.
        assertEquals("K\u00f6lsch|K\u00f6ln|Fr\u00fch", beers.getString(1) + "|" + beers.getString(10) + "|" + beers.getString(12));
        tap(main, R.id.tab4);
        assertTrue(row(next(main, Wishlist.class), 1).startsWith("Fr\u00fch + 100% Wish"));
        Cursor wishes = new WishDb(main).open().getItems();
        wishes.moveToFirst();
        // Wish list columns 1, 7 and 8 carry the name, the note and the barcode scanned for it.
        assertEquals("Fr\u00fch + 100% Wish|" + restored + "|0123", wishes.getString(1) + "|" + wishes.getString(7) + "|" + wishes.getString(8));
        // No log message may contain the percent-encoded form of the email used for the backups.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("sam%40example.com")));
    }

    @Test
    public void deleteABackup() {
        Main main = start(Main.class);
        addBeer(main, "Dark Star", 19, 3, "");
        // Two backups under the same name and email, so that deleting one leaves exactly one
        // listed.
        backup(main, "sam", "sam@example.com", "1 beers successfully exported\n0 wish list beers exported");
        backup(start(Main.class), "sam", "sam@example.com", "1 beers successfully exported\n0 wish list beers exported");
        Restore restore = openRestore(start(Main.class), 2);
        tapRestoreRow(restore, 0, R.id.delete);
        assertEquals("Are you sure you want to delete this backup?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The delete happens on the server, so the wait covers both the note text and the list
        // shrinking to one row.
        waitFor(() -> text(restore, R.id.note).equals("Backup has been deleted") && rows(restore) == 1);
        tapRestoreRow(restore, 0, R.id.delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the last backup is deleted, the note repeats the name and email searched and the
        // list is empty.
        waitFor(() -> text(restore, R.id.note).equals("No backups found with name=sam and email=sam@example.com"));
        assertEquals(0, rows(restore));
    }

    @Test
    public void scanInTheWishList() {
        Main main = start(Main.class);
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        tap(wishlist, R.id.fab);
        WishEdit wish = next(wishlist, WishEdit.class);
        scan(wish, R.id.barcode, "555");
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode not found"));
        tap(wish, R.id.barcode_add);
        assertEquals("Please enter a beer name", dialogMessage());
        type(wish, R.id.name, "Saison & Co");
        tap(wish, R.id.barcode_add);
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode added"));
        type(wish, R.id.name, "");
        scan(wish, R.id.barcode, "555");
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode found"));
        assertEquals("Saison & Co", text(wish, R.id.name));
    }

    @Test
    public void bulkScanAddsEachKnownCode() {
        // Only 0123 is known to the server; 777 is not, and a cancelled scan ends the loop.
        server.addBarcode("0123", "Hop Bomb", "sam", "3");
        Main main = start(Main.class);
        tap(main, R.id.tab3);
        Dashboard tools = next(main, Dashboard.class);
        tap(tools, R.id.btn_bulkscan);
        Bulk bulk = next(tools, Bulk.class);
        scan(bulk, R.id.scan, "0123");
        waitFor(() -> text(bulk, R.id.status).equals("Added: Hop Bomb"));
        // Bulk has started the scanner again after the first result, so scanned answers that new
        // request without another tap.
        scanned(bulk, "777");
        waitFor(() -> text(bulk, R.id.status).endsWith("Not found: 777"));
        scanned(bulk, null);
        // Cancelling leaves one line per result plus a total that counts only the beer that was
        // added.
        assertEquals("Added: Hop Bomb\nNot found: 777\nScanning stopped: 1 beer added", text(bulk, R.id.status));
        main = start(Main.class);
        assertEquals(2, rows(main));
        // The added beer's style comes from the server's style index 3.
        assertTrue(row(main, 1).startsWith("Hop Bomb " + main.getResources().getStringArray(R.array.categories)[3]));
    }

    @Test
    public void withTheServerDown() throws Exception {
        Main main = start(Main.class);
        addBeer(main, "Dark Star", 19, 3, "");
        // Only the start of the status is matched, so this shorter expected text passes.
        backup(main, "sam", "sam@example.com", "1 beers successfully exported");
        // The restore list is loaded while the server is still up, so it can be used after the
        // server stops.
        Restore restore = openRestore(start(Main.class), 1);
        tap(main, R.id.fab);
        ItemEdit add = next(main, ItemEdit.class);
        scan(add, R.id.barcode, "555");
        waitFor(() -> text(add, R.id.msg_barcode).equals("Barcode not found"));
        type(add, R.id.name, "Mystery Ale");
        tap(main, R.id.tab4);
        Wishlist wishlist = next(main, Wishlist.class);
        tap(wishlist, R.id.fab);
        WishEdit wish = next(wishlist, WishEdit.class);
        scan(wish, R.id.barcode, "555");
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Barcode not found"));
        type(wish, R.id.name, "Saison & Co");

        // Clearing the field keeps stopServer from stopping this server again.
        server.stop();
        server = null;
        tapRestoreRow(restore, 0, R.id.restore);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Both edit screens above reached "Barcode not found" with a name typed, so their add
        // buttons are ready to send now that nothing is listening.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to import."));
        tap(add, R.id.barcode_add);
        waitFor(() -> text(add, R.id.msg_barcode).equals("Unable to connect to server"));
        tap(wish, R.id.barcode_add);
        waitFor(() -> text(wish, R.id.msg_barcode).equals("Unable to connect to server"));
        tap(main, R.id.fab);
        ItemEdit edit = next(main, ItemEdit.class);
        scan(edit, R.id.barcode, "0123");
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Unable to connect to server"));
        // With nothing listening, the status begins with the failure prefix alone.
        backup(main, "sam", "sam@example.com", "Unable to export:");

        // the backup server up but failing every request
        HttpsServer failing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // Uses the stub's keystore through BeerServer.ssl, so this server serves TLS the same way
        // on port 443.
        failing.setHttpsConfigurator(new HttpsConfigurator(BeerServer.ssl("target/stub-server.jks", "changeit")));
        failing.createContext("/", exchange -> {
            // A response length of -1 sends status 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            // The expected status now carries the HTTP status line after the failure prefix.
            backup(main, "sam", "sam@example.com", "Unable to export:\nHTTP/1.1 500");
        } finally {
            // Stopping with no delay in finally frees port 443 even when the assertion fails.
            failing.stop(0);
        }
    }

    /**
     * Goes through Tools and the backup screen: fills in the name and email, sends, and waits
     * until the status starts with the expected text. A reply that never matches ends in waitFor's
     * 20-second timeout.
     */
    private void backup(Main main, String name, String email, String result) {
        tap(main, R.id.tab3);
        Dashboard tools = next(main, Dashboard.class);
        tap(tools, R.id.btn_export);
        ExportServer export = next(tools, ExportServer.class);
        type(export, R.id.export_name, name);
        type(export, R.id.export_email, email);
        tap(export, R.id.export_send);
        waitFor(() -> text(export, R.id.status).startsWith(result));
    }

    /**
     * Sends the lookup from the restore screen without typing a name or email, then waits until
     * the list shows the given number of backups.
     */
    private Restore openRestore(Main main, int backups) {
        tap(main, R.id.tab3);
        Dashboard tools = next(main, Dashboard.class);
        tap(tools, R.id.btn_import);
        Restore restore = next(tools, Restore.class);
        tap(restore, R.id.import_send);
        waitFor(() -> rows(restore) == backups);
        return restore;
    }

    /**
     * Clicks a button in a row view that the adapter builds anew, then runs the main looper so the
     * work posted by the click runs.
     */
    private void tapRestoreRow(Restore restore, int position, int button) {
        ListView list = (ListView) restore.findViewById(R.id.listv);
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
        idle();
    }
}
