/*
 * Checks the helpers the map builds on, without the full flows. It covers duration texts from
 * ApiHelper.DurationToText, the call card formats of Utils.LibraryObject,
 * MapActivity.count10minutes showing the no-show button, and MapActivity.onMapReady grouping
 * geofence points from prefs into polygons. swissAgo is also imported by MapActivityTest to fake
 * driver_arrived and started_at times.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Polygon;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the driver's map rests on: duration texts, the call card's formats, the 10-minute
 * no-show rule and the grouping of geofence points into areas.
 */
public class MapRulesTest extends AppTest {

    /** Europe/Zurich wall-clock text of that many seconds ago, the way the server writes driver_arrived. */
    static String swissAgo(long seconds) {
        // Uses the Europe/Zurich zone regardless of the JVM's default zone. A negative count gives
        // a time in the future; for example, -20 * 60 gives twenty minutes ahead.
        return LocalDateTime.now(ZoneId.of("Europe/Zurich")).minusSeconds(seconds)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * The application context resolves the string resources that every expected text is built
     * from.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    private String s(int id) {
        return c.getString(id);
    }

    @Test
    public void durationToTextRoundsUpToMinutesAndNamesHours() {
        // Seconds round up to whole minutes, so 60 gives 1 minute and 61 gives 2. Full hours get
        // their own strings: 3660 gives one hour and 1 minute, and 9000 gives 2 hours and 30
        // minutes.
        assertEquals("1" + s(R.string.code_minute), ApiHelper.DurationToText(c, 60));
        assertEquals("2" + s(R.string.code_minutes), ApiHelper.DurationToText(c, 61));
        assertEquals(s(R.string.code_1_hour), ApiHelper.DurationToText(c, 3600));
        assertEquals(s(R.string.code_1_hour_and) + "1" + s(R.string.code_minute), ApiHelper.DurationToText(c, 3660));
        assertEquals(s(R.string.code_1_hour_and) + "2" + s(R.string.code_minutes), ApiHelper.DurationToText(c, 3661));
        assertEquals("2" + s(R.string.code_hours), ApiHelper.DurationToText(c, 7200));
        assertEquals("2" + s(R.string.code_hours_and) + "1" + s(R.string.code_minute), ApiHelper.DurationToText(c, 7260));
        assertEquals("2" + s(R.string.code_hours_and) + "30" + s(R.string.code_minutes), ApiHelper.DurationToText(c, 9000));
    }

    @Test
    public void callCardShowsShortAddressesDurationFromAMinuteAndKilometres() {
        Utils.theView = new View(c);
        // The from address is cut at its first comma. A duration of "59" is below one minute and
        // shows "-". A distance of "12345" is divided by 1000 and shown to one decimal, giving
        // 12.3.
        Utils.LibraryObject call = new Utils.LibraryObject("9", 2, "Anna Keller", "2024-05-10 22:15:00",
                "Seestrasse 12, 8002 Zurich", "Hofwiesenstrasse 20", "59", "12345");
        assertEquals(c.getString(R.string.activity_receipt_from, "Seestrasse 12"), call.getFromAddress());
        assertEquals(c.getString(R.string.activity_receipt_to, "Hofwiesenstrasse 20"), call.getToAddress());
        assertEquals("-", call.getDuration());
        assertEquals("12.3 " + s(R.string.activity_kms), call.getDistance());

        // Exactly "60" seconds is the first value shown as a duration (1 minute), and a distance
        // of "0" becomes 0.0.
        Utils.LibraryObject minute = new Utils.LibraryObject("9", 2, "Anna Keller", "", "", "", "60", "0");
        assertEquals("1" + s(R.string.code_minute), minute.getDuration());
        assertEquals("0.0 " + s(R.string.activity_kms), minute.getDistance());
    }

    @Test
    public void notShowedAppearsTenWholeMinutesAfterArrival() {
        Button notShowed = new Button(c);
        notShowed.setId(R.id.btn_not_showed);
        notShowed.setVisibility(View.GONE);
        FrameLayout v = new FrameLayout(c);
        v.addView(notShowed);
        // The MapActivity is created without a lifecycle, since count10minutes only needs the
        // arrival text and the view holding btn_not_showed.
        MapActivity map = new MapActivity();

        // An arrival of 9.5 minutes ago keeps the button hidden, and so does one twenty minutes in
        // the future. Exactly ten minutes shows it. The visible case comes last, because the
        // hidden checks need the button still GONE.
        map.count10minutes(swissAgo(9 * 60 + 30), v);
        assertEquals(View.GONE, notShowed.getVisibility());
        map.count10minutes(swissAgo(-20 * 60), v);
        assertEquals(View.GONE, notShowed.getVisibility());
        map.count10minutes(swissAgo(10 * 60), v);
        assertEquals(View.VISIBLE, notShowed.getVisibility());
    }

    @Test
    public void geofencePointsOfOneStationInARowMakeOneArea() throws Exception {
        MainActivity main = startMain("1");
        waitFor(() -> current(main) instanceof MapActivity && ((MapActivity) current(main)).map != null);
        MapActivity map = (MapActivity) current(main);

        // Areas are split wherever the station id changes. The sequence 7,7,7,3,3,3,9,9 therefore
        // gives three areas of 3, 3 and 2 points.
        String[] stations = {"7", "7", "7", "3", "3", "3", "9", "9"};
        JSONArray points = new JSONArray();
        for (int i = 0; i < stations.length; i++) {
            // Point i gets latitude 47 + i/100, so the second area starts at index 3 (47.03) and
            // the third area's second point is index 7 (47.07).
            points.put(new JSONObject().put("station_id", stations[i]).put("lat", String.valueOf(47 + i / 100.0)).put("lng", "8.5"));
        }
        // The points are stored under Geofences in the same count-plus-list shape the map reads.
        // The map is then cleared and onMapReady is called again, so only these areas are drawn.
        prefs().edit().putString("Geofences", new JSONObject().put("count", "8").put("geofences", points).toString()).commit();
        map.map.clear();
        map.onMapReady(map.map);

        List<Polygon> areas = map.map.getPolygons();
        assertEquals(3, areas.size());
        assertEquals(3, areas.get(0).getPoints().size());
        assertEquals(3, areas.get(1).getPoints().size());
        assertEquals(2, areas.get(2).getPoints().size());
        assertEquals(47.03, areas.get(1).getPoints().get(0).latitude, 1e-9);
        assertEquals(47.07, areas.get(2).getPoints().get(1).latitude, 1e-9);
    }
}
