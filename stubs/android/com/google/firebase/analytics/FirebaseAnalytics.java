// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): nothing is sent; the user id
// and the logged events are kept in memory, one instance per application (as the real per-app singleton).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Context app;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public String getUserId() {
        return userId;
    }

    /** The events logged so far, oldest first: (name, copy of the parameters). */
    public List<Pair<String, Bundle>> getEvents() {
        return events;
    }
}
