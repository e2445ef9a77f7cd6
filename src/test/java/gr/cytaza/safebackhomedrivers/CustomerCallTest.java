/*
 * Walks the customer's side of call 1 with driver 1. respondedTo shows the driver-responded
 * screen, and each later screen comes after the test posts a status edit over plain HTTP to the
 * server, which the app is expected to hear through its push channel. Before each post the test
 * waits until the current screen's channel is subscribed, so the event is not sent before anyone
 * listens. The server's customer_calls table is read back to check the statuses the app wrote
 * itself, and the second test follows the cancel path and the stored call id.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import com.pusher.client.connection.ConnectionState;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The customer's call screens, from the driver's response to the receipt, driven by the driver's
 * status edits on the server stand-in (seed call 1, driver 1).
 */
public class CustomerCallTest extends AppTest {

    /**
     * Returns the activity showing DriverRespondedActivity for call 1 with the arguments a
     * driver's answer would bring; the EstimatedWait of 5 is not what the later screen shows.
     */
    private MainActivity respondedTo() throws Exception {
        // Signed in after the start, so that no map (with its own requests under way) is shown first
        MainActivity main = startMain(null);
        login("1");
        // the driver's last fix, 1.1 km north of the pickup: 3 minutes at the stand-in's speed
        prefs().edit().putString("latitude", "47.3700").putString("longitude", "8.5360").commit();
        DriverRespondedActivity responded = new DriverRespondedActivity();
        Bundle args = new Bundle();
        args.putString("CustomerCallID", "1");
        args.putString("DriverID", "1");
        args.putString("DriverName", "Max Muster");
        args.putString("EstimatedWait", "5");
        responded.setArguments(args);
        show(main, responded);
        return main;
    }

    /**
     * Reads call 1's status straight from the server table; a missing row fails the test.
     */
    private String callStatus() throws Exception {
        JSONArray calls = server.table("customer_calls");
        for (int i = 0; i < calls.length(); i++) {
            if (calls.getJSONObject(i).getString("id").equals("1")) {
                return calls.getJSONObject(i).getString("status");
            }
        }
        throw new AssertionError("no call 1");
    }

    /** Posts a status edit for call 1 as the driver's app does. */
    private void driverSets(JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/api/customer_calls/edit/1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("driver-app:stand-in-secret".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; any status but 200 fails here instead of
        // later as a timeout in waitFor.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void acceptedCallFollowsTheDriverToTheReceipt() throws Exception {
        final MainActivity main = respondedTo();
        // Accepting should write status 2 to the call on the server before the approved screen
        // appears.
        current(main).getView().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> current(main) instanceof DriverApprovedActivity);
        final DriverApprovedActivity approved = (DriverApprovedActivity) current(main);
        assertEquals("2", callStatus());
        assertEquals("Max Muster", ((TextView) approved.getView().findViewById(R.id.driver_name)).getText().toString());
        // The 3 minutes comes from the stored fix 1.1 km from the pickup, not from the
        // EstimatedWait argument.
        assertEquals("Estimated arrival: 3 minutes",
                ((TextView) approved.getView().findViewById(R.id.estimated_arrival)).getText().toString());

        // The edit is posted only once this screen's channel is subscribed, so its push cannot go
        // out too early.
        waitFor(() -> approved.channel.isSubscribed());
        driverSets(new JSONObject().put("status", "3"));
        waitFor(() -> current(main) instanceof DriverArrivedActivity);
        final DriverArrivedActivity arrived = (DriverArrivedActivity) current(main);
        Bundle args = arrived.getArguments();
        assertEquals("1", args.getString("CustomerCallID"));
        assertEquals("1", args.getString("DriverID"));
        assertEquals("Max Muster", args.getString("DriverName"));
        assertEquals("+41791110001", args.getString("DriverMobile"));
        // The arrival screen receives the same 3 minutes as a bare number.
        assertEquals("3", args.getString("EstimatedArrival"));

        waitFor(() -> arrived.channel.isSubscribed());
        driverSets(new JSONObject().put("status", "5"));
        waitFor(() -> current(main) instanceof TripStrartedActivity);
        final TripStrartedActivity trip = (TripStrartedActivity) current(main);

        waitFor(() -> trip.channel.isSubscribed());
        // Status 7 carries the parking point and address along with the trip's end, which leads to
        // the receipt.
        driverSets(new JSONObject().put("status", "7").put("park_lat", "47.3981").put("park_lng", "8.5372")
                .put("park_address", "Hofwiesenstrasse 22, Zurich"));
        waitFor(() -> current(main) instanceof ReceiptActivity);
        assertEquals("1", current(main).getArguments().getString("CustomerCallID"));
        // each screen's push connection ended with the screen
        waitFor(() -> approved.pusher.getConnection().getState() == ConnectionState.DISCONNECTED
                && arrived.pusher.getConnection().getState() == ConnectionState.DISCONNECTED
                && trip.pusher.getConnection().getState() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void cancelledCallGoesBackToTheMap() throws Exception {
        final MainActivity main = respondedTo();
        // A call id is stored first so the test can see cancelling reset it to "0".
        prefs().edit().putString("CustomerCallID", "1").commit();
        current(main).getView().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> current(main) instanceof MapActivity);
        // Cancelling should write status 4 on the server.
        assertEquals("4", callStatus());
        assertEquals("0", prefs().getString("CustomerCallID", null));
    }
}
