/*
 * In-app browser screen. start packs the title and URL into the launching Intent. onCreate reads
 * them back, titles the window and loads the URL into a JavaScript-enabled WebView that fills the
 * screen.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an outside link in a WebView inside the app; back closes it.
 */
public class MRGSWebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String title, String url) {
        context.startActivity(new Intent(context, MRGSWebViewActivity.class)
                .putExtra(Intent.EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Further links stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        // The WebView is built in code and set as the whole content view, so no layout resource is
        // involved.
        setContentView(webView);
    }
}
