/*
 * Shows a started trip's destination and estimated duration from the fragment arguments, then
 * waits on a Pusher channel for that trip to end. onCreateView fills the two text views, connects,
 * subscribes to the "events" channel and binds a "trip-ended" listener that compares each event's
 * customer call id with the one received in the arguments. A matching event replaces the content
 * area with ReceiptActivity for that call. onDestroy closes the connection that onCreateView
 * opened.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation"})
public class TripStrartedActivity extends MyFragment {

    // Kept as fields so onDestroy can disconnect the client built in onCreateView.
    Pusher pusher;
    Channel channel;

    TextView on_your_way, estimated_time;
    // The Pusher listener reads CustomerCallIDtoCheck to pick out events for this trip. Each value
    // defaults to "0" when its key is missing from the arguments.
    String CustomerCallIDtoCheck, DriverID, DriverName, DriverMobile,  EstimatedDuration, Destination;
    Integer int_minutes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_trip_started, container, false);
        on_your_way = (TextView) v.findViewById(R.id.on_your_way);
        estimated_time = (TextView) v.findViewById(R.id.estimated_time);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.wtf("MY LOG", "Bundle Not null");

            CustomerCallIDtoCheck = bundle.getString("CustomerCallID", "0");
            DriverID = bundle.getString("DriverID", "0");
            DriverName = bundle.getString("DriverName", "0");
            DriverMobile = bundle.getString("DriverMobile", "0");
            EstimatedDuration = bundle.getString("EstimatedDuration", "0");
            Destination = bundle.getString("Destination", "0");

            on_your_way.setText(String.format(getResources().getString(R.string.code_on_your_way), Destination));

            // EstimatedDuration must parse as an integer, or this throws NumberFormatException.
            // Values of 60 and up are turned into text by ApiHelper.DurationToText. Below 60,
            // including the "0" default, the estimated time view keeps its layout text.
            if ( Integer.parseInt(EstimatedDuration)  > 60 ) {
                EstimatedDuration = ApiHelper.DurationToText(getActivity(), Integer.valueOf(bundle.getString("EstimatedDuration", "0")));
                estimated_time.setText(String.format(getResources().getString(R.string.code_estimated_duration), EstimatedDuration, getResources().getString(R.string.code_minutes)));
            } else if ( Integer.parseInt(EstimatedDuration) == 60 ) {   //+1 hour
                EstimatedDuration = ApiHelper.DurationToText(getActivity(), Integer.valueOf(bundle.getString("EstimatedDuration", "0")));
                estimated_time.setText(String.format(getResources().getString(R.string.code_estimated_duration), EstimatedDuration, getResources().getString(R.string.code_minute)));

            }

        }

        // The same options object goes through AppDelegate.pusherHost before the client is built,
        // so anything it sets applies to this connection.
        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        AppDelegate.pusherHost(options);

        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options); //PUSHER_APP_KEY

        pusher.connect();
        // Every trip-ended event on the shared "events" channel reaches this fragment, and the
        // listener does the filtering.
        channel = pusher.subscribe("events");

        channel.bind("trip-ended", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Log.wtf("MY LOG", "onEvent data: " + data);

                String customer_call_id = "0";
                try {
                    JSONObject responseObject = new JSONObject(data);

                    // A payload without a customer_call object or its id throws JSONException,
                    // which is printed below, and the event is ignored.
                    customer_call_id = responseObject.getJSONObject("customer_call").getString("id");

                    // getString turns a numeric id such as 42 into "42", so it matches an argument
                    // of "42". Events for other calls have no effect.
                    if( customer_call_id.equals(CustomerCallIDtoCheck) ) {
                        try {
                            //Load ReceiptActivity ..

                            hideMenuItems();

                            // Any failure while building or committing the transaction is caught
                            // and printed, and the current screen stays as it is. For example,
                            // this happens when the fragment is no longer attached.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            ReceiptActivity frag = new ReceiptActivity();
                            Bundle bundle = new Bundle();
                            bundle.putString("CustomerCallID", customer_call_id);
                            frag.setArguments(bundle);
                            transaction.replace(R.id.content_fragment, frag);
                            transaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });


        return v;
    }

    // Parses text in the yyyy-MM-dd HH:mm:ss pattern in the default time zone. Text that does not
    // fit is printed and null is returned, so callers must check for null.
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
        // Closes the connection opened in onCreateView
        pusher.disconnect();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // The result is true only when an active network exists and reports connected. With no
        // active network, getActiveNetworkInfo returns null and the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
