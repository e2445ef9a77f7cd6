// Stand-in for com.google.android.gms.location.places.ui.PlacePicker (Google Play services Places): builds the
// place picker's intent (its action); nothing here answers it.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

public final class PlacePicker {
    private PlacePicker() {
    }

    public static class IntentBuilder {
        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
