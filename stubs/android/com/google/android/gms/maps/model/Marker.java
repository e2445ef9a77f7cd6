// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps SDK): a marker on the stand-in
// GoogleMap; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    /**
     * Fixed at creation, whereas the real Marker can also change it with setDraggable.
     */
    private final boolean draggable;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Takes null here, whereas the real Marker throws IllegalArgumentException.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        map.remove(this);
    }
}
