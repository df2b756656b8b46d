/*
 * Shows the main categories, parsed from a JSON string cached in shared preferences, as a vertical
 * right-to-left list with pull-to-refresh. The swipe field is used right after super.onCreate, so
 * initViews must already have run by then. A refresh rebuilds the list from the same parsed data,
 * and fixed timers hide the loading indicator.
 */
package app.lorvetra.phonesho.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.adapter.CategoryAdapter;
import app.lorvetra.phonesho.connection.retrofit.NetworkUtil;
import app.lorvetra.phonesho.models.MainCategory;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity  {

    private RecyclerView recyclerView;
    private List<MainCategory> mainCategoryList = new ArrayList<>();
    /**
     * Read once when the instance is created, so later changes to the cached value only show after
     * the screen is recreated.
     */
    private final String json = App.getShared().getString(KeyWords.JSON_CATEGORIES.name(),"");
    SwipeRefreshLayout swipe;

    @Override
    protected int getViewId() {
        return R.layout.activity_category;
    }

    @Override
    protected Activity getActivity() {
        return CategoryActivity.this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("test3", "CategoryActivity: onCreate: json: " + json);

        loading(LoadingStatus.SHOW);

        swipe.setHorizontalScrollBarEnabled(false);
        // A refresh does not read or fetch anything new: it rebuilds the adapter from the list
        // already in memory.
        swipe.setOnRefreshListener(() -> {
            loading(LoadingStatus.SHOW);
            buildRecyclerView();
            // Keeps the spinner and loading indicator up for a fixed 1000 ms, then clears both.
            new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    loading(LoadingStatus.HIDE);
                    swipe.setRefreshing(false);
                }
            }.start();
        });

        // The retry callback recreates the screen, so onCreate runs again on a new instance; calling
        // onCreate on this one throws, the saved state being restored already.
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::recreate);

        // When nothing is cached, a fetch is started, but this instance still parses the value
        // read at construction.
        if(json == null || json.isEmpty()) {
            Toast.makeText(this,getString(R.string.tryAgain),Toast.LENGTH_SHORT).show();
            getCategories();
        }

        selectedItem(WebPage.CATEGORY);


        // Expects a JSON array of categories and replaces the empty list the field started with.
        mainCategoryList  = new Gson().fromJson(json, new TypeToken<ArrayList<MainCategory>>() {}.getType());

        buildRecyclerView();


        // Hides the loading indicator after 700 ms whether or not the list has finished drawing.
        new CountDownTimer(700,100) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                loading(LoadingStatus.HIDE);
            }
        }.start();

    }


    @Override
    protected void initViews() {
        super.initViews();

        recyclerView = findViewById(R.id.recycler_view_main);
        swipe = findViewById(R.id.swipe);
    }

    private void buildRecyclerView() {
        // Each call makes a new adapter and replaces the old one.
        CategoryAdapter categoryAdapter = new CategoryAdapter(CategoryActivity.this,mainCategoryList );
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);


        recyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(categoryAdapter);

    }


}
