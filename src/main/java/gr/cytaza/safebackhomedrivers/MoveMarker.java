/*
 * A standalone activity for choosing a parking point. onCreate requests the map and wires the
 * confirm button. onMapReady places a draggable marker at the latitude and longitude strings kept
 * in default preferences. confirm reverse-geocodes the marker's position and finishes with that
 * point and address as the result. The marker field links these steps: it stays null until the map
 * is ready, which is why the button waits for it.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

/**
 * Lets the driver drag a marker, placed at the stored fix, to where the car is parked. Confirm
 * returns RESULT_OK with the string extras latitude, longitude and address (the Geocoder's first
 * address line, empty when it finds none).
 */
public class MoveMarker extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

    GoogleMap map;
    /**
     * Assigned in onMapReady; its position after the last drag is what confirm reports.
     */
    Marker marker;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_marker);

        // Used only by confirm, to find a readable address for the chosen point.
        geocoder = new Geocoder(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.move_marker_map);
        mapFragment.getMapAsync(this);

        Button btn_confirm_parking = (Button) findViewById(R.id.btn_confirm_parking);
        btn_confirm_parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to confirm until the map has placed the marker.
                if (marker != null) {
                    confirm(marker.getPosition());
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values are stored as strings; with nothing stored, the "0" defaults place the
        // marker at 0,0.
        LatLng position = new LatLng(Double.parseDouble(SP.getString("latitude", "0")), Double.parseDouble(SP.getString("longitude", "0")));

        marker = map.addMarker(new MarkerOptions()
                .position(position)
                .draggable(true)
                .title(getResources().getString(R.string.move_marker_title)));
        map.setOnMarkerDragListener(this);
        // Zoom 17 is close enough to tell neighbouring parking spots apart.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The marker moves by itself while dragged; only the drop matters.
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // See onMarkerDragStart.
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Re-centres the camera on the drop; the marker itself already holds its new position.
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void confirm(LatLng position) {
        String address = "";
        try {
            // At most one result is asked for. An IOException or an empty list leaves the address
            // as an empty string, and the point is still returned.
            List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.wtf("MY LOG", "Move Marker address: " + address);

        Intent data = new Intent();
        // The coordinates are returned as strings, for example 37.98 becomes "37.98", so the
        // caller parses them back.
        data.putExtra("latitude", String.valueOf(position.latitude));
        data.putExtra("longitude", String.valueOf(position.longitude));
        data.putExtra("address", address);
        // RESULT_OK is set only here; leaving with Back gives the caller no data.
        setResult(RESULT_OK, data);
        finish();
    }
}
