/*
 * Runs one interstitial ad from request to display. preload() reads the advertising id off the
 * main thread and then asks AdPreloader for ads. The response's creatives array is stored in
 * InterstitialState, and loadCompanion either marks an HTML or static companion as ready at once
 * or downloads its image through DownloadTask. show() checks canShow, takes the current companion,
 * advances the index and hosts an InterstitialView in a Dialog sized to the screen, then starts
 * loading the next creative. Request, download and view callbacks all share the static instance
 * and the InterstitialState singleton, and every failure goes through onPreloadFailure, which
 * retries after growing delays and finally reports dataError.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.AdLifecycle;
import com.pelnotra.tgsdklib.TGADInterstitialListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.download.DownloadTask;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.request.AdPreloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.ScreenHelper;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one shared object: the callbacks below reach fields through the static instance rather
 * than through this, so they expect getInstance or init to have created it.
 */
public class InterstitialManager implements AdLifecycle {

    TGADInterstitialListener listener;
    private DownloadTask downloader;
    private AdPreloader requestSender;
    /**
     * preload() reads these two flags to refuse a second request. isPreloading is set by preload
     * and by each failure while retries are pending; isPreloaded is set by the first response that
     * has no error.
     */
    boolean isPreloading = false;
    boolean isPreloaded = false;
    private boolean isInitialized = false;

    /**
     * The dialog now on screen; its dismiss listener sets it back to null, and dismiss() acts only
     * while it is set.
     */
    private Dialog dialog;
    static InterstitialManager instance;

    private InterstitialManager() {
    }

    /**
     * Creates the instance lazily on the first call; the instance has no listener or helpers until
     * init runs.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /**
     * When the instance is already initialized, it is returned unchanged and a second listener is
     * ignored. Otherwise the call stores the listener and creates the request sender and
     * downloader with the SDK's current activity, keeping any that already exist.
     */
    public static InterstitialManager init(TGADInterstitialListener listener) {
        if (instance != null) {
            if (instance.isInitialized)
                return instance;
        }
        instance = getInstance();
        instance.listener = listener;
        instance.isInitialized = true;

        if (instance.requestSender == null) {
            instance.requestSender = new AdPreloader(TGADSDK.sharedInstance().mActivity.get(),
                    instance.requestListener);
        }

        if (instance.downloader == null) {
            instance.downloader = new DownloadTask(TGADSDK.sharedInstance().mActivity.get(),
                    instance.downloadListener);
        }

        return instance;
    }

    /**
     * Reads the advertising id in doInBackground, then in onPostExecute stores a non-empty id on
     * the SDK and calls loadAd("1"). It creates a sender bound to this activity when none exists.
     * An empty id, from a lookup that threw or returned nothing, leaves the SDK's earlier aaid as
     * it was.
     */
    private void requestAd(final Activity activity) {
        try {
            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    String aaid = "";
                    try {
                        aaid = AaidProvider.getInstance(activity.getApplicationContext()).getAaid();
                    } catch (Exception e) {
                        TGADUtil.warning(e.getLocalizedMessage());
                    }

                    return aaid;
                }

                @Override
                protected void onPostExecute(String aaid) {
                    if (!TextUtils.isEmpty(aaid)) {
                        TGADSDK.sharedInstance().aaid = aaid;
                    }

                    if (instance.requestSender != null) {
                        instance.requestSender.loadAd("1");
                    } else {
                        instance.requestSender = new AdPreloader(activity,
                                instance.requestListener);
                        instance.requestSender.loadAd("1");
                    }
                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通过已有数据加载下一个素材, 没有剩余素材则重新请求 **/
    final void loadNextCreative() {
        InterstitialState state = InterstitialState.getInstance();

        // creativeIndex points at the next creative to load, and show() moves it past the one it
        // displays. Example: with 3 creatives and index 3, the else branch resets the index to 0
        // and requests a fresh batch.
        if (state.creatives != null && state.creativeIndex < state.creatives.length()) {
            loadCompanion(state.creatives.optJSONObject(state.creativeIndex), state);
        } else {
            state.creativeIndex = 0;
            instance.requestSender.loadAd("1");
        }
    }

    /**
     * With creatives set to null, canShow returns false until a new response stores a batch.
     */
    final void clearCreatives() {
        InterstitialState.getInstance().creatives = null;
        InterstitialState.getInstance().creativeIndex = 0;
    }

    /**
     * retryCount lives on this anonymous listener and counts consecutive failures; a successful
     * response sets it back to 0.
     */
    private TGADRequestListener requestListener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject json) {
            try {
                if (instance.listener != null) {
                    instance.listener.preloadSuccess();
                }

                retryCount = 0;

                handlePreloadResponse(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Delay by retryCount: 0 waits 1 minute, 1 waits 2, 2 waits 5, and 3 or more waits 10. The
        // count rises after each scheduled attempt, so attempts are scheduled at counts 0 through
        // 5 (six in all). The seventh failure in a row, at count 6, takes the give-up branch.
        @Override
        public void onPreloadFailure(String s) {
            try {

                clearCreatives();

                instance.isPreloaded = false;
                // isPreloading stays true while a retry is pending, so preload() will not start a
                // second request alongside it.
                instance.isPreloading = true;

                long delay = 0;

                switch (retryCount) {
                    case 0:
                        delay = 1 * 60 * 1000;
                        break;
                    case 1:
                        delay = 2 * 60 * 1000;
                        break;
                    case 2:
                        delay = 5 * 60 * 1000;
                        break;
                    case 3:
                    default:
                        delay = 10 * 60 * 1000;
                        break;
                }

                if (retryCount > 5) {
                    // Retries are over: a later preload() starts a new round.
                    instance.isPreloading = false;
                    retryCount = 0;
                    if (instance.listener != null) {
                        instance.listener.dataError(s);
                    }
                    return;
                }

                retryCount++;

                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                // The retry calls loadNextCreative. Because the creatives were just cleared, that
                // call resets the index and sends a new request instead of loading a stored
                // creative.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextCreative();
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int retryCount;
    };

    /**
     * Bound to the main looper, so scheduled retries run on the main thread whichever thread
     * reported the failure.
     */
    Handler handler;

    /**
     * A response with a non-empty "error" value goes into the failure path. Otherwise the first
     * entry of "creatives" becomes the current creative and its companion starts loading.
     */
    private void handlePreloadResponse(JSONObject json) {
        if (json == null) {
            return;
        }

        String errorStr = null;
        try {
            // opt returns null for a missing key, so toString throws and the catch leaves errorStr
            // null. The response is then handled as a success.
            errorStr = json.opt("error").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(errorStr)) {
            if (instance.requestListener != null) {
                instance.requestListener.onPreloadFailure(errorStr);
            }
            return;
        }

        // Only the first good response changes the flags; later ones leave them as they are.
        if (!isPreloaded) {
            instance.isPreloaded = true;
            instance.isPreloading = false;
        }

        JSONArray creatives = json.optJSONArray("creatives");
        // A missing or empty creatives array leaves the earlier state untouched, and nothing
        // starts loading.
        if (creatives != null && creatives.length() > 0) {
            InterstitialState state = InterstitialState.getInstance();
            state.creatives = creatives;
            state.creativeIndex = 0;

            // expirationTime is read from the first creative only and kept as a string.
            JSONObject creative = InterstitialState.getInstance().creatives.optJSONObject(0);
            state.expirationTime = creative.optString("expirationTime");

            loadCompanion(creative, state);
        }
    }

    /**
     * 找到creative, 加载其中的广告资源
     **/
    private void loadCompanion(JSONObject creative, InterstitialState state) {
        if (creative == null) {
            return;
        }

        JSONObject companion = creative.optJSONObject("companion");
        if (companion == null) {
            return;
        }
        // loadingCompanion marks the companion being loaded, so load-tracking events go to it even
        // while another companion is on screen.
        state.loadingCompanion = companion;

        String imgUrl = companion.optString("ImageResource");
        String htmlUrl = companion.optString("HTMLResource");
        String staticUrl = companion.optString("StaticResource");

        // HTML or static content needs no download here, because InterstitialView loads it when
        // shown, so the creative counts as loaded at once. The image URL is tried only when both
        // of these are empty.
        if (!TextUtils.isEmpty(htmlUrl) || !TextUtils.isEmpty(staticUrl)) {
            state.isImage = false;
            state.isLoaded = true;
            if (instance.listener != null) {
                instance.listener.adDidLoad();
            }
            trackEvent(TrackingEvent.WEBLOADSUCCESS);
        } else {
            if (!TextUtils.isEmpty(imgUrl)) {
                state.isImage = true;
                try {
                    // The image URL arrives URL-encoded; it is decoded before the download and
                    // before the file is named.
                    imgUrl = URLDecoder.decode(imgUrl, "UTF-8");
                    if (instance.downloader != null) {
                        instance.downloader.startDownload(imgUrl, buildFileName(imgUrl));
                    } else {
                        instance.downloader = new DownloadTask(TGADSDK.sharedInstance().mActivity.get(),
                                instance.downloadListener);
                        instance.downloader.startDownload(imgUrl, buildFileName(imgUrl));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // The index moves past the unusable creative before the failure path runs. That
                // path clears the creatives, so the retry asks for a new batch.
                state.creativeIndex++;
                instance.requestListener.onPreloadFailure("Resource Empty");
            }
        }
    }

    /**
     * Builds the cache file name from fileIndex and the URL's extension: index 1 and ".../a.png"
     * give "TGInterstitial_1.png". With no dot, lastIndexOf gives -1, substring throws, and an
     * empty name is returned.
     */
    private String buildFileName(String imgUrl) {
        try {
            int index = imgUrl.lastIndexOf(".");
            return "TGInterstitial_" + InterstitialState.getInstance().fileIndex + imgUrl.substring(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks up the event's URL array in the chosen companion and passes it to
     * AdPreloader.preloadAll. Click URLs sit directly on the companion under "clickTracking"; the
     * others sit in its "trackingEvents" object. A null companion makes optJSONObject throw, the
     * empty catch swallows it, and nothing is sent; a missing key also leaves urls null.
     */
    private void trackEvent(TrackingEvent event) {
        JSONArray urls = null;

        InterstitialState state = InterstitialState.getInstance();
        // Load events belong to the creative being loaded, the others to the one on screen.
        JSONObject trackingEvent = event == TrackingEvent.WEBLOADBEGIN || event == TrackingEvent.WEBLOADSUCCESS
                || event == TrackingEvent.WEBLOADFAIL ? state.loadingCompanion : state.companion;
        try {
            JSONObject obj;
            switch (event) {
                case WEBLOADSUCCESS:
                    obj = trackingEvent.optJSONObject("trackingEvents");
                    if (obj != null) {
                        urls = obj.optJSONArray("loadSuccess");
                    }
                    break;
                case WEBLOADFAIL:
                    obj = trackingEvent.optJSONObject("trackingEvents");
                    if (obj != null) {
                        urls = obj.optJSONArray("loadFail");
                    }
                    break;
                case WEBLOADBEGIN:
                    obj = trackingEvent.optJSONObject("trackingEvents");
                    if (obj != null) {
                        urls = obj.optJSONArray("loadBegin");
                    }
                    break;
                case WEBSTART:
                    obj = trackingEvent.optJSONObject("trackingEvents");
                    if (obj != null) {
                        urls = obj.optJSONArray("start");
                    }
                    break;
                case WEBCLICK:
                    if (trackingEvent != null) {
                        urls = trackingEvent.optJSONArray("clickTracking");
                    }
                    break;
                case WEBCLOSE:
                    obj = trackingEvent.optJSONObject("trackingEvents");
                    if (obj != null) {
                        urls = obj.optJSONArray("close");
                    }
                    break;
            }
        } catch (Exception e) {

        }

        if (urls != null) {
            AdPreloader.preloadAll(urls);
        }
    }

    /** 下载监听 **/
    private TGADDownloadListener downloadListener = new TGADDownloadListener() {

        @Override
        public void willDownload() {
            if (instance.listener != null) {
                instance.listener.adWillLoad();
            }

            trackEvent(TrackingEvent.WEBLOADBEGIN);
        }

        @Override
        public void onDownloading(double percentage) {
            if (instance.listener != null) {
                instance.listener.adIsLoading(percentage);
            }
        }

        @Override
        public void onDownloadSuccess(String localPath) {
            InterstitialState state = InterstitialState.getInstance();
            state.isLoaded = true;
            state.downloadedPath = localPath;
            // switch the index used for the next cache file name
            state.fileIndex = 3 - state.fileIndex;

            if (instance.listener != null) {
                instance.listener.adDidLoad();
            }

            trackEvent(TrackingEvent.WEBLOADSUCCESS);
        }

        @Override
        public void onDownloadFailure(int error) {
            // onPreloadFailure runs first. It clears creatives but not loadingCompanion, so the
            // fail event below still finds the failed companion's URLs.
            instance.requestListener.onPreloadFailure("Download Resource error:" + error);
            trackEvent(TrackingEvent.WEBLOADFAIL);
        }
    };

    /**
     * 预加载. 调用此方法, 则在获取到广告素材后, 调用回调的preloadSuccess方法
     **/
    public void preload() {
        // A request starts only when neither flag is set. After a success, later calls only log a
        // warning until a failure clears isPreloaded.
        if (!isPreloaded && !isPreloading) {
            instance.isPreloading = true;
            requestAd(TGADSDK.sharedInstance().mActivity.get());
        } else if (!isPreloaded) {
            TGADUtil.warning("Is Preloading, Please Wait");
        } else {
            TGADUtil.warning("Already Preload");
        }
    }

    /**
     * Returns true only when creatives exist, the entry at creativeIndex has a companion, and
     * isLoaded is set. An index past the end gives a null entry, the chained call throws, and the
     * catch returns false.
     */
    public boolean canShow(Activity activity) {
        InterstitialState state = InterstitialState.getInstance();
        try {

            if (state.creatives == null)
                return false;

            if (state.creatives.optJSONObject(state.creativeIndex).optJSONObject("companion") == null)
                return false;

            if (state.isLoaded) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void show(Activity activity) {
        if (canShow(activity)) {
            final ScreenHelper screenHelper = new ScreenHelper(activity);
            int realHeight = screenHelper.getHeight();
            int realWidth = screenHelper.getWidth();

            InterstitialState state = InterstitialState.getInstance();
            // isLoaded is cleared and the index moved on before loadNextCreative runs below. The
            // next creative can then load into state while companion keeps the one being shown.
            state.isLoaded = false;
            state.companion = state.creatives.optJSONObject(state.creativeIndex).optJSONObject("companion");
            state.creativeIndex++;

            // Fallback size, used when neither the image bounds nor the companion give one.
            int width = 360;
            int height = 640;

            JSONObject dataJson = state.companion;

            if (dataJson != null) {
                if (state.isImage) {
                    try {
                        // The downloaded path moves into the companion as "imagePath", where
                        // InterstitialView reads it. inJustDecodeBounds reads only the pixel size,
                        // without decoding the image.
                        dataJson.put("imagePath", state.downloadedPath);
                        state.downloadedPath = "";

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(dataJson.optString("imagePath"), opts);
                        width = opts.outWidth;
                        height = opts.outHeight;
                    } catch (JSONException e) {
                    }
                }

                try {
                    // A non-zero width or height on the companion replaces the image's own size;
                    // optInt gives 0 when the key is missing.
                    if (state.companion.optInt("width") != 0) {
                        width = state.companion.optInt("width");
                    }
                    if (state.companion.optInt("height") != 0) {
                        height = state.companion.optInt("height");
                    }
                } catch (NumberFormatException e) {
                }
            }

            // fit the ad size into the screen, keeping its aspect ratio
            if (width >= realWidth && height >= realHeight) {
                // Example on a 1080x1920 screen with a 1200x2400 ad: ratioW is about 1.11 and
                // ratioH is 1.25. The else branch therefore sets the width to 1200 / 1.25 = 960,
                // and the height stays 1920.
                float ratioW = (float) width / realWidth;
                float ratioH = (float) height / realHeight;

                if (ratioW >= ratioH) {
                    realHeight = (int) (height / ratioW);
                } else {
                    realWidth = (int) (width / ratioH);
                }
            } else if (width >= realWidth) {
                // When only the width overflows, the height is scaled by the same factor:
                // 2160x1000 on a 1080-wide screen gives ratio 2 and height 500.
                float ratio = (float) width / realWidth;
                realHeight = (int) (height / ratio);
            } else if (height >= realHeight) {
                float ratio = (float) height / realHeight;
                realWidth = (int) (width / ratio);
            } else {
                // An ad that already fits keeps its own size.
                realHeight = height;
                realWidth = width;
            }

            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout.LayoutParams container = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addRule(RelativeLayout.CENTER_IN_PARENT);

            // The view reads state.isImage and state.companion in its constructor. It must be
            // built before loadNextCreative, because loading the next creative rewrites isImage.
            InterstitialView interstitialView = new InterstitialView(activity, dialog);
            loadNextCreative();
            dialog.setContentView(interstitialView, container);

            try {
                // Makes the dialog borderless, undimmed and centered at the fitted size.
                // InterstitialView.onLayout later recomputes this size and sets it again.
                Window dialogWindow = dialog.getWindow();
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                dialogWindow.setBackgroundDrawable(new ColorDrawable());
                dialogWindow.setGravity(Gravity.CENTER);

                WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
                windowParams.y = 0;
                windowParams.x = 0;
                windowParams.verticalMargin = 0f;
                windowParams.horizontalMargin = 0f;
                windowParams.dimAmount = 0f;
                windowParams.width = realWidth;
                windowParams.height = realHeight;
                dialogWindow.setAttributes(windowParams);
            } catch (Exception e) {

            }

            // However the dialog closes, the listener clears the reference, tracks the close event
            // for the shown companion and notifies the listener.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InterstitialManager.this.dialog = null;

                    trackEvent(TrackingEvent.WEBCLOSE);

                    if (instance.listener != null) {
                        instance.listener.adDidClosed();
                    }
                }
            });

            TGADUtil.warning("Show width:  " + realWidth + "\n"
                    + " height:  " + realHeight);

            dialog.show();
            // Tracked after dialog.show() so that start counts the companion now on screen.
            trackEvent(TrackingEvent.WEBSTART);

            if (instance.listener != null) {
                instance.listener.adWillShow();
            }
        } else {
            if (instance.listener != null) {
                instance.listener.dataError("Could show return false");
            }
        }
    }

    /**
     * InterstitialView calls this on each tap, before it opens the click target.
     */
    void onWebClick() {
        trackEvent(TrackingEvent.WEBCLICK);
        if (instance.listener != null) {
            instance.listener.webDidClick();
        }
    }

    /**
     * Closing goes through the dialog so that its dismiss listener does the close tracking and
     * callback.
     */
    void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * InterstitialView calls this when its content cannot be set up: the error is reported first,
     * then any open dialog is closed.
     */
    void handleError(String s) {
        if (instance.listener != null) {
            instance.listener.dataError(s);
        }

        dismiss();
    }
}
