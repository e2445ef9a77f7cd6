/*
 * Robolectric tests for the account flows: log-in, sign-up, mobile verification, drawer logout and
 * a blocked driver. Each test starts MainActivity through AppTest helpers, fills the current
 * fragment's views with type and taps with performClick. It then polls with waitFor until the
 * screen or an alert changes. Outcomes are checked in three places: the fragment shown, the
 * default SharedPreferences, and the server's users table or recorded SMS codes. Push interests
 * and Firebase Analytics are also read back, to confirm what log-in and logout subscribed or
 * recorded.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.pushnotifications.PushNotifications;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log-in, sign-up, phone verification, logout and the blocked driver, against the server stand-in.
 */
public class AccountTest extends AppTest {

    /**
     * Sets the text directly, so no key events or input filters run.
     */
    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The shown alert (not a spinner) whose message is that string, or null. */
    private AlertDialog alert(int message) {
        // ProgressDialog extends AlertDialog, so spinners are excluded explicitly. The message is
        // compared as text against the resolved string.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && string(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private void waitForAlert(final int message) throws Exception {
        // Polls until an alert with that message is showing; the polling limit comes from waitFor
        // in AppTest.
        waitFor(() -> alert(message) != null);
    }

    /** Starts signed out and taps "log in" with that e-mail and password. */
    private MainActivity logIn(String email, String password) throws Exception {
        MainActivity main = startMain(null);
        View screen = current(main).getView();
        type(screen, R.id.input_email, email);
        type(screen, R.id.input_password, password);
        // The click only starts the request, so callers must wait for its reply themselves.
        screen.findViewById(R.id.btn_login).performClick();
        return main;
    }

    private JSONObject seedUser(String id) throws Exception {
        // A linear scan of the users table by string id. A missing id fails the test with an
        // AssertionError instead of returning null.
        for (int i = 0; i < server.table("users").length(); i++) {
            if (server.table("users").getJSONObject(i).getString("id").equals(id)) {
                return server.table("users").getJSONObject(i);
            }
        }
        throw new AssertionError("no seed user " + id);
    }

    @Test
    public void verifiedDriverLogsInToTheMap() throws Exception {
        final MainActivity main = logIn("driver@example.com", "secret");
        waitFor(() -> current(main) instanceof MapActivity);
        assertEquals("1", prefs().getString("UserID", null));
        assertEquals("driver@example.com", prefs().getString("UserEmail", null));
        assertEquals("1", prefs().getString("UserMobileVerified", null));
        // Log-in must have subscribed to the general interest and to the user-specific ones, which
        // carry the UserID "1".
        assertTrue(PushNotifications.getDeviceInterests().containsAll(
                Arrays.asList("safebackhomedrivers", "safebackhome_1", "debug-safebackhome_1")));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(main);
        // Analytics must carry the user id and at least one app_login event.
        assertEquals("1", analytics.getUserId());
        assertTrue(analytics.getEvents().stream().anyMatch(e -> e.first.equals("app_login")));
    }

    @Test
    public void wrongPasswordShowsTheLoginAlert() throws Exception {
        final MainActivity main = logIn("driver@example.com", "wrong");
        waitForAlert(R.string.code_insert_correct_info);
        assertTrue(current(main) instanceof LoginActivity);
        // The UserID key must be absent altogether: a refused log-in stores nothing, not even a
        // default.
        assertFalse(prefs().contains("UserID"));
    }

    @Test
    public void unreachableServerShowsTheNetworkAlert() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails
        // into the error listener.
        SecurePreferences.setValue(RuntimeEnvironment.getApplication(), "api_url", "http://127.0.0.1:1");
        logIn("driver@example.com", "secret");
        waitForAlert(R.string.code_error_network);
        assertFalse(prefs().contains("UserID"));
    }

    @Test
    public void forgotOpensTheResetPage() throws Exception {
        MainActivity main = startMain(null);
        current(main).getView().findViewById(R.id.link_forgot).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The reset page URL is built from the same api_url that the requests use.
        assertEquals(SecurePreferences.getStringValue(main, "api_url", "") + "/password/reset", browser.getDataString());
    }

    @Test
    public void signUpCreatesTheAccountAndShowsLogIn() throws Exception {
        final MainActivity main = startMain(null);
        current(main).getView().findViewById(R.id.link_signup).performClick();
        // idle(0) runs the pending fragment transaction, so the register screen's views exist
        // before typing.
        idle(0);
        View screen = current(main).getView();
        type(screen, R.id.input_firstname, "Nikos");
        type(screen, R.id.input_lastname, "Papas");
        type(screen, R.id.input_email, "nikos@example.com");
        type(screen, R.id.input_mobile, "+306900000000");
        type(screen, R.id.input_password, "pass1");
        screen.findViewById(R.id.btn_signup).performClick();
        waitFor(() -> current(main) instanceof LoginActivity);
        // The new account is taken to be the last row the sign-up appended.
        JSONObject created = server.table("users").getJSONObject(server.table("users").length() - 1);
        assertEquals("nikos@example.com", created.getString("email"));
        assertEquals("+306900000000", created.getString("mobile"));
    }

    @Test
    public void signUpWithAnEmptyFieldSendsNothing() throws Exception {
        MainActivity main = startMain(null);
        int users = server.table("users").length();
        // show places RegisterActivity directly, skipping the signup link.
        View screen = show(main, new RegisterActivity()).getView();
        type(screen, R.id.input_firstname, "Nikos");
        type(screen, R.id.input_lastname, "Papas");
        type(screen, R.id.input_email, "nikos@example.com");
        // input_mobile stays empty, the fourth of five fields, so validation must stop there.
        type(screen, R.id.input_password, "pass1");
        screen.findViewById(R.id.btn_signup).performClick();
        assertTrue(alert(R.string.code_fill_all_fields) != null);
        // No spinner may have been shown, which proves the request never started.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog);
        }
        // A short wait lets any request that did go out reach the server before the row count is
        // compared.
        Thread.sleep(300);
        assertEquals(users, server.table("users").length());
    }

    /** Logs in as the unverified seed driver, which leads to the verification screen and its text message. */
    private MainActivity verification() throws Exception {
        // Seed user "3" has an unverified mobile. Its password is read from the seed row rather
        // than written into the test.
        JSONObject user = seedUser("3");
        final MainActivity main = logIn(user.getString("email"), user.getString("password"));
        // Also waits for the server to record a code, which is requested when the verification
        // view is created.
        waitFor(() -> current(main) instanceof VerificationActivity && server.lastSmsCode("3") != null);
        assertEquals("0", prefs().getString("UserMobileVerified", null));
        return main;
    }

    @Test
    public void unverifiedDriverLogsInAndVerifiesTheMobile() throws Exception {
        final MainActivity main = verification();
        View screen = current(main).getView();
        type(screen, R.id.input_code, server.lastSmsCode("3"));
        screen.findViewById(R.id.btn_verify).performClick();
        waitFor(() -> current(main) instanceof MapActivity);
        assertEquals("1", prefs().getString("UserMobileVerified", null));
        assertEquals("1", seedUser("3").getString("mobile_verified"));
    }

    @Test
    public void wrongCodeShowsAnAlert() throws Exception {
        MainActivity main = verification();
        View screen = current(main).getView();
        // Picks a code that always differs from the one sent: "1111" if the real code is "0000",
        // otherwise "0000".
        type(screen, R.id.input_code, server.lastSmsCode("3").equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.btn_verify).performClick();
        waitForAlert(R.string.code_wrong_code);
        assertTrue(current(main) instanceof VerificationActivity);
        assertEquals("0", prefs().getString("UserMobileVerified", null));
    }

    private void assertLoggedOut(MainActivity main) {
        // Logout must have cleared every push interest and the UserID. It must also restore the
        // signed-out drawer, with map and logout hidden and report shown.
        assertTrue(PushNotifications.getDeviceInterests().isEmpty());
        assertFalse(prefs().contains("UserID"));
        assertTrue(current(main) instanceof LoginActivity);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_map).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertTrue(menu.findItem(R.id.nav_report).isVisible());
    }

    /** Lets the map's status poll (500 ms) fetch the open calls: their reply reaching a map already left throws (MapActivity.getCalls). */
    private void waitForTheMap() throws Exception {
        // Each poll advances the looper by 500 ms so the map's timed status check can run.
        // CallsTable appears once the open calls have been fetched.
        waitFor(() -> {
            idle(500);
            return prefs().contains("CallsTable");
        });
    }

    @Test
    public void drawerLogoutSignsTheDriverOut() throws Exception {
        MainActivity main = startMain("1");
        waitForTheMap();
        // These are the subscriptions a log-in would make, so logout has something to remove.
        for (String interest : Arrays.asList("safebackhomedrivers", "safebackhome_1", "debug-safebackhome_1")) {
            PushNotifications.subscribe(interest);
        }
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        // Triggers the drawer item as a tap would; idle(0) then runs the resulting transaction.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        idle(0);
        assertLoggedOut(main);
    }

    @Test
    public void blockedDriverIsToldAndLoggedOut() throws Exception {
        // Push must be started before subscribing. The interest for user 4 is the one the blocked
        // path is expected to remove.
        PushNotifications.start(RuntimeEnvironment.getApplication(), "YOUR_PUSHER_INSTANCE_ID");
        PushNotifications.subscribe("safebackhome_4");
        // Seed user "4" is blocked, and the test expects its alert to be showing as soon as
        // startMain returns.
        MainActivity main = startMain("4");
        AlertDialog blocked = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The blocked alert is recognised by its title, not its message; if several match, the
            // last one wins.
            if (d.isShowing() && d instanceof AlertDialog
                    && string(R.string.code_blocked).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                blocked = (AlertDialog) d;
            }
        }
        assertTrue(blocked != null);
        // The user-specific interest is already gone before the driver answers the alert.
        assertFalse(PushNotifications.getDeviceInterests().contains("safebackhome_4"));
        // The map is allowed to fetch its calls before the alert's negative button logs the driver
        // out.
        waitForTheMap();
        blocked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertLoggedOut(main);
    }
}
