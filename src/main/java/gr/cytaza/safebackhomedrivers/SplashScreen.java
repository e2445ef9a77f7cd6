package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * 1 while the poll waits for a position. It is set to 0 once both coordinates are stored or
     * the splash is destroyed, which ends the poll.
     */
    int getMyLocation=1;
    /**
     * 1 once the location permission has been asked for, so the poll asks only once.
     */
    int askedPermission=0;
    String MyLat,MyLng;
    LocationListener locationListenerGps,locationListenerNetwork;
    boolean gps_enabled=false;
    boolean network_enabled=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Notification clicked (closed inside first time) - not running app
        if (getIntent() != null) {
            Bundle dataBundle = getIntent().getExtras();
            Log.wtf("MyNotification - dataBundle", String.valueOf(dataBundle));

            // Found extras
            if (dataBundle != null) {
                // Only a launch whose extras contain the key "pusher" and a "type" of "article"
                // stores anything. id stays "0" if no "id" extra is present.
                String is_notification = "0";
                String id = "0";
                String type = "0";
                for (String key : dataBundle.keySet()) {
                    if (key.equals("pusher")) {
                        is_notification = "1";
                    }
                    if (key.equals("id")) {
                        id = String.valueOf(dataBundle.get(key));
                    }
                    if (key.equals("type")) {
                        type = String.valueOf(dataBundle.get(key));
                    }
                }

                // if notification and the type is article
                if (is_notification.equals("1") && type.equals("article")) {

                    Log.wtf("MyNotification - go to article", id);

                    SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
                    SharedPreferences.Editor editor = sp2.edit();
                    // apply updates the in-memory preferences at once and writes to disk later.
                    editor.putString("notification_exists", "1");
                    editor.putString("notification_article_id", id);
                    editor.apply();
                }
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Get preferences
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final SharedPreferences.Editor spe = SP.edit();
        // Delete latitude and longitude first
        spe.remove("latitude");
        spe.remove("longitude");
        // commit writes synchronously, so the poll below cannot read a position saved before this
        // launch.
        spe.commit();

        // Check for unviewed articles
        checkUnread();

        // Update location every second if no location exists
        final Handler h = new Handler();
        // The first check runs after 100 ms, then every 1000 ms until latitude and longitude both
        // differ from "0" or the splash is closed. Each pass without a position calls
        // getGPSPermissions again, which asks for the permission once or replaces the GPS
        // listener.
        h.postDelayed(new Runnable() {

            public void run() {

                MyLat = SP.getString("latitude", "0");
                MyLng = SP.getString("longitude", "0");

                if (getMyLocation == 1) {

                    if (!MyLat.equals("0") && !MyLng.equals("0")) {

                        getMyLocation = 0;

                    } else {

                        try {getGPSPermissions();} catch (Exception e) {e.printStackTrace();}

                        h.postDelayed(this, 1000);
                    }
                } else {

                    getMyLocation = 0;
                }
            }

        },100);

        // Show splash image for 5 seconds and then go to main menu
        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {

                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                // This runs after 5000 ms whether or not a position has been found.
                startActivity(i);
                // close this activity
                finish();
            }

        }, SPLASH_TIME_OUT);
    }

    /**
     * Ends the position poll and stops the GPS listener.
     */
    @Override
    protected void onDestroy() {
        getMyLocation = 0;
        if (locationListenerGps != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerGps);
        }
        super.onDestroy();
    }

    /*
     * Duration of wait
     */

    private final int SPLASH_TIME_OUT = 5000;


    /**
     * Posts category_id 2 to the articles endpoint and stores, as a string under "unviewed", how
     * many returned articles are not in the viewed list.
     */
    public void checkUnread() {

        // API request url
        String url = SecurePreferences.getStringValue(getBaseContext(), "api_url", "") + "/api/articles";

        // Create the object that will be send to the API with any special parameters
        JSONObject jsonBody = new JSONObject();

        try {

            jsonBody.put("category_id", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a JsonObject response from the provided URL
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Try to get response
                        try {

                            // Check if articles exist
                            if (!response.getString("count").toString().equals("0")) {

                                // Get all ids of viewed articles decoded to json array
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                // Viewed ids are stored as a JSON array string, and "[]" is used
                                // when none are stored.
                                JSONArray ids_array = new JSONArray(sp.getString("articles_ids_viewed", "[]"));

                                String id = null;
                                Integer ic = 0;
                                Integer ir = 0;
                                JSONObject jsonObj = new JSONObject(response.toString());

                                // Get number of all articles
                                Log.wtf("Total articles", jsonObj.getString("count"));
                                // "count" has to be an integer string no larger than the
                                // "articles" array. Otherwise getJSONObject(i) or parsing throws,
                                // and nothing is stored.
                                Integer total = Integer.valueOf(jsonObj.getString("count"));

                                for (int i = 0; i < Integer.parseInt(jsonObj.getString("count")); i++) {

                                    id = jsonObj.getJSONArray("articles").getJSONObject(i).getString("id");

                                    // Compare article ids with the viewed ids in array
                                    for (int ii = 0; ii < ids_array.length(); ii++) {

                                        if (ids_array.getString(ii).equals(id)) {
                                            ic++;
                                        }
                                    }
                                }

                                // Finally get unviewed articles and show the number
                                ir = total - ic;

                                Log.wtf("Total viewed articles", String.valueOf(ic));
                                Log.wtf("Total unviewed articles", String.valueOf(ir));

                                SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor editor = sp2.edit();
                                // For example, a count of 5 with 2 of those ids in the viewed list
                                // stores "3". A count of "0" stores "0" below.
                                editor.putString("unviewed", String.valueOf(ir));
                                editor.commit();

                            } else {
                                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("unviewed", "0").commit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Request failures are only logged, and "unviewed" keeps whatever it held.
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String creds = String.format("%s:%s", SecurePreferences.getStringValue(getBaseContext(), "api_username", ""), SecurePreferences.getStringValue(getBaseContext(), "api_password", ""));
                // NO_WRAP keeps the Base64 text on one line for the header.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue queue = AppDelegate.getRequestQueue();
        queue.add(request);

    }

    /**
     * Without the fine-location permission, this only requests it with code 3, which
     * onRequestPermissionsResult matches, once per launch. With the permission, a GPS listener
     * replaces the previous one if the GPS provider is enabled.
     */
    public void getGPSPermissions() {

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (askedPermission == 0) {
                askedPermission = 1;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, 3);
            }

        } else {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (locationListenerGps != null) {
                locationManager.removeUpdates(locationListenerGps);
            }

            locationListenerGps = new LocationListener() {

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor edit = SP.edit();

                @Override

                public void onLocationChanged(Location location) {

                    // Only fixes with a reported accuracy above 0 and under 20 metres are stored.
                    // getAccuracy returns 0 when the fix has no accuracy.
                    Double accuracy = Double.valueOf(location.getAccuracy());

                    // Store only accurate fixes
                    if (accuracy != 0 && accuracy < 20) {
                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());

                        edit.putString("longitude", longitude.toString());
                        edit.putString("latitude", latitude.toString());
                        edit.putString("gps_source", "GPS");
                        // The poll's next getString sees these values straight away, even before
                        // they reach disk.
                        edit.apply();
                    }

                }


                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String s) {
                }

            };

            if (gps_enabled) {
                // Updates come every 3000 ms with no minimum distance, so a device that is not
                // moving still reports.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListenerGps);
            }

            if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 0, locationListenerNetwork);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 3:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        // Denied with no rationale to show means the system will not ask again, so
                        // the dialog points to settings and closes after 4000 ms.
                        if (!shouldShowRequestPermissionRationale(permission)) {
                            final AlertDialog dlg = new AlertDialog.Builder(this).create();
                            dlg.setTitle(getResources().getString(R.string.need_permissions));
                            dlg.setMessage(getResources().getString(R.string.need_permissions_go_to_settings));
                            dlg.setIcon(R.drawable.user_not_found);
                            dlg.show();

                            // Auto close dialog
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // The dialog can outlive the activity, which finishes at 5000
                                    // ms, so dismiss is wrapped in a try.
                                    try {dlg.dismiss();} catch (Exception e) {e.printStackTrace();}
                                }
                            }, 4000);
                        }
                    }
                }
        }
    }
}
