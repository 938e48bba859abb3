/*
 * Retry step posted by DownloadCallback; running it calls downloadNext to fetch the creative
 * again.
 */
package com.pelnotra.tgsdklib.reward;

class DownloadRetryTask implements Runnable {
    final DownloadCallback callback;

    DownloadRetryTask(DownloadCallback callback) {

        this.callback = callback;
    }

    @Override
    public void run() {
            callback.video.downloadNext();
    }
}
