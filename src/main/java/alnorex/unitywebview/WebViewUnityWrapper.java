/*
 * Opens, closes and queries WebViewActivity on top of the current Unity activity, and wipes
 * WebView cookies. show registers the callback statically in WebViewActivity and also keeps it
 * here. It then starts the activity with request code 1, so that hide can end it through
 * finishActivity(1). The Unity activity is found by reflection on UnityPlayer.currentActivity.
 */
package alnorex.unitywebview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

public class WebViewUnityWrapper {

    private Activity baseActivity;
    private WebViewCallback callback;
    /**
     * Cached after the first successful Class.forName lookup and shared by all wrapper instances.
     */
    private static Class<?> unityPlayer;

    public void show(String url, WebViewCallback callback, String[] closeUrls) {
        Log.d("UnityWebView", "WebViewUnityWrapper.show. Url: " + url + ". callback: " + callback);
        WebViewActivity.addCallback(callback);
        this.callback = callback;
        baseActivity = getUnityActivity();
        Intent intent = new Intent (baseActivity, WebViewActivity.class);
        intent.putExtra ("Url", url);
        intent.putExtra ("CloseUrl", closeUrls);
        // Request code 1 must match the code passed to finishActivity in hide().
        baseActivity.startActivityForResult (intent, 1);
    }

    public boolean isShown() {
        return WebViewActivity.isShown();
    }


    public void hide() {
        Log.d("UnityWebView", "WebViewUnityWrapper.hide");
        // baseActivity is null only before the first show() and is not reset afterwards. Repeated
        // hide() calls therefore reach finishActivity again, and the isShown() check then keeps
        // onClosed from firing twice.
        if (baseActivity == null) {
            Log.i ("UnityWebView", "WebView was already hidden");
            return;
        }
        baseActivity.finishActivity (1);
        // finishActivity ends the activity without its finish(), so the close is reported here.
        if (WebViewActivity.isShown()) {
            callback.onClosed();
            WebViewActivity.addCallback(null);
        }
    }

    public void clearCookies() {
        Log.d("UnityWebView", "WebViewUnityWrapper.clearCookies");
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.removeAllCookie();
        }
    }

    // Reads UnityPlayer.currentActivity via reflection
    private static Activity getUnityActivity() {
        Activity currentActivity = null;
        try {
            if (unityPlayer == null) {
                unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            }
            // currentActivity is a static field, hence get(null). Any reflection failure is
            // logged, and null is returned.
            currentActivity = (Activity) unityPlayer.getField("currentActivity").get(null);
            if (currentActivity == null) {
                Log.d("UnityWebView", "Current unity activity is null");
            }
        } catch (Exception e) {
            Log.d("UnityWebView", e.toString());
        }
        return currentActivity;
    }
}
