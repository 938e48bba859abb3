/*
 * Runs the rewarded-video ad. preload() fetches the advertising id on a background task and then
 * asks PreloadManager for a fill; the creatives in the response go into TGADRewardConfig, and
 * their videos are downloaded one at a time through FileDownloader, whose callbacks advance the
 * download index and append file paths. couldShow checks expiry and file presence, showAd copies
 * the chosen creative into the config and opens the video screen, and the screens report back
 * through the video and web methods, which send tracking URLs and notify the listener. Failed
 * fills and downloads are retried on the main looper with growing delays. init should run first,
 * because several paths use the requester without a null check.
 */
package com.pelnotra.tgsdklib.reward;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.download.FileDownloader;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.request.AdEventType;
import com.pelnotra.tgsdklib.request.PreloadManager;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 激励视频
 */

public class TGADRewardVideo {

    /**
     * Lazily created shared object; the listener callbacks read and change state through it.
     */
    private static TGADRewardVideo instance;

    /**
     * Set while a fill request or a scheduled retry is pending, so preload() refuses to start a
     * second one.
     */
    private boolean preloading = false;
    private boolean preloaded = false;
    /**
     * True only after a download has succeeded; cleared when a download starts, when the ad is
     * shown and when couldShow finds no usable file.
     */
    private boolean adReady = false;
    /**
     * True from willDownload until a download succeeds or the downloader gives up.
     */
    private boolean downloading = false;
    private boolean initialized = false;

    /**
     * Main-looper handler, created on first retry and shared by both retry paths.
     */
    private Handler handler;
    private TGADSDKListener listener;
    private PreloadManager adRequester;
    private FileDownloader downloader;

    public static TGADRewardVideo getInstance() {
        if (instance == null) {
            instance = new TGADRewardVideo();
        }
        return instance;
    }

    /**
     * A second call returns the existing object unchanged, so it does not replace the listener.
     * Otherwise it stores the listener and builds the requester and downloader from the SDK's
     * current activity, both wired to this class's callbacks.
     */
    public static TGADRewardVideo init(TGADSDKListener listener) {
        if (instance != null && instance.initialized) {
            return instance;
        }
        instance = getInstance();
        instance.initialized = true;
        instance.listener = listener;
        if (instance.adRequester == null) {
            instance.adRequester = new PreloadManager(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);
        }
        if (instance.downloader == null) {
            instance.downloader = new FileDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
        }

        return instance;
    }

    /********************************广告接口线程异步**************************************/
    public void preload() {
        // Starts only when neither a fill has arrived nor one is in flight; the other two cases
        // only log a warning.
        if (!preloaded && !preloading) {
            instance.preloading = true;
            requestAaid(TGADSDK.sharedInstance().mActivity.get());
        }else if(!preloaded){
            TGADUtil.warning("Is Preloading, Please Wait");
        }else {
            TGADUtil.warning("Already Preload");
        }
    }

    /**
     * doInBackground fetches the advertising id off the main thread and returns an empty string on
     * any error. onPostExecute runs on the UI thread, keeps the id only when non-empty, and then
     * always asks for the fill, creating the requester if init did not.
     */
    private void requestAaid(final Activity activity){
        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return AaidProvider.getInstance(activity.getApplicationContext()).getAaid();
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
                    if (instance.adRequester != null) {
                        instance.adRequester.preload("0");
                    } else {
                        instance.adRequester = new PreloadManager
                                (activity, instance.requestListener);
                        instance.adRequester.preload("0");
                    }

                }
            }.execute();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /********************************广告填充回调********************************************/
    private TGADRequestListener requestListener = new TGADRequestListener() {
        // Counts consecutive fill failures; reset on success and on giving up.
        int retryCount = 0;

        @Override
        public void onPreloadSuccess(JSONObject response) {
            retryCount = 0;
            handlePreloadResponse(response);
        }

        @Override
        public void onPreloadFailure(String msg) {
            try {
                // Clears the creatives, the path list and both indexes, and keeps preloading true,
                // so preload() calls made while a retry is waiting are refused.
                resetAdState();
                instance.preloaded = false;
                instance.preloading = true;
                long delay = 0L;
                // Wait before the next attempt, in ms: 1, 2, 5, then 10 minutes.
                switch (retryCount) {
                    case 0:
                        delay = 60000L;
                        break;
                    case 1:
                        delay = 120000L;
                        break;
                    case 2:
                        delay = 300000L;
                        break;
                    case 3:
                    default:
                        delay = 600000L;
                        break;
                }

                // After more than five retries, gives up and reports dataError; the first six
                // failures each schedule a retry, and a later preload() starts a new round.
                if (retryCount > 5) {
                    instance.preloading = false;
                    retryCount = 0;
                    if (instance.listener != null) {
                        instance.listener.dataError(msg);
                    }

                    return;
                }

                ++retryCount;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                // The retry goes through loadNextCreative; since creatives was just set to null,
                // it takes its else branch and requests a fresh fill.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loadNextCreative();
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /********************************资源下载回调**********************************************/
    private TGADDownloadListener downloadListener = new TGADDownloadListener() {
        // Read once when the listener is built, so it refers to the config object that getInstance
        // returns.
        private TGADRewardConfig config = TGADRewardConfig.getInstance();
        // Starts at 0, so before any success the first failure retries at once. After a success it
        // is set to 1, so the next failure waits 60000 ms and five retries remain. It is not reset
        // on giving up, so later failures give up at once until a download succeeds.
        private int retryCount = 0;

        public void willDownload() {
            instance.adReady = false;
            instance.downloading = true;
            if (instance.listener != null) {
                instance.listener.adWillLoad();
            }
            // downloadAdTag 0 means a new round, so the joined path list restarts empty and file i
            // stays at position i.
            if (config.downloadAdTag == 0) {
                config.currentADPath = "";
            }
            sendTracking(AdEventType.LOADBEGIN);
        }

        public void onDownloading(double progress) {

        }

        // This runs after startDownload was given the name built from the old fileTag, so fileURL
        // refers to that name. Flipping the tag then makes the next download use the other name,
        // for example TGVideoAD_1.mp4, then TGVideoAD_2.mp4, then TGVideoAD_1.mp4 again.
        public void onDownloadSuccess(String fileURL) {
            try {
                retryCount = 1;
                instance.downloading = false;
                instance.adReady = true;
                if (instance.listener != null) {
                    instance.listener.adDidLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.fileTag = 3 - config.fileTag;//1与2切换
            // Example: after the first success of a round, currentAdTag becomes 0, the path list
            // becomes the single fileURL, and downloadAdTag moves from 0 to 1. LOADSUCCESS
            // tracking then reads creative downloadAdTag minus 1, so it must come after the
            // increment.
            config.currentAdTag = config.downloadAdTag;
            config.currentADPath = TextUtils.isEmpty(config.currentADPath) ? fileURL : config.currentADPath + "," + fileURL;//将多个视频文件的路径拼接为String
            ++config.downloadAdTag;
            sendTracking(AdEventType.LOADSUCCESS);
        }

        public void onDownloadFailure(int errorType) {
            String msg = "Download failed：";
            // Types 1 to 3 add a reason; any other value leaves only the prefix.
            switch (errorType) {
                case 1:
                    msg = msg + "device error";
                    break;
                case 2:
                    msg = msg + "http error";
                    break;
                case 3:
                    msg = msg + "data error";
            }

            long retryTime = 0L;
            switch (retryCount) {
                case 0:
                    retryTime = 0L;
                    break;
                case 1:
                    retryTime = 60000L;
                    break;
                case 2:
                    retryTime = 120000L;
                    break;
                case 3:
                    retryTime = 300000L;
                    break;
                case 4:
                    retryTime = 600000L;
                    break;
                default:
                    retryTime = 600000L;
                    break;
            }

            // Giving up sends LOADFAIL for the creative at downloadAdTag and reports dataError;
            // adReady stays false because willDownload cleared it.
            if (retryCount > 5) {
                instance.downloading = false;
                sendTracking(AdEventType.LOADFAIL);
                if (instance.listener != null) {
                    instance.listener.dataError(msg);
                }

                return;
            }

            ++retryCount;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // The retry downloads the creative at downloadAdTag again, provided currentAdTag is
            // still inside the list.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadNextCreative();
                }
            }, retryTime);
        }
    };


    /********************************广告事件***********************************************/
    public boolean couldShow(Activity activity) {
        // resetAdState sets the path list to null, which TextUtils.isEmpty treats as empty, so no
        // ad can be shown until a new download succeeds.
        if (TextUtils.isEmpty(TGADRewardConfig.getInstance().currentADPath)) {
            instance.adReady = false;
            return false;
        }
        if (TGADRewardConfig.getInstance().creatives == null) {
            instance.adReady = false;
            return false;
        } else {
            String expirationTime = TGADRewardConfig.getInstance().expirationTime;
            // The expiry is seconds since the epoch, compared with the current time in seconds;
            // for example, a value of 100 is expired once the clock reads 101. An unparseable
            // value is ignored and the check is skipped.
            if (!TextUtils.isEmpty(expirationTime)) {
                try {
                    long expirationTimeVal = Long.parseLong(expirationTime);
                    long currentTime = System.currentTimeMillis() / 1000L;
                    if (currentTime > expirationTimeVal) {
                        // An expired creative rewinds both indexes and requests a new fill; the
                        // stale files are not shown.
                        TGADRewardConfig.getInstance().downloadAdTag = 0;
                        TGADRewardConfig.getInstance().currentAdTag = 0;
                        instance.adRequester.preload("0");
                        return false;
                    }
                } catch (NumberFormatException e) {
                } catch (Exception e) {
                }
            }

            try {
                // Picks the path whose position equals currentAdTag; an index past the end throws
                // and is handled in the catch below by skipping to the next creative, unless it is
                // still downloading.
                String currentVideoFile = TGADRewardConfig.getInstance().currentADPath.split(",")[TGADRewardConfig.getInstance().currentAdTag];
                // When the file is gone and nothing is downloading, both indexes move to the next
                // creative and its download starts; the method then returns false. While a
                // download runs, it returns the adReady that willDownload cleared.
                if (!new File(currentVideoFile).exists() && !instance.downloading) {
                    //若当前文件不存在,则下载下一个视频文件
                    instance.adReady = false;
                    ++TGADRewardConfig.getInstance().downloadAdTag;
                    TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                    loadNextCreative();
                }
            } catch (Exception e) {
                instance.adReady = false;
                if (!instance.downloading) {
                    ++TGADRewardConfig.getInstance().downloadAdTag;
                    TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                    loadNextCreative();
                }
            }

            // True only when a download succeeded and nothing since has cleared the flag.
            return instance.adReady;
        }
    }

    /**
     * couldShow must come first because it may start downloads or a new fill. parseCurrentCreative
     * then moves currentAdTag to downloadAdTag, and loadNextCreative starts the next download
     * while the video plays. Example with three creatives and one downloaded: downloadAdTag 1,
     * currentAdTag 0; showing sets playedAdTag 0, currentAdTag 1, then creative 1 downloads into
     * the other file name.
     */
    public void showAd(Activity activity) {
        if (activity != null) {
            if (this.couldShow(activity)) {
                this.parseCurrentCreative();
                if (instance.listener != null) {
                    instance.listener.adWillShow();
                }
                TGVideoActivity.show(activity);
                loadNextCreative();
            } else if (instance.listener != null) {
                instance.listener.adError("AD Not Ready");
            }

        } else if (instance.listener != null) {
            instance.listener.dataError("Context get failed");
        }
    }


    /**
     * Clears adReady first, so the same download cannot be shown twice.
     */
    private void parseCurrentCreative() {
        instance.adReady = false;
        if (TGADRewardConfig.getInstance().creatives == null) {
            if (instance.listener != null) {
                instance.listener.dataError("data parse error");
            }
        } else {

            JSONObject currentCreative = TGADRewardConfig.getInstance().creatives.optJSONObject(TGADRewardConfig.getInstance().currentAdTag);
            if (currentCreative == null) {
                if (instance.listener != null) {
                    instance.listener.dataError("data parse error");
                }

            } else {

                TGADRewardConfig.getInstance().currentLinear = currentCreative.optJSONObject("linear");
                TGADRewardConfig.getInstance().currentCompanion = currentCreative.optJSONObject("companion");
                // The played path list and index are kept apart from the current fields, which the
                // next download changes.
                TGADRewardConfig.getInstance().playedADPath = TGADRewardConfig.getInstance().currentADPath;
                TGADRewardConfig.getInstance().playedAdTag = TGADRewardConfig.getInstance().currentAdTag;
                TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;

                this.sendTracking(AdEventType.START);

                JSONObject currentLinear = TGADRewardConfig.getInstance().currentLinear;
                JSONObject currentCompanion = TGADRewardConfig.getInstance().currentCompanion;
                // With no package name in either part, playedAppInstalled keeps its previous
                // value.
                if ((currentLinear == null || TextUtils.isEmpty(currentLinear.optString("appStorePackageName"))) && (currentCompanion == null || TextUtils.isEmpty(currentCompanion.optString("appStorePackageName")))) {
                    return;
                }

                String packageName = "";
                if (currentLinear != null && !TextUtils.isEmpty(currentLinear.optString("appStorePackageName"))) {
                    packageName = currentLinear.optString("appStorePackageName");
                }

                // When both parts name a package, the companion's name wins.
                if (currentCompanion != null && !TextUtils.isEmpty(currentCompanion.optString("appStorePackageName"))) {
                    packageName = currentCompanion.optString("appStorePackageName");
                }

                TGADRewardConfig.getInstance().playedAppInstalled = TGADUtil.isInstallApp(TGADSDK.sharedInstance().mActivity.get(), packageName);
            }
        }
    }

    //获取下一条视频素材资料，刷新过期时间
    private void loadNextCreative() {
        TGADRewardConfig config = TGADRewardConfig.getInstance();
        // Downloads a further creative while the list has one at currentAdTag; otherwise it
        // rewinds both indexes to 0 and requests a new fill.
        if (config.creatives != null && config.currentAdTag < config.creatives.length()) {

            JSONObject creative;
            // Downloads the creative at downloadAdTag, which can be ahead of currentAdTag. This is
            // the creative that willDownload, the success callback and the load tracking all read.
            creative = TGADRewardConfig.getInstance().creatives.optJSONObject(config.downloadAdTag);
            config.expirationTime = creative.optString("expirationTime");
            // The media URL is stored URL-encoded and is decoded as UTF-8 before download; the
            // file name comes from fileTag.
            String mediaFileUrl = creative.optJSONObject("linear").optString("mediaFile");
            try {
                String videoUrl = URLDecoder.decode(mediaFileUrl, "UTF-8");
                if (instance.downloader != null) {
                    instance.downloader.startDownload(videoUrl, this.getVideoFileName());
                } else {
                    instance.downloader = new FileDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                    instance.downloader.startDownload(videoUrl, this.getVideoFileName());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // Overwrites the expiry with that of the creative at currentAdTag, so couldShow
                // checks the creative to be shown next, not the one downloading.
                creative = config.creatives.optJSONObject(config.currentAdTag);
                config.expirationTime = creative.optString("expirationTime");
            } catch (Exception e) {
            }
        } else {
            //从头开始，重新请求广告
            config.downloadAdTag = 0;
            config.currentAdTag = 0;
            // Creates nothing here: requires adRequester, set up by init or requestAaid.
            instance.adRequester.preload("0");
        }

    }

    //广告填充后,下载资源文件
    private void handlePreloadResponse(JSONObject response) {
        // A null response is ignored: no retry, no callback.
        if (response != null) {
            String error = null;
            try {
                // opt returns null when there is no "error" key; toString on that throws, the
                // exception is caught, error stays null and the response is treated as a success.
                error = response.opt("error").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(error)) {
                if (instance.requestListener != null) {
                    // A server-side error goes through the same clearing and retry path as a
                    // failed request.
                    instance.requestListener.onPreloadFailure(error);
                }
            } else {
                // preloadSuccess fires once per successful round; a later fill after a failure
                // sets preloaded back to false and fires it again.
                if (!this.preloaded && instance.listener != null) {
                    instance.preloaded = true;
                    instance.preloading = false;
                    instance.listener.preloadSuccess();
                }

                JSONArray creatives = response.optJSONArray("creatives");
                // A missing or empty creatives array starts no download and leaves the config as
                // it was.
                if (creatives != null && creatives.length() > 0) {

                    TGADRewardConfig config = TGADRewardConfig.getInstance();
                    // Replaces the list and rewinds both indexes before downloading creative 0, so
                    // the path list restarts in willDownload.
                    config.creatives = creatives;
                    config.downloadAdTag = 0;
                    config.currentAdTag = 0;

                    JSONObject creative = TGADRewardConfig.getInstance().creatives.optJSONObject(0);
                    config.expirationTime = creative.optString("expirationTime");
                    String mediaFileUrl = creative.optJSONObject("linear").optString("mediaFile");
                    try {
                        String videoUrl = URLDecoder.decode(mediaFileUrl, "UTF-8");
                        if (instance.downloader != null) {
                            instance.downloader.startDownload(videoUrl, this.getVideoFileName());
                        } else {
                            instance.downloader = new FileDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                            instance.downloader.startDownload(videoUrl, this.getVideoFileName());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private String getVideoFileName() {
        // Yields TGVideoAD_1.mp4 or TGVideoAD_2.mp4 from the current fileTag.
        return "TGVideoAD_" + TGADRewardConfig.getInstance().fileTag + ".mp4";
    }

    private void resetAdState() {
        // Leaves currentLinear, currentCompanion and the played fields untouched, so a video on
        // screen can still send its tracking.
        TGADRewardConfig.getInstance().adTitle = "";
        TGADRewardConfig.getInstance().creatives = null;
        TGADRewardConfig.getInstance().currentADPath = null;
        TGADRewardConfig.getInstance().currentAdTag = 0;
        TGADRewardConfig.getInstance().downloadAdTag = 0;
    }

    /********************************消息跟踪映射***********************************************/
    public void sendTracking(AdEventType adEventType) {
        TGADRewardConfig config = TGADRewardConfig.getInstance();
        JSONObject currentLinear = config.currentLinear;
        JSONObject currentCompanion = config.currentCompanion;
        JSONArray trackingUrlArray = null;

        try {
            switch (adEventType) {
                case LOADBEGIN:         //视频开始下载
                    if (config.creatives != null && config.creatives.length() > 0) {
                        currentLinear = config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear");
                    }
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("loadBegin");
                    }
                    break;
                case LOADFAIL:          //视频下载失败
                    if (config.creatives != null && config.creatives.length() > 0) {
                        currentLinear = config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear");
                    }
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("loadFail");
                    }
                    break;
                case LOADSUCCESS:       //视频下载结束
                    if (config.creatives != null && config.creatives.length() > 0) {
                        // The success callback has already advanced downloadAdTag, so the creative
                        // just downloaded is one before it.
                        currentLinear = config.creatives.optJSONObject(config.downloadAdTag - 1).optJSONObject("linear");
                    }
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("loadSuccess");
                    }
                    break;
                case START:             //开始播放
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("start");
                    }
                    break;
                case MIDPOINT:          //播放时长过半
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("midpoint");
                    }
                    break;
                case FAIL:              //播放失败
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("fail");
                    }
                    break;
                case CANCEL:            //主动关闭视频
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("cancel");
                    }
                    break;
                case COMPLETE:          //播放完成
                    if (currentLinear.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentLinear.optJSONObject("trackingEvents").optJSONArray("complete");
                    }
                    break;
                case WEBSTART:          //H5开始展示
                    if (currentCompanion.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentCompanion.optJSONObject("trackingEvents").optJSONArray("start");
                    }
                    break;
                case WEBLOADBEGIN:      //H5开始加载
                    if (currentCompanion.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentCompanion.optJSONObject("trackingEvents").optJSONArray("loadBegin");
                    }
                    break;
                case WEBLOADFAIL:       //H5加载失败
                    if (currentCompanion.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentCompanion.optJSONObject("trackingEvents").optJSONArray("loadFail");
                    }
                    break;
                case WEBLOADSUCCESS:    //H5加载成功
                    if (currentCompanion.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentCompanion.optJSONObject("trackingEvents").optJSONArray("loadSuccess");
                    }
                    break;
                case WEBCLICK:          //H5被点击
                    // Click URLs sit in a top-level clickTracking array rather than under
                    // trackingEvents; the companion's is used when one exists, otherwise the
                    // linear one.
                    if (currentCompanion != null) {
                        trackingUrlArray = currentCompanion.optJSONArray("clickTracking");
                    } else {
                        trackingUrlArray = currentLinear.optJSONArray("clickTracking");
                    }
                    break;
                case WEBCLOSE:          //H5关闭
                    if (currentCompanion.optJSONObject("trackingEvents") != null) {
                        trackingUrlArray = currentCompanion.optJSONObject("trackingEvents").optJSONArray("close");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            trackingUrlArray = null;
        }

        if (trackingUrlArray != null) {
            PreloadManager.preloadUrls(trackingUrlArray);
        }

    }

    /**
     * Completion is tracked and reported before any web page opens. With a companion, the web
     * screen opens, its start and load-begin events are sent, and the video screen is finished;
     * without one, the video screen stays open.
     */
    public void videoCompleted(TGVideoActivity currentActivity) {
        this.sendTracking(AdEventType.COMPLETE);
        if (instance.listener != null) {
            instance.listener.adVideoCompleted();
        }

        if (TGADRewardConfig.getInstance().currentCompanion != null) {
            TGWebActivity.show(currentActivity);
            this.sendTracking(AdEventType.WEBSTART);
            this.sendTracking(AdEventType.WEBLOADBEGIN);
            currentActivity.finish();
        }
    }

    public void videoClick() {
        try {
            if (instance.listener != null) {
                instance.listener.videoDidClick();
            }
        } catch (Exception e) {
        }

    }

    /**
     * CANCEL is tracked before the listener hears of the close; if the listener throws, finish is
     * skipped as well.
     */
    public void videoClosed(TGVideoActivity currentActivity) {
        this.sendTracking(AdEventType.CANCEL);

        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            currentActivity.finish();
        } catch (Exception e) {
        }
    }

    /**
     * Only tracks and reports; the video screen is not finished here.
     */
    public void videoError(String msg) {
        this.sendTracking(AdEventType.FAIL);

        try {
            if (instance.listener != null) {
                instance.listener.adError(msg);
            }
        } catch (Exception e) {
        }
    }

    public void webClick() {
        this.sendTracking(AdEventType.WEBCLICK);

        try {
            if (instance.listener != null) {
                instance.listener.webDidClick();
            }
        } catch (Exception e) {
        }

    }

    /**
     * A web close reports the same adDidClosed as a video close.
     */
    public void webClosed(TGWebActivity currentActivity) {
        this.sendTracking(AdEventType.WEBCLOSE);
        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            currentActivity.finish();
        } catch (Exception e) {
        }

    }

    /**
     * A web load failure reaches the listener as dataError, not adError.
     */
    public void webError(String msg) {
        this.sendTracking(AdEventType.WEBLOADFAIL);
        try {
            if (instance.listener != null) {
                instance.listener.dataError(msg);
            }
        } catch (Exception e) {
        }

    }
}
