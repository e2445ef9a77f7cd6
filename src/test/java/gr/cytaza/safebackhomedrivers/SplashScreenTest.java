/*
 * Builds SplashScreen under Robolectric with a launcher intent, lets time pass, checks that it
 * started MainActivity and is finishing, then builds MainActivity from that same intent. Each test
 * then checks which screen current() reports. With the screenshot property set, the first test
 * also lays out the window, prints its visible texts and writes a PNG.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launcher: SplashScreen goes on to MainActivity, which shows the log-in for a new user and the
 * map for a stored one. With -Dscreenshot=FILE the first case prints the screen's texts and saves
 * a picture of it (the README's start command).
 */
public class SplashScreenTest extends AppTest {

    private MainActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The 5000 passed to idle must cover the splash's wait; if nothing has been started by
        // then, getNextStartedActivity gives null and next.getComponent() throws.
        idle(5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Built from the intent the splash sent, so MainActivity gets whatever that intent
        // carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(0);
        return main;
    }

    @Test
    public void newUserGoesOnToLogIn() throws Exception {
        MainActivity main = launch();
        assertTrue(current(main) instanceof LoginActivity);
        String file = System.getProperty("screenshot");
        if (file != null) {
            View screen = main.getWindow().getDecorView();
            // EXACTLY specs followed by layout give the decor view the bitmap's 1080x1920 size
            // before it draws, so the picture fills the canvas.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            printTexts(screen);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 has no effect for lossless PNG.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot saved to " + file);
        }
    }

    @Test
    public void storedUserGoesOnToTheMap() throws Exception {
        login("1");
        assertTrue(current(launch()) instanceof MapActivity);
    }

    private static void printTexts(View v) {
        // Returning here skips an invisible or gone view together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint in brackets, so a field hinted Password prints
            // "screen: [Password]"; with no text and no hint the result is empty and nothing is
            // printed.
            CharSequence shown = t.length() > 0 ? t.getText() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (shown.length() > 0) {
                System.out.println("screen: " + shown);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
