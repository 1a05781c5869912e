/*
 * Drives WebViewUnityWrapper as a Unity script would, while Robolectric plays Android and the
 * WebView engine. setUp clears the static callback and makes a recording UnityActivity current.
 * The show helper calls the wrapper, pops the intent it started and builds WebViewActivity from
 * it. Tests then call the WebView's client by hand and check three things: the ordered callback
 * events, the finishing state and the request codes Unity's activity was asked to finish.
 */
package alnorex.unitywebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The WebView plug-in, driven as a Unity script calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewUnityWrapperTest {

    /**
     * CLOSE_URL shares URL's host. One test loads it with a query appended and still expects a
     * close, so a loaded URL need not equal the close URL exactly.
     */
    private static final String URL = "https://shop.example/pay";
    private static final String CLOSE_URL = "https://shop.example/done";

    /** Unity's activity; Robolectric's finishActivity does nothing, so this one records it. */
    public static class UnityActivity extends Activity {
        /**
         * Holds each request code passed to finishActivity, in call order; hide is expected to
         * leave exactly [1] here.
         */
        final List<Integer> finished = new ArrayList<>();

        @Override
        public void finishActivity(int requestCode) {
            finished.add(requestCode);
        }
    }

    private final WebViewUnityWrapper wrapper = new WebViewUnityWrapper();
    /**
     * Each callback method appends one line here, and tests compare the whole list, so both order
     * and repeats matter: a second onClosed would fail the close tests.
     */
    private final List<String> events = new ArrayList<>();
    private final WebViewCallback callback = new WebViewCallback() {
        public void onPageStarted(String url) { events.add("started " + url); }
        public void onPageFinished(String url) { events.add("finished " + url); }
        public void onErrorReceived(String url, int errorCode, String description) {
            events.add("error " + url + " " + errorCode + " " + description);
        }
        public void onClosed() { events.add("closed"); }
    };
    private UnityActivity unity;

    @Before
    public void setUp() {
        WebViewActivity.addCallback(null); // the callback is static: no test inherits another's
        unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        // show starts its activity from this one, since the helper reads the started intent from
        // its shadow, so it must be current before any show call.
        UnityPlayer.currentActivity = unity;
    }

    /** Shows URL as the game does, then starts the activity that show asked for, as Android does. */
    private WebViewActivity show(String... closeUrls) {
        wrapper.show(URL, callback, closeUrls);
        // getNextStartedActivity removes the intent it returns, so each show consumes its own
        // start and later lookups see only newer ones.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(Activity activity) {
        // Tests call this client's methods in place of the engine; nothing is fetched, so each
        // page event happens only when a test sends it.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void showStartsTheActivityThatLoadsTheUrl() {
        wrapper.show(URL, callback, new String[] {CLOSE_URL});
        // Reading it as a start for result shows that show uses request code 1, the same code hide
        // later asks Unity's activity to finish.
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(URL, started.intent.getStringExtra("Url"));
        assertArrayEquals(new String[] {CLOSE_URL}, started.intent.getStringArrayExtra("CloseUrl"));

        WebView webView = webView(Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
    }

    @Test
    public void pageEventsReachTheCallback() {
        WebViewActivity activity = show(CLOSE_URL);
        client(activity).onPageStarted(webView(activity), URL, null);
        client(activity).onPageFinished(webView(activity), URL);
        // The older four-argument overload passes the code and description to the callback
        // unchanged, as one event.
        client(activity).onReceivedError(webView(activity), -2, "host lookup", URL);
        assertEquals(Arrays.asList("started " + URL, "finished " + URL, "error " + URL + " -2 host lookup"), events);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeUrlFinishesTheActivityAndReportsOnClosedOnce() {
        WebViewActivity activity = show(CLOSE_URL);
        client(activity).onPageStarted(webView(activity), CLOSE_URL + "?status=ok", null);
        assertTrue(activity.isFinishing());
        // A real finish and a later hide both happen here, yet the expected list holds one closed,
        // so the second path must not report again.
        activity.finish();
        wrapper.hide();
        assertEquals(Arrays.asList("started " + CLOSE_URL + "?status=ok", "closed"), events);
    }

    @Test
    public void isShownFromShowUntilFinish() {
        assertFalse(wrapper.isShown());
        WebViewActivity activity = show();
        assertTrue(wrapper.isShown());
        // finish alone clears isShown, with no hide, so the shown state follows the activity's
        // end.
        activity.finish();
        assertFalse(wrapper.isShown());
    }

    @Test
    public void hideFinishesTheActivityStartedWithRequestCodeOneAndReportsOnClosed() {
        show();
        wrapper.hide();
        assertEquals(Arrays.asList(1), unity.finished);
        assertEquals(Arrays.asList("closed"), events);
        assertFalse(wrapper.isShown());
    }

    @Test
    public void clearCookiesRemovesEveryCookie() {
        CookieManager.getInstance().setCookie(URL, "session=1");
        wrapper.clearCookies();
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void linksOtherThanHttpGoToTheSystem() {
        WebViewActivity activity = show();
        // A tel: link is kept from the WebView: the client returns true and starts an ACTION_VIEW
        // intent for it from WebViewActivity.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:+70000000000"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:+70000000000", view.getDataString());
        // The scheme check ignores case: HTTPS stays in the WebView, so the call returns false and
        // starts nothing.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "HTTPS://shop.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unhandledSberpayLinkRestartsTheActivityThenOpensTheFailurePage() {
        // No app handles sberpay:, a browser handles https.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        https.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(browser, https);

        WebViewActivity activity = show();
        // bankInvoiceId=42 reappears as orderId=42 in the failure page URL checked next.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "sberpay://pay?bankInvoiceId=42"));
        // Robolectric hands back the newest start first; the sberpay link itself started nothing.
        assertEquals("https://yoomoney.ru/checkout/payments/v2/failure?orderId=42",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The older start is the activity's own intent, the restart, made before the failure page
        // opened.
        assertSame(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void branchesOfHideCloseUrlsAndErrors() {
        // hide() before any show() finishes nothing.
        wrapper.hide();
        assertTrue(unity.finished.isEmpty());

        // A null close URL, one that does not match, or none at all keep the activity open.
        for (WebViewActivity activity : new WebViewActivity[] {show(null, "https://other.example/"), show((String[]) null)}) {
            client(activity).onPageStarted(webView(activity), URL, null);
            assertFalse(activity.isFinishing());
        }

        // The newer error overload reports a sub-frame error, and a main-frame one once, not again
        // through the older overload that its super passes it to.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        };
        for (boolean mainFrame : new boolean[] {false, true}) {
            // The proxy answers getUrl with URL and every other method, isForMainFrame among them,
            // with the loop's flag, so only boolean-returning methods besides getUrl may be called
            // on it.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(URL) : mainFrame);
            // Each pass shows a new activity but shares the events list, so the list is emptied
            // first.
            events.clear();
            WebViewActivity activity = show();
            client(activity).onReceivedError(webView(activity), request, error);
            assertEquals(Arrays.asList("error " + URL + " -6 refused"), events);
        }
    }
}
