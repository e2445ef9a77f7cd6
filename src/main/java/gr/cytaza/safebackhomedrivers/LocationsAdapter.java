/*
 * Backs a list view of saved locations: each row shows the label, latitude and longitude of one
 * Locations entry and carries select, edit and delete buttons. Select and edit replace the
 * content_fragment container with MapActivity or MapPickerActivity, passing the location as string
 * arguments, and edit also passes its ID. Delete asks for confirmation, then deleteLocation sends
 * an authenticated GET to the server and, when the reply's count is not "0", rebuilds the list by
 * swapping in a fresh LocationsActivity. All navigation goes through the fragment manager of the
 * LocationsActivity given to the constructor.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocationsAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor's list, which the adapter reads directly rather than copying, so
     * changes to it show after notifyDataSetChanged.
     */
    private List<Locations> locations = new ArrayList<Locations>() ;
    /**
     * Host whose fragment manager runs every screen change started from a row, including the
     * reload after a delete.
     */
    private LocationsActivity activity;
    public LocationsAdapter(List<Locations> locations, LocationsActivity activity) {
        this.locations = locations;
        this.activity = activity;
    }
    @Override
    public int getCount() { return locations.size(); }
    @Override
    public Object getItem(int pos) { return locations.get(pos); }
    /**
     * The row position doubles as the item ID, so IDs follow list order, not the location's server
     * ID returned by getID.
     */
    @Override
    public long getItemId(int pos) { return pos; }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflated with attachToRoot false so the list view attaches the row itself.
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.locations_adapter_item, parent, false) ;
        // Final so each row's click handlers and delete dialog act on the location shown in that
        // row, whatever position is current when clicked.
        final Locations item = locations.get(position) ;
        TextView lblName = (TextView) result.findViewById(R.id.label);
        // Each line is a localized prefix joined directly to the value, with no separator added
        // here.
        lblName.setText(result.getResources().getString(R.string.code_label) + item.getLabel());
        TextView lblLat = (TextView) result.findViewById(R.id.lat);
        lblLat.setText(result.getResources().getString(R.string.code_lat) + item.getLat());
        TextView lblLng = (TextView) result.findViewById(R.id.lng);
        lblLng.setText(result.getResources().getString(R.string.code_lng) + item.getLng());

        Button btnSelect = (Button) result.findViewById(R.id.select);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replacing content_fragment through the activity's fragment manager swaps out the
                // list fragment itself.
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                MapActivity map_fragment = new MapActivity();
                Bundle bundle = new Bundle();
                // Latitude and longitude go as the strings Locations stores, not as numbers.
                bundle.putString("MyLocationLabel", item.getLabel());
                bundle.putString("MyLocationLat", item.getLat());
                bundle.putString("MyLocationLng", item.getLng());
                map_fragment.setArguments(bundle);
                transaction.replace(R.id.content_fragment, map_fragment);
                transaction.commit();
            }
        });

        Button btnPick = (Button) result.findViewById(R.id.edit);
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                MapPickerActivity map_fragment = new MapPickerActivity();
                Bundle bundle = new Bundle();
                bundle.putString("MyLocationLabel", item.getLabel());
                bundle.putString("MyLocationLat", item.getLat());
                bundle.putString("MyLocationLng", item.getLng());
                // Unlike select, edit also sends the location's ID under MyLocationID.
                bundle.putString("MyLocationID", item.getID());
                map_fragment.setArguments(bundle);
                transaction.replace(R.id.content_fragment, map_fragment);
                transaction.commit();
            }
        });

        Button btnDelete = (Button) result.findViewById(R.id.delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion starts only from the positive button; the negative button's handler is
                // empty, so cancel just closes the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(result.getContext()).create();
                alertDialog.setTitle(result.getResources().getString(R.string.activity_delete));
                alertDialog.setMessage(result.getResources().getString(R.string.activity_sure_to_delete));
                alertDialog.setIcon(R.drawable.delete);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, result.getResources().getString(R.string.code_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The ID comes from the captured item, so the dialog deletes the
                                // row it was opened from.
                                deleteLocation(result, item.getID());
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, result.getResources().getString(R.string.code_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        return result ;
    }

    /**
     * Deletes the location with item_id on the server and refreshes the list on success. A spinner
     * shows while the request runs and each callback dismisses it first. A count other than "0"
     * reloads the list; "0" only closes the spinner; a missing count, a network error or an HTTP
     * error shows a failure dialog that closes itself after 2 seconds. result supplies the context
     * for dialogs and secure storage.
     */
    public void deleteLocation(final View result, String item_id){
        final ProgressDialog spinnerDialog = ProgressDialog.show(result.getContext(), result.getResources().getString(R.string.code_loading), result.getResources().getString(R.string.code_please_wait));
        // The base URL comes from secure storage and the ID is appended as a path segment
        // unencoded, e.g. base + "/api/customer_locations/delete/42".
        String endpoint = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/customer_locations/delete/" + item_id;
        // GET with a null body; the delete target is carried in the path alone.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, endpoint, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        spinnerDialog.dismiss();
                        try{
                            // getString turns a numeric count into text, so both 0 and "0" match
                            // "0" and skip the reload.
                            if (!response.getString("count").toString().equals("0")){
                                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // A new LocationsActivity replaces the current one, so the list is
                                // rebuilt rather than the deleted row being removed from this
                                // adapter.
                                LocationsActivity locations_fragment = new LocationsActivity();
                                transaction.replace(R.id.content_fragment, locations_fragment);
                                transaction.commit();
                            }
                        }
                        catch(Exception e){
                            // Reached when count is missing or unreadable; catching Exception also
                            // covers any runtime error in the navigation above.
                            final AlertDialog alertDialog = new AlertDialog.Builder(result.getContext()).create();
                            alertDialog.setTitle(result.getResources().getString(R.string.code_delete_failure));
                            alertDialog.setMessage(result.getResources().getString(R.string.code_please_try_again));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();
                            // Volley delivers callbacks on the main thread, so this Handler posts
                            // to the main looper and closes the dialog after 2000 ms.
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
                // Timeouts, connection failures and non-2xx statuses land here and show the same
                // message as an unreadable reply.
                spinnerDialog.dismiss();
                final AlertDialog alertDialog = new AlertDialog.Builder(result.getContext()).create();
                alertDialog.setTitle(result.getResources().getString(R.string.code_delete_failure));
                alertDialog.setMessage(result.getResources().getString(R.string.code_please_try_again));
                alertDialog.setIcon(R.drawable.user_not_found);
                alertDialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        alertDialog.dismiss();
                    }
                }, 2000);
                error.printStackTrace();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when sending; credentials are read from secure storage on each
                // call and default to empty strings.
                String api_username = SecurePreferences.getStringValue(result.getContext(), "api_username", "");
                String api_password = SecurePreferences.getStringValue(result.getContext(), "api_password", "");
                String creds = String.format("%s:%s",api_username,api_password);
                // NO_WRAP keeps the Base64 text on one line so the header has no line break; e.g.
                // user:pass becomes dXNlcjpwYXNz.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // 20-second timeout and zero retries, so a slow delete fails once instead of being sent
        // again; the multiplier has no effect without retries.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        // Queued on the app-wide request queue; the listeners above run when it completes.
        AppDelegate.getRequestQueue().add(jsonObjReq);
    }
}
