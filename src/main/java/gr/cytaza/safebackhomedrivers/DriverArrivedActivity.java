/*
 * Shows the assigned driver's name and avatar once the driver has arrived, then waits for the trip
 * to begin. onCreateView reads the call and driver details from the fragment arguments, loads the
 * avatar from the API server, opens a Pusher connection and listens for "trip-started" events on
 * the shared "events" channel. When an event names this fragment's customer call, the fragment
 * replaces itself with TripStrartedActivity and passes the driver and trip details on. The phone
 * icon dials the driver once the CALL_PHONE permission is granted, and onDestroy closes the
 * connection.
 */
package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverArrivedActivity extends MyFragment {

    TextView estimated_wait;
    long minutes = 0;
    Integer int_minutes = 0;
    /**
     * Filled from the fragment arguments, each falling back to "0" when its key is absent;
     * CustomerCallIDtoCheck is the call ID that incoming events are compared against.
     */
    String DriverName, DriverID, CustomerCallIDtoCheck, DriverMobile, EstimatedArrival;
    /**
     * Kept as fields so that onDestroy can disconnect the connection opened in onCreateView.
     */
    Pusher pusher;
    Channel channel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_driver_arrived, container, false);
        TextView driver_name = (TextView) rootView.findViewById(R.id.driver_name);
        estimated_wait = (TextView) rootView.findViewById(R.id.estimated_wait);
        ImageView driver_avatar = (ImageView) rootView.findViewById(R.id.driver_avatar);
        ImageView driver_mobile = (ImageView) rootView.findViewById(R.id.driver_mobile);
        driver_avatar.setImageResource(R.drawable.avatar);
        Bundle bundle = this.getArguments();
        // Without arguments the name stays blank, no avatar is downloaded and
        // CustomerCallIDtoCheck stays null, so no trip-started event can match below.
        if (bundle != null) {
            Log.wtf("MY LOG", "Bundle Not null");
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID","0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            DriverMobile = bundle.getString("DriverMobile", "0");
            EstimatedArrival = bundle.getString("EstimatedArrival", "0");
            driver_name.setText(DriverName);
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The avatar URL is built from the stored API base URL and the driver ID; for example,
            // driver ID "7" gives api_url + "/images/users/user_7.png".
            new DownloadImageTask(driver_avatar).execute(api_url + "/images/users/user_" + DriverID + ".png");
        }

        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        // AppDelegate.pusherHost adjusts the options before the client is constructed, so the
        // client is created with the final settings.
        AppDelegate.pusherHost(options);
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        pusher.connect();
        // Every customer call shares this one channel, so the listener has to filter events by
        // call ID.
        channel = pusher.subscribe("events");
        channel.bind("trip-started", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Log.wtf("MY LOG", "onEvent data: " + data);
                try {
                    // The payload must hold "driver" and "customer_call" objects with every key
                    // read below; a missing key throws JSONException, which is printed, and the
                    // event is ignored.
                    JSONObject obj = new JSONObject(data);
                    JSONObject driver = obj.getJSONObject("driver");
                    JSONObject customer_call = obj.getJSONObject("customer_call");
                    String driverid = driver.getString("id");
                    String drivername = driver.getString("firstname") + " " + driver.getString("lastname");
                    String drivermobile = driver.getString("mobile");
                    String customercallid = customer_call.getString("id");
                    String estimatedduration = customer_call.getString("estimated_duration");
                    String destination = customer_call.getString("end_address");
                    // Only the event for this fragment's own call moves the screen on; events for
                    // other calls are dropped.
                    if (customercallid.equals(CustomerCallIDtoCheck)) {
                        try {
                            hideMenuItems();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            TripStrartedActivity myFragment = new TripStrartedActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", customercallid);
                            bundle.putString("DriverID", driverid);
                            bundle.putString("DriverName", drivername);
                            bundle.putString("DriverMobile", drivermobile);
                            bundle.putString("EstimatedDuration", estimatedduration);
                            bundle.putString("Destination", destination);
                            myFragment.setArguments(bundle);
                            ft.replace(R.id.content_fragment, myFragment);
                            ft.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        driver_mobile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + DriverMobile));
                // If CALL_PHONE is not yet granted, this tap only requests it with request code
                // 10; the call intent is started only in the granted branch.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            10);
                } else {
                    try {
                        startActivity(intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Always shows the fixed arrival message; the EstimatedArrival value read from the
        // arguments is not displayed.
        estimated_wait.setText(getResources().getString(R.string.code_driver_arrived));
        return rootView;
    }

    /**
     * Parses text in "yyyy-MM-dd HH:mm:ss" form and returns null, after printing the
     * ParseException, when the text does not match, so callers must check for null.
     */
    public static Date StringDateToDate(String StrDate) {
        Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToReturn;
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
        // Closes the connection opened in onCreateView
        pusher.disconnect();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * True only when an active network exists and reports itself connected; a null active network,
     * as in airplane mode, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
