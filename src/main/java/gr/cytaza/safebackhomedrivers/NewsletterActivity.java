/*
 * Lists the newsletter's articles and opens a tapped one in ArticleActivity. onCreateView wires
 * the click listener to the articles field and starts getArticles. getArticles POSTs category_id 2
 * and, on a reply, replaces that field and builds title/date rows for a SimpleAdapter. It then
 * checks the default SharedPreferences for a pending notification. The click handler and the
 * notification check both index the same articles array. List positions match array indexes
 * because the rows are built from that array in order. showArticle swaps the content fragment for
 * ArticleActivity, passing the article's fields as arguments.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the newsletter's articles (category 2, as checkUnread counts them); a row opens the article.
 * When a tapped article notification is pending (notification_exists "1"), its article is opened once
 * the list has loaded and the flag is cleared.
 */
public class NewsletterActivity extends MyFragment {

    /**
     * Starts empty, so a tap or the row loop before any reply sees zero items. A reply replaces
     * the whole array rather than appending to it.
     */
    JSONArray articles = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_newsletter, container, false);

        ListView list = (ListView) view.findViewById(R.id.newsletter_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                try {
                    // position indexes articles directly. This holds because the adapter's rows
                    // were built from this array in the same order.
                    showArticle(articles.getJSONObject(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        getArticles(list);

        return view;
    }

    public void getArticles(final ListView list) {

        String APIURL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/articles";
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("category_id", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, APIURL, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // With count "0" the field keeps its earlier value. The adapter below is still
                    // set, with no rows on a first load.
                    if (!response.getString("count").equals("0")) {
                        articles = response.getJSONArray("articles");
                    }

                    List<Map<String, String>> rows = new ArrayList<>();
                    for (int i = 0; i < articles.length(); i++) {
                        Map<String, String> row = new HashMap<>();
                        // getJSONObject(i) is looked up twice per row. title and created_at are
                        // required: a missing one aborts the loop before any adapter is set.
                        row.put("title", articles.getJSONObject(i).getString("title"));
                        row.put("created_at", articles.getJSONObject(i).getString("created_at"));
                        rows.add(row);
                    }
                    // The from and to arrays pair keys with view IDs by position: title goes into
                    // newsletter_title and created_at into newsletter_date.
                    list.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.newsletter_item,
                            new String[]{"title", "created_at"}, new int[]{R.id.newsletter_title, R.id.newsletter_date}));

                    // A tapped article notification: open that article once, then forget it
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // This runs after the list is bound, so the opened article replaces a screen
                    // that is already populated.
                    if (SP.getString("notification_exists", "0").equals("1")) {
                        // The stored ID is compared as a string against each article's id. The
                        // default "0" only matches an article whose id is "0".
                        String article_id = SP.getString("notification_article_id", "0");
                        Log.wtf("MY LOG", "Notification article: " + article_id);
                        // The flag is cleared with a synchronous commit before the search. The
                        // notification is therefore consumed even when its article is not in this
                        // reply.
                        SP.edit().putString("notification_exists", "0").commit();
                        // Every matching article is opened; with unique ids that is at most one
                        // fragment transaction.
                        for (int i = 0; i < articles.length(); i++) {
                            if (articles.getJSONObject(i).getString("id").equals(article_id)) {
                                showArticle(articles.getJSONObject(i));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s",
                        SecurePreferences.getStringValue(getContext(), "api_username", ""),
                        SecurePreferences.getStringValue(getContext(), "api_password", ""));
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };
        AppDelegate.getRequestQueue().add(sr);
    }

    /** Replaces the list with the article, passing it as ArticleActivity reads it. */
    public void showArticle(JSONObject article) throws JSONException {
        ArticleActivity articleActivity = new ArticleActivity();
        Bundle b = new Bundle();
        // All five keys are required. A missing one throws before any transaction starts, so the
        // list stays on screen.
        b.putString("article_id", article.getString("id"));
        b.putString("article_title", article.getString("title"));
        b.putString("article_text", article.getString("text"));
        b.putString("article_image", article.getString("image"));
        b.putString("article_date", article.getString("created_at"));
        articleActivity.setArguments(b);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // The article takes over content_fragment, and this transaction is not added to the back
        // stack.
        ft.replace(R.id.content_fragment, articleActivity);
        ft.commit();
    }
}
