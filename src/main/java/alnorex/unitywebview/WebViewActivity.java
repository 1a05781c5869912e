/*
 * Shows a full-screen WebView that loads the URL passed in the launching intent and reports page
 * starts, finishes, errors and closing through one static WebViewCallback. WebViewUnityWrapper
 * registers that callback with addCallback before it starts the activity, so the callback is in
 * place before the first page event fires. The anonymous WebViewClient built in onCreate hands
 * non-http(s) links to other apps and syncs cookies after each page. It also calls finish() as
 * soon as a page starts whose URL begins with one of the close URLs. finish() delivers onClosed
 * once and clears the callback, and isShown() reads that same field.
 */
package alnorex.unitywebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebViewActivity extends Activity {

    private WebViewClient mWebViewClient;
    /**
     * Static, so only one callback exists at a time, and addCallback replaces any earlier one.
     * finish() and WebViewUnityWrapper.hide() clear it.
     */
    private static WebViewCallback sCallbacks;

    /**
     * Passing null clears the callback, which WebViewUnityWrapper.hide() does after reporting the
     * close itself.
     */
    public static void addCallback(WebViewCallback callbacks) {
        sCallbacks = callbacks;
    }

    /**
     * True from addCallback until finish() or hide() runs, not tied to whether the activity is
     * actually visible.
     */
    public static boolean isShown() {
        return sCallbacks != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras come from WebViewUnityWrapper.show. closeUrls may be null, and the
        // page-start check below skips the close test in that case.
        final String url = intent.getStringExtra ("Url");
        final String[] closeUrls = intent.getStringArrayExtra ("CloseUrl");
        Log.d("UnityWebView", "WebViewActivity.onCreate. Url: " + url + ", Close URL: " + closeUrls);

        setContentView (R.layout.layout);
        WebView webView = findViewById (R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Software rendering is set only from KitKat (API 19) up; earlier versions keep the
        // default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        syncCookies(webView);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // mWebViewClient is an instance field, so each new activity instance builds its own client
        // here. The client captures webView, closeUrls and intent from this onCreate call.
        if (mWebViewClient == null) {
            mWebViewClient = new WebViewClient() {

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String url2LowerCase = url.toLowerCase(Locale.ROOT);
                    final boolean isInternalUrl = url2LowerCase.startsWith("http:") ||  url2LowerCase.startsWith("https:");
                    // Any other scheme, such as mailto: or an app's custom scheme, is never loaded
                    // in the WebView. It is offered to other apps as an ACTION_VIEW intent, and
                    // returning true tells the WebView not to load it.
                    if (!isInternalUrl) {

                        Log.i("WebViewActivity", "Should override custom url scheme");

                        try {
                            Intent url_intent = new Intent(Intent.ACTION_VIEW);
                            url_intent.setData(Uri.parse(url));
                            startActivity(url_intent);
                        } catch (ActivityNotFoundException ex) {
                            Log.i("WebViewActivity", url + " ActivityWasNotFound");
                            // Only for this one scheme, and only when no app handles it, the
                            // activity is started again with its own launch intent. A failure page
                            // is then opened in an external viewer, with the bankInvoiceId query
                            // value appended as orderId.
                            if (url2LowerCase.startsWith("sberpay:")) {
                                String bankInvoiceId = Uri.parse(url).getQueryParameter("bankInvoiceId");

                                startActivity(intent);

                                Intent failure_intent = new Intent(Intent.ACTION_VIEW);
                                failure_intent.setData(Uri.parse("https://yoomoney.ru/checkout/payments/v2/failure?orderId=" + bankInvoiceId));
                                startActivity(failure_intent);
                            }
                        }

                        return true;
                    } else {
                        // For http and https, super returns false, so the WebView loads the page
                        // itself.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Cookies are synced after every finished page, not only in onCreate, so
                    // cookies set by later pages are also pushed to storage.
                    syncCookies(webView);
                    Log.d("UnityWebView", "onPageFinished. Url: " + url);
                    if (sCallbacks != null) {
                        sCallbacks.onPageFinished(url);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.d("UnityWebView", "onPageStarted. Url: " + url);
                    if (sCallbacks != null) {
                        sCallbacks.onPageStarted(url);
                    }
                    // The callback has already been told about this page start before the close
                    // check runs. Matching is a case-sensitive prefix test. The first match calls
                    // finish(), which reports onClosed, and the method returns.
                    if (closeUrls != null) {
                        for (int i=0; i<closeUrls.length; ++i) {
                            if ((closeUrls[i] != null) && (url.startsWith(closeUrls[i]))) {
                                Log.d("UnityWebView", "onPageStarted: close url detected. Closing");
                                finish();
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On newer platforms the default newer overload forwards main-frame errors
                    // here, so each main-frame error is reported once, through this method.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.d("UnityWebView", "onReceivedError. Url: " + failingUrl + ". Error : " + description);
                    if (sCallbacks != null) {
                        sCallbacks.onErrorReceived(failingUrl, errorCode, description);
                    }
                }


                @SuppressWarnings("NullableProblems")
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // super has passed a main-frame error to the older overload, which reported it.
                    if (request.isForMainFrame()) {
                        return;
                    }
                    Log.d("UnityWebView", "onReceivedError. Url: " + request.getUrl().toString() + ". Error : " + error.getDescription().toString());
                    if (sCallbacks != null) {
                        sCallbacks.onErrorReceived(request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
                    }
                }
            };
        }
        webView.setWebViewClient(mWebViewClient);
        webView.loadUrl(url);
    }

    @SuppressWarnings("deprecation")
    private void syncCookies(WebView webView) {
        // createInstance returns the process-wide manager and creates it on first use. startSync
        // followed by sync then requests an immediate flush of cookies.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
        Log.d("UnityWebView", "constructor: create cookie sync manager = " + cookieSyncManager);
        cookieSyncManager.startSync();
        cookieSyncManager.sync();
    }

    @Override
    public void onDestroy() {
        Log.d("UnityWebView", "WebViewActivity.onDestroy");
        super.onDestroy ();
    }

    @Override
    public void finish() {
        // Clearing the static callback right after onClosed means the close is reported only once.
        // A later hide() from the wrapper sees isShown() as false and skips its own onClosed.
        if (sCallbacks != null) {
            sCallbacks.onClosed();
            sCallbacks = null;
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
