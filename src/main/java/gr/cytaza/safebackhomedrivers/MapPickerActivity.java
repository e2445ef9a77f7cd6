/*
 * Edits one saved location. onCreateView reads the location's ID, label and point from the
 * arguments, and wires the save button. onMapReady places a draggable marker at that point, and
 * each drop overwrites the stored point. saveLocation posts the current label and the last stored
 * point to the edit endpoint for that ID. On a non-zero count it replaces the screen with a fresh
 * LocationsActivity, which loads the list again.
 */
package gr.cytaza.safebackhomedrivers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one saved location: a map with the location's draggable marker and its label. Dragging the
 * marker picks the point; save posts the label and the point for the location's ID, then shows the
 * list again.
 */
public class MapPickerActivity extends MyFragment implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

    GoogleMap map;
    EditText label;
    /**
     * Lat and Lng start as the argument values and are replaced on each marker drop; save sends
     * whatever they hold at the time of the tap.
     */
    String MyLocationID, MyLocationLabel, MyLocationLat, MyLocationLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_map_picker, container, false);
        label = (EditText) v.findViewById(R.id.location_label);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Any key missing from a present bundle falls back to a default. With no bundle at
            // all, Lat and Lng stay null and parsing them in onMapReady would throw.
            MyLocationID = bundle.getString("MyLocationID", "0");
            MyLocationLabel = bundle.getString("MyLocationLabel", "");
            MyLocationLat = bundle.getString("MyLocationLat", "0");
            MyLocationLng = bundle.getString("MyLocationLng", "0");
            label.setText(MyLocationLabel);
        }

        // The picker map is nested in this layout, so it is found through the child fragment
        // manager; onMapReady follows later.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_picker);
        mapFragment.getMapAsync(this);

        Button btn_save = (Button) v.findViewById(R.id.btn_save_location);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is read when save is tapped. The point is the last drop, or the
                // original point if the marker was never dragged.
                saveLocation(MyLocationID, label.getText().toString(), MyLocationLat, MyLocationLng);
            }
        });
        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Both strings must parse as doubles; the "0" defaults put the marker at 0,0.
        LatLng latLng = new LatLng(Double.parseDouble(MyLocationLat), Double.parseDouble(MyLocationLng));
        map.addMarker(new MarkerOptions().position(latLng).title(MyLocationLabel).draggable(true));
        // Zoom 16 shows a few streets around the marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        map.setOnMarkerDragListener(this);
    }

    /**
     * Left empty because only the final drop changes the stored point.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * The point where the marker is dropped becomes the location's new point.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // String.valueOf gives the plain decimal form, for example 37.9838 becomes "37.9838",
        // matching the string form the rest of the screen uses.
        MyLocationLat = String.valueOf(marker.getPosition().latitude);
        MyLocationLng = String.valueOf(marker.getPosition().longitude);
        Log.wtf("MY LOG", "Picked: " + MyLocationLat + "," + MyLocationLng);
    }

    /**
     * Posts label and point for the location's ID; a non-zero count shows the list again, anything
     * else leaves the picker as it is.
     */
    public void saveLocation(String id, String location_label, String lat, String lng) {
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));
        // The ID is appended to the path; for example, ID "7" gives api_url +
        // "/api/customer_locations/edit/7".
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/customer_locations/edit/" + id;
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("label", location_label);
            // Lat and lng are sent as strings, exactly as they were stored.
            jsonBody.put("lat", lat);
            jsonBody.put("lng", lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, api_url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        try {
                            // A count of "0" leaves the picker open with the edits in place; any
                            // other value moves on.
                            if (!response.getString("count").toString().equals("0")) {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // A new LocationsActivity runs its own search, so the list shows
                                // the saved change; this replace is not added to the back stack.
                                transaction.replace(R.id.content_fragment, new LocationsActivity());
                                transaction.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the dialog closes and the picker stays, so the user can tap save again.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same Basic credentials and JSON content type as the search request.
                String creds = SecurePreferences.getStringValue(getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(getContext(), "api_password", "");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // A 20-second timeout and no retries, so an edit is posted only once.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppDelegate.getRequestQueue().add(jsObjRequest);
    }
}
