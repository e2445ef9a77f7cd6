/*
 * Presents a driver's response to a customer call and lets the user accept or cancel it.
 * onCreateView fills in the name, avatar and wait time from the fragment arguments and wires the
 * two buttons to acceptCall and cancelCall, each receiving the CustomerCallID field. Both methods
 * post a status change for the call to the API's customer_calls edit endpoint with Basic
 * authentication and show a progress dialog until the reply arrives. A successful cancel clears
 * the stored call and returns to MapActivity; a successful accept opens DriverApprovedActivity
 * with the details taken from the server reply.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRespondedActivity extends MyFragment {

    /**
     * Read from the arguments in onCreateView, with missing keys defaulting to "0"; CustomerCallID
     * is the call that both buttons act on.
     */
    String DriverName, DriverID, CustomerCallID, EstimatedWait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_driver_responded, container, false);

        TextView driver_name = (TextView) rootView.findViewById(R.id.driver_name);
        TextView estimated_wait = (TextView) rootView.findViewById(R.id.estimated_wait);
        ImageView driver_avatar = (ImageView) rootView.findViewById(R.id.driver_avatar);

        driver_avatar.setImageResource(R.drawable.avatar);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.wtf("MY LOG", "Bundle Not null");
            // Get arguments from Bundle
            CustomerCallID = bundle.getString("CustomerCallID", "0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            EstimatedWait = bundle.getString("EstimatedWait", "0");
            driver_name.setText(DriverName);
            // EstimatedWait must be an integer string, or parseInt throws NumberFormatException.
            // Values above 1 use the plural minutes word, exactly 1 uses the singular, and
            // anything else, including the "0" default, shows the under-a-minute text; for
            // example, "5" fills the wait format with "5" and the plural word.
            if (Integer.parseInt(EstimatedWait) > 1)
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minutes)));
            else if (Integer.parseInt(EstimatedWait) == 1)
                estimated_wait.setText(String.format(getResources().getString(R.string.code_estimated_wait), EstimatedWait, getResources().getString(R.string.code_minute)));
            else
                estimated_wait.setText(getResources().getString(R.string.code_estimated_wait_under_minute));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // Same avatar URL scheme as the arrived screen: api_url + "/images/users/user_" +
            // DriverID + ".png".
            new DownloadImageTask(driver_avatar).execute(api_url+"/images/users/user_" + DriverID + ".png");
        }

        View btnCancel = rootView.findViewById(R.id.btn_cancel);
        // Both buttons read the CustomerCallID field at click time, so they act on the call named
        // in the arguments.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelCall(CustomerCallID);
            }
        });
        View btnAccept = rootView.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                acceptCall(CustomerCallID);
            }
        });
        return rootView;
    }


    /**
     * Posts status "4" for the given call. When no network is available it does nothing at all: no
     * dialog, no request and no message.
     */
    public void cancelCall(final String CustomerCallID) {
        if (isNetworkAvailable()) {
            // The dialog is dismissed in both the success listener and the error listener, so
            // either outcome of the request closes it.
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // For example, call ID "42" gives api_url + "/api/customer_calls/edit/42".
            String URL = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody = new JSONObject();
            // Putting a string under a non-null key does not throw, so this catch only satisfies
            // the checked exception.
            try {
                jsonBody.put("status", "4");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // Any "count" other than "0" is treated as success. A count of "0" leaves
                        // the screen unchanged with no message, and a reply without "count" throws
                        // JSONException, which is only printed.
                        if (!response.getString("count").toString().equals("0")) {
                            // Resets the stored CustomerCallID and response_value to "0" in the
                            // default shared preferences before leaving this screen.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("CustomerCallID", "0");
                            editor.putString("response_value", "0");
                            editor.apply();
                            hideMenuItems();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity mapActivity = new MapActivity();
                            ft.replace(R.id.content_fragment, mapActivity);
                            ft.commit();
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
                // Builds the Basic auth value from the stored api_username and api_password joined
                // by ":"; for example, "u:p" becomes "Basic dTpw". NO_WRAP keeps the Base64 text
                // on one line, because a line break would break the header value.
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = api_username + ":" + api_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };
            // A 20000 ms socket timeout with 0 retries means a single attempt; if no reply arrives
            // within 20 s, the error listener runs.
            int socketTimeout = 20000; // 20 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            // The request goes on the queue shared through AppDelegate, and the listeners run when
            // it completes.
            RequestQueue requestQueue = AppDelegate.getRequestQueue();
            requestQueue.add(jsObjRequest);
        }
    }

    /**
     * Posts status "2" together with the user's ID and last saved position. Like cancelCall, it
     * does nothing when no network is available.
     */
    public void acceptCall(final String CustomerCallID) {
        if (isNetworkAvailable()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Read as strings from the default shared preferences; any missing value is sent as
            // "0".
            final String UserID = sharedPref.getString("UserID", "0");
            String Latitude = sharedPref.getString("latitude", "0");
            String Longitude = sharedPref.getString("longitude", "0");
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String URL = api_url + "/api/customer_calls/edit/" + CustomerCallID;

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("status", "2");
                jsonBody.put("driver_id", UserID.toString());
                jsonBody.put("driver_lat", Latitude.toString());
                jsonBody.put("driver_lng", Longitude.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        if (!response.getString("count").toString().equals("0")) {
                            hideMenuItems();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverApprovedActivity myFragment = new DriverApprovedActivity();
                            Bundle bundle = new Bundle();
                            // Qualifying the name with the outer class selects the fragment's
                            // field instead of the parameter that shadows it; both hold the same
                            // value when the accept button triggers the call.
                            bundle.putString("CustomerCallID", DriverRespondedActivity.this.CustomerCallID);
                            // The reply's "customer_calls" array must contain at least one object
                            // with driver_id, driver_name, driver_mobile and estimated_arrival.
                            // Otherwise a JSONException is printed and the screen does not change.
                            bundle.putString("DriverID", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_id").toString());
                            bundle.putString("DriverName", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_name").toString());
                            bundle.putString("DriverMobile", response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_mobile").toString());
                            bundle.putString("EstimatedArrival", response.getJSONArray("customer_calls").getJSONObject(0).getString("estimated_arrival").toString());
                            myFragment.setArguments(bundle);
                            ft.replace(R.id.content_fragment, myFragment);
                            ft.commit();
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
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = api_username + ":" + api_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };
            int socketTimeout = 20000; // 20 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            RequestQueue requestQueue = AppDelegate.getRequestQueue();
            requestQueue.add(jsObjRequest);
        }
    }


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

    /**
     * Returns false when there is no active network or the active one is not connected, and that
     * result stops both request methods before any dialog is shown.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
