/*
 * Drives reward video ads through a singleton that shares its state with TGADRewardConfig. preload
 * fetches an advertising ID and requests an ad list; handlePreloadResponse stores the creatives
 * and downloads the first video, and DownloadCallback records each finished file. couldShow checks
 * the path list, expiry and file presence. showAd then prepares playback, opens the video activity
 * and starts downloading the next creative. In the config, downloadAdTag is the creative being
 * fetched, currentAdTag the one ready to play, and currentADPath the comma-joined files in index
 * order. init sets the listener and builds the requester that downloadNext and couldShow call
 * without a null check.
 */
package com.pelnotra.tgsdklib.reward;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.AdLifecycle;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.download.DownloadTask;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.AdPreloader;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADRewardVideo implements AdLifecycle {

    /**
     * Set only by init; every call on it is null-checked.
     */
    TGADSDKListener listener;
    /**
     * Set true only by DownloadCallback on success; set false when a download begins, when
     * playback is prepared, or when couldShow cannot use the current file.
     */
    boolean isAdReady = false;
    boolean isPreloading = false;
    boolean isPreloaded = false;
    /**
     * While true, couldShow does not skip ahead past a missing file.
     */
    boolean isDownloading = false;
    /**
     * Makes init do its setup once; later calls return the same instance and keep the first
     * listener.
     */
    private boolean isInitialized = false;

    /**
     * Both callbacks receive this instance but read and write their flags through the static
     * instance field.
     */
    private TGADRequestListener requestListener = new PreloadCallback(this);
    private TGADDownloadListener downloadListener = new DownloadCallback(this);

    private AdPreloader requester;
    private DownloadTask downloader;

    /**
     * Created lazily on the main looper by either callback and shared for all retry posts.
     */
    Handler handler;

    /**
     * Most methods work through this field rather than this, so state lives on the single shared
     * object.
     */
    static TGADRewardVideo instance;
    public static TGADRewardVideo getInstance(){
        if(instance == null){
            instance = new TGADRewardVideo();
        }
        return instance;
    }

    /**
     * A second init call with a different listener returns the existing instance and keeps the
     * first listener.
     */
    public static TGADRewardVideo init(TGADSDKListener init_listener){
        if(instance == null || !instance.isInitialized){
            instance = getInstance();
            instance.isInitialized = true;
            instance.listener = init_listener;

            if(instance.requester == null)
                instance.requester = new AdPreloader(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);

            if(instance.downloader == null)
                instance.downloader = new DownloadTask(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
        }
        return instance;
    }

    /**
     * Fetches the advertising ID off the main thread, then requests the ad list on the main thread
     * in onPostExecute.
     */
    private void requestPreload(final Activity activity){
        try{
            new AsyncTask<Void, Void, String>(){
                @Override
                protected String doInBackground(Void... params) {

                    String aaid = "";

                    try{
                        aaid = AaidProvider.getInstance(activity.getApplicationContext()).getAaid();
                    }catch (Exception e){
                        TGADUtil.warning(e.getLocalizedMessage());
                        // A failed lookup yields an empty string, which leaves any earlier aaid on
                        // TGADSDK in place.
                        aaid = "";
                    }

                    return aaid;
                }

                @Override
                protected void onPostExecute(String aaid) {

                    if(!TextUtils.isEmpty(aaid)){
                        TGADSDK.sharedInstance().aaid = aaid;
                    }

                    if(instance.requester != null){
                        instance.requester.loadAd("0");
                    }else{
                        instance.requester = new AdPreloader(activity, instance.requestListener);
                        instance.requester.loadAd("0");
                    }
                }
            }.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the creative at currentAdTag into the playing slots and moves currentAdTag on to
     * downloadAdTag. Example: currentAdTag 0 and downloadAdTag 1 give playedAdTag 0 and
     * currentAdTag 1.
     */
    private void prepareAdPlayback(){

        instance.isAdReady = false;

        if(TGADRewardConfig.getInstance().creatives == null){
            if(instance.listener != null){
                instance.listener.dataError("data parse error");
            }
            return;
        }

        JSONObject creative = TGADRewardConfig.getInstance().creatives.optJSONObject(TGADRewardConfig.getInstance().currentAdTag);
        if(creative == null){
            if(instance.listener != null){
                instance.listener.dataError("data parse error");
            }
            return;
        }

        TGADRewardConfig.getInstance().currentLinear = creative.optJSONObject("linear");
        TGADRewardConfig.getInstance().currentCompanion = creative.optJSONObject("companion");
        TGADRewardConfig.getInstance().playedADPath = TGADRewardConfig.getInstance().currentADPath;
        TGADRewardConfig.getInstance().playedAdTag = TGADRewardConfig.getInstance().currentAdTag;
        TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;

        // START tracking reads currentLinear, so it must follow the assignments above.
        sendTracking(TrackingEvent.START);

        JSONObject linear = TGADRewardConfig.getInstance().currentLinear;
        JSONObject companion = TGADRewardConfig.getInstance().currentCompanion;
        // When both parts name a package, the companion's name wins because it is assigned last.
        if((linear != null && !TextUtils.isEmpty(linear.optString("appStorePackageName"))) || (companion != null && !TextUtils.isEmpty(companion.optString("appStorePackageName")))){
            String appStorePackageName = "";
            if(linear != null && !TextUtils.isEmpty(linear.optString("appStorePackageName")))
                appStorePackageName = linear.optString("appStorePackageName");
            if(companion != null && !TextUtils.isEmpty(companion.optString("appStorePackageName")))
                appStorePackageName = companion.optString("appStorePackageName");
            TGADRewardConfig.getInstance().playedAppInstalled = TGADUtil.isInstallApp(TGADSDK.sharedInstance().mActivity.get(), appStorePackageName);
        }
    }

    /**
     * Starts downloading the creative at downloadAdTag. Once the current index is past the last
     * creative, the indexes reset and a fresh ad list is requested instead.
     */
    final void downloadNext(){

        TGADRewardConfig config = TGADRewardConfig.getInstance();

        // Check if reached the end
        if (config.creatives == null || config.currentAdTag >= config.creatives.length()) {
            // Reset the index to start from the beginning.
            config.downloadAdTag = 0;
            config.currentAdTag = 0;
            // The response reaches handlePreloadResponse, which resets the indexes and downloads
            // creative 0.
            instance.requester.loadAd("0");
            return;
        }

        JSONObject creative = TGADRewardConfig.getInstance().creatives.optJSONObject(config.downloadAdTag);

        config.expirationTime = creative.optString("expirationTime");

        String videoPath = creative.optJSONObject("linear").optString("mediaFile");
        String decodeVideoPath;
        try {
            // mediaFile is stored URL-encoded and is decoded before it is passed to the
            // downloader.
            decodeVideoPath = URLDecoder.decode(videoPath, "UTF-8");
            if(instance.downloader != null){
                // buildFileName uses the current fileTag; DownloadCallback flips it after a
                // success, so successive downloads alternate between two files.
                instance.downloader.startDownload(decodeVideoPath, buildFileName());
            }else{
                instance.downloader =new DownloadTask(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                instance.downloader.startDownload(decodeVideoPath, buildFileName());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try{
            // Replaces the downloading creative's expiry with that of the creative ready to play,
            // which couldShow checks. If this lookup throws, the value set above stays.
            config.expirationTime = config.creatives.optJSONObject(config.currentAdTag).optString("expirationTime");
        }catch (Exception e){}
    }

    void handlePreloadResponse(JSONObject ad_info){

        // A null response changes nothing, including isPreloading.
        if(ad_info == null){
            return;
        }

        String errorStr = null;
        try {
            // A missing error key makes opt return null, and the exception from toString is
            // caught, so errorStr stays null and the response counts as a success. Any non-empty
            // value, numeric or text, counts as an error.
            errorStr = ad_info.opt("error").toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!TextUtils.isEmpty(errorStr)){
            if(instance.requestListener != null) instance.requestListener.onPreloadFailure(errorStr);
            return;
        }

        // preloadSuccess fires once; isPreloaded stays true, so responses to later reloads do not
        // fire it again.
        if(!isPreloaded && instance.listener != null){
            instance.isPreloaded = true;
            instance.isPreloading = false;
            instance.listener.preloadSuccess();
        }

        JSONArray ads_array = ad_info.optJSONArray("creatives");
        // A missing or empty list leaves the stored creatives and indexes as they were.
        if(ads_array != null && ads_array.length() >0 ){

            TGADRewardConfig config = TGADRewardConfig.getInstance();

            config.creatives = ads_array;
            // currentADPath is not cleared here; willDownload clears it because downloadAdTag is
            // now 0.
            config.downloadAdTag = 0;
            config.currentAdTag = 0;
            JSONObject creative = config.creatives.optJSONObject(config.downloadAdTag);

            config.expirationTime = creative.optString("expirationTime");

            String videoPath = creative.optJSONObject("linear").optString("mediaFile");
            String decodeVideoPath;
            try {
                decodeVideoPath = URLDecoder.decode(videoPath, "UTF-8");
                if(instance.downloader != null){
                    instance.downloader.startDownload(decodeVideoPath, buildFileName());
                }else{
                    instance.downloader =new DownloadTask(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                    instance.downloader.startDownload(decodeVideoPath, buildFileName());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private String buildFileName() {
        // Gives one of two names, for example TGVideoAD_1.mp4 and TGVideoAD_2.mp4, depending on
        // fileTag.
        return "TGVideoAD_" + TGADRewardConfig.getInstance().fileTag + ".mp4";
    }

    final void resetConfig(){
        TGADRewardConfig.getInstance().adTitle = "";
        TGADRewardConfig.getInstance().creatives = null;
        // A null path list makes couldShow return false until a new download succeeds.
        TGADRewardConfig.getInstance().currentADPath = null;
        TGADRewardConfig.getInstance().currentAdTag = 0;
        TGADRewardConfig.getInstance().downloadAdTag = 0;
    }

    public void preload() {
        // Three states: a new request starts, a request is already pending, or the ad list has
        // already arrived.
        if(!isPreloaded && !isPreloading){
            instance.isPreloading = true;
            requestPreload(TGADSDK.sharedInstance().mActivity.get());
        }else if(!isPreloaded){
            TGADUtil.warning("Is Preloading, Please Wait");
        }else{
            TGADUtil.warning("Already Preload");
        }
    }

    public boolean couldShow(Activity activity) {

        if(TextUtils.isEmpty(TGADRewardConfig.getInstance().currentADPath)){
            instance.isAdReady = false;
            return false;
        }

        if(TGADRewardConfig.getInstance().creatives == null){
            instance.isAdReady = false;
            return false;
        }

        String expirationTime = TGADRewardConfig.getInstance().expirationTime;
        // expirationTime is read as seconds since the epoch; a value of 1000 counts as expired
        // once the clock reads 1001. A non-numeric value is ignored.
        if(!TextUtils.isEmpty(expirationTime)){
            try{
                long expTimeLong = Long.parseLong(expirationTime);
                long curTime = System.currentTimeMillis() / 1000L;
                if (curTime > expTimeLong){
                    // An expired ad resets both indexes and requests a new list, whose response
                    // starts the download again from creative 0.
                    TGADRewardConfig.getInstance().downloadAdTag = 0;
                    TGADRewardConfig.getInstance().currentAdTag = 0;
                    instance.requester.loadAd("0");
                    return false;
                }
            }catch (NumberFormatException e){
            }catch (Exception e){}


        }

        try{
            // Picks the file for the ready creative from the comma-joined list; an index past the
            // list's end throws and falls into the catch below.
            String videoPath = TGADRewardConfig.getInstance().currentADPath.split(",")[TGADRewardConfig.getInstance().currentAdTag];
            File file = new File(videoPath);
            if(!file.exists()){
                // A missing file is skipped only when no download is running: both indexes move to
                // the next creative and it is fetched. Otherwise the result waits on the running
                // download.
                if(!instance.isDownloading){
                    instance.isAdReady = false;
                    TGADRewardConfig.getInstance().downloadAdTag ++;
                    TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                    downloadNext();
                }
            }
        }catch (Exception e){
            // Any failure, such as a null path entry or an index out of range, advances to the
            // next creative in the same way.
            instance.isAdReady = false;
            if(!instance.isDownloading){
                TGADRewardConfig.getInstance().downloadAdTag ++;
                TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                downloadNext();
            }
        }

        // The result comes from the last download event, so it is false from the start of a
        // download until DownloadCallback reports success.
        return instance.isAdReady;
    }

    public void showAd(Activity activity) {
        if(activity ==null){
            if(instance.listener != null){
                instance.listener.dataError("Context get failed");
            }
            return;
        }

        // The order matters: prepareAdPlayback moves currentAdTag on, and downloadNext then
        // fetches the next creative, or requests a new list after the last one.
        if(couldShow(activity)){
            prepareAdPlayback();
            if(instance.listener != null){
                instance.listener.adWillShow();
            }
            TGVideoActivity.startReward(activity);
            downloadNext();
        }else{
            if(instance.listener != null){
                instance.listener.adError("AD Not Ready");
            }
            return;
        }
    }

    /**
     * Finds the tracking array for the event and hands it to AdPreloader.preloadAll; no array
     * means nothing is sent.
     */
    public void sendTracking(TrackingEvent event) {

        TGADRewardConfig config = TGADRewardConfig.getInstance();
        JSONObject linear = config.currentLinear;
        JSONObject companion = config.currentCompanion;
        JSONArray trackingEvents = null;

        try{
            switch (event){
                case START:
                    // Playback events read currentLinear, which prepareAdPlayback sets. While it
                    // is null the exception is caught and nothing is sent.
                    JSONObject startEvents = linear.optJSONObject("trackingEvents");
                    if(startEvents != null)
                        trackingEvents = startEvents.optJSONArray("start");
                    break;
                case MIDPOINT:
                    JSONObject midpointEvents = linear.optJSONObject("trackingEvents");
                    if(midpointEvents != null)
                        trackingEvents = midpointEvents.optJSONArray("midpoint");
                    break;
                case COMPLETE:
                    JSONObject completeEvents = linear.optJSONObject("trackingEvents");
                    if(completeEvents != null)
                        trackingEvents = completeEvents.optJSONArray("complete");
                    break;
                case FAIL:
                    JSONObject failEvents = linear.optJSONObject("trackingEvents");
                    if(failEvents != null)
                        trackingEvents = failEvents.optJSONArray("fail");
                    break;
                case CANCEL:
                    JSONObject cancelEvents = linear.optJSONObject("trackingEvents");
                    if(cancelEvents != null)
                        trackingEvents = cancelEvents.optJSONArray("cancel");
                    break;
                case LOADBEGIN:
                    // Load events read the creative being downloaded at downloadAdTag, and fall
                    // back to currentLinear when no list is stored.
                    JSONObject loadBeginLinear = config.creatives != null && config.creatives.length() > 0 ? config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear") : linear;
                    JSONObject loadBeginEvents = loadBeginLinear.optJSONObject("trackingEvents");
                    if(loadBeginEvents != null)
                        trackingEvents = loadBeginEvents.optJSONArray("loadBegin");
                    break;
                case LOADFAIL:
                    JSONObject loadFailLinear = config.creatives != null && config.creatives.length() > 0 ? config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear") : linear;
                    JSONObject loadFailEvents = loadFailLinear.optJSONObject("trackingEvents");
                    if(loadFailEvents != null)
                        trackingEvents = loadFailEvents.optJSONArray("loadFail");
                    break;
                case LOADSUCCESS:
                    // DownloadCallback increments downloadAdTag before this event, so
                    // downloadAdTag-1 is the creative that just finished.
                    JSONObject loadSuccessLinear = config.creatives != null && config.creatives.length() > 0 ? config.creatives.optJSONObject(config.downloadAdTag-1).optJSONObject("linear") : linear;
                    JSONObject loadSuccessEvents = loadSuccessLinear.optJSONObject("trackingEvents");
                    if(loadSuccessEvents != null)
                        trackingEvents = loadSuccessEvents.optJSONArray("loadSuccess");
                    break;

                case WEBSTART:
                    // Web events need a companion; with none, the exception is caught and nothing
                    // is sent.
                    JSONObject webStartEvents = companion.optJSONObject("trackingEvents");
                    if(webStartEvents != null)
                        trackingEvents = webStartEvents.optJSONArray("start");
                    break;
                case WEBCLOSE:
                    JSONObject webCloseEvents = companion.optJSONObject("trackingEvents");
                    if(webCloseEvents != null)
                        trackingEvents = webCloseEvents.optJSONArray("close");
                    break;
                case WEBCLICK:
                    if(companion != null){
                        // Click tracking comes from the companion when there is one, otherwise
                        // from the linear part.
                        trackingEvents = companion.optJSONArray("clickTracking");
                    }else {
                        trackingEvents = linear.optJSONArray("clickTracking");
                    }
                    break;
                case WEBLOADBEGIN:
                    JSONObject webLoadBeginEvents = companion.optJSONObject("trackingEvents");
                    if(webLoadBeginEvents != null)
                        trackingEvents = webLoadBeginEvents.optJSONArray("loadBegin");
                    break;
                case WEBLOADFAIL:
                    JSONObject webLoadFailEvents = companion.optJSONObject("trackingEvents");
                    if(webLoadFailEvents != null)
                        trackingEvents = webLoadFailEvents.optJSONArray("loadFail");
                    break;
                case WEBLOADSUCCESS:
                    JSONObject webLoadSuccessEvents = companion.optJSONObject("trackingEvents");
                    if(webLoadSuccessEvents != null)
                        trackingEvents = webLoadSuccessEvents.optJSONArray("loadSuccess");
                    break;
            }
        }catch (Exception e){
            trackingEvents = null;
        }

        if(trackingEvents != null){
            AdPreloader.preloadAll(trackingEvents);
        }
    }

    public void videoCompleted(TGVideoActivity activity) {
        sendTracking(TrackingEvent.COMPLETE);
        if(instance.listener != null){
            instance.listener.adVideoCompleted();
        }
        // With a companion the web page opens and the video activity closes; without one the video
        // activity stays open.
        if(TGADRewardConfig.getInstance().currentCompanion != null){
            TGWebActivity.launch(activity);
            sendTracking(TrackingEvent.WEBSTART);
            sendTracking(TrackingEvent.WEBLOADBEGIN);
            activity.finish();
        }
    }

    public void videoClick() {
        try{
            if(instance.listener != null){
                // Only the listener is told; no tracking is sent for a video click.
                instance.listener.videoDidClick();
            }
        }catch (Exception e){}
    }

    public void videoClosed(TGVideoActivity activity) {
        // CANCEL tracking is sent before the listener hears of the close.
        sendTracking(TrackingEvent.CANCEL);
        try{
            if(instance.listener != null){
                instance.listener.adDidClosed();
            }
            activity.finish();
        }catch (Exception e){}
    }

    public void videoError(String error) {
        sendTracking(TrackingEvent.FAIL);
        try{
            if(instance.listener != null){
                instance.listener.adError(error);
            }
        }catch (Exception e){}
    }

    public void webClick() {
        sendTracking(TrackingEvent.WEBCLICK);
        try{
            if(instance.listener != null){
                instance.listener.webDidClick();
            }
        }catch (Exception e){}
    }

    public void webClosed(TGWebActivity activity) {
        sendTracking(TrackingEvent.WEBCLOSE);
        try{
            if(instance.listener != null){
                // Closing the web page reports the same adDidClosed as closing the video.
                instance.listener.adDidClosed();
            }
            activity.finish();
        }catch (Exception e){}
    }

    public void webError(String error) {
        sendTracking(TrackingEvent.WEBLOADFAIL);
        try{
            if(instance.listener != null){
                // Web load failures reach the listener as dataError, while video failures use
                // adError.
                instance.listener.dataError(error);
            }
        }catch (Exception e){}
    }
}
