/*
 * Turns a duration in seconds into readable minutes-and-hours text, taking its unit words from the
 * string resources of the Context passed in. Seconds are rounded up to whole minutes, and the
 * singular or plural resource is chosen from the minute count.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.Context;

public class ApiHelper {

    private static Context theContext;
    public static void setupContext (Context c) {
        theContext = c;
    }

    public static String DurationToText(Context c, Integer Duration) {

        // Rounds up to whole minutes. For example, 61 seconds gives 61 / 60.0 = 1.017, which ceil
        // makes 2, so any part of a minute counts as a full one. 0 seconds gives 0 and the plural
        // form. A null Duration throws when unboxed.
        Integer DurationMins = Double.valueOf(Math.ceil(Duration / 60.0)).intValue();

        // Under an hour only minutes are shown, and the singular word is used only for exactly 1.
        if (DurationMins < 60) {

            if (DurationMins == 1) {
                return DurationMins + c.getResources().getString(R.string.code_minute);
            }
            else {
                return DurationMins + c.getResources().getString(R.string.code_minutes);
            }

        } else if (DurationMins < 120) {

            // From 60 to 119 minutes the fixed one-hour strings are used with the remainder. For
            // example, 61 minutes gives code_1_hour_and, then 1, then code_minute.
            if (DurationMins % 60 == 0) {
                return c.getResources().getString(R.string.code_1_hour);

            }
            else if (DurationMins % 60 == 1) {
                return c.getResources().getString(R.string.code_1_hour_and) + (DurationMins % 60) + c.getResources().getString(R.string.code_minute);
            }
            else {
                return c.getResources().getString(R.string.code_1_hour_and) + (DurationMins % 60) + c.getResources().getString(R.string.code_minutes);
            }

        } else {

            if (DurationMins % 60 == 0) {
                // From 120 minutes up, the hours come from integer division and the rest from the
                // remainder. For example, 135 gives 2 hours and 15 minutes, and 180 gives just 3
                // with code_hours.
                return (int) Math.floor(DurationMins / 60) + c.getResources().getString(R.string.code_hours);
            }
            else if (DurationMins % 60 == 1) {
                return (int) Math.floor(DurationMins / 60) + c.getResources().getString(R.string.code_hours_and) + (DurationMins % 60) + c.getResources().getString(R.string.code_minute);
            }
            else {
                return (int) Math.floor(DurationMins / 60) + c.getResources().getString(R.string.code_hours_and) + (DurationMins % 60) + c.getResources().getString(R.string.code_minutes);
            }
        }
    }

}
