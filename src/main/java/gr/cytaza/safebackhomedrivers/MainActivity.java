/*
 * The single activity that hosts every screen as a MyFragment in content_fragment, with a drawer
 * menu for switching between them. onCreate picks the first screen only on a fresh start, because
 * after recreation the fragment manager restores the one shown before. After that, each drawer
 * choice replaces the current fragment through showFragment.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts every screen of the app in content_fragment, with the drawer menu beside it.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // The home button shows the drawer icon once syncState runs, and onOptionsItemSelected
        // turns a tap on it into opening the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if (savedInstanceState == null) {
            // A tapped article notification opens the newsletter, which then shows that article
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
            // A pending notification takes priority over sign-in state; a UserID of "0" (or none
            // stored) means nobody is signed in, so the login screen comes first.
            if (SP.getString("notification_exists", "0").equals("1")) {
                showFragment(new NewsletterActivity());
            } else if (SP.getString("UserID", "0").equals("0")) {
                showFragment(new LoginActivity());
            } else {
                showFragment(new MapActivity());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes before the new screen is shown, whichever item was chosen.
        drawer.closeDrawer(GravityCompat.START);

        // Each menu ID builds a fresh fragment. Logout instead goes to the fragment on screen,
        // cast to MyFragment, which holds as long as content_fragment is only filled through
        // showFragment.
        int id = item.getItemId();
        if (id == R.id.nav_map) {
            showFragment(new MapActivity());
        } else if (id == R.id.nav_calls) {
            showFragment(new CallsActivity());
        } else if (id == R.id.nav_settings) {
            showFragment(new UserActivity());
        } else if (id == R.id.nav_newsletter) {
            showFragment(new NewsletterActivity());
        } else if (id == R.id.nav_report) {
            showFragment(new ReportActivity());
        } else if (id == R.id.nav_logout) {
            ((MyFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment)).logout();
        }
        // Returning true marks the chosen item as handled and selected.
        return true;
    }

    /**
     * The replace is not added to the back stack, so Back leaves the activity instead of returning
     * to the previous screen.
     */
    void showFragment(MyFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.content_fragment, fragment);
        transaction.commit();
    }
}
