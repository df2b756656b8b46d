/*
 * Base for screens whose layouts may carry a bottom navigation bar, a search bar and a loading
 * panel, plus a no-internet card that every subclass layout must contain. Subclasses supply the
 * Activity and the layout id through getActivity and getViewId, and hasNavigation compares that id
 * with three known layouts to decide whether navigation views are looked up and wired. onCreate
 * sets the locale and theme, inflates the layout and finds the views. On navigation screens it
 * then requests the cart badge count and attaches the navigation and search listeners.
 * getBadgeCounter and getCategories post a request map through RetrofitProvider, treat status 1 as
 * success and cache results in shared preferences.
 */
package app.lorvetra.phonesho.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.connection.retrofit.NetworkUtil;
import app.lorvetra.phonesho.connection.retrofit.RetrofitProvider;
import app.lorvetra.phonesho.models.MainCategory;
import app.lorvetra.phonesho.models.ResponseModel;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set only for navigation layouts and null otherwise, so loading and selectedItem must only
     * run on those screens.
     */
    protected BottomNavigationView bnv;
    private CardView noInternet;
    private Button btnSpinAndWinRedeem;
    private ProgressBar progressCheckInternet;
    protected LinearLayout rootLoading, searchView;
    protected TextView textBadge;
    /**
     * Last cart count received from the server; it stays zero until getBadgeCounter succeeds.
     */
    private int badgeNumber = 0;
    /**
     * Duration in milliseconds of one full 360-degree turn of the loading spinner.
     */
    protected final int rotationSpeed = 2250;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App.setLocal runs before the layout is inflated and before any getString call below.
        App.setLocal(getActivity());
        setTheme(R.style.Theme_phonesho);
        setContentView(getViewId());
        initViews();
        // Logs only whether a stored token exists, never its value.
        Log.i("test-firebase",
            "onCreate: firebase_token set: "
                + !TextUtils.isEmpty(App.getShared().getString(KeyWords.FIREBASE_TOKEN.name(), "")));
        if (hasNavigation()) {
            getBadgeCounter();
            // Menu index 3 is the account item. Its title becomes the saved user name, or the
            // no_name string when none is stored.
            bnv.getMenu().getItem(3).setTitle(App.getShared().getString(KeyWords.NAME.name(), getString(R
                .string.no_name)));
            bnv.setOnNavigationItemSelectedListener(listener);
            searchView.setOnClickListener(view -> startActivity(new Intent(getActivity(), SearchActivity.class)));
        }
    }

    /**
     * Every branch returns false, so the bar never marks the tapped item as selected itself;
     * highlighting is left to selectedItem. Account and cart open MainWeb on their pages, and home
     * opens MainWeb with no URL extra. Category opens CategoryActivity unless the current screen
     * already is one, so repeated taps do not stack copies.
     */
    BottomNavigationView.OnNavigationItemSelectedListener listener = item -> {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.i("test2", "onNavigationItemSelected: " + item.getTitle());
        Intent intent = new Intent(getActivity(), MainWeb.class);
        switch (id) {
            case R.id.bnv_item_account:
                intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/profile.php");
                startActivity(intent);
                break;
            case R.id.bnv_item_cart:

                intent.putExtra(KeyWords.URL.name(), "https://www.storefront.example/cart.php");
                startActivity(intent);
                break;
            case R.id.bnv_item_category:
                if (getActivity().getClass() != CategoryActivity.class)
                    startActivity(new Intent(getActivity(), CategoryActivity.class));
                break;
            case R.id.bnv_item_home:
                startActivity(intent);
                break;
        }
        return false;
    };

    /**
     * Menu positions are fixed: 0 home, 1 category, 2 cart, 3 account. The group is made
     * exclusively checkable before one item is checked. For any other page, such as NONE or
     * EXCEPTION, the group is made non-checkable so no item shows as selected.
     */
    protected void selectedItem(WebPage item) {
        MenuItem navHome = bnv.getMenu().getItem(0);
        MenuItem navCategory = bnv.getMenu().getItem(1);
        MenuItem navCart = bnv.getMenu().getItem(2);
        MenuItem navAccount = bnv.getMenu().getItem(3);
        bnv.getMenu().setGroupCheckable(0, true, true);
        switch (item) {

            case HOME:
                navHome.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + navHome.getTitle());
                break;
            case CATEGORY:
                navCategory.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + navCategory.getTitle());
                break;
            case CART:
                navCart.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + navCart.getTitle());
                break;
            case ACCOUNT:
                navAccount.setChecked(true);
                Log.i("test-nav-item", "selectedItem: item: " + navAccount.getTitle());
                break;
            default:
                bnv.getMenu().setGroupCheckable(0, false, true);
                break;
        }
    }

    /**
     * Sends request get_cart_badge. On HTTP success with status 1 it reads the integer field total
     * from the response object, caches it under BADGE_CART and, on navigation screens, redraws the
     * cart badge. Any other outcome only logs and leaves the previous count and badge as they
     * were. Retrofit delivers these callbacks on the Android main thread, so views can be touched
     * directly.
     */
    protected void getBadgeCounter() {
        HashMap<String, String> map = new HashMap<>();
        map.put("request", "get_cart_badge");
        RetrofitProvider.getApi().post(map).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-badge", "getBadgeCounter: onResponse: response: " + response.toString());
                Log.i(
                    "test-badge",
                    "getBadgeCounter: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-badge", "getBadgeCounter: onResponse: jsonResponse: " + response.body().getResponse());
                    badgeNumber = response.body().getResponse().getAsJsonObject().get("total").getAsInt();
                    App.getShared().edit().putInt(KeyWords.BADGE_CART.name(), badgeNumber).apply();
                    if (hasNavigation()) {
                        onCreateOptionsMenu(bnv.getMenu());
                        setBadgeOnCart(badgeNumber);
                    }
                } else {
                    if (!response.isSuccessful())
                        Log.i("test-badge", "getBadgeCounter: onResponse: responseCode: " + response.code());
                    else if (response.body().getStatus() != 1)
                        Log.i("test-badge", "getBadgeCounter: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-badge", "getBadgeCounter: onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * The cart entry is found by position: the bar's first child is the menu view, and that view's
     * child at index 2 is the cart item, matching menu index 2 in selectedItem. The badge layout
     * is inflated and attached inside that item view. A counter of 3 shows "3"; a counter of 0
     * hides the badge.
     */
    private void setBadgeOnCart(int counter) {
        @SuppressLint("RestrictedApi")
        BottomNavigationItemView cartView = (BottomNavigationItemView) ((BottomNavigationMenuView) bnv.getChildAt(0))
                                                                                                      .getChildAt(2);
        View notification = LayoutInflater.from(this).inflate(R.layout.badge_layout, cartView, true);
        notification.setSelected(true);
        textBadge = notification.findViewById(R.id.text_badge);
        // Resources.getFont exists only from API 26, so older devices keep the layout's default
        // typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textBadge.setTypeface(getResources().getFont(R.font.iran_yekan_farsi_digits));
        }
        textBadge.setText(String.valueOf(counter));
        textBadge.setVisibility(counter != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the network check first; when offline, the retry button's listener calls getCategories
     * again, which repeats the check. On success the categories array is cached as raw JSON under
     * JSON_CATEGORIES, then read back and parsed with Gson into MainCategory objects. A transport
     * failure logs and shows a long toast.
     */
    protected void getCategories() {
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), this::getCategories);
        HashMap<String, String> map = new HashMap<>();
        map.put("request", "get_categories");
        RetrofitProvider.getApi().post(map).enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-category", "getCategories: onResponse: response: " + response.toString());
                Log.i(
                    "test-category",
                    "getCategories: onResponse: body: " + response.body());
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i(
                        "test-category",
                        "getCategories: onResponse: jsonResponse: " + response.body().getResponse());
                    // apply writes to disk asynchronously, but it updates the in-memory value at
                    // once, so the read on the next line already sees the new JSON.
                    App.getShared().edit().putString(
                        KeyWords.JSON_CATEGORIES.name(),
                        response.body().getResponse().getAsJsonObject().get("categories").toString()).apply();
                    String json = App.getShared().getString(KeyWords.JSON_CATEGORIES.name(), "");
                    Gson gson = new Gson();
                    List<MainCategory> mylist =
                        gson.fromJson(json, new TypeToken<ArrayList<MainCategory>>() {
                        }.getType());
                    Log.i("test-category", "onCreate: json:" + json);
                } else {
                    if (!response.isSuccessful())
                        Log.i("test-category", "getCategories: onResponse: responseCode: " + response.code());
                    else if (response.body().getStatus() != 1)
                        Log.i("test-category", "getCategories: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                Log.i("test-category", "getCategories: onFailure: " + t.getMessage());
                Toast.makeText(getActivity(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * These three views are looked up on every screen, so every subclass layout needs these ids or
     * checkNetwork will fail on a null view.
     */
    protected void initViews() {
        noInternet = findViewById(R.id.noInternet_dialogParent);
        btnSpinAndWinRedeem = findViewById(R.id.btn_spin_and_win_redeem);
        progressCheckInternet = findViewById(R.id.progress_check_internet);
        if (hasNavigation()) {
            bnv = findViewById(R.id.bottom_navigation);
            searchView = findViewById(R.id.linear_search_view);
            rootLoading = findViewById(R.id.loading);
        }
    }

    /**
     * HIDE enables the bar, the search view and the menu group and hides the loading panel. SHOW
     * disables them and shows the panel, which blocks navigation while content loads. Only a
     * navigation layout will work here, because bnv, searchView and rootLoading are null
     * elsewhere.
     */
    protected void loading(LoadingStatus loading) {
        boolean isLoading = loading == LoadingStatus.HIDE;
        bnv.setEnabled(isLoading);
        searchView.setEnabled(isLoading);
        bnv.getMenu().setGroupEnabled(0, isLoading);
        rootLoading.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        if (!isLoading) {
            // Pivots at the view's own centre (0.5, 0.5 relative to itself), turning linearly
            // without end, one turn every rotationSpeed ms.
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(rotationSpeed);
        }
    }

    /**
     * Only these three layouts count as having navigation. A new navigation screen must add its
     * layout id here, or its bar and search view stay unwired.
     */
    private boolean hasNavigation() {
        return getViewId() == R.layout.activity_main_web || getViewId() == R.layout.activity_category
                   || getViewId() == R.layout.activity_sub_category;
    }

    protected abstract Activity getActivity();

    protected abstract int getViewId();

    /**
     * When online it only hides the card. When offline it shows the card with the button reset to
     * the try-again label and enabled. A click switches the button to the checking label, shows
     * progress and disables the button against double taps, then calls the listener after 700 ms.
     * The card stays visible until a later call with networkAvailable true hides it.
     */
    protected void checkNetwork(boolean networkAvailable, NetworkUtil.NetworkListener listener) {
        Log.i("test-network", "checkNetwork: ");
        if (networkAvailable) {
            Log.i("test-network", "checkNetwork: true");
            noInternet.setVisibility(View.GONE);
        } else {
            Log.i("test-network", "checkNetwork: false");

            btnSpinAndWinRedeem.setText(getString(R.string.tryAgain));
            btnSpinAndWinRedeem.setEnabled(true);
            progressCheckInternet.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            btnSpinAndWinRedeem.setOnClickListener(view -> {
                btnSpinAndWinRedeem.setText(getString(R.string.checking_network));
                progressCheckInternet.setVisibility(View.VISIBLE);
                btnSpinAndWinRedeem.setEnabled(false);
                final CountDownTimer timer = new CountDownTimer(700, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        listener.onNetworkConnected();
                    }
                };
                timer.start();
            });
        }
    }

    /**
     * The two states passed to loading: SHOW blocks the screen and HIDE releases it.
     */
    public enum LoadingStatus {
        SHOW, HIDE
    }

    /**
     * Pages that selectedItem can highlight. Only the first four map to a menu item; the rest
     * clear the selection.
     */
    public enum WebPage {
        HOME, CATEGORY, CART, ACCOUNT, SHOPPING_BUY, EXCEPTION, NONE
    }
}
