package alnorex.unitywebview;

/**
 * Page events of WebViewActivity. The Unity script implements it and hands it to
 * WebViewUnityWrapper.show.
 */
public interface WebViewCallback {

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onErrorReceived(String url, int errorCode, String description);

    void onClosed();
}
