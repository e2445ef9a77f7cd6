/*
 * Loads and lists the signed-in customer's saved locations. onCreateView reads the stored UserID
 * and passes it to getLocations. getLocations posts it to the customer_locations search endpoint
 * with basic auth, through the shared Volley queue. The response handler turns each returned row
 * into a Locations object, appends it to the fragment's list, and only then gives the list view a
 * LocationsAdapter. Until a non-empty answer arrives, the list view has no adapter.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's saved locations, loaded from the server, with LocationsAdapter.
 */
public class LocationsActivity extends MyFragment {

    /**
     * Filled by the response handler, which only appends; it is never cleared, so each completed
     * search adds its rows again.
     */
    List<Locations> locations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_locations, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to "0" when no user is stored, and that value is sent as the customer ID.
        getLocations(view, sp.getString("UserID", "0"));
        return view;
    }

    /**
     * Posts the user id to the search endpoint and lists the locations it returns. A count of "0"
     * or an error leaves the list empty.
     */
    public void getLocations(final View v, String UserID) {
        // The dialog is dismissed in both the success and the error listener, so it closes
        // whichever way the request ends.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_locations/search";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("customer_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, api_url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // count is compared as a string, which getString gives whether the
                            // server sends a number or text; for example, "3" lists the rows and
                            // "0" leaves the screen empty.
                            if (!response.getString("count").toString().equals("0")) {
                                // Each row must have id, label, lat and lng; a missing key throws,
                                // skips the rest of the loop and leaves the adapter unset.
                                JSONArray rows = response.getJSONArray("customer_locations");
                                for (int f = 0; f < rows.length(); f++) {
                                    JSONObject row = rows.getJSONObject(f);
                                    locations.add(new Locations(row.getString("id"), row.getString("label"),
                                            row.getString("lat"), row.getString("lng")));
                                }
                                ListView locations_list = (ListView) v.findViewById(R.id.locations_list);
                                locations_list.setAdapter(new LocationsAdapter(locations, LocationsActivity.this));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The stored username and password are joined as "user:password" and
                // Base64-encoded with NO_WRAP, so the header value stays on one line.
                String creds = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // A 20-second timeout with zero retries, so the POST is sent once and never resent.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjRequest);
    }
}
