/*
 * Covers the driver profile, problem reports and location handling. The profile shows the stored
 * driver, then the server's values and avatar. A report is posted, thanked and returns to the map,
 * fails with its text kept, or becomes an email draft when signed out. Location fixes from
 * SplashScreen and the map are filtered by accuracy before being stored in prefs, listeners are
 * registered and removed, and a refused permission leads to the profile or a settings prompt.
 * Fixes are injected through the LocationManager shadow, and dialogs are found through
 * ShadowDialog.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The driver's profile (drawer "My account"), reporting a problem (drawer "Report a problem") and
 * the location permission and fixes.
 */
public class ProfileReportLocationTest extends AppTest {

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The shown alert (not a spinner) with that title, or null. */
    private static AlertDialog alert(String title) {
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly. isShowing skips
        // dialogs already dismissed, and String.valueOf keeps a null title from throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Signed in without the map the app would start on (see CallsHistoryTest.signedIn). */
    private MainActivity signedIn() throws Exception {
        MainActivity main = startMain(null);
        login("1");
        return main;
    }

    /** A fix taken that many seconds from now (a listener gets at most one per 3 s / 3.5 s). */
    private static Location fix(String provider, double lat, double lng, float accuracy, int seconds) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // The wall-clock time and the elapsed-realtime stamp are shifted together, so a fix made
        // with seconds 4 counts as 4 s newer than one made with 0, beyond the listener's minimum
        // interval.
        l.setTime(System.currentTimeMillis() + seconds * 1000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1000000000L);
        return l;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void profileShowsTheStoredDriverThenTheServersWithTheAvatar() throws Exception {
        MainActivity main = signedIn();
        // The server row changes before the profile opens. The first read shows the stored name
        // and email, and the waited value shows the fetched first name, which is also written back
        // to prefs.
        server.table("users").getJSONObject(0).put("firstname", "Maximilian").put("mobile", "+41790000000");
        main.showFragment(new UserActivity());
        // Running the pending transaction makes the profile current before its view is read.
        main.getSupportFragmentManager().executePendingTransactions();
        final View screen = current(main).getView();
        assertEquals("Max Muster", text(screen, R.id.user_fullname));
        assertEquals("driver@example.com", text(screen, R.id.user_email));

        waitFor(() -> text(screen, R.id.user_fullname).equals("Maximilian Muster"));
        assertEquals("+41790000000", text(screen, R.id.user_mobile));
        assertEquals("Maximilian", prefs().getString("UserFirstname", null));
        // The layout's placeholder is 48 px; the stand-in's /images/users/user_1.png is 16 px
        final ImageView avatar = screen.findViewById(R.id.edit_avatar);
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
    }

    /** Opens the report from the drawer and sends that problem. */
    private void sendReport(MainActivity main, String problem) {
        drawer(main, R.id.nav_report);
        idle(0);
        View screen = current(main).getView();
        ((EditText) screen.findViewById(R.id.input_problem)).setText(problem);
        screen.findViewById(R.id.btn_send_report).performClick();
    }

    @Test
    public void signedInReportIsPostedThanksAndReturnsToTheMap() throws Exception {
        MainActivity main = signedIn();
        sendReport(main, "Brakes\nsquealing");
        waitFor(() -> alert(main.getString(R.string.code_send_report_success)) != null);
        assertEquals(main.getString(R.string.code_report_thankyou),
                shadowOf(alert(main.getString(R.string.code_send_report_success))).getMessage().toString());
        // The line break is sent as an HTML break tag, and the report is stored under customer_id
        // "1" of the signed-in driver.
        assertEquals("Brakes<br />squealing", server.table("reports").getJSONObject(0).getString("message"));
        assertEquals("1", server.table("reports").getJSONObject(0).getString("customer_id"));
        // After 4000 ms the thanks alert has closed and the app has returned to the map.
        idle(4000);
        assertTrue(current(main) instanceof MapActivity);
    }

    @Test
    public void reportLeftBeforeItsThanksCloseStaysLeft() throws Exception {
        MainActivity main = signedIn();
        sendReport(main, "Brakes");
        waitFor(() -> alert(main.getString(R.string.code_send_report_success)) != null);
        // Leaving for the calls screen before the thanks closes means the later return to the map
        // must not pull the driver back.
        drawer(main, R.id.nav_calls);
        idle(4000);
        assertTrue(current(main) instanceof CallsActivity);
    }

    @Test
    public void failedReportShowsItsAlertAndKeepsTheText() throws Exception {
        MainActivity main = signedIn();
        // A wrong api_password makes the post fail. The failure alert shows, the screen and typed
        // text stay, and no report row is stored.
        SecurePreferences.setValue(main, "api_password", "wrong");
        sendReport(main, "Brakes");
        waitFor(() -> alert(main.getString(R.string.code_send_report_failure)) != null);
        idle(3000);
        assertTrue(current(main) instanceof ReportActivity);
        assertEquals("Brakes", text(current(main).getView(), R.id.input_problem));
        assertEquals(0, server.table("reports").length());
    }

    @Test
    public void signedOutReportTitleOpensAnEmailDraft() throws Exception {
        MainActivity main = startMain(null);
        drawer(main, R.id.nav_report);
        idle(0);
        View title = current(main).getView().findViewById(R.id.unlogged_title);
        // Signed out, only the title is offered, and clicking it starts an ACTION_SENDTO mailto
        // draft addressed to the project email with a fixed subject.
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, current(main).getView().findViewById(R.id.btn_send_report).getVisibility());
        title.performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.api_project_email), mail.getData().getSchemeSpecificPart());
        assertEquals("Safe Back Home: " + main.getString(R.string.menu_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void splashStoresOnlyAccurateGpsFixes() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(SplashScreen.class).setup();
        idle(100);
        // Accuracy 50 m is rejected and nothing is stored. The second fix, 4 s later with 5 m
        // accuracy, is stored along with gps_source "GPS".
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.1, 8.1, 50, 0));
        idle(0);
        assertFalse(prefs().contains("latitude"));
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.37, 8.54, 5, 4));
        idle(0);
        assertEquals("47.37", prefs().getString("latitude", null));
        assertEquals("8.54", prefs().getString("longitude", null));
        assertEquals("GPS", prefs().getString("gps_source", null));
    }

    @Test
    public void splashWaitingForAFixListensOnceAndStopsWhenClosed() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // After 3100 ms exactly one listener is registered. Destroying the splash and idling past
        // the next 3000 ms leaves none, so closing stops the listening.
        idle(3100);
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
        splash.pause().stop().destroy();
        idle(3000);
        assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
    }

    @Test
    public void mapStoresNetworkFixesUnder15Metres() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = startMain("1");
        // Accuracy must be strictly under 15 m, so 15 is rejected and 14 is stored, with
        // gps_source "Network".
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.1, 8.1, 15, 0));
        idle(0);
        assertFalse(prefs().contains("latitude"));
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.37, 8.54, 14, 4));
        idle(0);
        assertEquals("47.37", prefs().getString("latitude", null));
        assertEquals("Network", prefs().getString("gps_source", null));

        // a second call replaces the listeners; leaving the map removes them
        int listening = shadowOf(locationManager()).getLocationUpdateListeners().size();
        ((MapActivity) current(main)).getGPSPermissions();
        assertEquals(listening, shadowOf(locationManager()).getLocationUpdateListeners().size());
        show(main, new ReportActivity());
        // Replacing the map with the report screen removes every listener the map held.
        assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners().size());
    }

    @Test
    public void withoutPermissionTheMapAsksAndGivesWayToTheProfile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A stored position exists, yet without the permission the map requests
        // ACCESS_FINE_LOCATION and gives way to the profile screen.
        prefs().edit().putString("latitude", "47.37").putString("longitude", "8.54").commit();
        MainActivity main = startMain("1");
        assertTrue(current(main) instanceof UserActivity);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        idle(2000);   // the map's delayed re-centre finds no map
    }

    @Test
    public void refusalThatWillNotBeAskedAgainPointsToTheSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // A denial is fed back by hand. The splash then shows the need_permissions alert pointing
        // to the settings, which has closed after 4000 ms.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = alert(splash.getString(R.string.need_permissions));
        assertNotNull(settings);
        assertEquals(splash.getString(R.string.need_permissions_go_to_settings), shadowOf(settings).getMessage().toString());
        idle(4000);
        assertFalse(settings.isShowing());
        // asked once: no new request, and so no new dialog, every second
        assertSame(asked, shadowOf(splash).getLastRequestedPermission());
    }
}
