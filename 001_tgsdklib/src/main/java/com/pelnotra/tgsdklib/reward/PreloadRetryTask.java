/*
 * Retry step for a failed ad request: downloadNext sees the cleared creatives and requests ads
 * again.
 */
package com.pelnotra.tgsdklib.reward;

class PreloadRetryTask implements Runnable {
    final PreloadCallback callback;

    PreloadRetryTask(PreloadCallback callback) {

        this.callback = callback;
    }

    @Override
    public void run() {
            callback.video.downloadNext();
    }
}
