package gr.cytaza.safebackhomedrivers;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pusher.client.PusherOptions;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The application. It keeps its context for code that runs before an activity has one, and stores
 * the server settings from the string resources where the screens read them.
 */
public class AppDelegate extends Application {

    private static Context context;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        requestQueue = Volley.newRequestQueue(context);

        SecurePreferences.setValue(this, "api_url", getString(R.string.api_url));
        SecurePreferences.setValue(this, "api_username", getString(R.string.api_username));
        SecurePreferences.setValue(this, "api_password", getString(R.string.api_password));
        SecurePreferences.setValue(this, "api_project_email", getString(R.string.api_project_email));
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The app's one request queue, so its dispatcher threads start once and not with every request.
     */
    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Points Pusher at the pusher_host setting when one is given; otherwise the cluster stays.
     */
    public static void pusherHost(PusherOptions options) {
        String host = context.getString(R.string.pusher_host);
        if (!host.isEmpty()) {
            options.setHost(host).setWsPort(Integer.parseInt(context.getString(R.string.pusher_port))).setEncrypted(false);
        }
    }
}
