/*
 * Covers the newsletter flows. Opening an article from the list, reached through the drawer,
 * records its id as viewed and updates the drawer's unviewed count, and the back button returns to
 * the list. An article notification passes through SplashScreen into MainActivity and opens that
 * article once. Each flow clicks through the UI, waits on adapters or prefs, and checks the screen
 * shown and the prefs articles_ids_viewed, unviewed and notification_exists.
 */
package gr.cytaza.safebackhomedrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The newsletter (drawer item and article notification) with the two seed articles of category 2:
 * 1 "New parking rules", 2 "Weekend shifts".
 */
public class NewsletterTest extends AppTest {

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void articleOpenedFromTheListIsMarkedViewedAndTheDrawerCountsTheRest() throws Exception {
        // Signed in without the map the app would start on (see CallsHistoryTest.signedIn)
        final MainActivity main = startMain(null);
        // Login comes after startMain(null) so the drawer items work signed in, while the app
        // still did not open on the map.
        login("1");
        final Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Selecting the drawer item schedules the fragment change; idle(0) runs it before the list
        // is looked up.
        menu.performIdentifierAction(R.id.nav_newsletter, 0);
        idle(0);
        final ListView list = current(main).getView().findViewById(R.id.newsletter_list);
        // The adapter stays null until the articles arrive, so the count is only checked after it
        // is set.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("New parking rules", text(row, R.id.newsletter_title));
        assertEquals("2024-05-02 09:00:00", text(row, R.id.newsletter_date));

        list.performItemClick(row, 0, 0);
        idle(0);
        View article = current(main).getView();
        assertEquals("New parking rules", text(article, R.id.article_title));
        assertEquals("From June, cars are parked at the marked spots only.", text(article, R.id.article_text));
        // Viewed ids are kept as a JSON array of string ids. One of the two articles viewed leaves
        // one unviewed, shown as " (1)" after the drawer title and stored as "1".
        assertEquals("[\"1\"]", prefs().getString("articles_ids_viewed", null));
        waitFor(() -> menu.findItem(R.id.nav_newsletter).getTitle().toString()
                .equals(main.getString(R.string.menu_newsletter) + " (1)"));
        assertEquals("1", prefs().getString("unviewed", null));

        article.findViewById(R.id.newsletter_back).performClick();
        idle(0);
        assertTrue(current(main) instanceof NewsletterActivity);
    }

    @Test
    public void articleLeftBeforeItsCountComesIsStillCounted() throws Exception {
        final MainActivity main = startMain(null);
        login("1");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_newsletter, 0);
        idle(0);
        final ListView list = current(main).getView().findViewById(R.id.newsletter_list);
        waitFor(() -> list.getAdapter() != null);
        // Opens the second article and at once replaces it with the list.
        // executePendingTransactions first makes the article current, and commitNow swaps it out
        // synchronously, before the unviewed count can come back.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, new NewsletterActivity()).commitNow();
        // The count is still stored even though the article fragment was already left.
        waitFor(() -> "1".equals(prefs().getString("unviewed", null)));
        assertTrue(current(main) instanceof NewsletterActivity);
    }

    @Test
    public void articleNotificationOpensItsArticleOnce() throws Exception {
        login("1");
        // The extras mark a pushed article notification for article "2"; SplashScreen records it
        // by setting notification_exists to "1".
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("pusher", "{}").putExtra("type", "article").putExtra("id", "2");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        assertEquals("1", prefs().getString("notification_exists", null));
        // The 5000 ms idle lets the splash start MainActivity. That recorded intent is used to
        // build MainActivity, which opens the article and resets notification_exists to "0", so
        // the article is not opened again.
        idle(5000);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor(() -> current(main) instanceof ArticleActivity);
        assertEquals("Weekend shifts", text(current(main).getView(), R.id.article_title));
        assertEquals("0", prefs().getString("notification_exists", null));

        // Back from a notification-opened article still lands on the newsletter list.
        current(main).getView().findViewById(R.id.newsletter_back).performClick();
        idle(0);
        final ListView list = current(main).getView().findViewById(R.id.newsletter_list);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(current(main) instanceof NewsletterActivity);
    }
}
