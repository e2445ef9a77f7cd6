// Stand-in for com.google.android.gms.maps.model.Dash (Google Play services Maps SDK): a drawn piece of a pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
