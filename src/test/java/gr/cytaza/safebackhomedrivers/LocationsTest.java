/*
 * Tests seed user 1's saved locations against the server's customer_locations table. Each test
 * signs in after a signed-out start; row then shows a fresh list fragment, polls until the reply
 * fills its adapter and returns one newly built row. Actions on that row are checked in the UI
 * (the map's destination button, the picker's marker) and in the server table after a save or
 * delete.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The signed-in user's saved locations (seed user 1: Home and Work): list, select on the map, edit
 * in the picker, delete.
 */
public class LocationsTest extends AppTest {

    /**
     * Shared by signedIn, row and the tests, which all read the current fragment of this activity.
     */
    private MainActivity main;

    /** Signed in after the start, so that no map (with its own requests under way) is shown first. */
    private void signedIn() throws Exception {
        main = startMain(null);
        login("1");
    }

    /** Shows the list and waits for the server's rows; returns row i as the list draws it. */
    private View row(int i) throws Exception {
        // Each call shows a new list fragment, so the rows reflect the server table as it is at
        // that moment.
        final LocationsActivity screen = show(main, new LocationsActivity());
        final ListView list = (ListView) screen.getView().findViewById(R.id.locations_list);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Returns null for a missing id, so a deleted row can be checked with assertNull.
     */
    private JSONObject location(String id) throws Exception {
        JSONArray rows = server.table("customer_locations");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersLocations() throws Exception {
        signedIn();
        View home = row(0);
        // The list is looked up again through the current fragment, since row hands back only a
        // single row.
        ListView list = (ListView) current(main).getView().findViewById(R.id.locations_list);
        assertEquals(2, list.getAdapter().getCount());
        // Each field is its localized prefix string followed by the value from the server row.
        assertEquals(main.getString(R.string.code_label) + "Home", text(home, R.id.label));
        assertEquals(main.getString(R.string.code_lat) + "47.3740", text(home, R.id.lat));
        assertEquals(main.getString(R.string.code_lng) + "8.5390", text(home, R.id.lng));
    }

    @Test
    public void selectShowsThePlaceOnTheMap() throws Exception {
        signedIn();
        row(1).findViewById(R.id.select).performClick();
        // Selecting should open the map with the location's label on the destination button, found
        // through the window's decor view.
        waitFor(() -> current(main) instanceof MapActivity && current(main).getView() != null
                && "Work".equals(text(main.getWindow().getDecorView(), R.id.btn_select_destination)));
    }

    @Test
    public void editMovesTheMarkerAndSavesLabelAndPoint() throws Exception {
        signedIn();
        row(0).findViewById(R.id.edit).performClick();
        // The picker's map arrives asynchronously, so the test waits for both the fragment and its
        // map field.
        waitFor(() -> current(main) instanceof MapPickerActivity && ((MapPickerActivity) current(main)).map != null);
        MapPickerActivity picker = (MapPickerActivity) current(main);
        Marker marker = picker.map.getMarkers().get(0);
        assertEquals("Home", marker.getTitle());
        assertEquals(47.374, marker.getPosition().latitude, 1e-9);

        // Setting the position fires no listener, so the drag-end callback is called by hand to
        // pass the new point to the picker.
        marker.setPosition(new LatLng(47.3812, 8.5401));
        picker.map.getOnMarkerDragListener().onMarkerDragEnd(marker);
        ((EditText) picker.getView().findViewById(R.id.location_label)).setText("Home (new)");
        picker.getView().findViewById(R.id.btn_save_location).performClick();
        // Saving returns to the list, after which the server row must hold the new label and
        // point.
        waitFor(() -> current(main) instanceof LocationsActivity);
        JSONObject home = location("1");
        assertEquals("Home (new)", home.getString("label"));
        assertEquals(47.3812, home.getDouble("lat"), 1e-9);
        assertEquals(8.5401, home.getDouble("lng"), 1e-9);
    }

    @Test
    public void deleteAsksFirstThenDeletes() throws Exception {
        signedIn();
        View work = row(1);
        // Kept to tell a newly shown list apart from the one the dialog came from.
        final Fragment before = current(main);
        work.findViewById(R.id.delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.activity_sure_to_delete), shadowOf(ask).getMessage().toString());
        // Nothing is deleted before confirmation: both seed rows are still on the server.
        assertEquals(2, server.table("customer_locations").length());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, a fresh list fragment should replace the old one.
        waitFor(() -> current(main) instanceof LocationsActivity && current(main) != before);
        assertNull(location("2"));
        assertEquals(1, server.table("customer_locations").length());
    }
}
