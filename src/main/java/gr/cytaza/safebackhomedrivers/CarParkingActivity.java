/*
 * Shows one past call on a map. onCreateView copies the seven coordinate and route strings out of
 * the arguments and asks the nested map fragment for its map. onMapReady runs only after that, and
 * turns those strings into markers and a route line. Each marker's point goes into one bounds
 * builder, so the camera frames start, end and, when there is one, the parking spot. The string
 * fields are the only state the two steps share, so they must be filled before the map arrives.
 */
package gr.cytaza.safebackhomedrivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

/**
 * One past call on the map, opened from the calls list: its start and end, the planned route and,
 * when the car was parked, the parking spot. The coordinates arrive as the raw strings CallsAdapter
 * passes, so absent parking is "null" (or empty).
 */
public class CarParkingActivity extends MyFragment implements OnMapReadyCallback {

    /**
     * Set only in onMapReady, so it is null until the map has loaded.
     */
    GoogleMap map;
    String StartLat, StartLng, EndLat, EndLng, Polyline, ParkingLat, ParkingLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_car_parking, container, false);

        // There is no null check here, so the caller must always pass arguments holding at least
        // the start and end keys.
        Bundle b = getArguments();
        StartLat = b.getString("StartLat");
        StartLng = b.getString("StartLng");
        EndLat = b.getString("EndLat");
        EndLng = b.getString("EndLng");
        Polyline = b.getString("Polyline");
        ParkingLat = b.getString("ParkingLat");
        ParkingLng = b.getString("ParkingLng");

        // The map lives inside this fragment's layout, so it is looked up through the child
        // fragment manager; getMapAsync calls onMapReady later.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_parking);
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // Start and end are parsed with no absence test, so they must hold numbers; only parking
        // and the polyline may be missing.
        LatLng start = new LatLng(Double.parseDouble(StartLat), Double.parseDouble(StartLng));
        map.addMarker(new MarkerOptions()
                .position(start)
                .title(getResources().getString(R.string.parking_start))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap(R.drawable.big_marker_start, 72, 126))));
        // The bounds grow to cover each included point, so after the last include they enclose
        // every marker.
        boundsBuilder.include(start);

        LatLng end = new LatLng(Double.parseDouble(EndLat), Double.parseDouble(EndLng));
        map.addMarker(new MarkerOptions()
                .position(end)
                .title(getResources().getString(R.string.parking_end))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap(R.drawable.big_marker, 72, 126))));
        boundsBuilder.include(end);

        // Same test as CallsActivity's has_parking: org.json gives "null" for a JSON null
        if (ParkingLat != null && !ParkingLat.isEmpty() && !ParkingLat.equals("null") && ParkingLng != null && !ParkingLng.isEmpty() && !ParkingLng.equals("null")) {
            LatLng parking = new LatLng(Double.parseDouble(ParkingLat), Double.parseDouble(ParkingLng));
            map.addMarker(new MarkerOptions()
                    .position(parking)
                    .title(getResources().getString(R.string.parking_car))
                    .icon(BitmapDescriptorFactory.fromBitmap(resizeBitmap(R.drawable.big_marker_car, 72, 126))));
            boundsBuilder.include(parking);
        }

        // The route is an encoded polyline that PolyUtil.decode turns into a list of points; those
        // points are not added to the bounds, so the camera frames the markers only.
        if (Polyline != null && !Polyline.isEmpty() && !Polyline.equals("null")) {
            map.addPolyline(new PolylineOptions()
                    .addAll(PolyUtil.decode(Polyline))
                    .color(Color.parseColor("#fb2626"))
                    .width(10));
        }

        // As MapActivity: the screen's size, with 30% of its width as padding
        int width_pixels = getResources().getDisplayMetrics().widthPixels;
        int height_pixels = getResources().getDisplayMetrics().heightPixels;
        // For example, a 1080-pixel-wide screen gives a padding of 324 pixels; passing the size
        // explicitly lets newLatLngBounds work before the map view has been laid out.
        int padding = (int) (width_pixels * 0.30);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), width_pixels, height_pixels, padding));
    }

    /**
     * Decodes the drawable at its full size, then scales it to exactly width by height with
     * filtering off; every marker here uses 72 by 126.
     */
    Bitmap resizeBitmap(int drawable, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), drawable), width, height, false);
    }
}
