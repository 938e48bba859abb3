/*
 * Receives download events for reward video files and keeps the shared download state in step:
 * flags on the TGADRewardVideo singleton, plus the file name toggle, the comma-joined path list
 * and the creative indexes in TGADRewardConfig. A success marks the ad ready and makes the
 * finished creative the current one. A failure posts downloadNext again on a main-looper handler
 * with a growing delay, and gives up once the attempt count passes 5.
 */
package com.pelnotra.tgsdklib.reward;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.request.TrackingEvent;

class DownloadCallback implements TGADDownloadListener {
    /**
     * Attempt counter for the delay table. A success sets it to 1, not 0, so the first failure
     * after a success waits one minute, while the first failure ever retries at once. It is not
     * reset when retries stop.
     */
    int retryCount;
    final TGADRewardVideo video;
    TGADRewardConfig config;

    DownloadCallback(TGADRewardVideo video) {
        this.video = video;
        retryCount = 0;
        config = TGADRewardConfig.getInstance();
    }

    @Override
    public void willDownload() {

        // Cleared before the fetch begins, so couldShow returns false while a file is downloading.
        TGADRewardVideo.instance.isAdReady = false;
        TGADRewardVideo.instance.isDownloading = true;

        if(TGADRewardVideo.instance.listener != null){
            TGADRewardVideo.instance.listener.adWillLoad();
        }

        // Index 0 means a new creative list, so the path list is emptied and its entries stay
        // aligned with the creative indexes.
        if(config.downloadAdTag == 0)
            config.currentADPath = "";
        video.sendTracking(TrackingEvent.LOADBEGIN);
    }

    @Override
    public void onDownloading(double progress) {

    }

    @Override
    public void onDownloadSuccess(String filePath) {

        try{
            retryCount = 1;
            TGADRewardVideo.instance.isDownloading = false;
            TGADRewardVideo.instance.isAdReady = true;
            if(TGADRewardVideo.instance.listener != null){
                TGADRewardVideo.instance.listener.adDidLoad();
            }
        }catch (Exception e){e.printStackTrace();}

        // Flips between two values, for example 1 to 2 and back, so buildFileName gives the next
        // download a name other than the file just finished.
        config.fileTag = (3 - config.fileTag);
        // currentAdTag now points at the finished creative and downloadAdTag at the next one.
        // LOADSUCCESS tracking reads downloadAdTag-1, so the increment must come before it.
        // Example: after two successes the paths are "a,b", currentAdTag is 1 and downloadAdTag is
        // 2.
        config.currentAdTag = config.downloadAdTag;
        config.currentADPath = TextUtils.isEmpty(config.currentADPath) ? filePath : (config.currentADPath + "," + filePath);
        config.downloadAdTag ++;

        video.sendTracking(TrackingEvent.LOADSUCCESS);
    }

    @Override
    public void onDownloadFailure(int errorCode) {
        String errorStr = "Download failed：";

        // Codes other than 1 to 3 leave only the prefix.
        switch (errorCode){
            case 1:
                errorStr += "device error";
                break;
            case 2:
                errorStr += "http error";
                break;
            case 3:
                errorStr += "data error";
                break;
        }

        long delay = 0;
        // Delays by count: 0 retries at once, 1 waits one minute, 2 waits two, 3 waits five, and 4
        // or 5 wait ten.
        switch (retryCount){
            case 0:
                delay = 0;
                break;
            case 1:
                delay = 1 * 60 * 1000;
                break;
            case 2:
                delay = 2 * 60 * 1000;
                break;
            case 3:
                delay = 5 * 60 * 1000;
                break;
            default:
                delay = 10 * 60 * 1000;
                break;
        }

        // Past count 5, LOADFAIL is tracked, the listener gets dataError, and no further retry is
        // scheduled; the download is over, so couldShow may move past the missing file.
        if (retryCount > 5){
            TGADRewardVideo.instance.isDownloading = false;
            video.sendTracking(TrackingEvent.LOADFAIL);
            if(TGADRewardVideo.instance.listener != null){
                TGADRewardVideo.instance.listener.dataError(errorStr);
            }
            return;
        }

        retryCount++;
        if(video.handler == null){
	        video.handler = new Handler(Looper.getMainLooper());
        }
        // The task calls downloadNext, which reads the unchanged downloadAdTag and so fetches the
        // same creative again.
        video.handler.postDelayed(new DownloadRetryTask(this), delay);
    }
}
