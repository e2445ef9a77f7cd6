package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serverstandin.ServerStandIn;

/**
 * Runs the app under Robolectric against the server stand-in (stubs/server), which starts once per
 * test run and is reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServerStandIn server;

    @Before
    public void startServerAndApp() {
        server = ServerStandIn.start();
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A phone starts the manifest's providers with the app; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the seed user's profile as a log-in does. */
    protected void login(String userId) throws Exception {
        JSONArray users = server.table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("id").equals(userId)) {
                prefs().edit()
                        .putString("UserID", userId)
                        .putString("UserFirstname", u.getString("firstname"))
                        .putString("UserLastname", u.getString("lastname"))
                        .putString("UserEmail", u.getString("email"))
                        .putString("UserMobile", u.getString("mobile"))
                        .putString("UserAddress", u.getString("address"))
                        .putString("UserDisability", u.getString("disabled"))
                        .putString("UserMobileVerified", u.getString("mobile_verified"))
                        .putString("UserAvatar", u.getString("avatar"))
                        .commit();
                return;
            }
        }
        fail("no seed user " + userId);
    }

    /** Starts MainActivity for that stored user (null: signed out), resumed and idle. */
    protected MainActivity startMain(String userId) throws Exception {
        if (userId != null) {
            login(userId);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    protected <T extends MyFragment> T show(MainActivity main, T fragment) {
        main.showFragment(fragment);
        idle(0);
        return fragment;
    }

    protected Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Runs what the main looper has due until cond holds (network replies and Pusher events arrive from other threads). */
    protected void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(0);
            if (cond.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    /** Moves the main looper's clock on by ms and runs what falls due. */
    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
