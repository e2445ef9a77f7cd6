/*
 * Binds one customer call to a list item view and lets the driver accept it through the API.
 * setupItem stores the item view in the static theView, fills its text and avatar views from a
 * LibraryObject and wires the accept button to AcceptCall. LibraryObject's formatting getters and
 * isNetworkAvailable take resources and context from theView, so they work only after setupItem
 * has run. AcceptCall posts the acceptance with basic auth and reports the outcome in dialogs. On
 * success it replaces the content area with MapActivity.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    // used to pass the Context inside items so we can do getString
    static View theView;

    /**
     * Holds one call's row data. The duration and distance strings must be numeric for their
     * getters to work.
     */
    public static class LibraryObject {
        private String mCallID;
        private int mAvatar;
        private String mCustomerName;
        private String mDate;
        private String mFromAddress;
        private String mToAddress;
        private String mDuration;
        private String mDistance;

        public LibraryObject(String received_CallID, int received_Avatar, String received_CustomerName, String received_Date, String received_FromAddress, String received_ToAddress, String received_Duration, String received_Distance) {
            mCallID = received_CallID;
            mAvatar = received_Avatar;
            mCustomerName = received_CustomerName;
            mDate = received_Date;
            mFromAddress = received_FromAddress;
            mToAddress = received_ToAddress;
            mDuration = received_Duration;
            mDistance = received_Distance;
        }

        public String getCustomerCallID() {
            return mCallID;
        }

        public String getCustomerName() {
            return mCustomerName;
        }

        public String getDate() {
            return mDate;
        }

        public int getAvatar() {
            return mAvatar;
        }

        public String getFromAddress() {
            // Return just the first part, up to the comma (,) of long addresses
            return String.format(theView.getResources().getString(R.string.activity_receipt_from), mFromAddress.split("\\,")[0]);
        }

        public String getToAddress() {
            // Return just the first part, up to the comma (,) of long addresses
            return String.format(theView.getResources().getString(R.string.activity_receipt_to), mToAddress.split("\\,")[0]);

        }

        /**
         * Returns "-" below 60, so "45" gives "-", while "90" goes through
         * ApiHelper.DurationToText. Non-numeric text throws NumberFormatException.
         */
        public String getDuration() {
            String Dur = "-";

            if ( Integer.parseInt(mDuration)  > 60 ) {
                Dur = ApiHelper.DurationToText(theView.getContext(), Integer.valueOf(mDuration));
            } else if ( Integer.parseInt(mDuration)  == 60 ) {   //+1 hour
                Dur = ApiHelper.DurationToText(theView.getContext(), Integer.valueOf(mDuration));
            }

            return Dur;

        }

        public String getDistance() {
            // mDistance is in metres: "1500" becomes 1.5 and then "1.5" plus the km label. %.1f
            // follows the default locale, so some locales print "1,5".
            Double dbl = Double.valueOf(mDistance);
            dbl = dbl / 1000;
            return String.format("%.1f", dbl) + " " + theView.getResources().getString(R.string.activity_kms);
        }

    }

    public static void setupItem(View v, final LibraryObject libraryObject) {
        Log.wtf("MY LOG", "setupItem");
        // This must be set before the getters below run, because they read resources through
        // theView.
        theView = v;

        TextView txt_customer = (TextView) v.findViewById(R.id.txt_customer);
        txt_customer.setText(libraryObject.getCustomerName());

        ImageView img_avatar = (ImageView) v.findViewById(R.id.img_avatar);

        String url = SecurePreferences.getStringValue(theView.getContext(),"api_url", "");

        // Avatars are looked up by number, so avatar 7 loads api_url + /images/users/user_7.png.
        new MyFragment.DownloadImageTask(img_avatar).execute( url + "/images/users/user_" + libraryObject.getAvatar() + ".png" );

        TextView txt_date = (TextView) v.findViewById(R.id.txt_date);
        txt_date.setText(libraryObject.getDate());

        TextView txt_from = (TextView) v.findViewById(R.id.txt_from);
        txt_from.setText(libraryObject.getFromAddress());

        TextView txt_to = (TextView) v.findViewById(R.id.txt_to);
        txt_to.setText(libraryObject.getToAddress());

        TextView txt_duration = (TextView) v.findViewById(R.id.txt_duration);
        txt_duration.setText(libraryObject.getDuration());

        TextView txt_distance = (TextView) v.findViewById(R.id.txt_distance);
        txt_distance.setText(libraryObject.getDistance());

        Button accept_call = (Button) v.findViewById(R.id.accept_call);

        accept_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes theView rather than the clicked button, so the dialogs and the fragment
                // switch use the context of the last bound item view.
                AcceptCall(theView, libraryObject.getCustomerCallID());
            }
        });


    }


    /**
     * Sends the driver's acceptance of a call and shows the result. It returns at once, with no
     * dialog, when no network is connected. The progress dialog stays up until one of the two
     * Volley callbacks dismisses it.
     */
    public static void AcceptCall(final View view, String CustomerCallID) {

        // Delay in milliseconds between showing the success dialog and switching to MapActivity.
        int sec = 2500;

        // Check Network Connectivity ..
        if( !isNetworkAvailable() ) {
            return;
        }

        final ProgressDialog pr = ProgressDialog.show(view.getContext(), view.getResources().getString(R.string.code_loading), view.getResources().getString(R.string.code_please_wait));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // The driver id and the last saved coordinates default to "0" when not stored.
        String Driver = pref.getString("UserID", "0");
        String latitude = pref.getString("latitude", "0");
        String longitude = pref.getString("longitude", "0");

        String url = SecurePreferences.getStringValue(view.getContext(),"api_url", "") + "/api/customer_calls/edit/"+ CustomerCallID;

        // Every field, including accept_call "1" and status "2", is sent as a JSON string.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("driver_id", Driver.toString());
            postParams.put("accept_call", "1");
            postParams.put("status", "2");
            postParams.put("driver_lat", latitude);
            postParams.put("driver_lng", longitude);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // [START custom_event]
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(view.getContext());
        String user_id = pref.getString("UserID","");

        Bundle bundle = new Bundle();
        bundle.putString("driver_id", user_id); //Driver User
        bundle.putString("customer_call_id", CustomerCallID);

        // The analytics event is logged once the request is built, whatever the server answers
        // later.
        mFirebaseAnalytics.logEvent("trip_driver_accepted", bundle);
        // [END custom_event]


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, postParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pr.dismiss();

                try {
                    // A count other than "0" leads to the success dialog, and "0" leads to the
                    // accepted-by-another-driver dialog. A reply without count throws
                    // JSONException and gets the network error dialog below.
                    if ( !response.getString("count").toString().equals("0")  ) {

                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(view.getContext()).create();

                        alertDialog.setTitle(view.getResources().getString(R.string.code_accept_call_success));
                        alertDialog.setMessage(view.getResources().getString(R.string.code_accepted_by_driver));
                        alertDialog.setIcon(R.drawable.user_not_found);
                        // Not cancelable, so it stays up until the timed runnable dismisses it and
                        // switches screens.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        // Volley delivers responses on the main thread, so this Handler posts the
                        // delayed switch there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                alertDialog.dismiss();

                                // The view's context must be an AppCompatActivity, or this cast
                                // throws. The switch is also made while the app is in the
                                // background.
                                FragmentTransaction transaction = ((AppCompatActivity) view.getContext()).getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                transaction.replace(R.id.content_fragment, new MapActivity());
                                transaction.commitAllowingStateLoss();



                            }
                        }, sec);


                    } else {
                        // Unlike the success dialog, this one stays cancelable and closes by
                        // itself after 3000 ms.
                        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(view.getContext()).create();

                        alertDialog.setTitle(view.getResources().getString(R.string.code_accept_call_failure));
                        alertDialog.setMessage(view.getResources().getString(R.string.code_accepted_by_another_driver));
                        alertDialog.setIcon(R.drawable.user_not_found);

                        alertDialog.show();


                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                alertDialog.dismiss();
                            }
                        }, 3000);


                    }

                } catch (JSONException e) {
                    final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(view.getContext()).create();

                    alertDialog.setTitle(view.getResources().getString(R.string.code_accept_call_failure));
                    alertDialog.setMessage(view.getResources().getString(R.string.code_error_network));
                    alertDialog.setIcon(R.drawable.user_not_found);

                    alertDialog.show();


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alertDialog.dismiss();
                        }
                    }, 3000);

                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, HTTP errors and missing responses all end here. The dialog is the same
                // one shown for an unreadable reply.
                pr.dismiss();

                final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(view.getContext()).create();

                alertDialog.setTitle(view.getResources().getString(R.string.code_accept_call_failure));
                alertDialog.setMessage(view.getResources().getString(R.string.code_error_network));
                alertDialog.setIcon(R.drawable.user_not_found);

                alertDialog.show();


                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        alertDialog.dismiss();
                    }
                }, 3000);

                error.printStackTrace();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String creds = String.format("%s:%s",SecurePreferences.getStringValue(view.getContext(),"api_username", ""),SecurePreferences.getStringValue(view.getContext(),"api_password", ""));
                // NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the
                // header value.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // kick off the request
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue DrivesAcceptCallRequestQueue = AppDelegate.getRequestQueue();
        DrivesAcceptCallRequestQueue.add(jsObjRequest);
    }




    /**
     * Reaches the connectivity service through theView, so setupItem must have run first. It
     * returns false when there is no active network or it is not connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) theView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }





}
