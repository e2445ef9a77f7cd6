/*
 * Registers a new driver. The signup click reads the five EditTexts in the order of FIELDS and
 * refuses any blank one with a self-closing alert. When a connection exists, it POSTs the
 * collected object with Basic credentials behind a spinner. A reply count of "1" hides drawer
 * items and replaces the screen with LoginActivity. Any other count, a malformed reply or a Volley
 * error shows showAlert with the matching message. The inputs array and FIELDS must keep the same
 * length and order, because index i pairs each field with its key.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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
 * Sign-up screen. It posts the new driver's profile fields and, once the server has created the
 * account, shows the login screen.
 */
public class RegisterActivity extends MyFragment {

    /** The body keys, in the order of the form's fields. */
    private static final String[] FIELDS = {"firstname", "lastname", "email", "mobile", "password"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.activity_register, container, false);

        // Same order as FIELDS: inputs[i] supplies the value for FIELDS[i], so adding a field
        // means adding it to both arrays.
        final EditText[] inputs = {
                (EditText) result.findViewById(R.id.input_firstname),
                (EditText) result.findViewById(R.id.input_lastname),
                (EditText) result.findViewById(R.id.input_email),
                (EditText) result.findViewById(R.id.input_mobile),
                (EditText) result.findViewById(R.id.input_password)};

        Button signupButton = (Button) result.findViewById(R.id.btn_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject userParams = new JSONObject();
                try {
                    // The check stops at the first blank field. Only one alert is shown, and the
                    // partly filled object is discarded.
                    for (int i = 0; i < FIELDS.length; i++) {
                        String value = inputs[i].getText().toString();
                        // A field left empty (or only spaces) is refused before anything is sent.
                        if (value.trim().isEmpty()) {
                            showAlert(R.string.code_fill_all_fields);
                            return;
                        }
                        // The raw value is sent with its spaces; only the blank check trims.
                        userParams.put(FIELDS[i], value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // As on the login screen, with no active connection the tap does nothing.
                if (isNetworkAvailable()) {
                    // The spinner is created only after validation and the connection check, so a
                    // refused form leaves no spinner behind.
                    final ProgressDialog spinnerDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                    String endpoint = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/users/register";
                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endpoint, userParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    spinnerDialog.dismiss();
                                    Log.wtf("MY LOG", "REGISTER: " + response);
                                    try {
                                        // "1": the account exists now and the driver logs in with
                                        // it. "0": the server refused it (the e-mail is taken).
                                        if (response.getString("count").equals("1")) {
                                            // The drawer is reset through MyFragment's
                                            // hideMenuItems before LoginActivity takes over
                                            // content_fragment.
                                            hideMenuItems();
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            transaction.replace(R.id.content_fragment, new LoginActivity());
                                            transaction.commit();
                                        } else {
                                            showAlert(R.string.code_email_taken);
                                        }
                                    } catch (JSONException e) {
                                        // A reply without count is reported as a network error,
                                        // not as a taken e-mail.
                                        showAlert(R.string.code_error_network);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            spinnerDialog.dismiss();
                            // Timeouts and HTTP errors share the network message. The spinner is
                            // closed first so the alert is not hidden behind it.
                            showAlert(R.string.code_error_network);
                            error.printStackTrace();
                        }
                    }) {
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
                    // Posted once only, so a slow reply cannot create the account twice.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
                    AppDelegate.getRequestQueue().add(jsonObjReq);
                }
            }
        });

        return (result);
    }

    /**
     * The sign-up failure alert with the given message; it closes itself after 3000 ms.
     */
    private void showAlert(int message) {
        // Built on the host activity. The fragment must still be attached when a reply arrives,
        // since getActivity and getResources are used here.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.code_register_failure));
        alertDialog.setMessage(getResources().getString(message));
        alertDialog.setIcon(R.drawable.user_not_found);
        alertDialog.show();
        // A Handler on the calling thread dismisses the alert after 3000 ms. Each call creates its
        // own alert and timer, so two failures show two alerts.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, 3000);
    }
}
