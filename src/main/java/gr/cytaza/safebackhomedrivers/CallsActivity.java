/*
 * Lists the calls of the user stored as UserID. onCreateView warns when offline, with OK leading
 * back to MapActivity, but it still calls getCalls. getCalls POSTs the id with Basic credentials
 * from SecurePreferences. On a response with a count other than "0", it saves the raw JSON under
 * "CallsTable" in the default SharedPreferences. showCalls then reads that key back, turns each
 * row into a Calls for a CallsAdapter, and deletes the key. The preference key is the only
 * hand-off between the request callback and the list building.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CallsActivity extends MyFragment {

    /**
     * Holds the last parsed "CallsTable" object.
     */
    JSONObject calls_json;
    /**
     * showCalls appends to this list without clearing it first. The adapter is given this same
     * list.
     */
    List<Calls> calls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_calls, container, false);

        // The dialog is only a warning. Execution goes on to getCalls, whose request then reaches
        // the error listener and only closes the progress dialog.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dlg.dismiss();

                    hideMenuItems();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new MapActivity());
                    ft.commit();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_calls));
            alert.setIcon(R.drawable.nowifi);
            alert.show();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "0" is sent as the id when no user has been stored.
        String UserID = sp.getString("UserID", "0");

        getCalls (view, UserID);

        return view;
    }

    public void getCalls (final View v, String UserID) {

        // The progress dialog stays up until one of the two listeners below dismisses it.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/search";

        JSONObject jsonBody = new JSONObject();
        try {
            // The request body is {"driver_id": UserID}, with the id sent as a string.
            jsonBody.put("driver_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST , api_url,
                jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Dismissing before the isAdded check means the dialog is closed even when
                        // the screen has already been left.
                        progress.dismiss();

                        // Nothing to show once the screen has been left
                        if (!isAdded()) {
                            return;
                        }

                        try {
                            // getString also returns a numeric count as text, so 0 and "0" both
                            // skip the save. In that case showCalls reads the default "0", new
                            // JSONObject("0") throws, and the list is left without an adapter. A
                            // response without "count" throws here too, but showCalls still runs.
                            if (!response.getString("count").toString().equals("0")) {
                                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                                final SharedPreferences.Editor edit = sp.edit();
                                edit.putString("CallsTable", response.toString());
                                // apply updates the in-memory preferences at once, so showCalls on
                                // the next line already sees CallsTable.
                                edit.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showCalls(v);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed or timed-out request only closes the progress dialog, so no list and no
                // message are shown.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String creds = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                // The credentials are "username:password" in Base64. NO_WRAP keeps the header
                // value on one line.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }

        };

        // Adding request to request queue
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above gives a 20 second timeout and no retries, so a timed-out POST is
        // never sent twice.
        AppDelegate.getRequestQueue().add(jsObjRequest);
    }

    /**
     * Builds the list from the "CallsTable" preference written by getCalls, then always removes
     * that key, even when parsing failed.
     */
    public void showCalls(View view) {

        final SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String CallsTable = mySPrefs.getString("CallsTable", "0");

        try {
            calls_json = new JSONObject(CallsTable);

            // The loop bound comes from "count", not from the array length. If count is 3 and the
            // array holds 2 rows, getJSONObject(2) throws, and the catch skips binding the adapter
            // even though 2 calls were already added.
            for (int f = 0; f < Integer.parseInt(calls_json.getString("count")); f++) {
                // The array and row are looked up again for each field. getString returns JSON
                // null as the text "null", which the checks below test for.
                String id = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("id");
                // The driver_name slot of Calls is filled from the "customer_name" field.
                String driver_name = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("customer_name");
                String date = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("created_at");
                String help = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("help");
                String cost = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("cost");
                String duration = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("duration");
                String distance = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("distance");
                String parking_lat = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("park_lat");
                String parking_lng = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("park_lng");
                String status = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("status");
                String start_address = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("start_address");
                String start_lat = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("start_lat");
                String start_lng = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("start_lng");
                String end_address = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("end_address");
                String end_lat = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("end_lat");
                String end_lng = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("end_lng");
                String polyline = calls_json.getJSONArray("customer_calls").getJSONObject(f).getString("polyline");

                String has_parking = "0";
                // has_parking becomes "1" only when both coordinates are non-null, non-empty and
                // not the text "null". One missing side leaves it at "0".
                if (parking_lat != null && !parking_lat.isEmpty() && !parking_lat.equals("null") && parking_lng != null && !parking_lng.isEmpty() && !parking_lng.equals("null")) {
                    has_parking = "1";
                }

                Calls the_call = new Calls(
                    id,
                    driver_name,
                    date,
                    help,
                    cost,
                    duration,
                    distance,
                    has_parking,
                    status,
                    parking_lat,
                    parking_lng,
                    start_address,
                    start_lat,
                    start_lng,
                    end_address,
                    end_lat,
                    end_lng,
                    polyline
                );

                calls.add(the_call);
            }

            ListView calls_list = (ListView) view.findViewById(R.id.calls_list);
            // The adapter gets this fragment so that a row tap can start a fragment transaction
            // through it.
            CallsAdapter adapter = new CallsAdapter (calls, this);
            calls_list.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final SharedPreferences.Editor edit = mySPrefs.edit();
        edit.remove("CallsTable");
        // Removing the key means the next visit shows nothing until a new response has been saved,
        // so an older table is never reused.
        edit.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns true only when there is an active network and it reports being connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
