/*
 * Search screen that keeps past queries as a set of strings in the app's shared preferences and
 * lists them in a RecyclerView. The set is loaded once when the activity is constructed, grows as
 * the user submits queries, and is written back in onPause. Both a submitted query and a tapped
 * history entry open MainWeb with a search URL built from the URL-encoded text, and they also pass
 * the raw text along.
 */
package app.lorvetra.phonesho.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.adapter.SearchHistoryAdapter;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import java.util.HashSet;

public class SearchActivity extends AppCompatActivity {

    /**
     * Working copy of the saved history. Because it is a HashSet, a repeated query is stored only
     * once, and the order of entries is not the order they were entered.
     */
    HashSet<String> history;
    SearchView searchView;

    public SearchActivity() {

        // The saved set is copied into a new HashSet so that adding queries never changes the set
        // instance that SharedPreferences returned.
        history = new HashSet<>(App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new HashSet<>()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_history);
        Log.i("test-search", "onCreate: " + history.isEmpty() + "\t" + history.size());

        searchView = findViewById(R.id.search_bar);
        searchView.requestFocus(View.FOCUS_BACKWARD);
        searchView.setIconified(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // A tapped row is looked up by indexing history.toArray(), so its position must match the
        // set's current iteration order.
        SearchHistoryAdapter adapter = new SearchHistoryAdapter(history, position -> {
            String url = "https://www.storefront.example/app-search.php?query="
                    + Uri.encode((String) history.toArray()[position]);

            Intent intent = new Intent(this, MainWeb.class);
            intent.putExtra(KeyWords.URL.name(), url);
            intent.putExtra(KeyWords.SEARCH_HISTORY.name(), (String) history.toArray()[position]);
            startActivity(intent);
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // Closing the search box leaves the screen. Returning false lets the SearchView carry out
        // its own close handling as well.
        searchView.setOnCloseListener(() -> {
            super.onBackPressed();
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                Log.i("test-search", "onQueryTextSubmit: before: " + history.size());
                Log.i("test-search", "onQueryTextSubmit: before: SP: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());


                // A query already in the set leaves the size unchanged, so the before and after
                // logs show the same count.
                history.add(query);

                Log.i("test-search", "onQueryTextSubmit: after: " + history.size());
                Log.i("test-search", "onQueryTextSubmit: after: SP: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());

                // The adapter is told about the new query separately, because adding it to history
                // alone does not refresh the list.
                adapter.setHistory(query);
                String url = "https://www.storefront.example/app-search.php?query="
                        + Uri.encode(query);

                Intent intent = new Intent(SearchActivity.this, MainWeb.class);
                intent.putExtra(KeyWords.URL.name(), url);
                intent.putExtra(KeyWords.SEARCH_HISTORY.name(), query);
                startActivity(intent);
                // Returning true marks the submit as handled, so SearchView takes no default
                // action for it.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false on each keystroke leaves text changes to SearchView's default
                // handling; results are loaded only on submit.
                return false;

            }
        });
    }

    @Override
    protected void onPause() {


        //noinspection unchecked
        HashSet<String> historyS = (HashSet<String>) history.clone();
        // A clone is stored rather than history itself, so later additions do not change the set
        // held by the preferences. apply() saves in the background.
        App.getShared().edit().putStringSet(KeyWords.SEARCH_HISTORY.name(), historyS).apply();
        Log.i("test-search", "onPause: " + App.getShared().getStringSet(KeyWords.SEARCH_HISTORY.name(), new ArraySet<>()).size());
        super.onPause();
    }
}
