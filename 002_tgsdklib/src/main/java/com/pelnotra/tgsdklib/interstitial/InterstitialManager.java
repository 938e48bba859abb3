/*
 * Loads interstitial ads and shows them in a Dialog. preload() reads the advertising ID on a
 * background task and then asks PreloadManager for creatives. handlePreloadResponse stores the
 * creatives in the shared CreativeCache, and loadCreative either downloads an image through
 * FileDownloader or marks an HTML or static creative ready at once. show() takes the companion at
 * the cache index, sizes a Dialog to it, fills it with an InterstitialView and starts loading the
 * next creative while this one is on screen. Failures go through requestListener.onPreloadFailure,
 * which clears the cache and retries with growing delays; tracking URLs from the creative JSON are
 * fired at each load, show, close and click.
 */
package com.pelnotra.tgsdklib.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.TGADInterstitialListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.download.FileDownloader;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.request.AdEventType;
import com.pelnotra.tgsdklib.request.PreloadManager;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.DeviceMetrics;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object: InterstitialView reaches it through getInstance(), and most code reads state
 * through the static instance rather than this.
 */
public class InterstitialManager {
    private static InterstitialManager instance;
    private TGADInterstitialListener listener;
    private PreloadManager requester;
    private FileDownloader downloader;
    /**
     * The dialog currently on screen; onDismiss sets it back to null, so a later dismissDialog()
     * does nothing.
     */
    private Dialog dialog;


    private InterstitialManager() {
    }

    /**
     * Lazy creation without locking; the callers shown run on the main thread (onPostExecute, the
     * main-looper handler, view click listeners).
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /**
     * preloadPending is true from preload() until the first response without an error, or until
     * the retries give up; preloaded becomes true on that first good response. Together they gate
     * preload().
     */
    private boolean preloadPending = false;
    private boolean preloaded = false;
    private boolean  initialized = false;
    /**
     * Once initialized, later calls return the existing instance unchanged, so a second listener
     * is ignored. The requester and downloader are built here with the SDK's current activity,
     * which is why init must run before preload() or show().
     */
    public static InterstitialManager init(TGADInterstitialListener listener) {
        if (instance != null && instance.initialized) return instance;
        instance = InterstitialManager.getInstance();
        instance.listener = listener;
        instance.initialized = true;
        if (instance.requester == null) {
            instance.requester = new PreloadManager(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);
        }
        if (instance.downloader == null) {
            instance.downloader = new FileDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
        }
        return instance;
    }

    public void preload() {
        // Three cases: not started, so start; pending, so warn and wait; already loaded, so warn.
        // Nothing is requested in the last two.
        if (!preloaded && !preloadPending) {
            instance.preloadPending = true;
            fetchAaidAndRequest(TGADSDK.sharedInstance().mActivity.get());
        } else if (!preloaded) {
            TGADUtil.warning("Is Preloading, Please Wait");
        } else {
            TGADUtil.warning("Already Preload");
        }
    }

    /**
     * The ID lookup runs in doInBackground off the main thread; any exception there becomes an
     * empty string, so the request still goes out without an ID. onPostExecute runs on the main
     * thread and only overwrites the SDK's aaid when a value was found.
     */
    private void fetchAaidAndRequest(final Activity activity) {
        try {
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return AaidProvider.from(activity.getApplicationContext()).getAaid();
                    } catch (Exception e) {
                        TGADUtil.warning(e.getLocalizedMessage());
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String aaid) {
                    if (!TextUtils.isEmpty(aaid)) {
                        TGADSDK.sharedInstance().aaid = aaid;
                    }
                    // Falls back to building the requester here when init() did not create one.
                    if (instance.requester != null) {
                        instance.requester.preload("1");
                    } else {
                        instance.requester = new PreloadManager(activity, instance.requestListener);
                        instance.requester.preload("1");
                    }
                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready only when creatives exist, the entry at index has a companion, and the downloaded flag
     * is set. For example, after show() has used the last entry, index equals length(),
     * optJSONObject returns null, the chained call throws, and the catch turns that into false.
     */
    public boolean isReady(Activity activity) {
        CreativeCache cache = CreativeCache.getInstance();
        try {
            return cache.creatives != null && cache.creatives.optJSONObject(cache.index).optJSONObject("companion") != null
                    && cache.downloaded;
        } catch (Exception e) {
            return false;
        }
    }

    public void show(Activity activity) {
        if (isReady(activity)) {
            DeviceMetrics screenMetrics = new DeviceMetrics(activity);
            final int screenHeight = screenMetrics.getHeight();
            final int screenWidth = screenMetrics.getWidth();
            int width = 360, height = 640;
            CreativeCache cache = CreativeCache.getInstance();
            // Clearing downloaded first means the same creative cannot pass isReady() again until
            // the next load completes.
            cache.downloaded = false;
            // cache.creative is what InterstitialView and the start, close and click tracking
            // read. index moves past it, so retryRequest below loads the following entry.
            CreativeCache.getInstance().creative = CreativeCache.getInstance().creatives.optJSONObject(CreativeCache.getInstance().index).optJSONObject("companion");
            CreativeCache.getInstance().index++;
            if (CreativeCache.getInstance().creative != null) {
                // For images the local file path is written into the creative JSON for
                // InterstitialView. inJustDecodeBounds reads only the pixel size, not the bitmap,
                // so the ad is sized from the file.
                if (cache.isImage) {
                    try {
                        CreativeCache.getInstance().creative.put("imagePath", CreativeCache.getInstance().imagePath);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(CreativeCache.getInstance().imagePath, opt);
                        CreativeCache.getInstance().imagePath = "";
                        width = opt.outWidth;
                        height = opt.outHeight;
                    } catch (JSONException e) {
                    }
                }
                try {
                    // Non-zero width or height in the JSON overrides the image size or the 360x640
                    // default; a missing or zero value keeps the earlier one.
                    if (CreativeCache.getInstance().creative.optInt("width") != 0) {
                        width = CreativeCache.getInstance().creative.optInt("width");
                    }
                    if (CreativeCache.getInstance().creative.optInt("height") != 0) {
                        height = CreativeCache.getInstance().creative.optInt("height");
                    }
                } catch (NumberFormatException e) {
                }
            }
            try {
                // Scales the ad down to fit the screen and keeps its aspect ratio. For example,
                // 800x600 on a 720x1280 screen only exceeds in width: rWidth is about 1.11, giving
                // 720x540. 1080x1920 on the same screen gives 1.5 for both ratios and 720x1280.
                if (width >= screenWidth && height >= screenHeight) {
                    float rWidth = (float) width / screenWidth;
                    float rHeight = (float) height / screenHeight;
                    if (rWidth >= rHeight) {
                        width = screenWidth;
                        height = (int) (height / rWidth);
                    } else {
                        height = screenHeight;
                        width = (int) (width / rHeight);
                    }
                } else if (width >= screenWidth) {
                    float rWidth = (float) width / screenWidth;
                    width = screenWidth;
                    height = (int) (height / rWidth);
                } else if (height >= screenHeight) {
                    float rHeight = (float) height / screenHeight;
                    height = screenHeight;
                    width = (int) (width / rHeight);
                }
            } catch (Exception e) {
            }
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            InterstitialView interstitialView = new InterstitialView(activity, dialog);
            // Runs after InterstitialView has read cache.creative and isImage, so loading the next
            // creative cannot change the view being built. cacheIndex has already been flipped, so
            // the next image is written to a different file than the one on screen.
            retryRequest();
            dialog.setContentView(interstitialView, lps);
            try {
                Window window = dialog.getWindow();
                final View decorview = window.getDecorView();
                decorview.setPadding(0, 0, 0, 0);
                // A plain ColorDrawable and dimAmount 0 leave no visible frame or dimming around
                // the ad.
                window.setBackgroundDrawable(new ColorDrawable());
                window.setGravity(Gravity.CENTER);
                final WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.y = 0;
                attributes.x = 0;
                attributes.verticalMargin = 0.0f;
                attributes.horizontalMargin = 0.0f;
                attributes.dimAmount = 0.0f;
                // Initial window size; InterstitialView.onLayout sets it again once the content
                // has been laid out.
                attributes.width = width;
                attributes.height = height;
                window.setAttributes(attributes);
            } catch (Exception e) {
            }
            // Any dismissal, whether from the close button or notifyError, fires close tracking
            // and adDidClosed exactly here.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InterstitialManager.this.dialog = null;
                    trackEvent(AdEventType.WEBCLOSE);
                    if (instance.listener != null) {
                        instance.listener.adDidClosed();
                    }
                }
            });
            TGADUtil.warning("Show width:  " + width + "\n height:  " + height);
            dialog.show();
            // Start tracking fires after show() so it uses the creative just placed in
            // cache.creative.
            trackEvent(AdEventType.WEBSTART);
            if (instance.listener != null) {
                instance.listener.adWillShow();
            }
        } else {
            // Reports through dataError rather than throwing when nothing is ready.
            if (instance.listener != null) {
                instance.listener.dataError("Could show return false");
            }
        }
    }

    /**
     * When no creatives exist or all have been used, index goes back to 0 and a new batch is
     * requested; otherwise the entry at index is loaded. It runs after each show() and after each
     * delayed retry.
     */
    private void retryRequest() {
        CreativeCache cache = CreativeCache.getInstance();
        if (cache.creatives == null || cache.index >= cache.creatives.length()) {
            cache.index = 0;
            instance.requester.preload("1");
        } else {
            loadCreative(cache.creatives.optJSONObject(cache.index), cache);
        }
    }

    private void resetCreatives() {
        CreativeCache.getInstance().creatives = null;
        CreativeCache.getInstance().index = 0;
    }

    /**
     * The response counts as failed when its "error" value is non-empty. A missing "error" makes
     * opt() return null, toString() throws, the catch leaves failureDesc null, and processing
     * continues as a success.
     */
    private void handlePreloadResponse(JSONObject response) {
        if (null != response) {
            String failureDesc = null;
            try {
                failureDesc = response.opt("error").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(failureDesc)) {
                if (instance.requestListener != null) {
                    instance.requestListener.onPreloadFailure(failureDesc);
                }
                return;
            }
            // Only the first good response flips the flags; preload() then refuses further calls.
            if (!preloaded) {
                instance.preloaded = true;
                instance.preloadPending = false;
            }
            JSONArray creatives = response.optJSONArray("creatives");
            // An empty or missing array leaves the previous cache as it was. Otherwise the batch
            // replaces the cache and its first entry is loaded, with its expirationTime stored.
            if (creatives != null && creatives.length() > 0) {
                final CreativeCache creativeCache = CreativeCache.getInstance();
                creativeCache.creatives = creatives;
                creativeCache.index = 0;
                final JSONObject creative = CreativeCache.getInstance().creatives.optJSONObject(0);
                creativeCache.expirationTime = creative.optString("expirationTime");
                loadCreative(creative, creativeCache);
            }
        }
    }

    /**
     * HTML or static creatives are ready at once because the WebView fetches them at show time.
     * Image-only creatives are downloaded first, and readiness comes from onDownloadSuccess. With
     * no resource at all, index skips the entry and the failure path runs.
     */
    private void loadCreative(JSONObject creative, CreativeCache cache) {
        if (creative == null) {
            return;
        }
        JSONObject companion = creative.optJSONObject("companion");
        if (companion == null) {
            return;
        }
        String imageResource = companion.optString("ImageResource");
        String htmlResource = companion.optString("HTMLResource");
        String staticResource = companion.optString("StaticResource");
        if (TextUtils.isEmpty(htmlResource) && TextUtils.isEmpty(staticResource)) {
            if (!TextUtils.isEmpty(imageResource)) {
                cache.isImage = true;
                try {
                    // The URL arrives URL-encoded and is decoded before both the download and the
                    // cache file name.
                    imageResource = URLDecoder.decode(imageResource, "UTF-8");
                    if (instance.downloader != null) {
                        instance.downloader.startDownload(imageResource, buildCacheName(imageResource));
                    } else {
                        instance.downloader = new FileDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                        instance.downloader.startDownload(imageResource, buildCacheName(imageResource));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                cache.index++;
                instance.requestListener.onPreloadFailure("Resource Empty");
            }
        } else {
            cache.isImage = false;
            cache.downloaded = true;
            if (instance.listener != null) {
                instance.listener.adDidLoad();
            }
            trackEvent(AdEventType.WEBLOADSUCCESS);
        }
    }

    /**
     * retryCount is kept across failures and reset to 0 by any successful preload.
     */
    private TGADRequestListener requestListener = new TGADRequestListener() {
        int retryCount =0;
        @Override
        public void onPreloadSuccess(final JSONObject info) {
            try {
                if (instance.listener != null) {
                    instance.listener.preloadSuccess();
                }
                retryCount = 0;
                handlePreloadResponse(info);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        @Override
        public void onPreloadFailure(String reason) {
            try {
                resetCreatives();
                instance.preloaded = false;
                // preloadPending stays true while retries are scheduled, so preload() only warns
                // in the meantime.
                instance.preloadPending = true;
                long retryDelay = 0;
                // Delays are 1 minute, 2 minutes, 5 minutes, then 10 minutes. The check below runs
                // after this, so failures at counts 0 to 5 schedule six retries, and the seventh
                // failure, at count 6, stops and reports dataError.
                switch (retryCount) {
                    case 0:
                        retryDelay = 60 * 1000L;
                        break;
                    case 1:
                        retryDelay = 60 * 2 * 1000L;
                        break;
                    case 2:
                        retryDelay = 300 * 1000L;
                        break;
                    case 3:
                    default:
                        retryDelay = 600 * 1000L;
                        break;
                }
                if (retryCount > 5) {
                    // Retries are over: a later preload() starts a new round.
                    instance.preloadPending = false;
                    retryCount = 0;
                    if (instance.listener != null) {
                        instance.listener.dataError(reason);
                    }
                    return;
                }
                retryCount++;
                if (handler == null) {
                    // Tied to the main looper so retryRequest and the view work it may trigger run
                    // on the UI thread.
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryRequest();
                    }
                }, retryDelay);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };
    private Handler handler;

    private TGADDownloadListener downloadListener = new TGADDownloadListener() {
        @Override
        public void willDownload() {
            if (instance.listener != null) {
                instance.listener.adWillLoad();
            }
            trackEvent(AdEventType.WEBLOADBEGIN);
        }

        @Override
        public void onDownloading(final double process) {
            if (instance.listener != null) {
                instance.listener.adIsLoading(process);
            }
        }

        @Override
        public void onDownloadSuccess(String path) {
            final CreativeCache cache = CreativeCache.getInstance();
            cache.downloaded = true;
            cache.imagePath = path;
            // Flips cacheIndex between two values, for example 1 and 2, so the next download gets
            // a file name that differs from the image being shown.
            cache.cacheIndex = 3 - cache.cacheIndex;
            if (instance.listener != null) {
                instance.listener.adDidLoad();
            }
            trackEvent(AdEventType.WEBLOADSUCCESS);
        }

        @Override
        public void onDownloadFailure(int reason) {
            trackEvent(AdEventType.WEBLOADFAIL);
            // A failed download takes the same clear-and-retry path as a failed request.
            instance.requestListener.onPreloadFailure("Download Resource error:" + reason);

        }
    };

    /**
     * Name is the prefix, then cacheIndex, then the URL's text from its last dot. For example,
     * ".../banner.png" with cacheIndex 1 gives "TGInterstitial_1.png". A URL with no dot makes
     * substring(-1) throw, and the result is "".
     */
    private String buildCacheName(String url) {
        try {
            int index = url.lastIndexOf(".");
            return "TGInterstitial_"
                    + CreativeCache.getInstance().cacheIndex
                    + url.substring(index);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return "";
    }

    private void trackEvent(AdEventType eventType) {
        CreativeCache cache = CreativeCache.getInstance();
        JSONObject creative = cache.creative;
        // Load events belong to the creative being loaded, the others to the one on screen.
        if ((eventType == AdEventType.WEBLOADBEGIN || eventType == AdEventType.WEBLOADSUCCESS
                || eventType == AdEventType.WEBLOADFAIL) && cache.creatives != null) {
            creative = cache.creatives.optJSONObject(cache.index).optJSONObject("companion");
        }
        JSONObject trackingEvents = null;
        JSONArray trackUrls = null;
        try {
            // Each lifecycle event reads its own array under trackingEvents. Click uses
            // clickTracking directly on the companion. Any exception, such as a null creative,
            // means nothing is sent.
            switch (eventType) {
                case WEBLOADBEGIN:
                    trackingEvents = creative.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        trackUrls = trackingEvents.optJSONArray("loadBegin");
                    }
                    break;
                case WEBLOADSUCCESS:
                    trackingEvents = creative.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        trackUrls = trackingEvents.optJSONArray("loadSuccess");
                    }
                    break;
                case WEBLOADFAIL:
                    trackingEvents = creative.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        trackUrls = trackingEvents.optJSONArray("loadFail");
                    }
                    break;
                case WEBSTART:
                    trackingEvents = creative.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        trackUrls = trackingEvents.optJSONArray("start");
                    }
                    break;
                case WEBCLOSE:
                    trackingEvents = creative.optJSONObject("trackingEvents");
                    if (trackingEvents != null) {
                        trackUrls = trackingEvents.optJSONArray("close");
                    }
                    break;
                case WEBCLICK:
                    if (creative != null) {
                        trackUrls = creative.optJSONArray("clickTracking");
                    }
                    break;
            }
        } catch (Exception exp) {
            trackUrls = null;
        }
        if (trackUrls != null) {
            PreloadManager.preloadUrls(trackUrls);
        }
    }

    /**
     * Called by InterstitialView's click overlay before it opens the click-through link.
     */
    void onWebClick() {
        trackEvent(AdEventType.WEBCLICK);
        if (instance.listener != null) {
            instance.listener.webDidClick();
        }
    }

    /**
     * Reports first and then dismisses, so the dismiss listener also fires close tracking and
     * adDidClosed.
     */
    void notifyError(String error) {
        if (instance.listener != null) {
            instance.listener.dataError(error);
        }
        dismissDialog();
    }

    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
