/*
 * Shows the receipt of one customer call. onCreateView reads CustomerCallID from the arguments and
 * calls getReceipt, but only when arguments exist. getReceipt POSTs that id to the customer_calls
 * search endpoint and fills five TextViews from the first matching call. Duration, distance and
 * cost go through CallsAdapter's static formatters, so the receipt's units and wording follow that
 * adapter. Request errors and malformed replies are only logged, which leaves the layout's default
 * texts in place.
 */
package gr.cytaza.safebackhomedrivers;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt of the finished call given in the argument CustomerCallID: from and to, duration,
 * distance and cost, read from the server and formatted as the calls list formats them.
 */
public class ReceiptActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_receipt, container, false);

        // Without arguments no request is made. With arguments but no CustomerCallID, the id "0"
        // is sent.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            getReceipt(v, bundle.getString("CustomerCallID", "0"));
        }

        return v;
    }

    public void getReceipt(final View v, String CustomerCallID) {
        Log.wtf("MY LOG", "getReceipt " + CustomerCallID);

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/search";
        JSONObject jsonBody = new JSONObject();

        try {
            // The id is sent as a string, exactly as it came from the arguments.
            jsonBody.put("id", CustomerCallID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getString("count").toString().equals("0")) {
                        // Only the first entry of customer_calls is read, even when the search
                        // matched more.
                        JSONObject call = response.getJSONArray("customer_calls").getJSONObject(0);

                        // Only the part before the first comma of each address is shown.
                        TextView receipt_from = (TextView) v.findViewById(R.id.receipt_from);
                        // For "12 Main St, Athens" the text gets "12 Main St". An address with no
                        // comma is shown whole, because split then returns the full string as
                        // element 0.
                        receipt_from.setText(String.format(v.getResources().getString(R.string.activity_receipt_from), call.getString("start_address").split("\\,")[0]));

                        TextView receipt_to = (TextView) v.findViewById(R.id.receipt_to);
                        receipt_to.setText(String.format(v.getResources().getString(R.string.activity_receipt_to), call.getString("end_address").split("\\,")[0]));

                        TextView receipt_duration = (TextView) v.findViewById(R.id.receipt_duration);
                        // The raw strings are passed on as received; parsing and the choice of
                        // units happen in CallsAdapter.
                        receipt_duration.setText(CallsAdapter.durationText(v.getContext(), call.getString("duration")));

                        TextView receipt_distance = (TextView) v.findViewById(R.id.receipt_distance);
                        receipt_distance.setText(CallsAdapter.distanceText(v.getContext(), call.getString("distance")));

                        TextView receipt_cost = (TextView) v.findViewById(R.id.receipt_cost);
                        receipt_cost.setText(CallsAdapter.costText(call.getString("cost")));
                    }
                } catch (JSONException e) {
                    // A missing field stops the filling at that point. Views set before it keep
                    // their new text, and later ones keep their layout defaults.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                String creds = String.format("%s:%s", api_username, api_password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // One attempt with a 20000 ms timeout. The backoff multiplier has no effect when there are
        // zero retries.
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjectRequest);
    }
}
