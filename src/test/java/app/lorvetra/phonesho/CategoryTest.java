/*
 * Runs the category screen under Robolectric against the test store server. With categories cached
 * by the splash, the screen lists them, opens search pages for picks and rebuilds its list on
 * pull-to-refresh; with nothing cached, it warns and fetches them itself. Each test begins with
 * installProviders, which resets WorkManager and the server's outage.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.activities.CategoryActivity;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    private static final String SEARCH = "https://www.storefront.example/app-search.php?";

    @Before
    public void setUp() {
        Host.installProviders();
    }

    /**
     * Returns the nested sub-category list of a main row; the row must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view_sub_category);
    }

    @Test
    public void cachedCategoriesAreListedAndAPickOpensItsSearchPage() throws Exception {
        Host.signIn(new Intent());
        // The splash stores the categories under JSON_CATEGORIES. The screen must be built only
        // after this, or it starts with nothing cached, as in the second test.
        Host.await(() -> App.getShared().contains(KeyWords.JSON_CATEGORIES.name()));
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Lets the screen's posted and delayed work run, so the loading view is hidden and the
        // rows are laid out.
        Host.idle(700);
        RecyclerView list = screen.findViewById(R.id.recycler_view_main);

        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertTrue(((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).getMenu().getItem(1).isChecked());
        assertEquals(2, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_main_category_title);
        assertEquals("لوازم جانبی", title.getText().toString());
        // The first category has two sub-categories and the second three, as the server sends
        // them.
        assertEquals(2, row(list, 0).getAdapter().getItemCount());
        assertEquals(3, row(list, 1).getAdapter().getItemCount());

        View charger = row(list, 1).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("شارژر", ((TextView) charger.findViewById(R.id.textView_sub_category_title)).getText().toString());
        charger.performClick();
        // getNextStartedActivity consumes the intent, so the later title click is checked against
        // a fresh one.
        assertEquals(SEARCH + "sub=22", shadowOf(screen).getNextStartedActivity().getStringExtra(KeyWords.URL.name()));
        assertTrue(charger.findViewById(R.id.sub_category_box).isSelected());
        // Scrolling recycles views: the picked item's view shows another item, and another's shows it.
        RecyclerView.Adapter adapter = row(list, 1).getAdapter();
        RecyclerView.ViewHolder other = row(list, 1).findViewHolderForAdapterPosition(2);
        // Rebinding the picked holder to position 0 and another holder to position 1 mimics
        // recycling; the selection must follow sub-category 1, not the view.
        adapter.bindViewHolder(row(list, 1).findViewHolderForAdapterPosition(1), 0);
        adapter.bindViewHolder(other, 1);
        assertFalse(charger.findViewById(R.id.sub_category_box).isSelected());
        assertTrue(other.itemView.findViewById(R.id.sub_category_box).isSelected());
        title.performClick();
        assertEquals(SEARCH + "main=2", shadowOf(screen).getNextStartedActivity().getStringExtra(KeyWords.URL.name()));

        RecyclerView.Adapter<?> before = list.getAdapter();
        // Calls the layout's listener directly, so the loading view is shown by the screen's own
        // refresh code.
        Host.pullToRefresh(screen.findViewById(R.id.swipe));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        Host.idle(1000);
        // Refreshing installs a new adapter rather than updating the old one.
        assertNotSame(before, list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void nothingCachedAsksToTryAgainAndFetchesTheCategories() {
        // There is no signIn here, so nothing is cached when the screen starts.
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();

        assertEquals(screen.getString(R.string.tryAgain), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view_main)).getAdapter().getItemCount());
        // The screen then fetches the categories itself and caches them.
        Host.await(() -> App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "").contains("شارژر"));
        assertFalse(screen.isFinishing());
    }
}
