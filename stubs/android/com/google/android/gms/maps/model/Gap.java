// Stand-in for com.google.android.gms.maps.model.Gap (Google Play services Maps SDK): an empty piece of a pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
