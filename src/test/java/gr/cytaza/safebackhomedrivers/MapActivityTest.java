/*
 * Walks the driver's map inside MainActivity through each stage of a call, using Robolectric and
 * the server tables that AppTest exposes as server. Each test first edits call rows through call
 * or give and may store a position with at. It then opens the map with openMap and drives it by
 * clicks, idle and waitFor, so that the map's polls, timers and network replies can run. Finally
 * it checks the server rows, the markers, polylines and polygons, and which screen is current. The
 * main field holds the activity from openMap, and settled and every current(main) lookup read it.
 */
package gr.cytaza.safebackhomedrivers;

import static gr.cytaza.safebackhomedrivers.MapRulesTest.swissAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.pusher.client.connection.ConnectionState;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The driver's map (MapActivity as MainActivity shows it) through each state of a call, against
 * the server stand-in: seed calls 1 and 2 are open, driver 1 is signed in.
 */
public class MapActivityTest extends AppTest {

    private MainActivity main;

    /**
     * Scans customer_calls for the row whose id matches. It throws an AssertionError instead of
     * returning null, so a missing seed row fails at the lookup itself and not later with a
     * NullPointerException.
     */
    private JSONObject call(String id) throws Exception {
        JSONArray calls = server.table("customer_calls");
        for (int i = 0; i < calls.length(); i++) {
            if (calls.getJSONObject(i).getString("id").equals(id)) {
                return calls.getJSONObject(i);
            }
        }
        throw new AssertionError("no call " + id);
    }

    /** Leaves seed call 1 (customer Anna Keller) with driver 1 in that status, as the earlier steps would. */
    private JSONObject give(String status) throws Exception {
        // Returns the row so callers can chain more puts, such as driver_arrived or started_at. It
        // must run before openMap so that the first state fetch already sees the new status.
        return call("1").put("status", status).put("driver_id", "1");
    }

    private void at(double lat, double lng) {
        // Both values are stored as strings, and commit writes them at once. The position is
        // therefore in place before the next idle lets the map's timers read it.
        prefs().edit().putString("latitude", String.valueOf(lat)).putString("longitude", String.valueOf(lng)).commit();
    }

    private MapActivity openMap() throws Exception {
        // Starts MainActivity signed in as driver "1" and keeps it in main, which settled and the
        // assertions go through.
        main = startMain("1");
        return settled();
    }

    /** Waits for the map shown now and for the driver's state, then lets the 500 ms state poll act on it. */
    private MapActivity settled() throws Exception {
        // Both conditions matter. A map object alone does not mean the driver's state has arrived,
        // and response_value keeps its default "0" until it has. Checking state buttons before
        // that would race the fetch.
        waitFor(() -> current(main) instanceof MapActivity && ((MapActivity) current(main)).map != null
                && !prefs().getString("response_value", "0").equals("0"));
        idle(500);
        // Reads current(main) again instead of reusing an earlier reference, because accepting a
        // call or a no-show replaces the map fragment with a new MapActivity.
        return (MapActivity) current(main);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(MapActivity map, int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE give false.
        return map.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void assertNear(double lat, double lng, LatLng p) {
        // The 1e-6 degree tolerance absorbs the double rounding from string-to-number conversions
        // while still telling the test coordinates apart.
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    private View card(MapActivity map, String customer) throws Exception {
        // Waits for more than one child so the cards exist before the search. It then matches each
        // child by its customer text rather than by index, so the order in which the pager lays
        // out its children does not matter.
        HorizontalInfiniteCycleViewPager pager = map.getView().findViewById(R.id.hicvp);
        waitFor(() -> pager.getChildCount() > 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.txt_customer).equals(customer)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no card of " + customer);
    }

    @Test
    public void openCallsAreMarkersAndCardsAndFollowNewCalls() throws Exception {
        MapActivity map = openMap();
        // The two open seed calls give exactly two markers.
        waitFor(() -> map.markers.size() == 2);
        View card = card(map, "Paul Weber");
        // The card's from and to lines wrap the short street part of each address in the receipt
        // format strings, and the date is shown as the server sent it.
        assertEquals(main.getString(R.string.activity_receipt_from, "Rennweg 5"), text(card, R.id.txt_from));
        assertEquals(main.getString(R.string.activity_receipt_to, "Badenerstrasse 100"), text(card, R.id.txt_to));
        assertEquals("2024-05-10 22:20:00", text(card, R.id.txt_date));

        // Subscription must be in place before the new call is created; otherwise the push
        // announcing it could go out before anyone listens.
        waitFor(() -> map.channel.isSubscribed());
        server.createCall(new JSONObject().put("customer_id", "2").put("start_address", "Limmatquai 1, Zurich")
                .put("start_lat", "47.3710").put("start_lng", "8.5440")
                .put("end_address", "Seestrasse 12, Zurich").put("end_lat", "47.3600").put("end_lng", "8.5360"));
        // The pushed call appends a third marker, at index 2, placed at its start coordinates.
        waitFor(() -> map.markers.size() == 3);
        assertNear(47.3710, 8.5440, map.markers.get(2).getPosition());

        // the push connection ends with the screen
        show(main, new CallsActivity());
        // Waits for the push connection to reach DISCONNECTED once the map is replaced by the
        // calls screen.
        waitFor(() -> map.pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void withoutOpenCallsTheMapSaysSo() throws Exception {
        // Closing both seed calls before openMap means the first fetch already finds no open
        // calls.
        call("1").put("status", "4");
        call("2").put("status", "4");
        MapActivity map = openMap();
        waitFor(() -> shown(map, R.id.no_calls_banner));
        HorizontalInfiniteCycleViewPager pager = map.getView().findViewById(R.id.hicvp);
        // An empty adapter and no markers confirm that nothing stale was drawn next to the banner.
        assertEquals(0, pager.getAdapter().getCount());
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void acceptOnACardTakesTheCallAndReturnsToTheMap() throws Exception {
        MapActivity map = openMap();
        // Accepting on the card must set server status "2" and driver_id "1" on call 2, and the
        // remaining open calls then drop to one marker.
        card(map, "Paul Weber").findViewById(R.id.accept_call).performClick();
        waitFor(() -> call("2").getString("status").equals("2"));
        assertEquals("1", call("2").getString("driver_id"));
        waitFor(() -> map.markers.size() == 1);   // remove-call refreshed the open calls

        // The 2500 ms idle runs the delayed step that replaces the map; waitFor then watches for a
        // different fragment instance, and settled waits for its state.
        idle(2500);
        waitFor(() -> current(main) != map);
        MapActivity next = settled();
        // The new map shows the accepted call's banner, the arrived button and the customer's
        // name.
        assertTrue(shown(next, R.id.banner));
        assertTrue(shown(next, R.id.btn_arrived));
        assertEquals("Paul Weber", text(next.getView(), R.id.name));
    }

    @Test
    public void acceptTakenWhileTheAppIsAwayReturnsToTheMapOnItsReturn() throws Exception {
        // Login comes before the controller's setup, so MainActivity opens straight onto the map.
        // The controller is kept so the test can drive pause, stop, start and resume itself.
        login("1");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        MapActivity map = settled();
        card(map, "Paul Weber").findViewById(R.id.accept_call).performClick();
        // Waiting for the progress dialog to go means the accept reply has arrived before the app
        // is sent to the background.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The 2500 ms delay passes while the activity is stopped. The test expects the switch to a
        // new map to happen on return, after resume and the idle(0) that runs work posted then.
        app.pause().stop();
        idle(2500);
        app.start().resume();
        idle(0);
        assertTrue(current(main) instanceof MapActivity && current(main) != map);
    }

    @Test
    public void arrivedShowsStartTrip() throws Exception {
        // Status "2" is the state in which the banner shows call 1's customer and pickup street
        // with the arrived button.
        give("2");
        MapActivity map = openMap();
        assertEquals("Anna Keller", text(map.getView(), R.id.name));
        assertEquals("Seestrasse 12", text(map.getView(), R.id.adress));

        // Arriving sets server status "3" and swaps the arrived and not-showed buttons for
        // start-trip.
        map.getView().findViewById(R.id.btn_arrived).performClick();
        waitFor(() -> shown(map, R.id.btn_start_trip));
        assertEquals("3", call("1").getString("status"));
        assertEquals(View.GONE, map.getView().findViewById(R.id.btn_arrived).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.btn_not_showed).getVisibility());
    }

    @Test
    public void customerNotShownAfterTenMinutesEndsTheCall() throws Exception {
        // An arrival 11 minutes ago is past the ten-minute mark, so not-showed is visible as soon
        // as the map settles.
        give("3").put("driver_arrived", swissAgo(11 * 60));
        MapActivity map = openMap();
        assertTrue(shown(map, R.id.btn_start_trip));
        assertTrue(shown(map, R.id.btn_not_showed));

        // The no-show click closes the call with status "4" and no_show "1", and a fresh
        // MapActivity takes the place of this one.
        map.getView().findViewById(R.id.btn_not_showed).performClick();
        waitFor(() -> current(main) != map);
        assertTrue(current(main) instanceof MapActivity);
        assertEquals("4", call("1").getString("status"));
        assertEquals("1", call("1").getString("no_show"));
    }

    @Test
    public void routeToTheCustomerComesFromEstimations() throws Exception {
        give("2");
        // The position is stored before the map opens, so the route's first point is the driver's
        // position.
        at(47.3700, 8.5400);
        MapActivity map = openMap();
        // idle(300) lets the map start its route request before waitFor polls for the polyline.
        idle(300);
        waitFor(() -> map.map.getPolylines().size() == 1);
        List<LatLng> route = map.map.getPolylines().get(0).getPoints();
        // The route has five points, running from the stored driver position to call 1's pickup
        // point.
        assertEquals(5, route.size());
        assertNear(47.3700, 8.5400, route.get(0));
        assertNear(47.3600, 8.5360, route.get(4));
    }

    @Test
    public void pickupIsFollowedWithoutARoute() throws Exception {
        give("2");
        at(47.3700, 8.5400);
        MapActivity map = openMap();
        SecurePreferences.setValue(main, "api_password", "wrong");   // the route estimate fails
        // With the estimate failing, the two idles let the map's repeating work run with the first
        // and then the second stored position. No polyline appears, but the camera still follows
        // the second position.
        idle(5300);
        at(47.3650, 8.5380);
        idle(5000);
        assertTrue(map.map.getPolylines().isEmpty());
        assertNear(47.3650, 8.5380, map.map.getCameraPosition().target);
    }

    @Test
    public void startTripDrawsTheRouteAndUploadsTheDrivenPath() throws Exception {
        give("3").put("driver_arrived", swissAgo(11 * 60));
        at(47.3600, 8.5360);
        MapActivity map = openMap();
        // Start-trip sets server status "5" and shows the parking button. The first polyline has
        // as many points as the decoded route the server holds for call 1.
        map.getView().findViewById(R.id.btn_start_trip).performClick();
        waitFor(() -> call("1").getString("status").equals("5") && shown(map, R.id.btn_set_parking));
        assertEquals(PolyUtil.decode(call("1").getString("polyline")).size(), map.map.getPolylines().get(0).getPoints().size());

        idle(100);
        // The new fix is stored after the trip starts. The 15000 ms idle lets the path upload run,
        // so trip_polyline holds the pickup fix followed by the new fix.
        at(47.3700, 8.5370);
        idle(15000);
        waitFor(() -> PolyUtil.decode(call("1").getString("trip_polyline")).size() == 2);
        List<LatLng> driven = PolyUtil.decode(call("1").getString("trip_polyline"));
        assertNear(47.3600, 8.5360, driven.get(0));
        assertNear(47.3700, 8.5370, driven.get(1));
        // drawn: the pickup, then both fixes
        assertEquals(3, map.map.getPolylines().get(1).getPoints().size());
        // the no-show button stays gone while the trip is under way
        idle(45000);
        assertFalse(shown(map, R.id.btn_not_showed));
    }

    @Test
    public void tripUnderWayResumesRecordingAfterARestart() throws Exception {
        // The trip started 120 s ago and its stored path has one point, as if the app had
        // restarted mid-trip.
        give("5").put("started_at", swissAgo(120))
                .put("trip_polyline", PolyUtil.encode(Arrays.asList(new LatLng(47.3650, 8.5360))));
        at(47.3700, 8.5370);
        MapActivity map = openMap();
        assertTrue(shown(map, R.id.btn_set_parking));

        // After 15100 ms the upload adds the current fix as the second point, keeping the stored
        // one first.
        idle(15100);
        waitFor(() -> PolyUtil.decode(call("1").getString("trip_polyline")).size() == 2);
        assertNear(47.3700, 8.5370, PolyUtil.decode(call("1").getString("trip_polyline")).get(1));
        // drawn: the pickup, the stored path and the new fix
        assertEquals(3, map.map.getPolylines().get(1).getPoints().size());
    }

    @Test
    public void callIconCallsTheCustomer() throws Exception {
        give("2");
        MapActivity map = openMap();
        // CALL_PHONE is granted before the click, and the started intent must be ACTION_CALL with
        // a tel: URI of the customer's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.getView().findViewById(R.id.call_icon).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+41791110002", dial.getDataString());
    }

    @Test
    public void setParkingGoesThroughMoveMarkerToTheReceipt() throws Exception {
        // The trip started 570 s ago with a two-point path. On the receipt, 570 s rounds up to 10
        // minutes, the same round-up as DurationToText (61 s gives 2 minutes).
        give("5").put("started_at", swissAgo(570))
                .put("trip_polyline", PolyUtil.encode(Arrays.asList(new LatLng(47.36, 8.536), new LatLng(47.398, 8.537))));
        MapActivity map = openMap();
        map.getView().findViewById(R.id.btn_set_parking).performClick();
        // The parking click only records an intent for MoveMarker; Robolectric does not start it,
        // so the test builds that activity itself from the recorded request.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(MoveMarker.class.getName(), request.getComponent().getClassName());

        MoveMarker mover = Robolectric.buildActivity(MoveMarker.class, request).setup().get();
        idle(0);
        Address found = new Address(Locale.getDefault());
        found.setAddressLine(0, "Hofwiesenstrasse 22, 8057 Zurich");
        // The geocoder shadow is given the address that the drag end will look up.
        shadowOf(mover.geocoder).setFromLocation(Arrays.asList(found));
        mover.marker.setPosition(new LatLng(47.3981, 8.5372));
        // Calling the drag listener directly stands for the user dropping the marker. The confirm
        // button must then return RESULT_OK with latitude and longitude as strings.
        mover.map.getOnMarkerDragListener().onMarkerDragEnd(mover.marker);
        mover.findViewById(R.id.btn_confirm_parking).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
        Intent result = shadowOf(mover).getResultIntent();
        assertEquals("47.3981", result.getStringExtra("latitude"));
        assertEquals("8.5372", result.getStringExtra("longitude"));

        // Feeding the result back to main sets server status "7" and stores the geocoded
        // park_address. The receipt then opens.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> current(main) instanceof ReceiptActivity);
        assertEquals("7", call("1").getString("status"));
        assertEquals("Hofwiesenstrasse 22, 8057 Zurich", call("1").getString("park_address"));
        View receipt = current(main).getView();
        // The cost text fills in after the receipt screen is shown, so the test waits for it
        // before reading every field.
        waitFor(() -> !text(receipt, R.id.receipt_cost).isEmpty());
        assertEquals(main.getString(R.string.activity_receipt_from, "Seestrasse 12"), text(receipt, R.id.receipt_from));
        // The receipt's to line is the short street of the address the receipt data carries, which
        // differs from the park_address just stored.
        assertEquals(main.getString(R.string.activity_receipt_to, "Hofwiesenstrasse 20"), text(receipt, R.id.receipt_to));
        assertEquals("10" + main.getString(R.string.code_minutes), text(receipt, R.id.receipt_duration));
        assertEquals("4.2 " + main.getString(R.string.activity_kms), text(receipt, R.id.receipt_distance));
        assertEquals("20.68 CHF", text(receipt, R.id.receipt_cost));
    }

    @Test
    public void geofenceAreasAreDrawnFromTheServer() throws Exception {
        MapActivity first = openMap();
        // a map replaced while its first fetch is still out would take the reply once detached
        waitFor(() -> first.markers.size() == 2 && prefs().contains("Geofences"));
        // The second map is only settled after the first map's markers and the Geofences pref
        // exist, so no earlier reply is still pending.
        show(main, new MapActivity());
        MapActivity map = settled();
        // the areas stay once the open calls are shown on a cleared map
        waitFor(() -> map.markers.size() == 2);
        // The two stored areas come back as two polygons, the first with four corners.
        assertEquals(2, map.map.getPolygons().size());
        List<LatLng> station1 = map.map.getPolygons().get(0).getPoints();
        assertEquals(4, station1.size());
        assertNear(47.3800, 8.5300, station1.get(0));
        assertNear(47.3650, 8.5300, station1.get(3));
        assertEquals(4, map.map.getPolygons().get(1).getPoints().size());
    }
}
