/*
 * Turns one ad response into a banner view and reports when that view is ready. load reads the
 * "ad" object and builds either an ImageView from downloaded image bytes or a WebView that renders
 * inline HTML; the image is used when both are present. Load-begin and load-success events go to
 * the owning TGADBanner through sendTracking, an image download failure goes to its
 * requestListener, and readiness goes to the OnLoadListener. TGADBanner reads the public fields
 * directly for rotation, clicks, expiry and once-per-ad impressions.
 */
package com.pelnotra.tgsdklib.banner;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.AdEventType;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BannerAd extends TGADConfig {
    public View view;
    public String adId;	// 广告id
    private String imageUrl;
    private String htmlSource;
    private String title;	// 广告banner的标题
    private String description;
    private String ctaText;
    public String clickUrl;	// banner的点击链接
    /**
     * Unix time in seconds: TGADBanner compares it with currentTimeMillis()/1000 and drops the ad
     * once that time has passed. optLong yields 0 when the key is missing, which makes the ad
     * expired at the first check.
     */
    public long expirationTime; // 过期时间

    // tracking 跟踪
    public JSONObject trackingEvents;

    /**
     * Owner set once in the constructor, used for tracking and for reporting image download
     * failures.
     */
    private TGADBanner banner;

    public BannerAd(TGADBanner banner) {
        this.banner = banner;
    }

    /**
     * Called on the UI thread once view is built and ready to attach; it is not called when
     * loading fails.
     */
    interface OnLoadListener {
        void onLoaded(BannerAd banner);
    }

    private BannerAd.OnLoadListener listener;

    public void setOnLoadListener(BannerAd.OnLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Fields are overwritten on each call. When neither an image URL nor an HTML source is found,
     * neither branch runs, so no callback of any kind fires.
     */
    public void load(final Context context, JSONObject response) {
        // 取出json数据，也可能是HTML数据
        JSONObject adObj = response.optJSONObject("ad");
        if (adObj != null) {
            adId = adObj.optString("adid");
            title = adObj.optString("title");
            description = adObj.optString("description");
            ctaText = adObj.optString("app_cta");
            clickUrl = adObj.optString("click_through_url");
            expirationTime = adObj.optLong("expiration_time");
            trackingEvents = adObj.optJSONObject("tracking_events");

            JSONObject creativesObj = adObj.optJSONObject("creatives");
            if (creativesObj != null) {
                JSONObject imageObj = creativesObj.optJSONObject("image");
                if (imageObj != null) {
                    JSONObject masterObj = imageObj.optJSONObject("master");
                    if (masterObj != null) {
                        imageUrl = masterObj.optString("url");
                    }
                }

                JSONObject htmlObj = creativesObj.optJSONObject("html");
                if (htmlObj != null) {
                    htmlSource = htmlObj.optString("source");
                }
            }
        }

        // The image branch wins when both an image URL and HTML are present.
        if (!TextUtils.isEmpty(imageUrl)) { // 为空说明要加载的不是图片，有可能是HTML或其他资源
            banner.sendTracking(BannerAd.this, AdEventType.LOADBEGIN);
            Request request = new Request.Builder().url(imageUrl).build();
            // OkHttp runs these callbacks on a background thread, so all view work and listener
            // calls are posted with runAtUIThread.
            TGADUtil.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            banner.requestListener.onPreloadFailure(e.getLocalizedMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The body is read before the status check. A non-2xx code is turned into
                        // an IOException so that it takes the same failure path as a network
                        // error.
                        final byte[] bs = response.body().bytes();
                        if (!response.isSuccessful()) {
                            throw new IOException("Image request failed: " + response.code());
                        }
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The view is created on the UI thread. FIT_XY stretches the image
                                // to the banner's size whatever the image's aspect ratio.
                                view = new ImageView(context);
                                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                                ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(bs, 0, bs.length));
                                // LOADSUCCESS tracking is tied to a listener being set, so without
                                // a listener neither the ping nor onLoaded happens.
                                if (BannerAd.this.listener != null) {
                                    banner.sendTracking(BannerAd.this, AdEventType.LOADSUCCESS);
                                    BannerAd.this.listener.onLoaded(BannerAd.this);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Clears any partly set view, then reports through the same onFailure path
                        // used for network errors.
                        view = null;
                        onFailure(call, e);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(htmlSource)) {
            banner.sendTracking(BannerAd.this, AdEventType.LOADBEGIN);
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    // A WebView must be created on the UI thread, which is why this runs inside
                    // the posted Runnable.
                    view = new WebView(context);
                    WebSettings settings = ((WebView) view).getSettings();
                    // Any exception thrown by these setters is swallowed, so the page still loads
                    // with whichever settings were applied before it.
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }
                        settings.setJavaScriptEnabled(true);
                        settings.setJavaScriptCanOpenWindowsAutomatically(true);
                        settings.setUseWideViewPort(true);

                        settings.setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache/");
                        // Caps the cache at 20 MB (1024 * 1024 * 20 = 20,971,520 bytes).
                        settings.setAppCacheMaxSize(1024 * 1024 * 20);
                        settings.setAppCacheEnabled(true);
                        // A cached copy is used even when it is stale; the network is used only
                        // when no copy exists.
                        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        settings.setAllowFileAccess(true);
                        settings.setBlockNetworkImage(false);
                        settings.setDomStorageEnabled(true);
                    } catch (Exception e) {
                    }

                    ((WebView) view).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // onPageFinished can fire more than once for one page. pageLoaded
                            // makes only the first call count as load success.
                            if (!pageLoaded) {
                                pageLoaded = true;
                                if (BannerAd.this.listener != null) {
                                    banner.sendTracking(BannerAd.this, AdEventType.LOADSUCCESS);
                                    BannerAd.this.listener.onLoaded(BannerAd.this);
                                }
                            }

                            TGADUtil.debug("pageFinish");
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            // getDescription needs API 23. HTML load errors are only logged and
                            // never reach onPreloadFailure.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                TGADUtil.warning(error.getDescription().toString());
                            }
                        }

                        @Override
                        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                            super.onReceivedHttpError(view, request, errorResponse);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                TGADUtil.warning(errorResponse.getStatusCode() + "");
                            }
                        }
                    });

                    ((WebView) view).loadDataWithBaseURL(null, htmlSource, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * Set by TGADBanner.sendTracking so the impression ping and onShow happen once per ad, even
     * though the ad is shown again on each rotation.
     */
    public boolean impressionSent = false;
    public boolean pageLoaded = false;
}
