/*
 * Holds one banner ad parsed from a server JSON reply and starts loading its creative. parseAd
 * fills the fields, then either downloads the image through ImageCallback and ImageRunnable or
 * builds a WebView through WebViewRunnable. Both paths report back through loadListener, which
 * TGADBanner sets before calling parseAd. The owning banner sends the tracking pings and receives
 * image errors.
 */
package com.pelnotra.tgsdklib.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import okhttp3.Request;

import org.json.JSONObject;

public class BannerAd extends TGADConfig {

    public View adView;
    public String adId;
    private String imageUrl;
    public String clickUrl;

    /**
     * Set by TGADBanner.sendTracking on the first START, so the impression fires once per ad.
     */
    public boolean impressionSent = false;
    /**
     * Lets PageClient send LOADSUCCESS and call onAdLoaded once, even if the page finishes more
     * than once.
     */
    public boolean pageLoaded = false;
    /**
     * Compared with the current time in seconds by checkExpirationTime. optLong gives 0 when the
     * key is absent, so such an ad counts as expired at its first check.
     */
    public long expireTime;
    /**
     * sendTracking replaces each array in this object with an empty one after sending it.
     */
    public JSONObject trackingEvents;
    String htmlSource;
    TGADBanner banner;
    LoadListener loadListener;

    interface LoadListener {
        void onAdLoaded(BannerAd ad);
    }

    public BannerAd(TGADBanner banner) {
        this.banner = banner;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Parses the ad JSON and starts loading its image or html creative.
     */
    public void parseAd(Context context, JSONObject json) {
        JSONObject ad = json.optJSONObject("ad");
        if (ad != null) {
            adId = ad.optString("adid");
            ad.optString("title");
            ad.optString("description");
            ad.optString("app_cta");

            clickUrl = ad.optString("click_through_url");
            expireTime = ad.optLong("expiration_time");
            trackingEvents = ad.optJSONObject("tracking_events");


            JSONObject creatives = ad.optJSONObject("creatives");
            if (creatives != null) {
                JSONObject image = creatives.optJSONObject("image");
                if (image != null) {
                    JSONObject master = image.optJSONObject("master");
                    if (master != null) {
                        imageUrl = master.optString("url");
                    }
                }

                JSONObject html = creatives.optJSONObject("html");
                if (html != null) {
                    htmlSource = html.optString("source");
                }
            }
        }

        // load ad image or html
        if (!TextUtils.isEmpty(imageUrl)) {
            banner.sendTracking(this, TrackingEvent.LOADBEGIN);
            TGADUtil.getClient().newCall(new Request.Builder().url(imageUrl).build())
                    .enqueue(new ImageCallback(this, context));
        } else if (!TextUtils.isEmpty(htmlSource)) {
            banner.sendTracking(this, TrackingEvent.LOADBEGIN);
            TGADSDK.sharedInstance().runAtUIThread(new WebViewRunnable(this, context));
        }
    }
}
