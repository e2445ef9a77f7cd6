/*
 * Waiting screen for one accepted call. onCreateView fills in the driver's name, the arrival
 * estimate and the avatar from the arguments, then opens a Pusher connection and binds a
 * driver-arrived listener. It also makes the phone icon dial the driver. When an event matches the
 * stored call ID, the listener replaces this fragment with DriverArrivedActivity, passing the
 * driver data from the event plus this screen's estimate. onDestroy closes the connection, so
 * events stop once the screen is gone.
 */
package gr.cytaza.safebackhomedrivers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown once the customer has accepted the responding driver. It shows the driver and the
 * estimated arrival, and waits for the driver-arrived event for this call, then hands over to
 * DriverArrivedActivity.
 */
public class DriverApprovedActivity extends MyFragment {

    /**
     * All come from the arguments; CustomerCallIDtoCheck is what each incoming event's call ID is
     * compared against.
     */
    String CustomerCallIDtoCheck, DriverID, DriverName, DriverMobile, EstimatedArrival;
    /**
     * Created in onCreateView and disconnected in onDestroy.
     */
    Pusher pusher;
    Channel channel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_driver_approved, container, false);
        TextView driver_name = (TextView) rootView.findViewById(R.id.driver_name);
        TextView estimated_arrival = (TextView) rootView.findViewById(R.id.estimated_arrival);
        ImageView driver_avatar = (ImageView) rootView.findViewById(R.id.driver_avatar);
        ImageView driver_mobile = (ImageView) rootView.findViewById(R.id.driver_mobile);
        driver_avatar.setImageResource(R.drawable.avatar);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.wtf("MY LOG", "Bundle Not null");
            // Each key missing from a present bundle becomes "0"; with no bundle at all these
            // fields stay null.
            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            DriverMobile = bundle.getString("DriverMobile", "0");
            EstimatedArrival = bundle.getString("EstimatedArrival", "0");
            driver_name.setText(DriverName);
            // The estimate is a whole number of minutes, and parseInt throws on anything else. For
            // example, "5" uses the plural word, "1" the singular, and "0" or a negative value
            // shows the under-a-minute text.
            if (Integer.parseInt(EstimatedArrival) > 1)
                estimated_arrival.setText(String.format(getResources().getString(R.string.code_estimated_arrival), EstimatedArrival, getResources().getString(R.string.code_minutes)));
            else if (Integer.parseInt(EstimatedArrival) == 1)
                estimated_arrival.setText(String.format(getResources().getString(R.string.code_estimated_arrival), EstimatedArrival, getResources().getString(R.string.code_minute)));
            else
                estimated_arrival.setText(getResources().getString(R.string.code_estimated_wait_under_minute));
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The avatar address is built from api_url and the driver ID; for example, ID 42 gives
            // api_url + "/images/users/user_42.png".
            new DownloadImageTask(driver_avatar).execute(api_url + "/images/users/user_" + DriverID + ".png");
        }

        PusherOptions options = new PusherOptions();
        // The eu cluster is the default; pusherHost replaces it with a host and port only when
        // pusher_host is set.
        options.setCluster("eu");
        AppDelegate.pusherHost(options);
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        pusher.connect();
        channel = pusher.subscribe("events");
        // Every driver-arrived event on "events" arrives here, so the handler filters by call ID.
        channel.bind("driver-arrived", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Log.wtf("MY LOG", "onEvent data: " + data);
                try {
                    // The expected payload is a driver object with id, firstname, lastname and
                    // mobile, plus a customer_call object with id. Any missing key throws a
                    // JSONException, and the event is dropped by the outer catch.
                    JSONObject obj = new JSONObject(data);
                    JSONObject driver = obj.getJSONObject("driver");
                    JSONObject customer_call = obj.getJSONObject("customer_call");
                    String driverid = driver.getString("id");
                    // Shown as first name, a space, then last name.
                    String drivername = driver.getString("firstname") + " " + driver.getString("lastname");
                    String drivermobile = driver.getString("mobile");
                    String customercallid = customer_call.getString("id");
                    // Events for other calls on the shared channel fall through and are ignored.
                    if (customercallid.equals(CustomerCallIDtoCheck)) {
                        try {
                            hideMenuItems();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            DriverArrivedActivity myFragment = new DriverArrivedActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", customercallid);
                            bundle.putString("DriverID", driverid);
                            bundle.putString("DriverName", drivername);
                            bundle.putString("DriverMobile", drivermobile);
                            // The estimate is carried over from this screen's arguments, because
                            // the event does not include one.
                            bundle.putString("EstimatedArrival", EstimatedArrival);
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
                // Without CALL_PHONE, this tap only requests the permission, with request code 10,
                // and places no call; a later tap after the permission is granted does dial.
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
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in onCreateView
        pusher.disconnect();
        super.onDestroy();
    }
}
