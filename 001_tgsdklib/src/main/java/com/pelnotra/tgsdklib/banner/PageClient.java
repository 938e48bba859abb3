/*
 * WebViewClient for an html banner. The first finished page marks the ad loaded, sends LOADSUCCESS
 * and calls onAdLoaded. Resource and HTTP errors are only logged and never fail the ad.
 */
package com.pelnotra.tgsdklib.banner;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.TGADUtil;

class PageClient extends WebViewClient {

    final WebViewRunnable runnable;

    PageClient(WebViewRunnable runnable) {
        this.runnable = runnable;
    }

    // 首页加载完成
    @Override
    public void onPageFinished(WebView webView, String s) {
        super.onPageFinished(webView, s);
        // onPageFinished can run more than once for one WebView, so pageLoaded limits the load
        // report to one.
        if (!runnable.bannerAd.pageLoaded) {
            runnable.bannerAd.pageLoaded = true;
            // callback
            if (runnable.bannerAd.loadListener != null) {
                runnable.bannerAd.banner.sendTracking(runnable.bannerAd, TrackingEvent.LOADSUCCESS);
                runnable.bannerAd.loadListener.onAdLoaded(runnable.bannerAd);
            }
        }
        TGADUtil.debug("pageFinish");
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);

        // getDescription exists from API 23, so older devices log nothing here.
        if (Build.VERSION.SDK_INT >= 23) {
            TGADUtil.warning(webResourceError.getDescription().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);

        // getStatusCode exists from API 21. The log holds just the numeric status, such as "404".
        if (Build.VERSION.SDK_INT >= 21) {
            TGADUtil.warning(webResourceResponse.getStatusCode() + "");
        }
    }
}
