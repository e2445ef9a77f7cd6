/*
 * Shows the login screen as a fragment and signs the user in against the server. When a network is
 * connected, the login button POSTs the entered email and password as JSON with Basic-auth
 * headers. A reply whose users.id is not "0" is copied into the default shared preferences,
 * reported to Firebase Analytics and used to subscribe to push interests; the screen then switches
 * to VerificationActivity if mobile_verified is "0", or to MapActivity otherwise. Other links open
 * RegisterActivity or a browser at the server's password reset page, and the action bar is shown
 * again on resume and stop.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyFragment {

    /**
     * Set in onCreateView and used by the success callback to record the user ID and log the
     * app_login event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Inflates the layout and wires the register link, reset link and login button; nothing is
     * sent until login is tapped. Returns the inflated view to the fragment system.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = inflater.inflate(R.layout.activity_login, container, false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Final so the login handler reads the fields' text when tapped, not when the view was
        // built.
        final EditText email = (EditText) result.findViewById(R.id.input_email);
        final EditText password = (EditText) result.findViewById(R.id.input_password);

        View linkToRegister = result.findViewById(R.id.link_signup);
        linkToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hideMenuItems comes from MyFragment and runs before each in-app fragment switch
                // in this file.
                hideMenuItems();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new RegisterActivity());
                transaction.commit();
            }
        });

        TextView linkToResetPass = (TextView) result.findViewById(R.id.link_forgot);
        linkToResetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An implicit VIEW intent with the browsable category lets the system choose a
                // browser for the server's /password/reset page.
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/password/reset"));
                startActivity(browserIntent);
            }
        });

        Button loginButton = (Button) result.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no connected network the tap does nothing: no request is sent and no
                // message is shown.
                if(isNetworkAvailable()){
                    final ProgressDialog spinnerDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                    // Same server base URL from secure storage as the other requests.
                    String endpoint = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/users/auth/2";
                    JSONObject userParamsAux = new JSONObject();
                    try{
                        userParamsAux.put("email", email.getText().toString());
                        userParamsAux.put("password", password.getText().toString());
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    // The user's email and password travel in the JSON body, while the app's API
                    // credentials go in the Authorization header from getHeaders.
                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, endpoint, userParamsAux,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    spinnerDialog.dismiss();
                                    try{
                                        // An id of "0" takes no branch, so the spinner closes and
                                        // nothing else happens; a missing users object or id
                                        // throws JSONException and shows the login-failure dialog
                                        // instead.
                                        if (!"0".equals(response.getJSONObject("users").getString("id").toString())){
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            // Each field is read with getString, so a missing key
                                            // throws before apply and none of these edits are
                                            // saved; numeric values are stored as their text.
                                            editor.putString("UserID", response.getJSONObject("users").getString("id").toString());
                                            editor.putString("UserFirstname", response.getJSONObject("users").getString("firstname"));
                                            editor.putString("UserLastname", response.getJSONObject("users").getString("lastname"));
                                            editor.putString("UserStripeId", response.getJSONObject("users").getString("stripe_customer_id"));
                                            editor.putString("UserEmail", response.getJSONObject("users").getString("email"));
                                            editor.putString("UserMobile", response.getJSONObject("users").getString("mobile"));
                                            editor.putString("UserAddress", response.getJSONObject("users").getString("address"));
                                            editor.putString("UserLanguage", response.getJSONObject("users").getString("language"));
                                            editor.putString("UserDisability", response.getJSONObject("users").getString("disabled"));
                                            editor.putString("UserMobileVerified", response.getJSONObject("users").getString("mobile_verified").toString());
                                            editor.putString("UserCreditCardVerified", response.getJSONObject("users").getString("credit_card_verified").toString());
                                            editor.putString("UserAvatar", response.getJSONObject("users").getString("avatar").toString());
                                            // apply updates the in-memory preferences at once, so
                                            // the reads just below already see the new UserID and
                                            // UserEmail.
                                            editor.apply();

                                            String user_id = sharedPref.getString("UserID", "");
                                            String user_email = sharedPref.getString("UserEmail", "");

                                            // Firebase - Set userID
                                            mFirebaseAnalytics.setUserId(user_id);
                                            // Firebase - Log login event
                                            Bundle params = new Bundle();
                                            // The same ID set as the Firebase user ID is attached
                                            // to the app_login event together with the email.
                                            params.putString("driver_id", user_id);
                                            params.putString("driver_email", user_email);
                                            mFirebaseAnalytics.logEvent("app_login", params);

                                            // start runs before the subscribe calls below; the
                                            // user joins one shared interest and two per-user
                                            // interests built from UserID, e.g. ID 17 gives
                                            // safebackhome_17 and debug-safebackhome_17.
                                            PushNotifications.start(getContext(), "YOUR_PUSHER_INSTANCE_ID");
                                            PushNotifications.subscribe("safebackhomedrivers");
                                            // UserID was put just above, so the "0" default does
                                            // not apply here.
                                            String currentID = sharedPref.getString("UserID", "0");
                                            PushNotifications.subscribe("safebackhome_" + currentID);
                                            // Log.wtf logs at assert level; here it only records
                                            // the debug interest name.
                                            Log.wtf("MyNotification - Subscribe", "debug-safebackhome_" + currentID);
                                            PushNotifications.subscribe("debug-safebackhome_" + currentID);
                                            // Compared as text, so only "0" (or a numeric 0)
                                            // routes to verification; any other value, including
                                            // empty, counts as verified and opens the map.
                                            if (response.getJSONObject("users").getString("mobile_verified").toString().equals("0")){
                                                // Phone Number is NOT verified
                                                hideMenuItems();
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                transaction.replace(R.id.content_fragment, new VerificationActivity());
                                                transaction.commit();
                                            }
                                            else{
                                                // Phone Number IS verified
                                                hideMenuItems();
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                transaction.replace(R.id.content_fragment, new MapActivity());
                                                transaction.commit();
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        // Shown when the reply lacks the expected users fields;
                                        // built on the activity and closed after 2000 ms by a
                                        // Handler on the main looper.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                        alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                        alertDialog.setIcon(R.drawable.user_not_found);
                                        alertDialog.show();
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                alertDialog.dismiss();
                                            }
                                        }, 2000);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Timeouts, connection failures and non-2xx statuses, such as rejected
                            // credentials, land here and show a network-error message for 3000 ms.
                            spinnerDialog.dismiss();
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            }, 3000);
                            error.printStackTrace();
                        }
                    })
                    {
                        // Volley calls this when sending; the header carries the app's API
                        // credentials from secure storage, which default to empty strings.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                            String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                            String creds = String.format("%s:%s",api_username,api_password);
                            // NO_WRAP keeps the encoded credentials on one header line.
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // 20-second timeout with zero retries, so Volley never resends a login POST on
                    // its own.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    AppDelegate.getRequestQueue().add(jsonObjReq);
                }
            }
        });

        return (result);
    }

    /**
     * Assumes the host is an AppCompatActivity, since the cast throws otherwise; the action bar is
     * shown each time this screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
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
     * Overrides MyFragment's check: true only when an active network exists and reports itself
     * connected, false when there is no active network.
     */
    @Override
    public boolean isNetworkAvailable() {
        // CONNECTIVITY_SERVICE is the static Context constant, read here through an instance.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
