// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (Google Play services Maps SDK): a map style's JSON.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Reads the style JSON from a raw resource (Resources.NotFoundException when there is none). */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        InputStream in = context.getResources().openRawResource(resourceId);
        try (Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new MapStyleOptions(text.hasNext() ? text.next() : "");
        }
    }

    public String getJson() {
        return json;
    }
}
