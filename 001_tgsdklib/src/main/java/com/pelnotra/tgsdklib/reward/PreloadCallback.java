/*
 * Receives the results of ad list requests. A success clears the retry count and passes the
 * response to handlePreloadResponse. A failure, which also covers a response carrying an error
 * field, clears the stored creatives and posts a retry on the shared main-looper handler, and ends
 * with dataError once the count passes 5.
 */
package com.pelnotra.tgsdklib.reward;

import android.os.Handler;
import android.os.Looper;

import com.pelnotra.tgsdklib.request.TGADRequestListener;

import org.json.JSONObject;

class PreloadCallback implements TGADRequestListener {


    /**
     * Counts consecutive failures; only a success or the final give-up sets it back to 0.
     */
    int retryCount;
    final TGADRewardVideo video;

    PreloadCallback(TGADRewardVideo video) {
        this.video = video;
        retryCount = 0;
    }

    @Override
    public void onPreloadSuccess(JSONObject ad_info) {
        retryCount = 0;
        // An error field in the response comes back into onPreloadFailure, so server errors take
        // the same retry path as failed requests.
        video.handlePreloadResponse(ad_info);
    }

    @Override
    public void onPreloadFailure(String errorStr) {

        try{
            // Clearing creatives here makes the retry task's downloadNext take its end-of-list
            // branch and request a new list.
            video.resetConfig();
            TGADRewardVideo.instance.isPreloaded = false;
            // isPreloading stays true while a retry is pending, so preload() only warns instead of
            // starting a second request.
            TGADRewardVideo.instance.isPreloading = true;

            // Delays by attempt: 0 waits 1 minute, 1 waits 2, 2 waits 5, 3 and later wait 10.
            long delay = 0;
            switch (retryCount){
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

            // Counts 0 to 5 are retried, which is six attempts. After that, the listener gets
            // dataError, retries stop and a later preload() starts a new round.
            if (retryCount > 5){
                TGADRewardVideo.instance.isPreloading = false;
                retryCount = 0;
                if(TGADRewardVideo.instance.listener != null){
                    TGADRewardVideo.instance.listener.dataError(errorStr);
                }
                return;
            }

            retryCount++;
            if(video.handler == null)
                video.handler = new Handler(Looper.getMainLooper());
            // Shares video.handler with DownloadCallback and creates it on the main looper if
            // neither has done so yet.
            video.handler.postDelayed(new PreloadRetryTask(this), delay);
        } catch (Exception e){
            e.printStackTrace();
        }

    }
}
