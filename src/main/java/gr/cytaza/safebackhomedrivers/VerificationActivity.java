/*
 * Verifies the driver's mobile number. onCreateView reads UserID and UserMobile from the default
 * SharedPreferences, shows the number and immediately asks the server to send a code. The verify
 * button later POSTs the typed code for the same UserID. A count of "1" stores UserMobileVerified
 * "1" and replaces the screen with MapActivity; anything else shows a self-closing alert. Both
 * requests go through post, which builds the URL, headers and single-attempt retry policy in one
 * place.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Phone verification. Opening the screen asks the server to text a code to the stored mobile
 * number; the code typed back confirms the number and opens the map.
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.activity_verification, container, false);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to "0" when no user is stored. The requests still go out in that case, to paths
        // ending in /0.
        final String UserID = SP.getString("UserID", "0");

        TextView text = (TextView) result.findViewById(R.id.verification_text);
        // verification_text takes a format argument, filled here with the stored number, or with
        // an empty string if none is stored.
        text.setText(getResources().getString(R.string.verification_text, SP.getString("UserMobile", "")));

        // Ask for the code. Only a failed request is reported: the code itself arrives by text message.
        post("/api/users/send_code/" + UserID, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.wtf("MY LOG", "SEND CODE: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showAlert(R.string.code_error_network);
                error.printStackTrace();
            }
        });

        final EditText code = (EditText) result.findViewById(R.id.input_code);
        Button verifyButton = (Button) result.findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on the login screen, with no active connection the tap does nothing.
                if (!isNetworkAvailable()) {
                    return;
                }
                // The spinner comes after the connection check, so a tap while offline leaves the
                // screen unchanged.
                final ProgressDialog spinnerDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                JSONObject params = new JSONObject();
                try {
                    // The code is sent as typed, without trimming. An empty field is not refused
                    // here.
                    params.put("code", code.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                post("/api/users/verify/" + UserID, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        spinnerDialog.dismiss();
                        try {
                            // "1": the code was right and the server marked the number verified.
                            if (response.getString("count").equals("1")) {
                                // Written asynchronously with apply. The in-memory value is
                                // visible at once to later reads of UserMobileVerified.
                                SharedPreferences.Editor SPEdit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                SPEdit.putString("UserMobileVerified", "1");
                                SPEdit.apply();
                                hideMenuItems();
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                transaction.replace(R.id.content_fragment, new MapActivity());
                                transaction.commit();
                            } else {
                                // Any other count, such as "0", keeps this screen open for another
                                // try.
                                showAlert(R.string.code_wrong_code);
                            }
                        } catch (JSONException e) {
                            // A reply without count is treated as a network failure.
                            showAlert(R.string.code_error_network);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        spinnerDialog.dismiss();
                        showAlert(R.string.code_error_network);
                        error.printStackTrace();
                    }
                });
            }
        });

        return (result);
    }

    /**
     * POSTs body to api_url + path once (20000 ms timeout, no retry), with the Basic header the
     * other calls send.
     */
    private void post(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // path is appended as given, with no separator added, so each caller's path begins with
        // "/".
        String endpoint = SecurePreferences.getStringValue(getContext(), "api_url", "") + path;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endpoint, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String creds = String.format("%s:%s", api_username, api_password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // A 20000 ms timeout with zero retries: a slow verify is not repeated, so one tap submits
        // the code once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        AppDelegate.getRequestQueue().add(jsonObjReq);
    }

    /**
     * The verification failure alert with the given message; it closes itself after 3000 ms.
     */
    private void showAlert(int message) {
        // Titled for verification and dismissed by a Handler after 3000 ms, unless the user closes
        // it first.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.code_verification_failure));
        alertDialog.setMessage(getResources().getString(message));
        alertDialog.setIcon(R.drawable.user_not_found);
        alertDialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, 3000);
    }
}
