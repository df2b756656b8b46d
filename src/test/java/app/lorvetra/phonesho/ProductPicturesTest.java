/*
 * Checks the product picture viewer that MainWeb adds to frame_layout when the page asks through
 * its bridge. A known product fills a pager with one dot per picture, and either the back key or
 * the back image closes the viewer. An unknown product, or an outage, leaves an empty viewer or a
 * closed one without failing.
 */
package app.lorvetra.phonesho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import app.lorvetra.phonesho.activities.MainWeb;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductPicturesTest {
    private MainWeb main;

    @Before
    public void setUp() {
        Host.installProviders();
        main = Robolectric.buildActivity(MainWeb.class, Host.signIn(new Intent())).setup().get();
    }

    /** Opens a product page and asks for its pictures through the page's bridge. */
    private ViewGroup showPictures(String productCode) {
        WebView web = main.findViewById(R.id.webView);
        // Finishes the first page's load, so the product page below starts after it.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The product page starts while the WebView still reports the page before it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.storefront.example/product.php?id=" + productCode + "#", null);
        // Gives the page-start handling time to settle before the bridge asks for pictures.
        Host.idle(500);
        ((MainWeb.JSInterface) shadowOf(web).getJavascriptInterface("androidInterface")).showPictureProduct();
        Host.idle(100);
        return main.findViewById(R.id.frame_layout);
    }

    @Test
    public void aProductsPicturesFillThePagerWithDotsAndBackClosesIt() {
        ViewGroup frame = showPictures("1001");
        ViewPager pager = frame.findViewById(R.id.viewPager);
        TabLayout dots = frame.findViewById(R.id.tabDots);
        // Pictures come from the server, so the adapter is set only once the answer arrives.
        Host.await(() -> pager.getAdapter() != null);

        // Product 1001 has three pictures on the server, hence three pages and three dots.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getTabCount());
        pager.setCurrentItem(2);
        assertEquals(2, dots.getSelectedTabPosition());

        // The back key goes to the viewer's root view, which is the frame's first child.
        frame.getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle(100);
        assertEquals(0, frame.getChildCount());

        showPictures("1002");
        // The same frame is reused, so the wait looks up the new viewer's pager afresh.
        Host.await(() -> frame.getChildCount() == 1 && ((ViewPager) frame.findViewById(R.id.viewPager)).getAdapter() != null);
        assertEquals(1, ((ViewPager) frame.findViewById(R.id.viewPager)).getAdapter().getCount());
        frame.findViewById(R.id.image_back).performClick();
        Host.idle(100);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void anUnknownProductOpensAnEmptyViewer() {
        ViewGroup frame = showPictures("9999");
        Host.idle(1000);

        ViewPager pager = frame.findViewById(R.id.viewPager);
        // There are no pictures for 9999, so the pager never gets an adapter, yet the viewer stays
        // open.
        assertNull(pager.getAdapter());
        assertEquals(1, frame.getChildCount());

        // In an outage, the viewer is closed before its failed request comes back.
        Host.STORE.setOutage(-1);
        ((MainWeb.JSInterface) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("androidInterface")).showPictureProduct();
        // Runs the pending fragment transactions now, so the viewer exists before its back image
        // is clicked and is gone before the answer arrives.
        main.getFragmentManager().executePendingTransactions();
        frame.findViewById(R.id.image_back).performClick();
        main.getFragmentManager().executePendingTransactions();
        // Waiting in real time lets the failed answer come back after the viewer is gone; the
        // frame must stay empty.
        Host.runFor(300);
        assertEquals(0, frame.getChildCount());
    }
}
