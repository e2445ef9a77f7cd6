/*
 * Base fragment for the driver app's screens, built around the navigation drawer and a set of
 * values kept in the default SharedPreferences. On creation, onCreate resets the rental id, sets
 * the newsletter title from the stored unread count, starts push notifications, and refreshes the
 * stored user profile. It then shows or hides drawer items by whether a UserID is stored, checks
 * whether the user is blocked, reloads the geofence cache, and checks the drawer item whose name
 * matches the runtime class. Each server call is a Volley JSON request to the base URL in
 * SecurePreferences "api_url", sent with a Basic auth header, queued on AppDelegate's queue, and
 * answered later by writing preference keys. Location tracking runs only after a caller invokes
 * getGPSPermissions, and onDestroy stops it.
 */
package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared by every instance of this class and its subclasses, so the last
 * write from any instance wins.
 */
public class MyFragment extends Fragment {

    public static View view;
    public TextView connectionStatus;
    public TextView connectionStatusN;
    public TextView connectionStatus2;
    public TextView connectionStatusN2;

    Handler    infoHandler;

    /**
     * Hold the listeners that getGPSPermissions registered, so a later call or onDestroy can
     * unregister them. Both are assigned in the same branch, so a null GPS listener means neither
     * is registered.
     */
    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;

    float LOCATION_REFRESH_DISTANCE = 5;
    long LOCATION_REFRESH_TIME = 5000;
    /**
     * Snapshots of provider state taken on the last getGPSPermissions call made with permission
     * granted. They decide which providers get a listener.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;

    /**
     * Two-letter language code of the device locale, such as "en". It is set in onCreate and
     * refreshed in onConfigurationChanged.
     */
    public static String sDefSystemLanguage;

    /**
     * Posts {"category_id":2} to /api/articles and counts how many returned article ids appear in
     * the stored "articles_ids_viewed" list. It saves the difference as "unviewed" and, if
     * positive, appends it to the newsletter drawer title. The reply is handled asynchronously, so
     * "unviewed" changes some time after this returns.
     */
    public void checkUnread(){

        String APIURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/articles";
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("category_id", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, APIURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // count is compared as a string. When it is "0", "unviewed" becomes "0" and
                    // the menu title is not touched. The count is stored through the app's context,
                    // since the screen may be gone by the time the reply comes.
                    if (!response.getString("count").toString().equals("0")){

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
                        // The viewed ids are kept as a JSON array string and compared as strings.
                        // When the key is missing, "[]" parses to an empty array and every
                        // returned article counts as unviewed.
                        JSONArray articles_ids_viewed = new JSONArray(SP.getString("articles_ids_viewed", "[]"));

                        Integer total_viewed_articles = 0;
                        Integer total_articles = 0;
                        Integer total_unviewed_articles = 0;
                        JSONObject JO = new JSONObject(response.toString());

                        Log.wtf("Total articles", JO.getString("count"));
                        total_articles = Integer.valueOf(JO.getString("count"));
                        // The loop bound is the server's count, not the length of the articles
                        // array. A count larger than the array makes getJSONObject throw
                        // JSONException, which the catch below logs, and then nothing is saved.
                        for(int e=0; e<Integer.parseInt(JO.getString("count")); e++){
                            String article_id = JO.getJSONArray("articles").getJSONObject(e).getString("id");
                            // Every matching entry adds one, so an id stored twice in the viewed
                            // list counts twice.
                            for(int y=0; y<articles_ids_viewed.length(); y++){
                                if (articles_ids_viewed.getString(y).equals(article_id)){
                                    total_viewed_articles++;
                                }
                            }
                        }
                        // Example: count "5" with ids 1 to 5 and viewed ["2","4","9"] gives 2
                        // viewed and 3 unviewed, so the title becomes the menu_newsletter string
                        // followed by " (3)".
                        total_unviewed_articles = total_articles - total_viewed_articles;
                        Log.wtf("Total viewed articles", String.valueOf(total_viewed_articles));
                        Log.wtf("Total unviewed articles", String.valueOf(total_unviewed_articles));

                        SharedPreferences.Editor SPEdit = SP.edit();
                        SPEdit.putString("unviewed", String.valueOf(total_unviewed_articles));
                        // commit writes synchronously, so the saved count is on disk before the
                        // title is changed below.
                        SPEdit.commit();

                        // The title is only set here, never reset, and only while the screen is
                        // shown. A zero count keeps whatever title is showing until onCreate sets
                        // it again from the saved value.
                        if (total_unviewed_articles>0 && getActivity() != null){
                            NavigationView mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                            Menu menu = mNavigationView.getMenu();
                            MenuItem menuNewsletter = menu.findItem(R.id.nav_newsletter);
                            menuNewsletter.setTitle(getResources().getString(R.string.menu_newsletter) + " (" + total_unviewed_articles + ")");
                        }
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).edit().putString("unviewed", "0").commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            // Runs on each send, so the credentials are read fresh from SecurePreferences, joined
            // as user:password, and Base64 encoded without line breaks. For example, user "a" and
            // password "b" give "Basic YTpi".
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s",
                        SecurePreferences.getStringValue(getContext(), "api_username", ""),
                        SecurePreferences.getStringValue(getContext(), "api_password", ""));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        // No retry policy is set, so Volley's default timeout and retries apply. The other
        // requests here use a 20-second timeout with no retry.
        AppDelegate.getRequestQueue().add(sr);
    }

    /**
     * If fine location is not granted, this asks for it with request code 3, which
     * onRequestPermissionsResult handles. Otherwise it registers a listener on each enabled
     * provider; the listeners store accepted fixes as strings under "latitude", "longitude" and
     * "gps_source". A grant does not start updates by itself, so this must be called again after
     * the user allows access.
     */
    public void getGPSPermissions(){

        Log.wtf("MY LOG", "getGPSPermissions");

        // Permissions
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }else {
            // Check Location Service Enabled
            LocationManager locationManagerGps = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            LocationManager locationManagerNetwork = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Provider state is read once per call. A provider switched on later gets no listener
            // until this method runs again.
            gps_enabled = locationManagerGps.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManagerNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Replaces the listeners of an earlier call
            if (locationListenerGps != null) {
                locationManagerGps.removeUpdates(locationListenerGps);
                locationManagerNetwork.removeUpdates(locationListenerNetwork);
            }
            // Network Listener
            locationListenerNetwork = new LocationListener() {
                // The preferences and editor are taken once, when the listener is created, so a
                // context must be attached then. Every fix reuses this same editor.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor SPEdit = SP.edit();
                @Override
                public void onLocationChanged(Location location) {
                    float accuracy = location.getAccuracy();
                    Log.wtf("NETWORK", "===============================================");
                    Log.wtf("NETWORK Accurancy", String.valueOf(accuracy));
                    Log.wtf("NETWORK Lat", String.valueOf(location.getLatitude()));
                    Log.wtf("NETWORK Lng", String.valueOf(location.getLongitude()));
                    // getAccuracy returns 0 when a fix has no accuracy, so 0 is rejected along
                    // with any radius of 15 m or more. For example, 12.5 is stored and 15.0 is
                    // dropped.
                    if (accuracy!=0 && accuracy<15) {
                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());
                        SPEdit.putString("longitude", longitude.toString()).toString();
                        SPEdit.putString("latitude", latitude.toString()).toString();
                        // Both listeners write the same keys. The provider whose fix was accepted
                        // last wins, and "gps_source" records which provider that was.
                        SPEdit.putString("gps_source", "Network").toString();
                        SPEdit.apply();
                    }
                }
                @Override
                public void onProviderDisabled(String provider) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // GPS Listener
            locationListenerGps = new LocationListener() {
                // Captures its own preferences and editor when created, just as the network
                // listener does.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor SPEdit = SP.edit();
                @Override
                public void onLocationChanged(Location location) {
                    float accuracy = location.getAccuracy();
                    Log.wtf("GPS", "===============================================");
                    Log.wtf("GPS Accurancy", String.valueOf(accuracy));
                    Log.wtf("GPS Lat", String.valueOf(location.getLatitude()));
                    Log.wtf("GPS Lng", String.valueOf(location.getLongitude()));
                    // The GPS listener accepts a wider radius, under 20 m, than the network
                    // listener's 15 m.
                    if (accuracy!=0 && accuracy<20) {
                        String longitude = String.valueOf(location.getLongitude());
                        String latitude = String.valueOf(location.getLatitude());
                        SPEdit.putString("longitude", longitude.toString()).toString();
                        SPEdit.putString("latitude", latitude.toString()).toString();
                        SPEdit.putString("gps_source", "GPS").toString();
                        SPEdit.apply();
                    }
                }
                @Override
                public void onProviderDisabled(String provider) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // Check enabled
            if(gps_enabled){
                // A minimum time of 3500 ms with a minimum distance of 0 delivers fixes even when
                // the device has not moved.
                locationManagerGps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 0, locationListenerGps);
            }
            if(network_enabled){
                locationManagerNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3500, 0, locationListenerNetwork);
            }
        }
    }

    /**
     * Fetches /api/users/<UserID>, copies the first user's fields into preferences as User* keys,
     * then fills the profile TextViews found under the given view. The parameter hides the static
     * field of the same name.
     */
    public void getCustomer(View view, String UserID){
        String APIURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/users/" + UserID;
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, APIURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                        // An id of "0" from the server is treated as no user, so nothing is stored
                        // and no view is touched.
                        if (response.getJSONArray("users").getJSONObject(0).getString("id").toString().equals("0")){

                        }else {
                            // getContext is read when the reply arrives. If the fragment is
                            // detached by then, the outer catch logs the failure and nothing is
                            // written.
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor SPEdit = SP.edit();
                            SPEdit.putString("UserID", response.getJSONArray("users").getJSONObject(0).getString("id").toString());
                            SPEdit.putString("UserFirstname", response.getJSONArray("users").getJSONObject(0).getString("firstname"));
                            SPEdit.putString("UserLastname", response.getJSONArray("users").getJSONObject(0).getString("lastname"));
                            SPEdit.putString("UserStripeId", response.getJSONArray("users").getJSONObject(0).getString("stripe_customer_id"));
                            SPEdit.putString("UserEmail", response.getJSONArray("users").getJSONObject(0).getString("email"));
                            SPEdit.putString("UserMobile", response.getJSONArray("users").getJSONObject(0).getString("mobile"));
                            SPEdit.putString("UserAddress", response.getJSONArray("users").getJSONObject(0).getString("address"));
                            SPEdit.putString("UserLanguage", response.getJSONArray("users").getJSONObject(0).getString("language"));
                            SPEdit.putString("UserDisability", response.getJSONArray("users").getJSONObject(0).getString("disabled"));
                            SPEdit.putString("UserMobileVerified", response.getJSONArray("users").getJSONObject(0).getString("mobile_verified").toString());
                            SPEdit.putString("UserCreditCardVerified", response.getJSONArray("users").getJSONObject(0).getString("credit_card_verified").toString());
                            SPEdit.putString("UserAvatar", response.getJSONArray("users").getJSONObject(0).getString("avatar").toString());
                            // apply writes to disk later, but the in-memory values change at once,
                            // so the SP reads below already see the new profile.
                            SPEdit.apply();

                            // This has its own catch so that a null view, such as getView() during
                            // onCreate, or a missing TextView only skips the screen update. The
                            // saved profile stays.
                            try{
                                TextView user_name = (TextView) view.findViewById(R.id.user_fullname);
                                user_name.setText(SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", ""));

                                TextView user_email = (TextView) view.findViewById(R.id.user_email);
                                user_email.setText(SP.getString("UserEmail", ""));

                                TextView user_mobile = (TextView) view.findViewById(R.id.user_mobile);
                                user_mobile.setText(SP.getString("UserMobile", ""));

                                TextView user_address = (TextView) view.findViewById(R.id.user_address);
                                user_address.setText(SP.getString("UserAddress", ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                } catch (Exception e) {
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
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s",
                        SecurePreferences.getStringValue(getContext(), "api_username", ""),
                        SecurePreferences.getStringValue(getContext(), "api_password", ""));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        // 20-second timeout with 0 retries, so each call makes a single attempt.
        sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(sr);
    }

    /**
     * Asynchronously stores the call status of a user under the response_* keys. Callers read
     * those keys later, not from this method.
     */
    public void getCallsStatus(String UserID){

        // "0" means the stored user
        if (UserID.equals("0")){
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            // If no user is stored, the id stays "0" and the request goes to /api/users/status/0.
            UserID = SP.getString("UserID", "0");
        }

        String APIURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/users/status/" + UserID;
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, APIURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A count of "0" leaves any status values stored earlier in place.
                    if (!response.getString("count").toString().equals("0")){
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor SPEdit = SP.edit();
                        SPEdit.putString("response_value", response.getString("response_value"));
                        SPEdit.putString("response_value_sub", response.getString("response_value_sub"));
                        SPEdit.putString("response_open_call", response.getString("response_open_call"));
                        SPEdit.putString("response_open_call_customer", response.getString("response_open_call_customer"));
                        SPEdit.apply();
                    }
                } catch (Exception e) {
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
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s",
                        SecurePreferences.getStringValue(getContext(), "api_username", ""),
                        SecurePreferences.getStringValue(getContext(), "api_password", ""));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(sr);
    }

    /**
     * Scales the red, green and blue channels by p and the alpha channel by a, truncating toward
     * zero. Math.max keeps any result from dropping below 0. Example: 0xFF804020 with p 0.5 and a
     * 1 gives 0xFF402010.
     */
    public static int darkerColor(int v, float p, float a) {
        return Color.argb(Math.max((int) (Color.alpha(v)*a), 0), Math.max((int) (Color.red(v)*p), 0),
                Math.max((int) (Color.green(v)*p), 0), Math.max((int) (Color.blue(v)*p), 0));
    }

    /**
     * Shows map, calls, settings and logout only when a UserID is stored. Report is visible either
     * way. Any failure, such as no activity or a missing menu item, is logged and swallowed.
     */
    public void hideMenuItems(){
        try {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String UserID = SP.getString("UserID", "0");
            NavigationView mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
            Menu menu = mNavigationView.getMenu();
            View headerLayout = mNavigationView.getHeaderView(0);
            if (UserID.equals("0")) {
                menu.findItem(R.id.nav_map).setVisible(false);
                menu.findItem(R.id.nav_calls).setVisible(false);
                menu.findItem(R.id.nav_settings).setVisible(false);
                menu.findItem(R.id.nav_logout).setVisible(false);
                menu.findItem(R.id.nav_report).setVisible(true);
            } else {
                menu.findItem(R.id.nav_map).setVisible(true);
                menu.findItem(R.id.nav_calls).setVisible(true);
                menu.findItem(R.id.nav_settings).setVisible(true);
                menu.findItem(R.id.nav_logout).setVisible(true);
                menu.findItem(R.id.nav_report).setVisible(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects to be attached to an activity whose layout has nav_view. The nav_view lookups below
     * run before any null check, so that view must exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get mobile default language
        sDefSystemLanguage = Locale.getDefault().getLanguage();

        // Read shared preferences of system
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Always set back rental id to -1
        SharedPreferences.Editor SPEdit = SP.edit();
        SPEdit.putString("TheRentalID", "-1");
        SPEdit.commit();

        // Add Unviewed in NEWSLETTER Label
        String unviewed = SP.getString("unviewed", "0");
        // The stored count is parsed as an int. For example, "3" gives the menu_newsletter string
        // followed by " (3)", while "0" or less restores the plain label.
        if (Integer.parseInt(unviewed)>0){
            NavigationView mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
            Menu menu = mNavigationView.getMenu();
            MenuItem menuNewsletter = menu.findItem(R.id.nav_newsletter);
            menuNewsletter.setTitle(getResources().getString(R.string.menu_newsletter) + " (" + unviewed + ")");
        }else{
            NavigationView mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
            Menu menu = mNavigationView.getMenu();
            MenuItem menuNewsletter = menu.findItem(R.id.nav_newsletter);
            menuNewsletter.setTitle(getResources().getString(R.string.menu_newsletter));
        }

        // Notifications
        PushNotifications.start(getContext(), "YOUR_PUSHER_INSTANCE_ID");

        // Check Customer
        String UID = SP.getString("UserID", "0");

        // Check User Data
        try{
            // Only the preferences are updated when the reply arrives. The profile TextViews are
            // filled only if a non-null view is passed.
            getCustomer(getView(), SP.getString("UserID", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hide or not menu items
        try{hideMenuItems();}catch (Exception e){e.printStackTrace();}

        // Check if user is Disabled
        checkDisability();

        getGeofences();

        NavigationView mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        if (mNavigationView!=null){
            LinearLayout headerLayout = (LinearLayout) mNavigationView.getHeaderView(0);
            if (headerLayout!=null){
                ImageView menu_logo = (ImageView) headerLayout.findViewById(R.id.menu_logo);
                // The click listener is attached only when no user was stored at creation. It
                // stays until the fragment is created again, even if a user logs in meanwhile.
                if (UID.equals("0")){
                    menu_logo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                            if (drawer.isDrawerOpen(GravityCompat.START)) {
                                drawer.closeDrawer(GravityCompat.START);
                            }
                            // Hide menu items
                            hideMenuItems();
                            // Closes the drawer, resets the menu items, then swaps the login
                            // fragment into content_fragment with the enter and exit animations.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            LoginActivity loginFragment = new LoginActivity();
                            transaction.replace(R.id.content_fragment, loginFragment);
                            transaction.commit();
                        }
                    });
                }
            }
        }

        // getClass gives the runtime class, for example "class
        // gr.cytaza.safebackhomedrivers.MapActivity", which contains "MapActivity" and checks item
        // 0. The indexes assume the drawer's item order. The else branch needs at least seven
        // items; fewer would throw here, and the catch logs it.
        String fragment_mame = getClass().toString() ;
        try{
            // Mark active item
            if (fragment_mame.contains("MapActivity")){
                mNavigationView.getMenu().getItem(0).setChecked(true);
            } else if (fragment_mame.contains("CallsActivity")){
                mNavigationView.getMenu().getItem(1).setChecked(true);
            } else if (fragment_mame.contains("EditUserActivity")){
                mNavigationView.getMenu().getItem(2).setChecked(true);
            } else if (fragment_mame.contains("NewsletterActivity")){
                mNavigationView.getMenu().getItem(3).setChecked(true);
            } else if (fragment_mame.contains("TermsActivity")){
                mNavigationView.getMenu().getItem(4).setChecked(true);
            } else if (fragment_mame.contains("ReportActivity")){
                mNavigationView.getMenu().getItem(5).setChecked(true);
            }  else{
                mNavigationView.getMenu().getItem(0).setChecked(false);
                mNavigationView.getMenu().getItem(1).setChecked(false);
                mNavigationView.getMenu().getItem(2).setChecked(false);
                mNavigationView.getMenu().getItem(3).setChecked(false);
                mNavigationView.getMenu().getItem(4).setChecked(false);
                mNavigationView.getMenu().getItem(5).setChecked(false);
                mNavigationView.getMenu().getItem(6).setChecked(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the location updates that getGPSPermissions started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the GPS listener is tested because both listeners are assigned together in
        // getGPSPermissions.
        if (locationListenerGps != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);
        }
    }

    /**
     * Keeps sDefSystemLanguage in step with a locale change delivered to this fragment.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Get mobile default language
        sDefSystemLanguage = newConfig.locale.getLanguage();
    }

    /**
     * When connected, posts show_deleted_stations "NO" to /api/geofence and caches the whole reply
     * as a string under "Geofences". A count of "0", an unreadable reply or a request error
     * removes the cache, so readers see either the latest reply or nothing. With no network,
     * nothing is sent and the old cache stays.
     */
    public void getGeofences(){
        if (isNetworkAvailable()){
            String APIURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/geofence";
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("show_deleted_stations", "NO");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, APIURL, parameters, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.wtf("MY LOG", "GEOFENCES: " + response);
                    try {
                        // Any non-"0" count stores the full reply, with its count and the rest of
                        // its body, not just the list.
                        if (!response.getString("count").toString().equals("0")){
                            // Write failures here, such as a detached fragment with no context,
                            // are dropped silently and the previous cache stays.
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor SPEdit = SP.edit();
                                SPEdit.putString("Geofences", response.toString());
                                SPEdit.apply();
                            }catch (Exception e) {
                            }
                        }else{
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
                            SharedPreferences.Editor SPEdit = SP.edit();
                            SPEdit.remove("Geofences");
                            SPEdit.commit();
                        }
                    } catch (JSONException e) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext());
                        SharedPreferences.Editor SPEdit = SP.edit();
                        SPEdit.remove("Geofences");
                        SPEdit.commit();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Catches the case where the fragment is detached and getContext fails, so the
                    // error is still logged below.
                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor SPEdit = SP.edit();
                        SPEdit.remove("Geofences");
                        SPEdit.commit();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    String creds = String.format("%s:%s",
                            SecurePreferences.getStringValue(getContext(), "api_username", ""),
                            SecurePreferences.getStringValue(getContext(), "api_password", ""));
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", auth);
                    return params;
                }
            };
            // One attempt with a 20-second timeout. A timeout lands in the error listener and
            // clears the cache.
            sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppDelegate.getRequestQueue().add(sr);
        }
    }

    /**
     * Acts only when "UserDisability" is "1"; getCustomer stores the server's "disabled" field
     * under that key. It first unsubscribes the push interests, then shows a dialog that cannot be
     * cancelled and whose only button logs out.
     */
    void checkDisability(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (SP.getString("UserDisability", "0").equals("1")){

            // The parent activity context is supplied to the alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            String UserID = SP.getString("UserID", "0");
            // Example: a UserID of "42" drops "safebackhome_42" and "debug-safebackhome_42", plus
            // the shared "safebackhomedrivers" interest.
            PushNotifications.unsubscribe("safebackhome_" + UserID);
            PushNotifications.unsubscribe("debug-safebackhome_" + UserID);
            PushNotifications.unsubscribe("safebackhomedrivers");

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.code_logout),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            logout();
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Set title
            alertDialog.setTitle(getResources().getString(R.string.code_blocked));
            // Set message
            alertDialog.setMessage(getResources().getString(R.string.code_blocked_text));
            // Set icon
            alertDialog.setIcon(R.drawable.user_not_found);
            // Not cancelable, then show
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Signs the driver out and shows the login screen: the blocked driver's dialog button and the
     * drawer's logout item both end here.
     */
    public void logout(){
        // Logout
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor SPEdit = SP.edit();

        // Unsubscribe from notifications
        String UserID = SP.getString("UserID", "0");
        // Unsubscribing comes before UserID is removed, because the interest names are built from
        // it.
        PushNotifications.unsubscribe("safebackhome_" + UserID);
        PushNotifications.unsubscribe("debug-safebackhome_" + UserID);
        PushNotifications.unsubscribe("safebackhomedrivers");

        // The editor applies every removal before any put, whatever the call order. The remove of
        // "PaymentAmount" below is therefore applied first, and the key ends up holding "".
        SPEdit.putString("PaymentAmount", "");
        SPEdit.remove("UserID");
        SPEdit.remove("UserFirstname");
        SPEdit.remove("UserLastname");
        SPEdit.remove("UserStripeId");
        SPEdit.remove("UserEmail");
        SPEdit.remove("UserMobile");
        SPEdit.remove("UserAddress");
        SPEdit.remove("UserLanguage");
        SPEdit.remove("UserDisability");
        SPEdit.remove("UserMobileVerified");
        SPEdit.remove("UserCreditCardVerified");
        SPEdit.remove("UserAvatar");
        SPEdit.remove("RentalsTable");
        SPEdit.remove("PaymentsTable");
        SPEdit.remove("PaymentAmount");
        SPEdit.remove("UserDisability");
        // commit is synchronous, so hideMenuItems reads no UserID, falls back to "0", and hides
        // the member items.
        SPEdit.commit();
        // Hide menu items
        hideMenuItems();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        LoginActivity loginFragment = new LoginActivity();
        transaction.replace(R.id.content_fragment, loginFragment);
        transaction.commit();
    }

    /**
     * True only when an active network exists and reports itself connected. Any exception, such as
     * no context while detached, falls through to the false default.
     */
    public boolean isNetworkAvailable(){
        boolean mobileDataEnabled = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }catch (Exception e){
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * Code 3 matches the request in getGPSPermissions. Only a denied permission for which no
     * rationale should be shown gets a dialog that points the user to settings. Grants do nothing
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            for (int index = 0; index < permissions.length; index++) {
                String permission = permissions[index];
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
                        // Set title
                        dialog.setTitle(getResources().getString(R.string.need_permissions));
                        // Set message
                        dialog.setMessage(getResources().getString(R.string.need_permissions_go_to_settings));
                        // Set icon
                        dialog.setIcon(R.drawable.user_not_found);
                        // Show
                        dialog.show();
                        // Dismiss after a few seconds
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    dialog.dismiss();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 4000);
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds only the target ImageView and no reference to the fragment.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Reads only the first URL. Any failure to open or decode leaves the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result clears the image.
            bmImage.setImageBitmap(result);
        }
    }

}
