/*
 * Shows one newsletter article whose title, text, date and image name come in the fragment
 * arguments. The image is loaded with Picasso from the api_url held in SecurePreferences. Before
 * the view is filled, the article id is added to a JSON array of viewed ids in the default
 * SharedPreferences, and checkUnread runs only when the id was not already there. The back button
 * hides the menu items and swaps NewsletterActivity back into content_fragment.
 */
package gr.cytaza.safebackhomedrivers;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.json.JSONArray;

public class ArticleActivity extends MyFragment {

    /**
     * Starts as "1" and becomes "0" once the id is found among the viewed ids. It is a field that
     * is never set back to "1", so if this fragment's view is rebuilt after the id was saved,
     * nothing is saved again.
     */
    String new_article = "1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_article, container, false);

        Bundle b = getArguments();
        // Any missing argument falls back to "0". getArguments returns null if no Bundle was set,
        // which would throw here.
        String article_id = b.getString("article_id", "0");
        String article_title = b.getString("article_title", "0");
        String article_text = b.getString("article_text", "0");
        String article_image = b.getString("article_image", "0");
        String article_date = b.getString("article_date", "0");

        final SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = mySPrefs.edit();
        JSONArray articles_viewed_ids;
        try {
            // The viewed ids are kept as the text of a JSON array, and "[]" is used when nothing
            // has been saved yet.
            articles_viewed_ids = new JSONArray(mySPrefs.getString("articles_ids_viewed", "[]"));
            for (int i = 0; i < articles_viewed_ids.length(); i++) {
                // Each stored entry is read with getInt, which also accepts numeric strings, and
                // is compared as text. A stored "12" therefore matches an id of "12". An entry
                // that is not numeric throws into the catch below, so nothing is saved for this
                // view.
                if (article_id.equals(String.valueOf(articles_viewed_ids.getInt(i)))) {
                    new_article = "0";
                }
            }
            if (new_article.equals("1")) {
                // The id is appended as a string, which the getInt read above still handles when
                // it is numeric.
                articles_viewed_ids.put(article_id);
                editor.putString("articles_ids_viewed", articles_viewed_ids.toString());
                Log.wtf("articles_ids_viewed", articles_viewed_ids.toString());
                // commit writes synchronously, so the list is saved before checkUnread runs.
                editor.commit();
                checkUnread();
            }

        } catch (Exception e) {
            // A parse failure only skips the viewed-id bookkeeping, and the article is still
            // displayed below.
            e.printStackTrace();
        }

        TextView tv_title = (TextView) view.findViewById(R.id.article_title);
        tv_title.setText(article_title);
        
        TextView tv_text = (TextView) view.findViewById(R.id.article_text);
        tv_text.setText(article_text);

        TextView tv_date = (TextView) view.findViewById(R.id.article_date);
        tv_date.setText(article_date);

        ImageView article_image_view = (ImageView) view.findViewById(R.id.article_image);
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The image URL is the API base followed by /images/articles/ and the file name from the
        // arguments.
        String file_url = api_url + "/images/articles/" + article_image;
        Picasso.get()
                .load(file_url)
                .into(article_image_view);

        Button back_btn = (Button) view.findViewById(R.id.newsletter_back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {

                hideMenuItems();

                // Replaces rather than pops, so returning to the list builds a new
                // NewsletterActivity with the enter and exit animations.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new NewsletterActivity());
                ft.commit();
            }
        });
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns true only when there is an active network and it reports being connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
