// Stand-in for com.pusher.pushnotifications.PushNotifications (Pusher Beams): no push service; the device
// interests are kept in memory for the running application (a start() from another application starts afresh).
package com.pusher.pushnotifications;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class PushNotifications {
    private static final Set<String> interests = new HashSet<>();
    private static Context app;

    private PushNotifications() {
    }

    public static synchronized void start(Context context, String instanceId) {
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            interests.clear();
        }
    }

    public static synchronized void subscribe(String interest) {
        interests.add(interest);
    }

    public static synchronized void unsubscribe(String interest) {
        interests.remove(interest);
    }

    public static synchronized Set<String> getDeviceInterests() {
        return new HashSet<>(interests);
    }
}
