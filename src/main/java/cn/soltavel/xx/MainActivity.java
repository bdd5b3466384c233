/*
 * Shows one JavaScript-enabled WebView that loads the base_url resource. A JavaScriptInterface is
 * exposed to the page as Android and released when the activity is destroyed.
 */
package cn.soltavel.xx;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    private JavaScriptInterface bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        String baseUrl = getString(R.string.base_url);
        bridge = new JavaScriptInterface(this);
        // Added before loadUrl, because a WebView exposes new interfaces only from the next page
        // load.
        webView.addJavascriptInterface(bridge, "Android");
        bridge.initSpeechWebView(webView);
        bridge.setHtmlUrl(baseUrl);
        webView.loadUrl(baseUrl);
    }

    @Override
    protected void onDestroy() {
        bridge.release();
        super.onDestroy();
    }
}
