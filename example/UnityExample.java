/*
 * Plays Unity's part, as a game script would, under Robolectric, which stands in for Android
 * and for the WebView's engine. It asserts nothing and is not part of the test run. Run it as the
 * README says: mvn -q test -Dtest=UnityExample -Durl=... -DcloseUrl=...
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alnorex.unitywebview.R;
import alnorex.unitywebview.WebViewActivity;
import alnorex.unitywebview.WebViewCallback;
import alnorex.unitywebview.WebViewUnityWrapper;
import com.unity3d.player.UnityPlayer;
import ru.mivimex.alnorex.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        String url = System.getProperty("url", "https://example.com/");
        String closeUrl = System.getProperty("closeUrl", "https://example.com/close");

        // Unity: the game's activity becomes current, and the script implements the callback.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewCallback callback = new WebViewCallback() {
            public void onPageStarted(String u) { System.out.println("onPageStarted " + u); }
            public void onPageFinished(String u) { System.out.println("onPageFinished " + u); }
            public void onErrorReceived(String u, int errorCode, String description) {
                System.out.println("onErrorReceived " + u + " " + errorCode + " " + description);
            }
            public void onClosed() { System.out.println("onClosed"); }
        };

        WebViewUnityWrapper plugin = new WebViewUnityWrapper();
        System.out.println("isShown " + plugin.isShown());
        plugin.show(url, callback, new String[] {closeUrl});
        System.out.println("isShown " + plugin.isShown());

        // Android: starts the activity that show asked for.
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView);
        System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());

        // The engine: the page starts and finishes, then the page at the close URL starts.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        client.onPageStarted(webView, closeUrl, null);
        System.out.println("isShown " + plugin.isShown());

        plugin.clearCookies();
        plugin.hide();
        System.out.println("Device_id " + Device.Device_id());
    }
}
