/*
 * A screen made of a single WebView. start copies the caller's whole extras bundle onto the
 * intent, and onCreate reads only its "url" entry, so those extras must carry that key for a page
 * to load.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A recommended book's page (extra "url"), opened in the app rather than the browser.
 */
public class BannerBrowserActivity extends AppCompatActivity {

    public static void start(Activity activity, Bundle extras) {
        activity.startActivity(new Intent(activity, BannerBrowserActivity.class).putExtras(extras));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
