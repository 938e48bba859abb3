/*
 * OkHttp callback for a BannerAd image download. On success it hands the bytes to ImageRunnable on
 * the UI thread; on any failure it reports to the banner's request listener on the UI thread.
 */
package com.pelnotra.tgsdklib.banner;

import android.content.Context;

import com.pelnotra.tgsdklib.TGADSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Load image.
 */
class ImageCallback implements Callback {

    final BannerAd bannerAd;
    final Context context;

    ImageCallback(BannerAd bannerAd, Context context) {
        this.bannerAd = bannerAd;
        this.context = context;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                bannerAd.banner.requestListener.onPreloadFailure(e.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // The body is read before the status check, so a non-2xx reply still reaches this
            // line. It then fails through the IOException branch, with the status code in the
            // message.
            byte[] array = response.body().bytes();
            if (!response.isSuccessful()) {
                throw new IOException("Image request failed: " + response.code());
            }
            TGADSDK.sharedInstance().runAtUIThread(new ImageRunnable(this, array));
        } catch (IOException e) {
            bannerAd.adView = null;
            onFailure(call, e);
        }
    }
}
