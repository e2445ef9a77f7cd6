package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report screen. Signed-in users post a message to the API, and others get a title that opens an
 * email draft to the project address.
 */
public class ReportActivity extends MyFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.activity_report, container, false);

        // Get logged
        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(getContext());
        // "0" is the default when no UserID is stored, so it stands for a signed-out user.
        String UserID = sp2.getString("UserID", "0");

        // Check if logged
        if (UserID.equals("0")) {
            // Not logged
            Button sendReport = view.findViewById(R.id.btn_send_report);
            // Signed out: the form and its title are hidden, and the tappable unlogged title is
            // shown in their place.
            sendReport.setVisibility(View.GONE);

            EditText inputReport = view.findViewById(R.id.input_problem);
            inputReport.setVisibility(View.GONE);

            TextView loggedTitle = view.findViewById(R.id.logged_title);
            loggedTitle.setVisibility(View.GONE);

            TextView unloggedTitle = view.findViewById(R.id.unlogged_title);
            unloggedTitle.setVisibility(View.VISIBLE);

            unloggedTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The address is read on each tap, so a value stored after the screen opened
                    // is still used.
                    String api_project_email = SecurePreferences.getStringValue(getContext(), "api_project_email", "");

                    // ACTION_SENDTO with a mailto URI targets email apps. The draft gets a
                    // prefixed subject and an empty body.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto",api_project_email, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Safe Back Home: " + getResources().getString(R.string.menu_report));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(emailIntent);
                }
            });
        } else {
            // Logged
            Button sendReport = view.findViewById(R.id.btn_send_report);
            // Signed in: the form is shown and the email title is hidden.
            sendReport.setVisibility(View.VISIBLE);

            EditText inputReport = view.findViewById(R.id.input_problem);
            inputReport.setVisibility(View.VISIBLE);

            TextView loggedTitle = view.findViewById(R.id.logged_title);
            loggedTitle.setVisibility(View.VISIBLE);

            TextView unloggedTitle = view.findViewById(R.id.unlogged_title);
            unloggedTitle.setVisibility(View.GONE);
        }


        // Declare text inputs
        final EditText report_message = view.findViewById(R.id.input_problem);

        // Send report button
        Button buttonSendReport = view.findViewById(R.id.btn_send_report);
        // Offline taps do nothing: no request is made and no dialog is shown.
        buttonSendReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Network available
                if (isNetworkAvailable()) {

                    // Get logged
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // UserID is re-read on each tap, so a sign-in after the view was created is
                    // picked up here.
                    String UserID = sp.getString("UserID", "0");

                    // Start progress dialog for loading
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                    // API request url
                    String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/report";

                    // Create the object that will be send to the API with any special parameters
                    JSONObject jsonBody = new JSONObject();

                    // Set needed parameters
                    try {

                        String api_project_email = SecurePreferences.getStringValue(getContext(), "api_project_email", "");

                        jsonBody.put("customer_id", UserID.toString());
                        jsonBody.put("email", api_project_email);
                        // replaceAll takes a regex and "\\n" matches a newline character, so
                        // "a\nb" is sent as "a<br />b".
                        jsonBody.put("message", report_message.getText().toString().replaceAll("\\n", "<br />"));

                    } catch (JSONException e) {
                        // If a put fails, jsonBody is left partly filled and the request is still
                        // sent.
                        e.printStackTrace();
                    }

                    // Request a JsonObject response from the provided URL
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                // Success means the "count" field reads exactly "1". Any other
                                // value, or a missing field (JSONException), takes the failure
                                // path.
                                @Override
                                public void onResponse(JSONObject response) {

                                    // Close progress dialog
                                    progress.dismiss();

                                    // Try to get response
                                    try {

                                        // Check if report sent
                                        if (response.getString("count").toString().equals("1")) {

                                            // Show success
                                            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                                            dlg.setTitle(getResources().getString(R.string.code_send_report_success));
                                            dlg.setMessage(getResources().getString(R.string.code_report_thankyou));
                                            dlg.setIcon(R.drawable.reportproblem);
                                            dlg.show();

                                            // Auto close dialog after success
                                            new Handler().postDelayed(new Runnable() {

                                                // After 4000 ms the dialog closes and, while this
                                                // screen is still shown, the content area is replaced
                                                // by the map, using enter, exit and pop animations.
                                                public void run() {
                                                    dlg.dismiss();

                                                    // Stays on the screen the driver went to meanwhile
                                                    if (!isAdded()) {
                                                        return;
                                                    }

                                                    // Show map and hide menu items
                                                    MyFragment myFragment = new MapActivity();
                                                    hideMenuItems();

                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                                    // The replacement is not added to the back stack,
                                                    // and is also made while the app is in the background.
                                                    transaction.replace(R.id.content_fragment, myFragment);

                                                    transaction.commitAllowingStateLoss();
                                                }
                                            }, 4000);

                                        } else {

                                            // Show failure
                                            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                                            dlg.setTitle(getResources().getString(R.string.code_send_report_failure));
                                            dlg.setMessage(getResources().getString(R.string.code_error_network));
                                            dlg.setIcon(R.drawable.reportproblem);
                                            dlg.show();

                                            // Auto close dialog
                                            new Handler().postDelayed(new Runnable() {

                                                // Failure dialogs close after 3000 ms and the screen
                                                // stays, so the typed message is kept for another
                                                // try.
                                                public void run() {
                                                    dlg.dismiss();
                                                }
                                            }, 3000);
                                        }

                                    } catch (JSONException e) {

                                        // Show failure
                                        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                                        dlg.setTitle(getResources().getString(R.string.code_send_report_failure));
                                        dlg.setMessage(getResources().getString(R.string.code_error_network));
                                        dlg.setIcon(R.drawable.reportproblem);
                                        dlg.show();

                                        // Auto close dialog
                                        new Handler().postDelayed(new Runnable() {

                                            public void run() {
                                                dlg.dismiss();
                                            }
                                        }, 3000);

                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        // Any Volley error, such as a timeout, no response or an HTTP error
                        // status, shows the same network failure message.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Close progress dialog
                            progress.dismiss();

                            // Show failure
                            final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                            dlg.setTitle(getResources().getString(R.string.code_send_report_failure));
                            dlg.setMessage(getResources().getString(R.string.code_error_network));
                            dlg.setIcon(R.drawable.reportproblem);
                            dlg.show();

                            // Auto close dialog
                            new Handler().postDelayed(new Runnable() {

                                public void run() {
                                    dlg.dismiss();
                                }
                            }, 3000);

                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();

                            // Credentials are read each time the request is sent. Missing values
                            // become empty strings, giving just ":" before encoding.
                            String creds = String.format("%s:%s", SecurePreferences.getStringValue(getContext(), "api_username", ""), SecurePreferences.getStringValue(getContext(), "api_password", ""));
                            // NO_WRAP keeps the Base64 text on one line. A line break inside a
                            // header value would split the header.
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                            params.put("Content-Type", "application/json");
                            params.put("Authorization", auth);
                            return params;
                        }
                    };
                    // 20000 ms timeout with 0 retries, so Volley sends the POST at most once and a
                    // slow server cannot cause a second copy of the report.
                    request.setRetryPolicy(new DefaultRetryPolicy(20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Add the request to the RequestQueue.
                    RequestQueue queue = AppDelegate.getRequestQueue();
                    queue.add(request);
                }
            }
        });

        return view;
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
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
