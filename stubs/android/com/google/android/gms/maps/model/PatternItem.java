// Stand-in for com.google.android.gms.maps.model.PatternItem (Google Play services Maps SDK): one piece of a
// stroke pattern, with its length in pixels.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
