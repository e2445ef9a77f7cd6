/*
 * Checks the driver's call history screen against the test server's seed rows. Each test signs in
 * without passing through the map, opens the list from the drawer, and lets the main looper run
 * until the server's reply has filled the list's adapter. Rows are compared field by field, and
 * the status icon is identified by painting the row's icon and a candidate GIF into bitmaps of the
 * same size. Opening a row swaps in the parking map fragment, whose markers, polyline and camera
 * are then checked. Two further tests cover the offline alert and leaving the list before its
 * reply, counting Volley dispatcher threads before and after.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The driver's past calls (drawer "My calls") from the server stand-in, and one call opened on the
 * map. Seed: driver 1 has call 3 (completed, parked) and call 4 (no show, no parking).
 */
public class CallsHistoryTest extends AppTest {

    /**
     * Set by openCalls and by the tests that sign in directly, so that open and the assertions
     * read the current fragment of the same activity.
     */
    private MainActivity main;

    /**
     * A signed-in driver starts on the map, which keeps polling and fetching while it animates out;
     * these screens are reached from a start without it (signed out, then the driver stored).
     */
    private MainActivity signedIn() throws Exception {
        // Starting with no stored user and only then storing driver 1 keeps the map's polling from
        // ever starting; the later screens read the user from the preferences that login writes.
        MainActivity main = startMain(null);
        login("1");
        return main;
    }

    /**
     * Performs the drawer's calls item as a tap would, then polls until the list has an adapter,
     * which the test takes as the server's reply having been handled.
     */
    private ListView openCalls() throws Exception {
        main = signedIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calls, 0);
        idle(0);
        // The view is looked up after idle(0) so the fragment swap has been committed; it is final
        // so the lambda below can read it.
        final ListView list = current(main).getView().findViewById(R.id.calls_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What a drawable paints, to tell the status GIFs apart. */
    private static Bitmap paint(Drawable d) {
        // Both drawables are drawn at the same 48 by 48 size so that Bitmap.sameAs compares pixel
        // for pixel; with a size differing on either side every comparison would be false.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b;
    }

    private static boolean showsStatus(View row, int gif) throws Exception {
        View icon = row.findViewById(R.id.Status_icon);
        // A fresh GifDrawable of the expected resource is painted next to the row's icon
        // background, and equal pixels mean the row shows that status.
        return paint(icon.getBackground()).sameAs(paint(new GifDrawable(icon.getResources(), gif)));
    }

    private JSONObject call(String id) throws Exception {
        // Scans the server's customer_calls table on every step; an id missing from the seed fails
        // the test with an AssertionError instead of returning null.
        for (int i = 0; i < server.table("customer_calls").length(); i++) {
            if (server.table("customer_calls").getJSONObject(i).getString("id").equals(id)) {
                return server.table("customer_calls").getJSONObject(i);
            }
        }
        throw new AssertionError("no call " + id);
    }

    /** Taps the row of that call and waits for its map. */
    private GoogleMap open(ListView list, int row) throws Exception {
        // The click goes to the_call view inside a freshly built row, after which the content
        // fragment is expected to be CarParkingActivity.
        list.getAdapter().getView(row, null, list).findViewById(R.id.the_call).performClick();
        idle(0);
        assertTrue(current(main) instanceof CarParkingActivity);
        final CarParkingActivity parking = (CarParkingActivity) current(main);
        // The map is handed over asynchronously, so the test polls until the fragment has set its
        // map field.
        waitFor(() -> parking.map != null);
        return parking.map;
    }

    private static void assertAt(double lat, double lng, Marker m) {
        // A tolerance of 1e-6 degrees, about a tenth of a metre in latitude, absorbs
        // floating-point rounding in the marker position.
        assertEquals(lat, m.getPosition().latitude, 1e-6);
        assertEquals(lng, m.getPosition().longitude, 1e-6);
    }

    @Test
    public void listShowsTheDriversCallsAsTheServerGivesThem() throws Exception {
        ListView list = openCalls();
        // Driver 1 has exactly two seed calls: the completed one at index 0 and the no-show at
        // index 1.
        assertEquals(2, list.getAdapter().getCount());

        View done = list.getAdapter().getView(0, null, list);
        assertEquals("01-05-2024 23:05", text(done, R.id.date));
        assertEquals("Bahnhofplatz 1", text(done, R.id.from));
        assertEquals("\u2192 Seefeldstrasse 40", text(done, R.id.to));
        assertEquals("Anna Keller", text(done, R.id.driver));
        assertEquals("8 minutes", text(done, R.id.duration));
        assertEquals("11.98 CHF", text(done, R.id.cost));
        assertEquals("1.3 km", text(done, R.id.distance));
        assertTrue(showsStatus(done, R.drawable.status_completed));
        // Checking a second status also shows that the bitmap comparison can fail, so the
        // assertion before it is not vacuous.
        assertFalse(showsStatus(done, R.drawable.status_active));

        View noShow = list.getAdapter().getView(1, null, list);
        assertEquals("03-05-2024 01:30", text(noShow, R.id.date));
        // A no-show has no trip, so duration, cost and distance each show a dash.
        assertEquals("-", text(noShow, R.id.duration));
        assertEquals("-", text(noShow, R.id.cost));
        assertEquals("-", text(noShow, R.id.distance));
        assertTrue(showsStatus(noShow, R.drawable.status_cancelled));
    }

    @Test
    public void callWithParkingShowsRouteEndsAndCar() throws Exception {
        GoogleMap map = open(openCalls(), 0);
        // Three markers: the two route ends, then the parked car, titled with the parking_car
        // string, which appears because call 3 has a parking spot.
        assertEquals(3, map.getMarkers().size());
        assertAt(47.37810, 8.54020, map.getMarkers().get(0));
        assertAt(47.36920, 8.55150, map.getMarkers().get(1));
        assertAt(47.36900, 8.55180, map.getMarkers().get(2));
        assertEquals(main.getString(R.string.parking_car), map.getMarkers().get(2).getTitle());
        assertEquals(1, map.getPolylines().size());
        // The drawn line must be exactly the server row's encoded polyline, decoded point for
        // point.
        assertEquals(PolyUtil.decode(call("3").getString("polyline")), map.getPolylines().get(0).getPoints());
        LatLng target = map.getCameraPosition().target;
        // The camera centres midway between the first marker and the car: (47.37810 + 47.36900) /
        // 2 = 47.37355; only the latitude is checked.
        assertEquals((47.37810 + 47.36900) / 2, target.latitude, 1e-6);
    }

    @Test
    public void callWithoutParkingShowsOnlyRouteAndEnds() throws Exception {
        GoogleMap map = open(openCalls(), 1);
        // Call 4 has no parking, so only the two route-end markers appear, while the route line is
        // still drawn.
        assertEquals(2, map.getMarkers().size());
        assertAt(47.3725, 8.5390, map.getMarkers().get(0));
        assertAt(47.3950, 8.5300, map.getMarkers().get(1));
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void offlineAlertLeadsBackToTheMap() throws Exception {
        main = signedIn();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection when the calls screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        show(main, new CallsActivity());
        // The list is still fetched behind the alert; its reply comes before the driver taps OK
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog right after show is taken to be the progress dialog; once it closes,
        // the list reply has been handled.
        waitFor(() -> !progress.isShowing());
        AlertDialog offline = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded by hand; the last other alert
            // shown is kept as the offline message.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                offline = (AlertDialog) d;
            }
        }
        assertNotNull(offline);
        assertEquals(main.getString(R.string.code_need_internet_to_see_calls), shadowOf(offline).getMessage().toString());
        // Pressing OK should replace the calls screen with the map.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(current(main) instanceof MapActivity);
    }

    @Test
    public void listLeftBeforeItsReplyStaysLeftAndStartsNoThreads() throws Exception {
        main = signedIn();
        // Counts Volley's NetworkDispatcher threads before the screen opens; each new RequestQueue
        // starts more of them, so an equal count afterwards means no new queue was made.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        main.showFragment(new CallsActivity());
        // Running the pending transaction brings the calls fragment to life at once, so its
        // progress dialog exists and its request is under way before the fragment is replaced.
        main.getSupportFragmentManager().executePendingTransactions();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // commitNow swaps in another screen synchronously, before the list's reply returns; that
        // late reply must not bring the list back.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, new ReportActivity()).commitNow();
        waitFor(() -> !progress.isShowing());
        assertTrue(current(main) instanceof ReportActivity);
        // every request goes through the app's one queue
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }
}
