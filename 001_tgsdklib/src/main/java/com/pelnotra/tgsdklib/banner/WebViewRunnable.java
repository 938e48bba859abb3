/*
 * Creates and configures the WebView for an html creative, then loads its source. It must run on
 * the UI thread, which is why BannerAd posts it with runAtUIThread. PageClient is attached before
 * loading so that it reports when the page is ready.
 */
package com.pelnotra.tgsdklib.banner;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * New a {@link WebView} object.
 */
class WebViewRunnable implements Runnable {

    final BannerAd bannerAd;
    final Context context;

    WebViewRunnable(BannerAd bannerAd, Context context) {
        this.bannerAd = bannerAd;
        this.context = context;
    }

    @Override
    public void run() {
        bannerAd.adView = new WebView(context);
        WebSettings webSettings = ((WebView) bannerAd.adView).getSettings();

        // An Exception from any setting skips the rest of this block and is dropped, so the client
        // is still attached and the html still loads.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // settings
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true);

            // The cache lives under the app's files directory and is capped at 1024 * 1024 * 20 =
            // 20,971,520 bytes. LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it is stale.
            webSettings.setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache/");
            webSettings.setAppCacheMaxSize(1024 * 1024 * 20);
            webSettings.setAppCacheEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setAllowFileAccess(false);
            webSettings.setBlockNetworkImage(false);

            webSettings.setDomStorageEnabled(true);
        } catch (Exception e) {
        }

        // set webview client
        ((WebView)bannerAd.adView).setWebViewClient(new PageClient(this));

        // load data
        ((WebView)bannerAd.adView).loadDataWithBaseURL(null,
                bannerAd.htmlSource, "text/html", "utf-8", null);
    }
}
