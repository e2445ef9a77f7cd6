/*
 * Runs the driver's map screen, choosing its content from a status code that getMapStatus polls
 * from default shared preferences: "21" shows open calls as markers and a carousel, reloaded on
 * each Pusher add-call or remove-call event, and "22" shows the current customer with, by
 * sub-status, the drive to pickup ("222", "223") or the running trip ("225"). Repeating work runs
 * as self-rescheduling Handler callbacks gated by flag fields, which onDestroy clears. The map
 * field is set only in onMapReady. Each server call is a Volley JSON POST under the stored api_url
 * with Basic credentials, and updateCall and updateParking move the screen on from the returned
 * call.
 */
package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.PolyUtil;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MyFragment implements OnMapReadyCallback {

    //PUSHER VARIABLES
    Pusher pusher;
    /**
     * Set by setPusher once status "21" is handled; holds the "events" subscription whose add-call
     * and remove-call bindings reload the call list.
     */
    Channel channel;

    /**
     * Read from preferences in onCreateView, with "0" as the default. startTrip and
     * updateTripPolyline take a parameter of the same name, which shadows this field inside them.
     */
    String CustomerCallID;

    /**
     * "1" while the customer banner sits at its laid-out position and "0" while it is slid left;
     * each tap on the avatar picks the animation from this value and then flips it.
     */
    String isBannerOpen = "1";
    /**
     * Copy of the stored "response_value", taken on each getMapStatus pass; "0" means no status
     * yet and keeps the 500 ms poll going.
     */
    String response_value = "0";
    /**
     * Copy of the stored "response_value_sub", consulted only when response_value is "22".
     */
    String response_value_sub = "0";
    /**
     * Coordinates kept as text from preferences; "0" in either one is treated as no known position
     * throughout this class, so a true 0 degree value reads the same way. EndLat and EndLng are
     * set only by goToMyLocation.
     */
    String MyLat, MyLng, EndLat, EndLng;

    /**
     * Null until onMapReady runs with the fine location permission granted; every drawing method
     * here uses it.
     */
    GoogleMap map;
    /**
     * marker ends up holding the trip's end marker after startTrip; driverMarker is the car marker
     * of the trip loop, removed and re-added on each tick.
     */
    Marker marker, driverMarker;
    /**
     * Trip loop state: driver_position is the position read on the current tick (null when none),
     * previous_driver_position the last position added to the trip path.
     */
    LatLng driver_position, previous_driver_position;

    /**
     * "1" keeps the trip loop in updateTripPolyline rescheduling; set there and cleared only by
     * onDestroy.
     */
    String update_trip = "0";
    /**
     * Turns "1" on the first DriverToCustomer call that has a driver position, so getEstimations
     * asks for the pickup route only once per screen.
     */
    String driverToCustomerDraw = "0";
    /**
     * While "1", myInitialPosition keeps retrying to centre on the first position. Cleared once it
     * has centred, once showCalls frames calls, when a pickup or trip state is shown, and in
     * onDestroy.
     */
    String initial_position = "1";
    /**
     * "1" while the pickup view is active; both the 5 s DriverToCustomer loop and the 60 s
     * count10minutes check reschedule only while it holds. Cleared when a status "5" reply starts
     * the trip, and in onDestroy.
     */
    String driver_to_customer = "0";
    /**
     * Arrival time as "yyyy-MM-dd HH:mm:ss" text, taken from the stored open call or from
     * updateCall's reply and parsed by count10minutes.
     */
    String driver_arrived_time = "0";
    String MyAddress;
    String EndAddress;

    Handler handler;
    Runnable runnable;

    /**
     * Pickup markers in the same order as the calls in showCalls, so index n here, CallsObject[n]
     * and the carousel position modulo the call count all refer to the same call.
     */
    List<Marker> markers = new ArrayList<Marker>();

    /**
     * Id of the open call, set while handling state "22"; onActivityResult posts the parking
     * result against it.
     */
    String CallID;

    /**
     * 1 while getMapStatus may run another pass; a handled status or onDestroy sets it to 0, and
     * each pass checks it on entry.
     */
    int getMapStatus = 1;

    Integer EstimatedDuration;
    Integer EstimatedDistance;
    Integer EstimatedCost;

    /**
     * Places client built in onCreateView, connected in onResume and disconnected in onDestroy.
     */
    private GoogleApiClient mClient;

    int PLACE_PICKER_REQUEST;

    List<Calls> calls = new ArrayList<Calls>();

    /**
     * Receives the start and end point on each startTrip call.
     */
    ArrayList markerPoints = new ArrayList();
    String PolylineData;
    /**
     * Encoded route from the driver to the pickup point, stored by getEstimations; null until that
     * reply arrives, and DriverToCustomer redraws from it after each map.clear().
     */
    String PolylineDataDriverToCustomer;

    /**
     * Last call list parsed by showCalls from the stored "CallsTable".
     */
    JSONObject calls_json;
    /**
     * Last geofence set parsed by drawGeofences.
     */
    JSONObject geofences_json;

    // Obtain the FirebaseAnalytics instance.
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the view and starts three independent timers: the 2 s re-centre, the getMapStatus
     * poll and the 1.5 s automatic banner tap. Map drawing waits for getMapAsync to deliver
     * onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_map, container, false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Both status keys are reset to "0" before polling starts, so getMapStatus waits for a
        // freshly stored status instead of acting at once on a value stored earlier.
        SharedPreferences.Editor editor = SP.edit();
        editor.putString("response_value", "0");
        editor.putString("response_value_sub", "0");
        editor.apply();

        getGPSPermissions();

        // Read now so onMapReady can aim the camera; "0" means no position is stored yet.
        MyLat = SP.getString("latitude","0");
        MyLng = SP.getString("longitude","0");

        // Re-centres on the stored fix 2 s later, on top of onMapReady's own camera move. It is
        // skipped while no fix is stored ("0") or no map is set up.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(map != null && !MyLat.equals("0") && !MyLng.equals("0")){
                    LatLng latLng = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
                }
            }
        }, 2000);

        getCallsStatus(SP.getString("UserID","0"));

        CustomerCallID = SP.getString("CustomerCallID","0");

        // Starts the status poll, which queues another pass every 500 ms until a status is
        // handled.
        try {
            getMapStatus(v);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onMapReady is delivered later; until then map is null.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_support);
        mapFragment.getMapAsync(this);

        PLACE_PICKER_REQUEST = 1;

        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        final LinearLayout banner = (LinearLayout) v.findViewById(R.id.banner);
        banner.setBackgroundColor(Color.parseColor("#C5000000"));

        LinearLayout bottom_banner = (LinearLayout) v.findViewById(R.id.bottom_banner);

        final Button btn_set_parking = (Button) v.findViewById(R.id.btn_set_parking);

        btn_set_parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for 1.5 s so a double tap cannot launch two MoveMarker screens; request
                // code 2222 is matched in onActivityResult.
                btn_set_parking.setEnabled(false);
                btn_set_parking.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn_set_parking.setEnabled(true);
                    }
                }, 1500);

                Intent intent = new Intent(getActivity(), MoveMarker.class);
                startActivityForResult(intent, 2222);
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen width in pixels, used to size the banner's slide.
        final int width = displaymetrics.widthPixels;

        final ImageView edit_avatar_banner = (ImageView) v.findViewById(R.id.edit_avatar_banner);

        edit_avatar_banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBannerOpen.equals("1")) {
                    // Slides the banner left by the screen width less 172 px, so a 172 px strip
                    // stays on screen; on a 1080 px wide screen translationX becomes -908.
                    ObjectAnimator slide = ObjectAnimator.ofFloat(banner, "translationX", -width + 172);
                    slide.setDuration(500);
                    slide.start();
                    isBannerOpen = "0";
                } else {
                    // Returns the banner to its laid-out position.
                    ObjectAnimator slide = ObjectAnimator.ofFloat(banner, "translationX", 0f);
                    slide.setDuration(500);
                    slide.start();
                    isBannerOpen = "1";
                }
            }
        });

        // Because isBannerOpen starts at "1", this automatic tap slides the banner closed 1.5 s
        // after the view is built.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                edit_avatar_banner.performClick();
            }
        }, 1500);

        // Built here but connected only in onResume, which runs after this method.
        mClient = new GoogleApiClient.Builder(getContext())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        mClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mClient.disconnect();

        // Ends the trip recording, pickup, no-show and initial position loops and the
        // getMapStatus poll at their next tick. The loops check these flags before doing any work.
        update_trip = "0";
        driver_to_customer = "0";
        initial_position = "0";

        // pusher is set only once status "21" has been handled, so it can still be null here.
        if (pusher != null) {
            pusher.disconnect();
        }

        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Makes getMapStatus return at once on its next pass, including passes already queued.
        getMapStatus = 0;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without fine location the screen is replaced by UserActivity and map stays null;
        // setMyLocationEnabled below needs this permission.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.content_fragment, new UserActivity());
            ft.commit();
        } else {

            map = googleMap;
            // With no stored position both strings are "0", so the camera first aims at (0, 0) and
            // myInitialPosition re-aims once a position is stored.
            LatLng latLng = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));

            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);

            map.setMyLocationEnabled(true);
            // Shows the blue location dot but hides the built-in centre button.
            map.getUiSettings().setMyLocationButtonEnabled(false);

            Log.wtf("MY LOG", "MyLat: " + MyLat);
            Log.wtf("MY LOG", "MyLng: " + MyLng);
            if (MyLat.equals("0") || MyLng.equals("0")) {
                myInitialPosition(getContext());
            }

            Bundle m_args = getArguments();

            // Arguments carrying a chosen place are applied only while no status has been handled
            // yet.
            if (m_args != null && getMapStatus == 1) {
                String MyLocationLabel = m_args.getString("MyLocationLabel", "-");
                String MyLocationLat = m_args.getString("MyLocationLat", "0");
                String MyLocationLng = m_args.getString("MyLocationLng", "0");

                try {
                    goToMyLocation(MyLocationLat, MyLocationLng, MyLocationLabel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

            // First drawing of the geofences; each later map.clear() in this class is followed by
            // another drawGeofences call.
            drawGeofences();
        }
    }

    /**
     * Draws the stored geofence areas. Called when the map is ready and again after each
     * map.clear().
     */
    public void drawGeofences() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Stored JSON with a "count" and a "geofences" array of points carrying station_id, lat
        // and lng; the points of one station must be consecutive. The default "0" is not a JSON
        // object, so the constructor throws and nothing is drawn.
        String polygon_points = SP.getString("Geofences","0").toString();

        try {
            String last_station_id = "";
            geofences_json = new JSONObject(polygon_points);

            // Points of the station being collected are the indices from start_point_it up to, but
            // not including, end_point_it; end_point_it equals n during each pass.
            int end_point_it = 0;
            int start_point_it = 0;

            // Example with stations A, A, A, B, B: at n = 3 the station changes, so points 0 to 2
            // form A's polygon and start_point_it moves to 3; at n = 4, the last point, the array
            // gets one extra slot, point 3 fills slot 0 in the loop and point 4 is added after it.
            for(int n=0;n<Integer.parseInt(geofences_json.getString("count"));n++) {

                String station_id = geofences_json.getJSONArray("geofences").getJSONObject(n).getString("station_id");

                if(last_station_id.equals("")) {
                    last_station_id = station_id;
                }

                // A new station or the last point closes the polygon collected so far
                if(!station_id.equals(last_station_id) || n == Integer.parseInt(geofences_json.getString("count"))-1) {

                    Double minLat = 99.9;
                    Double minLng = 99.9;
                    Double maxLat = 0.0;
                    Double maxLng = 0.0;

                    // Number of points already collected for the station being closed.
                    int metrites = end_point_it - start_point_it;

                    LatLng[] factory_polygon_poins = new LatLng[metrites];

                    // On the last point one more slot is needed, because end_point_it has not yet
                    // been advanced past it.
                    if(n == Integer.parseInt(geofences_json.getString("count"))-1) {
                        factory_polygon_poins = new LatLng[metrites+1];
                    }

                    for(int k=start_point_it; k<end_point_it; k++) {
                        String geofence_point_lat = geofences_json.getJSONArray("geofences").getJSONObject(k).getString("lat");
                        String geofence_point_lng = geofences_json.getJSONArray("geofences").getJSONObject(k).getString("lng");

                        if(Double.parseDouble(geofence_point_lat) < minLat) {
                            minLat = Double.parseDouble(geofence_point_lat);
                        }
                        if(Double.parseDouble(geofence_point_lng) < minLng) {
                            minLng = Double.parseDouble(geofence_point_lng);
                        }
                        if(Double.parseDouble(geofence_point_lat) > maxLat) {
                            maxLat = Double.parseDouble(geofence_point_lat);
                        }
                        if(Double.parseDouble(geofence_point_lng) > maxLng) {
                            maxLng = Double.parseDouble(geofence_point_lng);
                        }

                        factory_polygon_poins[k-start_point_it] = new LatLng(Double.parseDouble(geofence_point_lat), Double.parseDouble(geofence_point_lng));
                    }

                    last_station_id = station_id;
                    start_point_it = end_point_it;

                    // Adds the last point itself, which now sits at start_point_it because
                    // start_point_it was just set to end_point_it.
                    if(n == Integer.parseInt(geofences_json.getString("count"))-1) {
                        String geofence_point_lat = geofences_json.getJSONArray("geofences").getJSONObject(start_point_it).getString("lat");
                        String geofence_point_lng = geofences_json.getJSONArray("geofences").getJSONObject(start_point_it).getString("lng");

                        if(Double.parseDouble(geofence_point_lat) < minLat) {
                            minLat = Double.parseDouble(geofence_point_lat);
                        }
                        if(Double.parseDouble(geofence_point_lng) < minLng) {
                            minLng = Double.parseDouble(geofence_point_lng);
                        }
                        if(Double.parseDouble(geofence_point_lat) > maxLat) {
                            maxLat = Double.parseDouble(geofence_point_lat);
                        }
                        if(Double.parseDouble(geofence_point_lng) > maxLng) {
                            maxLng = Double.parseDouble(geofence_point_lng);
                        }

                        factory_polygon_poins[metrites] = new LatLng(Double.parseDouble(geofence_point_lat), Double.parseDouble(geofence_point_lng));
                    }


                    // Dashed outline: 30 px dashes separated by 20 px gaps.
                    PatternItem GAP = new Gap(20);
                    PatternItem DASH = new Dash(30);
                    List<PatternItem> areaPattern = Arrays.asList(DASH, GAP);

                    map.addPolygon(new PolygonOptions()
                            .add(factory_polygon_poins)
                            .strokeColor(0x7541BA7C)
                            .strokeWidth(5)
                            .strokePattern(areaPattern)
                            .fillColor(0x1341BA7C));
                }

                // Advanced after the check, so on a station change point n is not part of the
                // polygon just drawn and starts the next one.
                end_point_it++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One pass of the status poll. "0" and unknown values queue another pass in 500 ms, while "21"
     * and the "22" sub-states "222", "223" and "225" set up their view and set getMapStatus to 0.
     */
    public void getMapStatus(final View v) {
        if(getMapStatus == 1) {
            Log.wtf("MY LOG","getMapStatus");

            try {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                Log.wtf("MY LOG","response_value: "+SP.getString("response_value","0"));
                Log.wtf("MY LOG","response_value_sub: "+SP.getString("response_value_sub","0"));
                // These copies drive the branches below; an exception while reading leaves the
                // previous copies in place.
                response_value = SP.getString("response_value","0");
                response_value_sub = SP.getString("response_value_sub","0");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(response_value.equals("0")) {
                // The queued pass checks the flag again, so one queued before onDestroy does
                // nothing.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if(getMapStatus == 1) {
                                getMapStatus(v);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } else if(response_value.equals("21")) {
                Log.wtf("MY LOG","if 21");
                Log.wtf("MY LOG","Driver can reply to a call");

                //GET CALLS
                getCalls(v);

                // Calls were requested once just above; from here on, list changes arrive through
                // the Pusher events bound in setPusher.
                setPusher(v);

                // Stops polling, so this state is set up only once per screen.
                getMapStatus = 0;
            } else if(response_value.equals("22")) {
                Log.wtf("MY LOG","if 22");

                LinearLayout banner = (LinearLayout) v.findViewById(R.id.banner);
                banner.setVisibility(View.VISIBLE);

                try {
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Both stored values are JSON arrays whose first element is used: the open
                    // call and its customer. If either is missing, the "0" default makes JSONArray
                    // throw, the catch below skips the rest of this block, and the sub-status
                    // handling still runs.
                    JSONArray customer_calls_response_json = new JSONArray(SP.getString("response_open_call","0"));
                    JSONObject driver = customer_calls_response_json.getJSONObject(0);

                    JSONArray customer_response_json = new JSONArray(SP.getString("response_open_call_customer","0"));
                    JSONObject customer = customer_response_json.getJSONObject(0);

                    String customer_id = customer.getString("id");
                    String customer_name = customer.getString("firstname")+" "+customer.getString("lastname");
                    final String customer_mobile = customer.getString("mobile");

                    String driver_id = driver.getString("id");
                    // Keeps the text before the first comma, so "Main Street 5, Town" shows as
                    // "Main Street 5".
                    String driver_address = driver.getString("start_address").split("\\,")[0];

                    // CallID is later used by onActivityResult; driver_arrived_time feeds
                    // count10minutes.
                    CallID = driver.getString("id");
                    driver_arrived_time = driver.getString("driver_arrived");

                    TextView name = (TextView) v.findViewById(R.id.name);
                    name.setText(customer_name);

                    TextView adress = (TextView) v.findViewById(R.id.adress);
                    adress.setText(driver_address);

                    ImageView edit_avatar_banner = (ImageView) v.findViewById(R.id.edit_avatar_banner);
                    String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    // Avatar address is api_url + "/images/users/user_" + customer id + ".png";
                    // DownloadImageTask receives the view to fill.
                    new DownloadImageTask(edit_avatar_banner).execute(api_url + "/images/users/user_" + customer_id + ".png");

                    ImageView call_icon = (ImageView) v.findViewById(R.id.call_icon);
                    call_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + customer_mobile));
                            // ACTION_CALL dials directly and needs CALL_PHONE; without it only the
                            // permission request with code 10 happens and the driver has to tap
                            // again.
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CALL_PHONE}, 10);
                            } else {
                                try {
                                    startActivity(intent);
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    Button btn_arrived = (Button) v.findViewById(R.id.btn_arrived);

                    btn_arrived.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The call id is read again from preferences at tap time instead of
                            // reusing CallID.
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                JSONArray customer_calls_response_json = new JSONArray(SP.getString("response_open_call","0"));
                                JSONObject driver = customer_calls_response_json.getJSONObject(0);
                                String call_id = driver.getString("id");

                                // Status "3"; a successful reply swaps this button for the start
                                // trip button.
                                updateCall(v, call_id, "3");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Button btn_start_trip = (Button) v.findViewById(R.id.btn_start_trip);

                    btn_start_trip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                JSONArray customer_calls_response_json = new JSONArray(SP.getString("response_open_call","0"));
                                JSONObject driver = customer_calls_response_json.getJSONObject(0);
                                String call_id = driver.getString("id");

                                String userid = SP.getString("UserID","");

                                Bundle bundle = new Bundle();
                                bundle.putString("driver_id", userid);
                                bundle.putString("customer_call_id", call_id);
                                // Logged before the request is sent, so the event is recorded even
                                // if the update fails.
                                mFirebaseAnalytics.logEvent("trip_started", bundle);

                                updateCall(v, call_id, "5");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Button btn_not_showed = (Button) v.findViewById(R.id.btn_not_showed);

                    btn_not_showed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                JSONArray customer_calls_response_json = new JSONArray(SP.getString("response_open_call","0"));
                                JSONObject driver = customer_calls_response_json.getJSONObject(0);
                                String call_id = driver.getString("id");

                                String userid = SP.getString("UserID","");

                                Bundle bundle = new Bundle();
                                bundle.putString("driver_id", userid);
                                bundle.putString("customer_call_id", call_id);
                                mFirebaseAnalytics.logEvent("trip_customer_did_not_show", bundle);

                                // Status "4" is sent with no_show set; a successful reply reloads
                                // this screen as a new MapActivity.
                                updateCall(v, call_id, "4");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "222" shows the arrived button and "223" shows the start button and starts the
                // 10-minute check; both start the pickup loop below.
                if(response_value_sub.equals("222") || response_value_sub.equals("223")) {
                    Log.wtf("MY LOG","pending");

                    getMapStatus = 0;

                    // Set before count10minutes runs, because its 60 s rescheduling only continues
                    // while this is "1".
                    driver_to_customer = "1";

                    if(response_value_sub.equals("222")) {
                        Button btn_arrived = (Button) v.findViewById(R.id.btn_arrived);
                        btn_arrived.setVisibility(View.VISIBLE);
                    }

                    if(response_value_sub.equals("223")) {
                        Button btn_start_trip = (Button) v.findViewById(R.id.btn_start_trip);
                        btn_start_trip.setVisibility(View.VISIBLE);

                        count10minutes(driver_arrived_time, v);
                    }

                    // Stops myInitialPosition from pulling the camera away from the pickup view.
                    initial_position = "0";

                    final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

                    try {
                        SharedPreferences SPP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        JSONArray customer_calls_response_json = new JSONArray(SPP.getString("response_open_call","0"));
                        JSONObject driver = customer_calls_response_json.getJSONObject(0);
                        final String customer_call_start_lat = driver.getString("start_lat");
                        final String customer_call_start_lng = driver.getString("start_lng");

                        final Handler h = new Handler();

                        // First redraw after 300 ms, then every 5 s with the latest stored
                        // position; the customer's start point is captured once from the stored
                        // call, and the loop ends once driver_to_customer is no longer "1".
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try {
                                    if(driver_to_customer.equals("1")) {
                                        MyLat = SP.getString("latitude","0");
                                        MyLng = SP.getString("longitude","0");

                                        DriverToCustomer(MyLat,MyLng,customer_call_start_lat,customer_call_start_lng);
                                        h.postDelayed(this, 5000);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Trip already running: the stored call supplies the route and the trip path
                // recorded so far to startTrip.
                if(response_value_sub.equals("225")) {
                    Log.wtf("MY LOG","start trip");

                    getMapStatus = 0;

                    initial_position = "0";

                    Button btn_set_parking = (Button) v.findViewById(R.id.btn_set_parking);
                    btn_set_parking.setVisibility(View.VISIBLE);

                    SharedPreferences SPP = PreferenceManager.getDefaultSharedPreferences(getContext());

                    try {
                        JSONArray customer_calls_response_json = new JSONArray(SPP.getString("response_open_call","0"));
                        JSONObject driver = customer_calls_response_json.getJSONObject(0);
                        final String call_id = driver.getString("id");
                        final String start_lat = driver.getString("start_lat");
                        final String start_lng = driver.getString("start_lng");
                        final String end_lat = driver.getString("end_lat");
                        final String end_lng = driver.getString("end_lng");
                        final String polyline = driver.getString("polyline");
                        final String trip_polyline = driver.getString("trip_polyline");

                        startTrip(call_id,start_lat,start_lng,end_lat,end_lng,polyline,trip_polyline);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {

                try {
                    // Looked up through the activity here, unlike the branches above, which use v.
                    LinearLayout banner = (LinearLayout) getActivity().findViewById(R.id.banner);
                    banner.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This queued pass skips the flag check, but getMapStatus checks the flag on
                // entry.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getMapStatus(v);
                    }
                }, 500);

            }
        }

    }

    /**
     * Shows the no-show button once at least 10 whole minutes have passed since
     * driver_arrived_time. It re-checks every 60 s while driver_to_customer is "1", so the checks
     * end once the trip has started or the screen is gone.
     */
    public void count10minutes(final String driver_arrived_time, final View v) {
        Log.wtf("MY LOG","count10minutes()");

        Date current_datetime, driver_arrived_datetime;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // Parsed in the device's default zone, like the current time on the next line.
            driver_arrived_datetime = sdf.parse(driver_arrived_time);
            // The current time is formatted as Europe/Zurich wall-clock text and parsed back the
            // same way as the arrival time, so both are compared as clock readings of that zone.
            current_datetime = StringDateToDate(GetSwissDatetimeAsString());
            Log.wtf("MY LOG","Current: "+current_datetime);
            Log.wtf("MY LOG","Driver Arrival: "+driver_arrived_datetime);

            //Convert Milliseconds to Minutes
            long differenceMilliSeconds = current_datetime.getTime() - driver_arrived_datetime.getTime();
            Integer differenceMinutes = 0;
            // The long division truncates to whole minutes before Math.ceil: arrival 12:00:00 and
            // now 12:09:59 is 599000 ms, giving 9 and keeping the button hidden; at 12:10:00 it
            // gives 10 and the button shows.
            differenceMinutes = (int) Math.ceil((differenceMilliSeconds / 60 / 1000));

            if(differenceMinutes >= 10) {
                Button btn_not_showed = (Button) v.findViewById(R.id.btn_not_showed);
                btn_not_showed.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Rescheduled even after a parse failure; this method only ever shows the button, never
        // hides it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if(driver_to_customer.equals("1")) {
                        count10minutes(driver_arrived_time, v);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 60000);

    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default zone; returns null when the text does
     * not match.
     */
    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            dateToReturn = dateFormat.parse(StrDate);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    /**
     * Current time in UTC, formatted with the same pattern.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Current time as Europe/Zurich wall-clock text in the same pattern; count10minutes compares
     * it with the server's arrival time.
     */
    public static String GetSwissDatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        final String swissTime = sdf.format(new Date());

        return swissTime;
    }

    /**
     * Posts the final status with the parking point chosen in MoveMarker; a reply with a non-zero
     * count moves the screen to ReceiptActivity for this call. onActivityResult passes status "7".
     */
    public void updateParking(final View v, final String call_id, String call_status, final String park_lat, final String park_lng, final String park_address) {
        Log.wtf("MY LOG","updateParking");

        // Modal dialog for the request; both listeners dismiss it before any other check.
        final ProgressDialog progress = ProgressDialog.show(v.getContext(), v.getResources().getString(R.string.code_loading), v.getResources().getString(R.string.code_please_wait));

        // Same edit endpoint as updateCall, keyed by the call id in the path.
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/edit/" + call_id;
        JSONObject jsonBody = new JSONObject();

        JsonObjectRequest jsObjectRequest;

        try {
            jsonBody.put("status", call_status);
            jsonBody.put("park_lat", park_lat);
            jsonBody.put("park_lng", park_lng);
            jsonBody.put("park_address", park_address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String userid = SP.getString("UserID","");

        Bundle bundle = new Bundle();
        bundle.putString("driver_id", userid);
        bundle.putString("customer_call_id", call_id);
        // Logged before sending, so it is recorded whether or not the server accepts the update.
        mFirebaseAnalytics.logEvent("trip_completed", bundle);

        Log.wtf("MY LOG","updateParking jsonBody: "+jsonBody.toString());

        jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // Nothing to show once the screen has been left
                if (!isAdded()) {
                    return;
                }

                Log.wtf("MY LOG", "updateParking response: " + response.toString());
                try {
                    // A "count" of "0" means nothing was updated, and the screen stays as it is.
                    if (!response.getString("count").toString().equals("0")) {

                        hideMenuItems();

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        ReceiptActivity receipt_activity = new ReceiptActivity();
                        Bundle args = new Bundle();
                        args.putString("CustomerCallID", call_id);
                        receipt_activity.setArguments(args);
                        ft.replace(R.id.content_fragment, receipt_activity);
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
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                String creds = String.format("%s:%s", api_username, api_password);
                // NO_WRAP keeps the encoded credentials on one line; the default flags would end
                // them with a newline, which a header value cannot contain.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // 20 s timeout and zero retries, so Volley never sends this status POST a second time.
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjectRequest);

    }

    /**
     * Posts a new status for the call and sets up the screen from the status in the reply, not the
     * one sent: "3" shows the waiting buttons, "5" starts the trip view and "4" reloads the
     * screen.
     */
    public void updateCall(final View v, final String call_id, String call_status) {
        Log.wtf("MY LOG", "updateCall");

        // Dismissed by either listener.
        final ProgressDialog progress = ProgressDialog.show(v.getContext(), v.getResources().getString(R.string.code_loading), v.getResources().getString(R.string.code_please_wait));

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/edit/" + call_id;
        JSONObject jsonBody = new JSONObject();

        JsonObjectRequest jsObjectRequest;

        try {
            if (call_status.equals("4")) {
                jsonBody.put("no_show", true);
            }
            jsonBody.put("status", call_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // Nothing to show once the screen has been left
                if (!isAdded()) {
                    return;
                }

                try {
                    if(!response.getString("count").toString().equals("0")) {
                        String call_status = response.getJSONArray("customer_calls").getJSONObject(0).getString("status");
                        // Refreshed from each reply, so the 10-minute check counts from the
                        // arrival time the server holds.
                        driver_arrived_time = response.getJSONArray("customer_calls").getJSONObject(0).getString("driver_arrived");

                        // Arrived: the start button replaces the arrived one and the no-show check
                        // starts; that check keeps repeating only while driver_to_customer is "1",
                        // which states "222" and "223" set.
                        if(call_status.equals("3")) {
                            Button btn_arrived = (Button) v.findViewById(R.id.btn_arrived);
                            btn_arrived.setVisibility(View.GONE);

                            Button btn_start_trip = (Button) v.findViewById(R.id.btn_start_trip);
                            btn_start_trip.setVisibility(View.VISIBLE);

                            //Call count10minutes() and show-hide not showed button
                            count10minutes(driver_arrived_time, v);

                            Button btn_set_parking = (Button) v.findViewById(R.id.btn_set_parking);
                            btn_set_parking.setVisibility(View.GONE);
                        }

                        // Trip started: pickup buttons hide, the parking button shows and the map
                        // switches to the trip view built from the call data in the reply.
                        if(call_status.equals("5")) {
                            Button btn_arrived = (Button) v.findViewById(R.id.btn_arrived);
                            btn_arrived.setVisibility(View.GONE);

                            Button btn_start_trip = (Button) v.findViewById(R.id.btn_start_trip);
                            btn_start_trip.setVisibility(View.GONE);

                            Button not_showed = (Button) v.findViewById(R.id.btn_not_showed);
                            not_showed.setVisibility(View.GONE);

                            Button btn_set_parking = (Button) v.findViewById(R.id.btn_set_parking);
                            btn_set_parking.setVisibility(View.VISIBLE);

                            final String call_id = response.getJSONArray("customer_calls").getJSONObject(0).getString("id");
                            final String start_lat = response.getJSONArray("customer_calls").getJSONObject(0).getString("start_lat");
                            final String start_lng = response.getJSONArray("customer_calls").getJSONObject(0).getString("start_lng");
                            final String end_lat = response.getJSONArray("customer_calls").getJSONObject(0).getString("end_lat");
                            final String end_lng = response.getJSONArray("customer_calls").getJSONObject(0).getString("end_lng");
                            final String polyline = response.getJSONArray("customer_calls").getJSONObject(0).getString("polyline");
                            final String trip_polyline = response.getJSONArray("customer_calls").getJSONObject(0).getString("trip_polyline");

                            // Ends the pickup redraw loop and the no-show check before startTrip
                            // clears the map, so their next tick does not draw the pickup view
                            // over the trip.
                            driver_to_customer = "0";

                            startTrip(call_id, start_lat, start_lng, end_lat, end_lng, polyline, trip_polyline);
                        }

                        if (call_status.equals("4")) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            // A fresh MapActivity starts again from status polling.
                            ft.replace(R.id.content_fragment, new MapActivity());
                            ft.commit();
                        }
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
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String api_username = SecurePreferences.getStringValue(getContext(),"api_username","");
                String api_password = SecurePreferences.getStringValue(getContext(),"api_password","");

                String creds = String.format("%s:%s",api_username,api_password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // No retries, as in updateParking.
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjectRequest);

    }

    /**
     * Searches calls with status "1", stores the whole reply as "CallsTable" and lets showCalls
     * draw it; the no-calls banner shows only when "count" is "0". Runs once for state "21" and
     * again on each Pusher event.
     */
    public void getCalls(final View v) {
        Log.wtf("MY LOG","getCalls");

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/search";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("status", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjectRequest;

        jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Nothing to show once the screen has been left
                if (!isAdded()) {
                    return;
                }
                try {
                    if(!response.getString("count").toString().equals("0")) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        // Stored even when empty, so showCalls clears the previous markers and
                        // carousel.
                        editor.putString("CallsTable",response.toString());
                        editor.apply();

                        showCalls(v);

                        View no_calls_banner = v.findViewById(R.id.no_calls_banner);
                        no_calls_banner.setVisibility(View.GONE);
                    } else {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = SP.edit();
                        editor.putString("CallsTable",response.toString());
                        editor.apply();

                        showCalls(v);

                        View no_calls_banner = v.findViewById(R.id.no_calls_banner);
                        no_calls_banner.setVisibility(View.VISIBLE);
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
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String api_username = SecurePreferences.getStringValue(getContext(),"api_username","");
                String api_password = SecurePreferences.getStringValue(getContext(),"api_password","");

                String creds = String.format("%s:%s",api_username,api_password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjectRequest);
    }

    /**
     * Rebuilds the call view from the stored "CallsTable": one marker per call on a cleared map,
     * one carousel page per call and a camera framing all pickups. Any parse or map error is only
     * logged and leaves the view as far as it got.
     */
    public void showCalls(View v) {
        Log.wtf("MY LOG","showCalls");
        try {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String call_response = SP.getString("CallsTable","0");
            Log.wtf("MY LOG","CallsTable: "+call_response);

            calls_json = new JSONObject(call_response);

            // Sized from "count", which has to match the length of "customer_calls".
            Utils.LibraryObject CallsObject[] = new Utils.LibraryObject[Integer.parseInt(calls_json.getString("count"))];

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            CameraUpdate cu;

            // Clears the map, then redraws the geofence areas under the calls.
            map.clear();
            drawGeofences();

            // Emptied together with map.clear(), keeping marker indices aligned with CallsObject.
            markers.clear();

            int calls_count = Integer.parseInt(calls_json.getString("count"));
            if(calls_count > 0) {
                for(int n=0;n<calls_count;n++) {
                    String call_id = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("id");
                    Integer customer_id = calls_json.getJSONArray("customer_calls").getJSONObject(n).getInt("customer_id");
                    String customer_complete_name = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("customer_name");
                    String created_at = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("created_at");
                    String estimated_duration = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("estimated_duration");
                    String estimated_distance = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("estimated_distance");
                    String start_address = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("start_address");
                    String end_address = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("end_address");
                    String start_lat = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("start_lat");
                    String start_lng = calls_json.getJSONArray("customer_calls").getJSONObject(n).getString("start_lng");

                    LatLng pick_up = new LatLng(Double.parseDouble(start_lat), Double.parseDouble(start_lng));
                    // Pickup point of each call, drawn with the enlarged car bitmap until the
                    // carousel setup below swaps the icon.
                    Marker pick_up_marker = map.addMarker(new MarkerOptions()
                            .position(pick_up)
                            .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_car", 72, 126))));

                    boundsBuilder.include(pick_up_marker.getPosition());

                    markers.add(pick_up_marker);

                    // Same index as the marker just added.
                    CallsObject[n] = new Utils.LibraryObject(call_id, customer_id, customer_complete_name, created_at, start_address, end_address, estimated_duration, estimated_distance);
                }
            } else {
                // No calls: the camera moves to the stored position at zoom 15 when one exists.
                String GPS_lat = SP.getString("latitude","0");
                String GPS_lng = SP.getString("longitude","0");

                if(!GPS_lat.equals("0") && !GPS_lng.equals("0")) {
                    LatLng latLng = new LatLng(Double.parseDouble(GPS_lat), Double.parseDouble(GPS_lng));
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
                }
            }

            if(Integer.parseInt(calls_json.getString("count")) > 0) {
                HorizontalInfiniteCycleViewPager hicvp = (HorizontalInfiniteCycleViewPager) v.findViewById(R.id.hicvp);

                hicvp.setAdapter(new HorizontalPagerAdapter(getContext(), false, CallsObject));
                hicvp.setScrollDuration(500);
                hicvp.setMediumScaled(true);
                hicvp.setMaxPageScale(0.8F);
                hicvp.setMinPageScale(0.5F);
                hicvp.setCenterPageScaleOffset(30.0F);
                hicvp.setMinPageScaleOffset(5.0F);

                // Replaces the listener of the previous list, whose call count is out of date
                hicvp.clearOnPageChangeListeners();
                hicvp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        try {
                            // Positions from the looping carousel are reduced modulo the call
                            // count; with 3 calls, position 7 highlights the marker at index 1.
                            int position_in_array = position % calls_count;

                            for (int n = 0; n < calls_count; n++) {
                                if(n != position_in_array) {
                                    // The selected call gets marker_start and all others
                                    // marker_car.
                                    markers.get(n).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_car));
                                } else {
                                    markers.get(n).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                hicvp.notifyDataSetChanged();

                // Replaces the enlarged big_marker_car bitmaps with marker_car until a page is
                // selected.
                for (int n=0;n<calls_count;n++) {
                    markers.get(n).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_car));
                }

            } else {
                HorizontalInfiniteCycleViewPager hicvp = (HorizontalInfiniteCycleViewPager) v.findViewById(R.id.hicvp);

                hicvp.setAdapter(new HorizontalPagerAdapter(getContext(), false, null));
                hicvp.notifyDataSetChanged();

                // Centres on MyLat and MyLng without animation; with "0" values this is (0, 0).
                LatLng latLng = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }

            LatLngBounds bounds = boundsBuilder.build();

            // Padding is 30% of the width, for example 324 px on a 1080 px screen.
            int width_pixels = getResources().getDisplayMetrics().widthPixels;
            int height_pixels = getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width_pixels * 0.30); // offset from edges of the map 30% of screen width

            if(Integer.parseInt(calls_json.getString("count")) > 0) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width_pixels, height_pixels, padding);
                map.animateCamera(cu, 2000, null);
                // Stops myInitialPosition from moving the camera off the framed calls.
                initial_position = "0";
            }

            Log.wtf("MY LOG","LIBRARIES: "+ CallsObject.toString());
            Log.wtf("MY LOG","LIBRARIES count: "+ CallsObject.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the map to the trip view: start and end markers framed together, the planned route
     * in red and the driven path in cyan starting at the pickup point, then hands that path to
     * updateTripPolyline, which extends it every 5 s and sends new points once 20 s have
     * accumulated.
     */
    public void startTrip(String CustomerCallID, String start_lat, String start_lng, String end_lat, String end_lng, String polyline, String trip_polyline) {

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        CameraUpdate cu;

        map.clear();
        drawGeofences();
        // The trip loop draws its own car marker, so the built-in location dot is turned off.
        map.setMyLocationEnabled(false);

        LatLng start = new LatLng(Double.parseDouble(start_lat), Double.parseDouble(start_lng));
        marker = map.addMarker(new MarkerOptions()
                .position(start)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_start", 72, 126))));
        markerPoints.add(start);

        boundsBuilder.include(marker.getPosition());

        LatLng end = new LatLng(Double.parseDouble(end_lat), Double.parseDouble(end_lng));
        marker = map.addMarker(new MarkerOptions()
                .position(end)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker", 72, 126))));
        markerPoints.add(end);

        boundsBuilder.include(marker.getPosition());

        LatLngBounds bounds = boundsBuilder.build();

        int width_pixels = getResources().getDisplayMetrics().widthPixels;
        int height_pixels = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width_pixels * 0.30); // offset from edges of the map 30% of screen width

        cu = CameraUpdateFactory.newLatLngBounds(bounds, width_pixels, height_pixels, padding);
        map.animateCamera(cu, 2000, null);

        // polyline is the planned route in the encoded polyline format that PolyUtil decodes.
        List<LatLng> path = PolyUtil.decode(polyline);
        // Get back the mutable Polyline
        Polyline route_polyline = map.addPolyline(new PolylineOptions()
                .addAll(path)
                .color(Color.parseColor("#fb2626"))
                .width(10));

        List trip_path = new ArrayList();
        PolylineOptions polylineOptions = new PolylineOptions();

        // The driven path starts at the pickup point, ahead of any recorded points.
        trip_path.add(start);

        // trip_polyline holds the path already recorded for this call; when it is absent, empty or
        // the text "null", the path holds only the pickup point.
        if(trip_polyline != null && !trip_polyline.isEmpty() && !trip_polyline.equals("null")) {
            List<LatLng> trip_polyline_decode = PolyUtil.decode(trip_polyline);
            trip_path.addAll(trip_polyline_decode);
        }

        Polyline trip_polyline_create = map.addPolyline(polylineOptions.addAll(trip_path)
                .color(Color.parseColor("#4cbccf"))
                .width(10));

        trip_polyline_create.setPoints(trip_path);

        Log.wtf("MY LOG","trip_path: "+trip_path.toString());
        Log.wtf("MY LOG","trip_polyline: "+trip_polyline_create.toString());

        // The list and polyline passed here are the ones the loop keeps appending to.
        updateTripPolyline(CustomerCallID, 5, 20, trip_path, trip_polyline_create);

    }

    /**
     * Looks up the drawable by name at run time and scales it to width by height pixels without
     * filtering; every caller here uses 72 by 126.
     */
    public Bitmap resizeBitmap(String drawableName, int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Runs the trip loop: every checkInterval seconds it reads the stored position, redraws the
     * car marker, follows it with the camera and, for a changed position, extends the path and
     * polyline and queues the point in locations_to_send. Once the time since the last successful
     * send reaches sendInterval and the network is up, it posts the queue.
     */
    public void updateTripPolyline(String CustomerCallID, Integer checkInterval, Integer sendInterval, List trip_path, Polyline trip_polyline) {
        update_trip = "1";

        List locations_to_send = new ArrayList();

        // One-element arrays act as mutable holders the anonymous Runnable can change, since it
        // can only capture effectively final locals; compare counts seconds since the last
        // successful send.
        final Integer[] compare = {0};

        locations_to_send.clear();

        // Text log of every position read, with its gps_source; it is never reset, so each send
        // carries everything logged since the loop began.
        final String[] locations_with_source = {""};

        try {
            final Handler h = new Handler();

            // First tick after 100 ms, then every checkInterval seconds while update_trip is "1".
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    if(update_trip.equals("1")) {

                        if(driver_position != null) {
                            driver_position = null;
                        }

                        // Starting from (0, 0) makes the first real position count as a change.
                        if(previous_driver_position == null) {
                            previous_driver_position = new LatLng(0.0, 0.0);
                        }

                        if(driverMarker != null) {
                            // The old car marker is removed on every tick, so with no stored
                            // position the car stays off the map until one arrives.
                            driverMarker.remove();
                        }

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        //GET GPS LOCATION
                        final String MyLat = SP.getString("latitude","0");
                        final String MyLng = SP.getString("longitude","0");
                        final String gps_source = SP.getString("gps_source","-");

                        if(!MyLat.equals("0") && !MyLng.equals("0")) {

                            driver_position = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));

                            locations_with_source[0] += "lat: "+ Double.parseDouble(MyLat) +" lng: "+Double.parseDouble(MyLng)+" source: "+gps_source+", ";

                            driverMarker = map.addMarker(new MarkerOptions()
                                    .position(driver_position)
                                    .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_car", 72, 126))));

                            Log.wtf("MY LOG","driver_position: "+driver_position.toString());

                            CameraPosition cameraPosition = new CameraPosition.Builder().target(driver_position).zoom(15).build();
                            // The camera follows the car on every tick that has a position, even
                            // when it has not moved.
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                            // LatLng compares by value, so a position equal to the last one adds
                            // nothing to the path or queue.
                            if(!previous_driver_position.equals(driver_position)) {
                                previous_driver_position = driver_position;

                                trip_path.add(driver_position);

                                trip_polyline.setPoints(trip_path);

                                // Each queued point becomes a [lat, lng] pair; the JSONArray below
                                // turns the list into [[lat, lng], ...].
                                Double pos[] = {driver_position.latitude, driver_position.longitude};
                                List<Double> latlng = new ArrayList<>(Arrays.asList(pos));

                                locations_to_send.add(latlng);

                                Log.wtf("MY LOG", "locations_to_send: "+String.valueOf(locations_to_send));
                            }

                        }

                        // Trace with checkInterval 5 and sendInterval 20: compare is 5, 10, 15, 20
                        // on the first four ticks, so the first send comes on the fourth; if it
                        // fails or the network is down, compare keeps growing and each later tick
                        // tries again with the larger queue.
                        compare[0] = compare[0] + checkInterval;

                        if(compare[0] >= sendInterval && isNetworkAvailable()) {
                            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_calls/edit/" + CustomerCallID;
                            JSONObject jsonBody = new JSONObject();

                            JSONArray jsonArray = new JSONArray(locations_to_send);

                            try {
                                jsonBody.put("trip_polyline_coords", jsonArray);
                                jsonBody.put("locations_with_source", locations_with_source[0]);
                                Log.wtf("MY LOG", "jsonBody: "+jsonBody.toString());
                            } catch (JSONException e) {
                                Log.wtf("MY LOG", "JSONException: "+e.toString());
                                e.printStackTrace();
                            }

                            JsonObjectRequest jsObjectRequest;

                            jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    Log.wtf("MY LOG", "response: "+response.toString());

                                    try {
                                        if(!response.getString("count").toString().equals("0")) {
                                            Log.wtf("MY LOG", "COORDINATES SENT");
                                            // The queue is cleared and the count restarted only on
                                            // a reply with a non-zero count.
                                            locations_to_send.clear();
                                            compare[0] = 0;
                                        }
                                    } catch (JSONException e) {
                                        Log.wtf("MY LOG", "JSONException: "+e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Log.wtf("MY LOG", "VolleyError: "+error.toString());

                                    error.printStackTrace();
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<String, String>();

                                    String api_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                                    String api_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                                    String creds = String.format("%s:%s", api_username, api_password);
                                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                                    params.put("Content-Type", "application/json");
                                    params.put("Authorization", auth);


                                    return params;
                                }
                            };

                            jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            AppDelegate.getRequestQueue().add(jsObjectRequest);
                        }

                        // Not reached once update_trip is cleared, which ends the loop.
                        h.postDelayed(this, checkInterval * 1000);
                    }

                }
            }, 100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Redraws the pickup view on each 5 s tick: cleared map, geofences, the customer's start
     * marker and, with a known position, the driver marker. The first call with a position asks
     * for the route and frames both; later calls draw the cached route and follow the driver;
     * without a position the camera frames the customer alone.
     */
    public void DriverToCustomer(String driver_lat, String driver_lng, String customer_lat, String customer_lng) {

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        CameraUpdate cu;

        map.clear();
        drawGeofences();
        // The driver marker below takes the place of the built-in location dot.
        map.setMyLocationEnabled(false);

        LatLng customer = new LatLng(Double.parseDouble(customer_lat), Double.parseDouble(customer_lng));
        Marker customer_marker = map.addMarker(new MarkerOptions()
                .position(customer)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_start", 72, 126))));

        boundsBuilder.include(customer_marker.getPosition());

        if(!driver_lat.equals("0") && !driver_lng.equals("0")) {
            LatLng driver = new LatLng(Double.parseDouble(driver_lat), Double.parseDouble(driver_lng));
            Marker driverTmpMarker = map.addMarker(new MarkerOptions()
                    .position(driver)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap("big_marker_car", 72, 126))));

            boundsBuilder.include(driverTmpMarker.getPosition());
        }

        LatLngBounds bounds = boundsBuilder.build();

        int width_pixels = getResources().getDisplayMetrics().widthPixels;
        int height_pixels = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width_pixels * 0.30); // offset from edges of the map 30% of screen width

        if(driverToCustomerDraw.equals("0") && !driver_lat.equals("0") && !driver_lng.equals("0")) {
            driverToCustomerDraw = "1";

            // The reply draws the route itself and caches it in PolylineDataDriverToCustomer for
            // later redraws.
            getEstimations(driver_lat,driver_lng,customer_lat,customer_lng);

            cu = CameraUpdateFactory.newLatLngBounds(bounds, width_pixels, height_pixels, padding);
            map.animateCamera(cu, 2000, null);
        } else if(driverToCustomerDraw.equals("1") && !driver_lat.equals("0") && !driver_lng.equals("0")) {
            // Uses the route cached by getEstimations. Until that response has arrived the field
            // is still unset, and only the driver is followed.
            if(PolylineDataDriverToCustomer != null) {
                List<LatLng> path = PolyUtil.decode(PolylineDataDriverToCustomer);
                Polyline polyline = map.addPolyline(new PolylineOptions()
                        .addAll(path)
                        .color(Color.parseColor("#000000"))
                        .width(10));
            }

            LatLng latLng = new LatLng(Double.parseDouble(driver_lat), Double.parseDouble(driver_lng));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        } else {
            cu = CameraUpdateFactory.newLatLngBounds(bounds, width_pixels, height_pixels, padding);
            map.animateCamera(cu, 2000, null);
        }
    }

    /**
     * Asks the estimations endpoint for a route between two points; a reply with a non-zero count
     * stores its encoded polyline and draws it in black at once.
     */
    public void getEstimations(String start_lat, String start_lng, String end_lat, String end_lng) {

        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/estimations";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("start_lat", start_lat.toString());
            jsonBody.put("start_lng", start_lng.toString());
            jsonBody.put("end_lat", end_lat.toString());
            jsonBody.put("end_lng", end_lng.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjectRequest;

        jsObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(!response.getString("count").toString().equals("0")) {
                        PolylineDataDriverToCustomer = response.getJSONObject("estimations").getString("polyline");

                        List<LatLng> path = PolyUtil.decode(PolylineDataDriverToCustomer);
                        Polyline polyline = map.addPolyline(new PolylineOptions()
                                .addAll(path)
                                .color(Color.parseColor("#000000"))
                                .width(10));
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
                Map<String, String> params = new HashMap<>();

                String api_username = SecurePreferences.getStringValue(getContext(),"api_username","");
                String api_password = SecurePreferences.getStringValue(getContext(),"api_password","");

                String creds = String.format("%s:%s",api_username,api_password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // No retry policy is set here, so Volley's default applies, unlike the other requests in
        // this class.
        AppDelegate.getRequestQueue().add(jsObjectRequest);
    }

    /**
     * Stores the place passed in the fragment arguments as the destination and writes its label
     * into the destination field; the camera is not moved.
     */
    public void goToMyLocation(String place_lat, String place_lng, String place) {
        LatLng latLng = new LatLng(Double.parseDouble(place_lat), Double.parseDouble(place_lng));

        Log.wtf("MY LOG","Google Place: "+place);
        Log.wtf("MY LOG","Google Address: "+place);
        Log.wtf("MY LOG","Google Latitude: "+latLng.latitude);
        Log.wtf("MY LOG","Google Longitude: "+latLng.longitude);

        EndLat = String.valueOf(latLng.latitude);
        EndLng = String.valueOf(latLng.longitude);

        // Found through the activity, not through this fragment's view.
        EditText edit_text_destination = (EditText) getActivity().findViewById(R.id.btn_select_destination);
        edit_text_destination.setText(place);
    }

    /**
     * Retries every second, first after 100 ms, until a position is stored, then centres on it
     * once at zoom 16 and clears initial_position; any other code clearing the flag ends the
     * retries as well.
     */
    public void myInitialPosition(final Context current_context) {

        Log.wtf("MY LOG","myInitialPosition");

        final Handler h = new Handler();

        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.wtf("MY LOG","myInitialPosition run");
                try
                {
                    if(initial_position.equals("1")) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(current_context);

                        MyLat = SP.getString("latitude","0");
                        MyLng = SP.getString("longitude","0");

                        Log.wtf("MY LOG","MyLat: "+MyLat);
                        Log.wtf("MY LOG","MyLng: "+MyLng);

                        if(!MyLat.equals("0") && !MyLng.equals("0")) {
                            LatLng latLng = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                            initial_position = "0";
                        } else {
                            h.postDelayed(this, 1000);
                        }
                    }
                }
                catch (Error e)
                {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Connects to Pusher on the "eu" cluster, with host options applied by AppDelegate.pusherHost,
     * and subscribes to the "events" channel. Both bound events only log their payload and reload
     * the full list through getCalls; onDestroy disconnects the client.
     */
    public void setPusher(final View v) {

        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        AppDelegate.pusherHost(options);
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        pusher.connect();
        channel = pusher.subscribe("events");
        channel.bind("remove-call", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, String data) {
                Log.wtf("MY LOG", "onEvent data: " + data);

                try {
                    getCalls(v);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        channel.bind("add-call", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, String data) {
                Log.wtf("MY LOG", "onEvent data: " + data);

                try {
                    getCalls(v);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Receives the parking point from the MoveMarker screen started with request 2222; latitude,
     * longitude and address arrive as text extras and are posted with status "7" for CallID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            String latitude = data.getStringExtra("latitude");
            String longitude = data.getStringExtra("longitude");
            String address = data.getStringExtra("address");

            Log.wtf("MY LOG","Move Marker Google Address: "+address);
            Log.wtf("MY LOG","Move Marker Google Latitude: "+latitude);
            Log.wtf("MY LOG","Move Marker Google Longitude: "+longitude);

            //Update call status
            View v = getView();

            // getView() supplies the view for the dialog and resources, since the one built in
            // onCreateView is not kept.
            updateParking(v, CallID, "7", latitude, longitude, address);
        }
    }

}
