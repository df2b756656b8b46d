/*
 * Hosts the storefront site in a WebView and wraps it in native controls: a bottom navigation bar,
 * a search bar, an app bar and pull-to-refresh. Loads go through getWebView, which configures the
 * view and sends the stored token as a header. The WebViewClient then keeps storefront and payment
 * hosts in the view, sends every other address to outside apps, and on each page start uses
 * startedPage to pick which native bars to show. The page calls back in through androidInterface
 * to open a picture fragment, ask for location or open other screens. Location and file picking
 * both end in onActivityResult, which answers the page with coordinates or the chosen image.
 */
package app.lorvetra.phonesho.activities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.connection.retrofit.NetworkUtil;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Locale;

public class MainWeb extends BaseActivity {

    /**
     * Request code shared by the permission prompt, the settings-resolution dialog and the direct
     * onActivityResult calls, so all three land in the same case.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Bundle key under which showPictureProduct hands codeUrl to ProductPictureFragment.
     */
    private static final String CODE_URL = "CODE_URL";
    /**
     * Request code of the image chooser; its result answers mFilePathCallback.
     */
    private static final int REQUEST_CHOOSE_FILE = 101;
    /**
     * Both location permissions are asked for together, but only the first grant result is checked
     * later.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    FragmentTransaction fragmentTransaction;
    ProductPictureFragment pictureFragment;
    private CoordinatorLayout appBar;
    private WebView web;
    /**
     * Taken from the last product.php address seen in onPageStarted; empty until one is opened.
     */
    private String codeUrl = "";
    /**
     * Set by the first back press on the home page and cleared 2000 ms later by a Handler; a
     * second press while it is true exits.
     */
    public Boolean doubleBackToExitPressedOnce;
    private SwipeRefreshLayout swipe;
    /**
     * Callback from the page's file input, held between onShowFileChooser and onActivityResult;
     * each path nulls it after answering so it is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Assigned in initViews and used only once the location flow reaches RESULT_OK.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Built here and given high-accuracy priority in the constructor; used for the settings check.
     */
    private final LocationRequest locationRequest = LocationRequest.create();

    /**
     * The permission answer is forwarded into onActivityResult, either directly or through the
     * settings dialog, so the location result is handled in one place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The array is empty when the request was interrupted, so index 0 is read only after this
        // check.
        if (grantResults.length > 0) {
            Log.i("test-location", "onRequestPermissionsResult: requestCode: " + requestCode + "\tgrantResults: " + grantResults[0]);
        }
        // Only the first permission, coarse location, decides the outcome; a denial or any other
        // request code is passed on as cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_LOCATION) {
            Log.i("test-location", "onRequestPermissionsResult: Permission Granted.");
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Asks Play services whether the device's location settings meet the high-accuracy
            // request before asking for a fix.
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(MainWeb.this).checkLocationSettings(builder.build());
            task.addOnCompleteListener(task1 -> {
                try {
                    // getResult rethrows a failed check as ApiException, so reaching the next line
                    // means the settings are already good.
                    task1.getResult(ApiException.class);
                    Log.i("test-location", "onRequestPermissionsResult: All location settings are satisfied.");
                    // Calls onActivityResult directly with RESULT_OK so an already-satisfied check
                    // follows the same path as a dialog the user accepted.
                    onActivityResult(requestCode, RESULT_OK, null);
                } catch (ApiException exception) {
                    // Status codes other than the two handled below fall through, and nothing
                    // further happens.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i("test-location", "onRequestPermissionsResult: Location settings are not satisfied. But could be fixed by showing the user a dialog.");
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(MainWeb.this, requestCode);
                            } catch (IntentSender.SendIntentException ignored) {
                                // Ignore the error.
                            } catch (ClassCastException ignored) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.i("test-location", "onRequestPermissionsResult: Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.");
                            // No dialog can fix the settings, so the flow ends as cancelled.
                            onActivityResult(requestCode, RESULT_CANCELED, null);
                            break;
                    }
                }
            });
        } else {
            Log.i("test-location", "onRequestPermissionsResult: Permission not Granted.");
            onActivityResult(requestCode, RESULT_CANCELED, null);
        }
        // The base class handles the result after this class's own handling, whatever the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives real activity results and the ones raised from onRequestPermissionsResult; data is
     * null in the raised case, and the location branch never reads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.i("test-", "onActivityResult: requestCode:" + requestCode + "\tresultCode: " + resultCode);
        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("test-location", "onActivityResult: requestCode: LOCATION\tresultCode: OK");
                        // Asks for one fresh high-accuracy fix rather than the last known one.
                        fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(location -> {
                            if (location != null) {
                                Log.i("test-location", "getCurrentLocation: location:" + location.getLatitude() + "," + location.getLongitude());
                                // Hands the fix to the page's ShowPosInMap function; %s formats
                                // each double with Double.toString, so 35.7 and 51.4 give
                                // javascript:ShowPosInMap(35.7, 51.4).
                                String cmd = String.format("javascript:ShowPosInMap(%s, %s)", location.getLatitude(), location.getLongitude());
                                web.loadUrl(cmd);
                            } else {
                                Log.i("test-location", "getCurrentLocation: location is null");
                                // With no fix available, a short toast is shown and the page is
                                // not called.
                                Toast.makeText(this, "موقعیت یافت نشد", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    // A cancelled location flow does nothing beyond logging, and the page gets no
                    // answer.
                    case Activity.RESULT_CANCELED:
                        Log.i("test-location", "onActivityResult: requestCode: LOCATION\tresultCode: CANCELED");
                        break;
                }
                break;
            case REQUEST_CHOOSE_FILE:
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Log.i("test-choose-file", "onActivityResult: requestCode: CHOOSE_FILE\tresultCode: OK");
                        if (mFilePathCallback != null) {
                            // Only one picked item is passed on, from data.getData(); the callback
                            // is cleared so the fallback below is skipped.
                            mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
                            mFilePathCallback = null;
                        }
                    }
                }
                // Cancelled, or nothing picked: the page is answered with no file.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chrome client set on the view by getWebView; it handles the page's file inputs and confirm()
     * dialogs natively.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Stored so onActivityResult can answer it once the chooser returns.
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser offers images only, whatever types the page's input accepts;
            // fileChooserParams is not read.
            intent.setType("image/*");
            Intent chooser = Intent.createChooser(intent, "File Chooser");
            startActivityForResult(chooser, REQUEST_CHOOSE_FILE);
            // Returning true tells WebView the app owns the callback, and the REQUEST_CHOOSE_FILE
            // case answers it whenever it is still set.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Shows the page's confirm() text in a native dialog; the positive and negative
            // buttons resolve the JsResult as true or false.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("بله", (dialog, which) -> result.confirm())
                    .setNegativeButton("خیر", (dialog, which) -> result.cancel())
                    .create()
                    .show();
            // True means the dialog above owns the JsResult, so WebView shows none of its own.
            return true;
        }
    };

    /**
     * One-element flag shared by onPageStarted and its timers: it stays true for about one
     * millisecond after a page start, so a start inside that window does not show the loading view
     * again.
     */
    private final Boolean[] onLoadWeb = {false};
    /**
     * Client set on the view by getWebView; it routes navigations, keeps codeUrl and the native
     * bars in step with the page, and drives the loading view.
     */
    private final WebViewClient viewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.i("test-web-shouldload", "shouldOverrideUrlLoading: url: " + url);
            // A ShowPosInMap address that reaches navigation is swallowed rather than loaded or
            // opened elsewhere.
            if (url.contains("javascript:ShowPosInMap")) {
                return true;
            }
            if (url.contains("tg://msg?text=")) {
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: true");
                openOutside(url);
                return true;
            } else if (url.contains("https://www.facebook.com/") || url.contains("https://twitter.com")) {
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: true");
                openOutside(url);
                return true;
            } else if (isStorefrontUrl(request.getUrl()) || isHostOf(request.getUrl(), "shaparak.ir") || isHostOf(request.getUrl(), "zarinpal.com") || isHostOf(request.getUrl(), "pishroara.com") || isHostOf(request.getUrl(), "pishroara.ir") || isHostOf(request.getUrl(), "tapishro.ir")) {
                // The load is redone by hand so the stored token, the is_app marker and the saved
                // cookie travel as headers; returning true stops WebView's own load, which would
                // carry no headers.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));
                headers.put("is_app", "1");
                headers.put("Cookie", App.getShared().getString(KeyWords.COOKIE.name(), ""));
                Log.i("test-web-load", "shouldOverrideUrlLoading: " + request.getUrl().toString());
                web.loadUrl(request.getUrl().toString(), headers);
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: true");
                return true;
            } else {
                Log.i("test-web-shouldload", "shouldOverrideUrlLoading: true");
                openOutside(url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("test-web-start", "onPageStarted: " + url);
            // Keeps the text after the first '=' with '#' removed: product.php?id=42# gives 42.
            // With no '=' at all, indexOf gives -1 and the whole URL is kept.
            if (url.contains("product.php?")) {
                codeUrl = url.substring(url.indexOf("=") + 1).replaceAll("#", "");
            }

            // Checks connectivity on every page start; the lambda reloads this URL through
            // getWebView.
            checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), () -> getWebView(url));

            // All three bars are hidden first, and only the page types below show some again; NONE
            // leaves them all hidden.
            bnv.setVisibility(View.GONE);
            appBar.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
            WebPage page = startedPage(url);
            selectedItem(page);
            switch (page) {
                case CATEGORY:
                case HOME:
                    bnv.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);
                    appBar.setVisibility(View.VISIBLE);
                    break;
                case SHOPPING_BUY:
                case CART:
                    bnv.setVisibility(View.VISIBLE);
                    // getBadgeCounter runs only for cart and purchase-result pages.
                    getBadgeCounter();
                    break;
                case EXCEPTION:
                case ACCOUNT:
                    bnv.setVisibility(View.VISIBLE);
                    break;
            }
            try {
                // Marks the badge selected only on cart pages; a missing badge view is caught and
                // logged instead of stopping the page start.
                textBadge.setSelected(startedPage(url).equals(WebPage.CART));
            } catch (NullPointerException e) {
                Log.i("test-badge", "onPageStarted: catch: " + e.getMessage());
            }
            if (url.equals("https://www.storefront.example/profile-addresses.php")) {
                // On the addresses page the child always reports that it can scroll up, which
                // keeps pull-to-refresh from starting there.
                swipe.setOnChildScrollUpCallback((parent, child) -> true);
            }
            // Only the first start of a burst shows the loading view; the 1 ms timer defers that
            // to a later main-loop turn instead of doing it inside this callback.
            if (!onLoadWeb[0]) {
                super.onPageStarted(view, url, favicon);
                new CountDownTimer(1, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        loading(LoadingStatus.SHOW);
                    }
                }.start();
            }
            onLoadWeb[0] = true;
            // Clears the flag about one millisecond later, so a page start after that shows the
            // loading view again.
            new CountDownTimer(1, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    onLoadWeb[0] = false;
                }
            }.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("test-web-finish", "onPageFinished: " + url);
            super.onPageFinished(view, url);
            // Reads the signed-in name from the finished page on every load.
            getName();
            // Keeps the loading view up about 400 ms longer before hiding it and re-enabling the
            // view.
            new CountDownTimer(400, 1) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    loading(LoadingStatus.HIDE);
                }
            }.start();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.i("test-w-error-http", "onReceivedHttpError: " + errorResponse.getReasonPhrase());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i("test-w-error-ssl", "onReceivedSslError: " + error.getUrl());
            // The default implementation cancels the load
            super.onReceivedSslError(view, handler, error);
        }
    };

    //region OnCreate
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The views used below are assigned in initViews, so they must already be set when
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        // The view stays disabled while loading shows, until onPageFinished hides it.
        loading(LoadingStatus.SHOW);

        //region Web
        web.setHorizontalScrollBarEnabled(false);
        swipe.setHorizontalScrollBarEnabled(false);
        appBar.setVisibility(View.GONE);

        // The refresh circle is stopped at once; the reload shows the app's own loading view
        // through onPageStarted.
        swipe.setOnRefreshListener(() -> {
            web.reload();
            swipe.setRefreshing(false);
        });

        //endregion

        //Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // A cookie passed in the starting intent is stored for the storefront, so the first load
        // already carries it.
        if (getIntent().hasExtra(KeyWords.COOKIE.name())) {
            String cookie = getIntent().getExtras().getString(KeyWords.COOKIE.name(), "");
            Log.i("test-login", "onCreate: cookie received");
            cookieManager.setCookie("https://www.storefront.example/", cookie);
        }

        //سرچ کوئری
        TextView searchQuery = findViewById(R.id.text_search_query);
        // The search bar shows the text from the intent, or is cleared when none was passed.
        if (getIntent().hasExtra(KeyWords.SEARCH_HISTORY.name())) {
            searchQuery.setText(getIntent().getStringExtra(KeyWords.SEARCH_HISTORY.name()));
        } else {
            searchQuery.setText(null);
        }

        //کد url
        Log.i("test-web", "onCreate: gettingWebView");
        // Loads the intent's URL, or the storefront home page when none was given.
        if (getIntent().hasExtra(KeyWords.URL.name())) {
            getWebView(getIntent().getExtras().getString(KeyWords.URL.name()));
        } else {
            getWebView("https://www.storefront.example/");
        }
    }

    public class JSInterface {

        @JavascriptInterface
        public void showPictureProduct() {
            Log.i("test-js-click", "pictureProduct: performClick: ");
            Bundle bundle = new Bundle();
            bundle.putString(CODE_URL, codeUrl);
            pictureFragment = new ProductPictureFragment();
            pictureFragment.setArguments(bundle);
            Log.i("test-fragment", "performClick: tag: " + pictureFragment.getTag());
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_layout, pictureFragment);
            fragmentTransaction.commit();
        }

        @JavascriptInterface
        public void goBack() {
            Log.i("test-js-click", "back: goBack: ");
            startActivity(new Intent(MainWeb.this, MainWeb.class));
        }

        @JavascriptInterface
        public void requestLocation() {
            Log.i("test-js-click", "locate: performClick: ");
            ActivityCompat.requestPermissions(MainWeb.this, PERMISSIONS, REQUEST_LOCATION);
        }

        @JavascriptInterface
        public void gotoAbout() {
            Log.i("test-js-click", "about: performClick: ");
            startActivity(new Intent(MainWeb.this, AboutActivity.class));
        }
    }

    /**
     * Configures the view and loads a URL. It is called at start, on retry and from back handling,
     * so the settings, clients and JavaScript interface are applied again on every call.
     */
    public void getWebView(String url) {
        Log.i("test-web", "getWebView: " + url);
        checkNetwork(NetworkUtil.isNetworkAvailable(getActivity()), () -> getWebView(url));
        // JavaScript is needed for the androidInterface bridge and for evaluateJavascript in
        // getName.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setDatabaseEnabled(false);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        web.getSettings().setAppCacheEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.addJavascriptInterface(new JSInterface(), "androidInterface");
        web.setWebViewClient(viewClient);
        web.setWebChromeClient(chromeClient);
        // Downloads are handed to outside apps instead of being saved by this one.
        web.setDownloadListener((url1, userAgent, contentDisposition, mimetype, contentLength) -> {
            openOutside(url1);
        });
        Log.i("test-web", "getWebView: " + url);
        // Storefront addresses load in the view with the token and is_app headers; the cookie is
        // not sent here but comes from CookieManager. Anything else opens in an outside app.
        if (isStorefrontUrl(Uri.parse(url))) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));
            headers.put("is_app", "1");
            web.loadUrl(url, headers);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
    //endregion

    /** Opens the address in another app; with no app installed for it, it is left alone. */
    private void openOutside(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.i("test-web", "openOutside: no app: " + url);
        }
    }

    /**
     * True only for https with the exact storefront host; http or a subdomain is not accepted.
     */
    private static boolean isStorefrontUrl(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && "www.storefront.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Matches the domain itself or any subdomain, ignoring case: for a.ir, both a.ir and pay.a.ir
     * match, but xa.ir does not, since the dot is required.
     */
    private static boolean isHostOf(Uri uri, String domain) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Reads the login button's text from the page and keeps its first word as the user's name,
     * shown on bottom bar item 3 and stored under KeyWords.NAME.
     */
    private void getName() {
        final String[] name = {getString(R.string.no_name)};
        Log.i("test-name", "getName: noName: " + name[0]);
        // The result comes back as a JSON-encoded string with its quotes, so the code cuts it by
        // space positions instead of parsing the tags.
        web.evaluateJavascript("(function() { return ('<html>'+document.getElementsByClassName('btn-login text-center')[0].innerText+'</html>'); })();", value -> {
            try {
                Log.i("test-name", "getName: onJs: html: " + value);
                // Keeps what lies between the first and last space: a value holding <html> First
                // Last </html> gives First Last. A value with no space makes indexOf return -1 and
                // throws, landing in the catch.
                String text = value.substring(value.indexOf(" "), value.lastIndexOf(" ")).trim();
                Log.i("test-name", "getName: text: " + text);
                // Text containing the sign-up label means nobody is signed in, so the stored name
                // is removed.
                if (!text.contains("ثبت نام")) {
                    if (text.contains(" ")) {
                        // Only the first word is kept: First Last gives First.
                        name[0] = text.substring(0, text.indexOf(" "));
                    } else {
                        name[0] = text;
                    }
                    Log.i("test-name", "getName: name: " + name[0]);
                    App.getShared().edit().putString(KeyWords.NAME.name(), name[0]).apply();
                    bnv.getMenu().getItem(3).setTitle(name[0]);
                } else {
                    App.getShared().edit().remove(KeyWords.NAME.name()).apply();
                    bnv.getMenu().getItem(3).setTitle(getString(R.string.no_name));
                }
            } catch (StringIndexOutOfBoundsException e) {
                App.getShared().edit().remove(KeyWords.NAME.name()).apply();
                bnv.getMenu().getItem(3).setTitle(getString(R.string.no_name));
                Log.i("test-name", "getName: catch: " + e.getMessage());
            }
        });
    }

    @Override
    public void loading(LoadingStatus status) {
        super.loading(status);
        web.setEnabled(status == LoadingStatus.HIDE);
    }

    /**
     * Maps a URL to a page type by fixed prefixes and exact matches, tried in order; unmatched
     * addresses, including other hosts, give NONE. Exact matches fail on a trailing fragment, so
     * cart.php#x gives NONE.
     */
    private WebPage startedPage(String url) {
        if (url.equals("https://www.storefront.example/") || url.contains("https://www.storefront.example/app-search.php?query")) {
            return WebPage.HOME;
        } else if (url.contains("https://www.storefront.example/app-search.php?main") || url.contains("https://www.storefront.example/app-search.php?sub")) {
            return WebPage.CATEGORY;
        } else if (url.equals("https://www.storefront.example/cart.php") || url.equals("https://www.storefront.example/shopping.php") || url.equals("https://www.storefront.example/cart-empty.php")) {
            return WebPage.CART;
        } else if (url.equals("https://www.storefront.example/login.php") || url.equals("https://www.storefront.example/profile.php")) {
            return WebPage.ACCOUNT;
        } else if (url.contains("https://www.storefront.example/shopping-complate-buy.php") || url.contains("https://www.storefront.example/shopping-no-complate-buy.php")) {
            return WebPage.SHOPPING_BUY;
        } else {
            return WebPage.NONE;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        swipe = findViewById(R.id.swipe);
        web = findViewById(R.id.webView);
        appBar = findViewById(R.id.app_bar);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getViewId() {
        return R.layout.activity_main_web;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while on a storefront shopping- page other than a purchase result, or
        // on a payment host. Both purchase-result names contain complate-buy.php, so they pass
        // this check.
        if ((!web.getUrl().contains("https://www.storefront.example/shopping-") || web.getUrl().contains("complate-buy.php")) && !web.getUrl().contains("www.pishroara.com/ipg/storefront") && !web.getUrl().contains("shaparak.ir") && !web.getUrl().contains("zarinpal.com")) {
            if (web.getUrl().contains("shopping-complate-buy.php") || web.getUrl().contains("shopping-no-complate-buy.php")) {
                // From a purchase result, back returns to the home page rather than to the payment
                // steps.
                getWebView("https://www.storefront.example/");
            } else if (web.getUrl().equals("https://www.storefront.example/terms-and-conditions-of-use.php") || web.getUrl().equals("https://www.storefront.example/legal-notice.php") || web.getUrl().equals("https://www.storefront.example/complaint.php") || web.getUrl().equals("https://www.storefront.example/about.php") || web.getUrl().equals("https://www.storefront.example/contact.php")) {
                startActivity(new Intent(MainWeb.this, AboutActivity.class));
            } else if (startedPage(web.getUrl()).equals(WebPage.CART) || startedPage(web.getUrl()).equals(WebPage.ACCOUNT)) {
                // Cart and account pages restart the activity at home instead of stepping back
                // through history.
                startActivity(new Intent(MainWeb.this, MainWeb.class));
            } else if (web.getUrl().equals("https://www.storefront.example/") || web.getUrl().equals("https://www.storefront.example/#")) {
                // A second press within 2000 ms of the first ends the process; otherwise the press
                // arms the flag and shows the exit toast.
                if (doubleBackToExitPressedOnce) {
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "برای خروج دوباره کلیک کنید.", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            } else if (web.canGoBack()) {
                web.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs after the field initializers, so locationRequest already exists when its priority is
     * set.
     */
    public MainWeb() {
        doubleBackToExitPressedOnce = false;
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onResume() {
        Log.i("test-web", "onResume: " + web.getUrl());
        // Re-syncs the bottom bar's selected item with the page still showing when the activity
        // returns to the front.
        selectedItem(startedPage(web.getUrl()));
        super.onResume();
    }
}
