/*
 * Renders each Calls as a list row showing the date without seconds, the first part of each
 * address, a status GIF, the name, and the duration, cost and distance. Tapping a row replaces the
 * content with CarParkingActivity, whose Bundle carries the route and parking coordinates, the
 * polyline, the status and the call id. The three static formatters turn the raw API strings into
 * display text and show "-" for a value of exactly "0".
 */
package gr.cytaza.safebackhomedrivers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class CallsAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list itself, so rows reflect that
     * list's current contents.
     */
    private List<Calls> calls = new ArrayList<>();
    private CallsActivity activity;

    public CallsAdapter(List<Calls> calls, CallsActivity ca) {
        this.calls = calls;
        this.activity = ca;
    }

    public int getCount() {
        return calls.size();
    }

    public Object getItem(int position) {
        return calls.get(position);
    }

    public long getItemId(int position) {
        // The row position is used as the id.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated for every position.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.calls_adapter_item, viewGroup, false);

        // Declared final so the click listener below can read this row's call.
        final Calls item = calls.get(position);

        View the_call = view.findViewById(R.id.the_call);
        the_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                // The Bundle keys here are the names the parking screen reads, and coordinates are
                // passed as the raw strings from the API.
                CarParkingActivity carparkingactivity = new CarParkingActivity();
                Bundle b = new Bundle();
                b.putString("StartLat", item.getStartLat());
                b.putString("StartLng", item.getStartLng());
                b.putString("EndLat", item.getEndLat());
                b.putString("EndLng", item.getEndLng());
                b.putString("Polyline", item.getPolyline());
                b.putString("ParkingLat", item.getParkingLat());
                b.putString("ParkingLng", item.getParkingLng());
                b.putString("Status", item.getStatus());
                b.putString("CallID", item.getID());
                carparkingactivity.setArguments(b);
                ft.replace(R.id.content_fragment, carparkingactivity);
                ft.commit();

            }
        });

        String date = item.getDate();
        TextView date_view = (TextView) view.findViewById(R.id.date);
        // Cuts the last three characters, which drops ":ss" from the "dd-MM-yyyy HH:mm:ss" text
        // produced by getDate. A date that failed to parse comes back null and throws here.
        date_view.setText(date.substring(0, date.length() - 3));

        TextView from_view = (TextView) view.findViewById(R.id.from);
        // Keeps only the text before the first comma, or the whole address when it has no comma.
        from_view.setText(item.getStartAddress().split("\\,")[0]);

        TextView to_view = (TextView) view.findViewById(R.id.to);
        to_view.setText("\u2192 " + item.getEndAddress().split("\\,")[0]);

        GifDrawable the_status_gif = null;
        String status = item.getStatus();
        // "4" shows the cancelled GIF, "7" shows the completed GIF, and any other status shows the
        // active GIF. If the GIF fails to load, the background is set to null.
        if (status.equals("4")) {
            try {
                the_status_gif = new GifDrawable(view.getContext().getResources(), R.drawable.status_cancelled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (status.equals("7")) {
            try {
                the_status_gif = new GifDrawable(view.getContext().getResources(), R.drawable.status_completed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                the_status_gif = new GifDrawable(view.getContext().getResources(), R.drawable.status_active);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        GifTextView the_status_gif_view = (GifTextView) view.findViewById(R.id.Status_icon);
        the_status_gif_view.setBackground(the_status_gif);

        String driver_name = item.getDriverName();
        // The name is written only when it is present and not the text "null". Otherwise the
        // layout's own text stays.
        if (driver_name != null && !driver_name.isEmpty() && !driver_name.equals("null")) {
            TextView driver_name_view = (TextView) view.findViewById(R.id.driver);
            driver_name_view.setText(driver_name);
        }

        TextView duration_view = (TextView) view.findViewById(R.id.duration);
        duration_view.setText(durationText(view.getContext(), item.getDuration()));

        TextView cost_view = (TextView) view.findViewById(R.id.cost);
        cost_view.setText(costText(item.getCost()));

        TextView distance_view = (TextView) view.findViewById(R.id.distance);
        distance_view.setText(distanceText(view.getContext(), item.getDistance()));

        return view;
    }

    // The three formats below are shared with ReceiptActivity.

    static String durationText(Context c, String duration) {
        // "0" is shown as "-". Any other value is parsed as whole seconds, and text that is not
        // numeric throws NumberFormatException.
        if (duration.equals("0")) {
            return "-";
        }
        return ApiHelper.DurationToText(c, Integer.parseInt(duration));
    }

    static String costText(String cost) {
        if (cost.equals("0")) {
            return "-";
        }
        // Cost is in hundredths, so "1250" gives 12.50 CHF. String.format uses the default locale,
        // so the decimal separator can be a comma.
        return String.format("%.2f", Float.parseFloat(cost) / 100) + " CHF";
    }

    static String distanceText(Context c, String distance) {
        if (distance.equals("0")) {
            return "-";
        }
        // Distance is in metres, so "2345" becomes 2.345 km and is shown as "2.3" with the
        // kilometre word. Exactly "0" shows "-".
        Double distance_kms = Double.valueOf(distance) / 1000;
        return String.format("%.1f", distance_kms) + " " + c.getResources().getString(R.string.activity_kms);
    }
}
