/*
 * Builds the ImageView for a downloaded image on the UI thread and tells the banner that the ad is
 * ready.
 */
package com.pelnotra.tgsdklib.banner;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.request.TrackingEvent;

/**
 * Manipulate image view on UI thread.
 */
class ImageRunnable implements Runnable {

    final ImageCallback callback;
    final byte[] bytes;

    ImageRunnable(ImageCallback callback, byte[] bytes) {
        this.callback = callback;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        callback.bannerAd.adView = new ImageView(callback.context);
        ((ImageView) callback.bannerAd.adView).setScaleType(ImageView.ScaleType.FIT_XY);
        ((ImageView) callback.bannerAd.adView).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

        // Without a listener the view is built, but neither LOADSUCCESS nor onAdLoaded is sent.
        if (callback.bannerAd.loadListener != null) {
            callback.bannerAd.banner.sendTracking(callback.bannerAd, TrackingEvent.LOADSUCCESS);
            callback.bannerAd.loadListener.onAdLoaded(callback.bannerAd);
        }
    }
}
