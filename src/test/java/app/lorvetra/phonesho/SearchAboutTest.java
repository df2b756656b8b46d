/*
 * Drives the search and about screens under Robolectric and checks where each tap leads by reading
 * the next activity Intent each screen starts. next() asserts that every such start targets
 * MainWeb before the caller reads its URL and search-history extras. The search test needs the
 * history written by one SearchActivity to outlive that instance, because a second instance is
 * built and its list is read only after Host.idle has run.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.activities.AboutActivity;
import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.activities.SearchActivity;
import app.lorvetra.phonesho.utils.KeyWords;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchAboutTest {
    /**
     * Base for every expected address; for example, the query galaxy is expected at STORE +
     * "app-search.php?query=galaxy".
     */
    private static final String STORE = "https://www.storefront.example/";

    @Before
    public void setUp() {
        Host.installProviders();
    }

    /**
     * getNextStartedActivity consumes the start it returns, so each call sees a later one. With
     * nothing started, intent is null and getComponent throws NullPointerException before any
     * assertion.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainWeb.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void submittedQueriesOpenTheirSearchPageAndPastSearchesOpenTheirOwn() {
        ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchView searchBar = first.get().findViewById(R.id.search_bar);
        for (String query : new String[]{"galaxy", "airpods"}) {
            // The second argument submits the query as if the user pressed search. Each query
            // should then start one MainWeb carrying the search address and the raw query as its
            // history extra.
            searchBar.setQuery(query, true);
            Intent search = next(first.get());
            assertEquals(STORE + "app-search.php?query=" + query, search.getStringExtra(KeyWords.URL.name()));
            assertEquals(query, search.getStringExtra(KeyWords.SEARCH_HISTORY.name()));
        }
        // The first instance is destroyed before the second is built, so the second sees only what
        // the first left behind.
        first.pause().stop().destroy();

        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Host.idle(100);
        RecyclerView history = again.findViewById(R.id.recycler_view_history);
        // Two rows are expected, one for each query submitted above.
        assertEquals(2, history.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // both rows must be bound by now.
            View row = history.findViewHolderForAdapterPosition(i).itemView;
            // Row order is not assumed: the query is read from each row, and the expected address
            // is built from it.
            String query = ((TextView) row.findViewById(R.id.text_search_history)).getText().toString();
            row.performClick();
            Intent search = next(again);
            assertEquals(STORE + "app-search.php?query=" + query, search.getStringExtra(KeyWords.URL.name()));
            assertEquals(query, search.getStringExtra(KeyWords.SEARCH_HISTORY.name()));
        }

        // This is the appcompat SearchView's close button, and tapping it is expected to finish
        // the activity.
        again.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutRowsOpenTheirPagesAndCloseOrBackOpensTheProfile() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // rows and pages are parallel arrays, so row i must open STORE + pages[i]; for example,
        // linear_item_3 opens complaint.php.
        int[] rows = {R.id.linear_item_1, R.id.linear_item_2, R.id.linear_item_3, R.id.linear_item_4, R.id.linear_item_5};
        String[] pages = {"terms-and-conditions-of-use.php", "legal-notice.php", "complaint.php", "about.php", "contact.php"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            assertEquals(STORE + pages[i], next(about).getStringExtra(KeyWords.URL.name()));
        }
        // The fifth row's foreground is still visible right after the clicks and is expected to be
        // gone once 1000 ms have been idled.
        assertEquals(View.VISIBLE, about.findViewById(R.id.linear_item_5_foreground).getVisibility());
        Host.idle(1000);
        assertEquals(View.GONE, about.findViewById(R.id.linear_item_5_foreground).getVisibility());

        // The close image and the back key both lead to the profile page in MainWeb, and each
        // next() consumes one start.
        about.findViewById(R.id.image_close).performClick();
        assertEquals(STORE + "profile.php", next(about).getStringExtra(KeyWords.URL.name()));
        about.onBackPressed();
        assertEquals(STORE + "profile.php", next(about).getStringExtra(KeyWords.URL.name()));
    }
}
