/*
 * Checks the locker list of the new-rental screen, opened with no user stored. The list is awaited
 * until its adapter arrives, the first row's label is read, and a tap on the second row's frame
 * must store that locker's tag and id in the default shared preferences.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Lockers for a new rental (seed: 1 "Central station" A-01, 2 "Stadelhofen" B-02).
 */
public class LockersTest extends AppTest {

    private ListView lockers() throws Exception {
        MainActivity main = startMain(null);
        NewRentalActivity screen = show(main, new NewRentalActivity());
        final ListView list = (ListView) screen.getView().findViewById(R.id.lockers_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listsTheLockersByLabel() throws Exception {
        ListView list = lockers();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Central station", ((TextView) row.findViewById(R.id.locker_label)).getText().toString());
    }

    @Test
    public void tapStoresTheLockersTagAndId() throws Exception {
        ListView list = lockers();
        list.getAdapter().getView(1, null, list).findViewById(R.id.locker_frame).performClick();
        idle(0);
        assertEquals("B-02", prefs().getString("LockerTAG", null));
        assertEquals("2", prefs().getString("LockerID", null));
    }
}
