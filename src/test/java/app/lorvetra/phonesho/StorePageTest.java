/*
 * Tests MainWeb by opening it with the Intent a sign-in produced and then driving its WebView
 * through Robolectric's shadow: loading addresses, calling the clients the screen registered, and
 * reading what it loaded, evaluated and started. open() must run first in every test because it
 * sets main, web and bnv, which the other helpers read. page() loads an address and idles so the
 * screen can update its bars, badge and navigation. Started Intents are consumed one at a time
 * through next().
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.lorvetra.phonesho.activities.AboutActivity;
import app.lorvetra.phonesho.activities.CategoryActivity;
import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class StorePageTest {
    private static final String STORE = "https://www.storefront.example/";
    private MainWeb main;
    private WebView web;
    private BottomNavigationView bnv;

    @Before
    public void setUp() {
        Host.installProviders();
    }

    private void open(Intent intent) {
        main = Robolectric.buildActivity(MainWeb.class, intent).setup().get();
        web = main.findViewById(R.id.webView);
        bnv = main.findViewById(R.id.bottom_navigation);
        // The WebView's part from now on: each page loaded starts and finishes loading.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    }

    private void page(String url) {
        web.loadUrl(url);
        // Idling 500 ms lets posted work run before the test reads the bars.
        Host.idle(500);
    }

    private Intent next() {
        // Gives null when nothing was started, and each call consumes the start it returns.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Scans the four menu items (index 3 is the account item) and returns the title of the
     * checked, checkable one, or null when none is checked. For example, after cart.php it gives
     * the cart title.
     */
    private String checkedTitle() {
        for (int i = 0; i < 4; i++) {
            if (bnv.getMenu().getItem(i).isCheckable() && bnv.getMenu().getItem(i).isChecked()) {
                return bnv.getMenu().getItem(i).getTitle().toString();
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture and no headers, enough for shouldOverrideUrlLoading to
        // read its address.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void storeHomeLoadsWithTokenAndCookieShowsTheQueryAndRefreshes() throws Exception {
        // A query passed as SEARCH_HISTORY is expected to appear in the search field.
        open(Host.signIn(new Intent()).putExtra(KeyWords.SEARCH_HISTORY.name(), "galaxy"));

        assertEquals(STORE, shadowOf(web).getLastLoadedUrl());
        // The first load must carry the stored token and is_app=1 as extra HTTP headers.
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(App.getShared().getString(KeyWords.TOKEN.name(), ""), headers.get("token"));
        assertEquals("1", headers.get("is_app"));
        // The session cookie must already be in the WebView's cookie store for the store address.
        assertTrue(CookieManager.getInstance().getCookie(STORE).startsWith("PHPSESSID="));
        assertEquals("galaxy", ((TextView) main.findViewById(R.id.text_search_query)).getText().toString());
        // The loading view shows from open() until the first page finishes, and is then gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());

        page(STORE);
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar).getVisibility());
        assertEquals(main.getString(R.string.home), checkedTitle());

        // A pull-to-refresh must reload the current page exactly once.
        Host.pullToRefresh(main.findViewById(R.id.swipe));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void pageKindsShowTheirBarsAndMarkTheirNavItem() {
        open(Host.signIn(new Intent()));
        // For example, cart.php gives VGG, which shows only the bottom bar with the cart item
        // checked. Product pages hide all three bars.
        String[][] kinds = {
                // address, bars shown (bottom, search, app bar), marked item
                {STORE + "app-search.php?main=1", "VVV", main.getString(R.string.category)},
                {STORE + "app-search.php?query=a", "VVV", main.getString(R.string.home)},
                {STORE + "cart.php", "VGG", main.getString(R.string.cart)},
                {STORE + "profile.php", "VGG", main.getString(R.string.no_name)},
                {STORE + "shopping-complate-buy.php?id=7", "VGG", null},
                {STORE + "product.php?id=1001", "GGG", null},
        };
        for (String[] kind : kinds) {
            page(kind[0]);
            // shown uses the same order and letters as kind[1], so one comparison checks all three
            // bars, with the address as the failure message.
            String shown = "" + (bnv.getVisibility() == View.VISIBLE ? 'V' : 'G')
                    + (main.findViewById(R.id.linear_search_view).getVisibility() == View.VISIBLE ? 'V' : 'G')
                    + (main.findViewById(R.id.app_bar).getVisibility() == View.VISIBLE ? 'V' : 'G');
            assertEquals(kind[0], kind[1], shown);
            assertEquals(kind[0], kind[2], checkedTitle());
        }
    }

    @Test
    public void bottomNavigationOpensHomeCategoryCartAndAccount() {
        open(Host.signIn(new Intent()));
        page(STORE);

        // Home starts a new MainWeb with no URL extra, while cart and account start MainWeb at
        // their pages.
        bnv.setSelectedItemId(R.id.bnv_item_home);
        Intent home = next();
        assertEquals(MainWeb.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra(KeyWords.URL.name()));
        bnv.setSelectedItemId(R.id.bnv_item_category);
        assertEquals(CategoryActivity.class.getName(), next().getComponent().getClassName());
        bnv.setSelectedItemId(R.id.bnv_item_cart);
        assertEquals(STORE + "cart.php", next().getStringExtra(KeyWords.URL.name()));
        bnv.setSelectedItemId(R.id.bnv_item_account);
        assertEquals(STORE + "profile.php", next().getStringExtra(KeyWords.URL.name()));
    }

    @Test
    public void cartBadgeCountsTheSessionsCartAndHidesAtZero() throws IOException {
        open(Host.signIn(new Intent()));
        // The badge view may be added after open() returns, so its presence is awaited. At zero
        // the badge is gone and 0 is stored, not the -1 default.
        Host.await(() -> bnv.findViewById(R.id.text_badge) != null);
        assertEquals(View.GONE, bnv.findViewById(R.id.text_badge).getVisibility());
        assertEquals(0, App.getShared().getInt(KeyWords.BADGE_CART.name(), -1));

        // The site's pages add two products to the session's cart; the cart page refreshes the badge.
        addToCart("1001");
        addToCart("1002");
        page(STORE + "cart.php");
        // The count is stored once the cart page's refresh returns, so it is awaited before the
        // view is read.
        Host.await(() -> App.getShared().getInt(KeyWords.BADGE_CART.name(), 0) == 2);
        TextView badge = bnv.findViewById(R.id.text_badge);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /**
     * Posts straight to cart.php with the app's stored cookie, so the product lands in the same
     * session the WebView uses. The reply must report status 1. The base address is
     * Host.STORE.url() rather than STORE.
     */
    private static void addToCart(String productCode) throws IOException {
        Request request = new Request.Builder().url(Host.STORE.url() + "cart.php")
                .header("Cookie", App.getShared().getString(KeyWords.COOKIE.name(), ""))
                .post(new FormBody.Builder().add("product_code", productCode).build()).build();
        // try-with-resources closes the response and its body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"status\":1"));
        }
    }

    @Test
    public void storeAndPaymentLinksLoadInsideAndOthersOpenOutside() {
        open(Host.signIn(new Intent()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Store and payment addresses are kept inside: the override returns true, loads the
        // address in the WebView with the stored cookie as its Cookie header, and starts nothing.
        for (String inside : new String[]{STORE + "product.php?id=1001", "https://sep.shaparak.ir/payment"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(inside)));
            assertEquals(inside, shadowOf(web).getLastLoadedUrl());
            assertEquals(App.getShared().getString(KeyWords.COOKIE.name(), ""), shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
            assertNull(next());
        }
        // Other schemes, social-site links and foreign hosts each go out as an ACTION_VIEW Intent
        // with the same address.
        for (String outside : new String[]{"tg://msg?text=hello", "https://www.facebook.com/store", "https://twitter.com/store", "https://elsewhere.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside)));
            Intent view = next();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // A download from the store is also handed to ACTION_VIEW with its address.
        shadowOf(web).getDownloadListener().onDownloadStart(STORE + "invoice.pdf", "", "", "application/pdf", 1);
        assertEquals(STORE + "invoice.pdf", next().getDataString());
        // With no app for them, a link or a download is left alone.
        shadowOf(main.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an Intent
        // nothing resolves, so these two calls pass only if the screen catches that exception.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tg://msg?text=hello")));
        shadowOf(web).getDownloadListener().onDownloadStart("https://elsewhere.example/invoice.pdf", "", "", "application/pdf", 1);
    }

    @Test
    public void backFollowsThePageRules() {
        open(Host.signIn(new Intent()));
        web.loadUrl(STORE);
        // A first back on the home page shows a toast and sets the flag. After 2000 ms have been
        // idled the flag is cleared, so the next back toasts again.
        main.onBackPressed();
        assertEquals("برای خروج دوباره کلیک کنید.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.doubleBackToExitPressedOnce);
        Host.idle(2000);
        assertFalse(main.doubleBackToExitPressedOnce);

        web.loadUrl(STORE + "legal-notice.php");
        // legal-notice.php goes back to AboutActivity, and cart.php goes back to a new MainWeb.
        main.onBackPressed();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());

        web.loadUrl(STORE + "cart.php");
        main.onBackPressed();
        assertEquals(MainWeb.class.getName(), next().getComponent().getClassName());

        web.loadUrl(STORE + "shopping-complate-buy.php?id=7");
        // The purchase-complete page goes back by loading the store home in place.
        main.onBackPressed();
        assertEquals(STORE, shadowOf(web).getLastLoadedUrl());

        web.loadUrl(STORE + "shopping-payment.php");
        shadowOf(web).setCanGoBack(true);
        // On shopping-payment.php, back does nothing even with history available: no goBack, no
        // new load and no start.
        main.onBackPressed();
        assertEquals(STORE + "shopping-payment.php", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertNull(next());

        web.loadUrl(STORE + "product.php?id=1001");
        // Any other page goes back in WebView history. setCanGoBack(true) from the payment step
        // still holds, which is why one goBack is counted.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void pageBridgeOpensAboutAndANewStorePage() {
        open(Host.signIn(new Intent()));
        // The page script reaches this bridge under the name androidInterface, and the test calls
        // it directly.
        MainWeb.JSInterface bridge = (MainWeb.JSInterface) shadowOf(web).getJavascriptInterface("androidInterface");

        bridge.gotoAbout();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        bridge.goBack();
        assertEquals(MainWeb.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void accountItemShowsTheFirstWordOfTheSignedInName() {
        open(Host.signIn(new Intent()));
        page(STORE + "profile.php");

        // profile.php makes the screen evaluate script on the page. Its callback gets the page
        // text as a JSON-quoted string, which is fed in here by hand.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html> علی رضایی </html>\"");
        // The account item takes the first word of the trimmed name, and the same word is stored
        // under NAME.
        assertEquals("علی", bnv.getMenu().getItem(3).getTitle().toString());
        assertEquals("علی", App.getShared().getString(KeyWords.NAME.name(), ""));

        // This text counts as no signed-in name: the title falls back to no_name, and NAME is
        // removed rather than stored empty.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html> ورود / ثبت نام </html>\"");
        assertEquals(main.getString(R.string.no_name), bnv.getMenu().getItem(3).getTitle().toString());
        assertFalse(App.getShared().contains(KeyWords.NAME.name()));
    }

    @Test
    public void fileInputGetsThePickedImageAndConfirmGetsTheAnswer() {
        open(Host.signIn(new Intent()));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-element array lets the lambda leave a result that the test reads after the call.
        Uri[][] chosen = new Uri[1][];
        // The chooser starts for a result and wraps an image-only Intent. An OK result with data
        // hands the callback a one-element array holding that Uri.
        assertTrue(chrome.onShowFileChooser(web, value -> chosen[0] = value, null));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen[0]);
        chrome.onShowFileChooser(web, value -> chosen[0] = value, null);
        // A cancelled pick hands the callback null, which replaces the earlier array.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        boolean[] confirmed = new boolean[1];
        JsResult[] results = new JsResult[2];
        // Pass 0 taps the positive button and pass 1 the negative, so results[0] is confirmed and
        // results[1] is cancelled.
        for (int i = 0; i < 2; i++) {
            chrome.onJsConfirm(web, STORE, "حذف شود؟", results[i] = new JsResult(result -> confirmed[0] = result.getResult()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets the dialog's click handling run before the next pass.
            Host.idle(10);
        }
        // confirmed stays true after the negative pass because, under Robolectric, the cancel is
        // only recorded by the shadow and the receiver is not called again.
        assertTrue(confirmed[0]);
        assertFalse(shadowOf(results[0]).wasCancelled());
        assertTrue(shadowOf(results[1]).wasCancelled());
    }
}
