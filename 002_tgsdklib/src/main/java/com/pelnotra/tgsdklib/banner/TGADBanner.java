/*
 * Hosts a rotating banner. It requests ads through PreloadManager, turns each response into a
 * BannerAd, and cycles through the loaded ads every interval seconds. loadAd resets the queue and
 * sends one request. The first ad to finish loading is shown at once, and every ad that gets shown
 * triggers another request, so the queue fills while rotation runs. Waiting ads live in
 * bannerList; mHandler message 1 re-queues currentBanner at the tail and shows the head. Call
 * setAdSize before loadAd, because adw and adh go into every request.
 */
package com.pelnotra.tgsdklib.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.TGADBannerListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.AdEventType;
import com.pelnotra.tgsdklib.request.PreloadManager;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADBanner extends RelativeLayout {
    public TGADBanner(Context context) {
        super(context);
    }

    public TGADBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TGADBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TGADBannerListener bannerListener;

    public TGADBanner setBannerListener(TGADBannerListener bannerListener){
        this.bannerListener=bannerListener;
        return this;
    }

    private BannerAd currentBanner;

    private LinkedList<BannerAd> bannerList;
    /**
     * Shared instance handed out by getInstance; onDestory clears it.
     */
    private static TGADBanner instance = null;
    private PreloadManager requestManager;
    private View view;// WebView 上的透明点击层
    private int adw;// 所请求的广告宽度
    private int adh;
    private int interval = 30;//切换间隔(秒)

    /**
     * Later calls ignore context and return the same view. The PreloadManager is built from the
     * SDK's stored activity, not from the passed context.
     */
    public static TGADBanner getInstance(Context context) {
        if (instance == null) {
            instance = new TGADBanner(context);
            instance.requestManager = new PreloadManager(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);
        }

        return instance;
    }

    public TGADBanner setAdSize(int width, int height) {
        this.adw = width;
        this.adh = height;

        return this;
    }


    public TGADBanner setInterval(int second) {
        interval = second;

        return this;
    }

    /**
     * Resetting currentBanner to null makes the next ad that loads display immediately.
     * getContext() must be an Activity because of the cast.
     */
    public TGADBanner loadAd() {
        bannerList = new LinkedList<>();
        currentBanner = null;
        preloadWithAdid((Activity) getContext());

        return this;
    }

    /**
     * Only drops the static reference; the next getInstance builds a new banner and a new
     * PreloadManager.
     */
    public void onDestory() {
        instance = null;
    }

    /**
     * Requests banner type "3" at the configured size. When no advertising id is cached, it first
     * fetches one in a background AsyncTask and then requests anyway, storing the id only when it
     * is non-empty.
     */
    private void preloadWithAdid(final Activity activity) {
        if (!TextUtils.isEmpty(TGADSDK.sharedInstance().aaid)) {

            if (requestManager == null) {
                requestManager = new PreloadManager(activity, requestListener);
            }
            requestManager.preloadAd("3",adw,adh);
        } else {
            try {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        try {
                            return AaidProvider.getInstance(activity.getApplicationContext()).getAaid();
                        } catch (Exception e) {
                            TGADUtil.warning(e.getLocalizedMessage());
                        }
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String aaid) {
                        if (!TextUtils.isEmpty(aaid)) {
                            TGADSDK.sharedInstance().aaid = aaid;
                        }

                        if (requestManager == null) {
                            requestManager = new PreloadManager(activity, requestListener);
                        }
                        requestManager.preloadAd("3",adw,adh);
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Bridge from PreloadManager. Each successful response becomes a new BannerAd, which calls
     * onAdLoadListener once its view is ready. BannerAd also calls onPreloadFailure when an image
     * download fails.
     */
    TGADRequestListener requestListener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject response) {
            BannerAd banner = new BannerAd(TGADBanner.this);
            banner.setOnLoadListener(onAdLoadListener);
            banner.load(getContext(), response);
        }

        @Override
        public void onPreloadFailure(String errorMsg) {
            if(bannerListener!=null){
                bannerListener.onBannerLoadFailed(errorMsg);
            }
        }
    };

    private BannerAd.OnLoadListener onAdLoadListener = new BannerAd.OnLoadListener() {
        @Override
        public void onLoaded(BannerAd banner) {
            TGADUtil.warning("Config loaded");
            // Only the first ad after loadAd is displayed directly. Each later ad goes to the head
            // of the queue, so it is the next one shown at rotation.
            if (bannerList.isEmpty() && currentBanner == null) {
                currentBanner = banner;

                // An ImageView takes clicks itself. A WebView would consume the touches, so a
                // transparent full-size View is added after it, on top, to catch them.
                if (currentBanner.view instanceof ImageView) {
                    currentBanner.view.setOnClickListener(onClickListener);
                    view = null;
                    addView(currentBanner.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                } else if (currentBanner.view instanceof WebView) {
                    addView(currentBanner.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    view = new View(getContext());
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setOnClickListener(onClickListener);
                    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }

                sendTracking(currentBanner, AdEventType.START);
                // Every ad that gets displayed triggers another request, which grows the queue.
                preloadWithAdid((Activity) getContext());

                if (mHandler != null) {
                    // Starts rotation. With interval 30, the first switch comes after 30 * 1000 =
                    // 30000 ms.
                    mHandler.sendEmptyMessageDelayed(1, interval * 1000);
                }
            } else {
                bannerList.offerFirst(banner);
            }
        }
    };

    /**
     * Fires an event's tracking URLs once per ad: the array is taken and replaced with an empty
     * one, so a repeated LOADSUCCESS or WEBCLICK for the same ad sends nothing. START also calls
     * onShow only once per ad, guarded by impressionSent. An ad without tracking_events skips
     * everything here, including onShow.
     */
    public void sendTracking(BannerAd banner, AdEventType type) {
        JSONArray array = null;
        JSONObject trackingObj = banner.trackingEvents;
        if (trackingObj == null) return;
        try {
            switch (type) {
                case LOADBEGIN: {
                    TGADUtil.debug("load_start");

                    array = trackingObj.optJSONArray("download_start");
                    trackingObj.putOpt("download_start", new JSONArray());
                    break;
                }
                case LOADSUCCESS: {
                    TGADUtil.debug("load_success");

                    array = trackingObj.optJSONArray("download_success");
                    trackingObj.putOpt("download_success", new JSONArray());
                    break;
                }
                case START:
                    if (!banner.impressionSent) {
                        if(bannerListener!=null){
                            bannerListener.onShow();
                        }
                        banner.impressionSent = true;


                        TGADUtil.debug("impression");

                        array = trackingObj.optJSONArray("impression");
                        trackingObj.putOpt("impression", new JSONArray());
                    }
                    break;
                case WEBCLICK: {
                    TGADUtil.debug("click");
                    array = trackingObj.optJSONArray("click");
                    trackingObj.putOpt("click", new JSONArray());
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // putOpt can throw JSONException; any failure drops the whole event, so no URLs are
            // sent.
            array=null;
        }

        if(array != null) {
            PreloadManager.preloadUrls(array);
        }
    }


    /**
     * Bound to the looper of the thread that constructs the view. Message 1 rotates to the next ad
     * and reschedules itself.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (view != null) {
                    removeView(view);
                }
                // The current ad goes to the tail before the head is polled. With only one ad
                // loaded, that same ad is polled straight back and stays on screen.
                bannerList.offer(currentBanner);
                BannerAd nextBanner = bannerList.poll();

                if (nextBanner != null) { // 轮询到广告了
                    if (view != null) {
                        removeView(view);
                    }

                    view = null;

                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // When the same ad comes back, its view is already attached and is neither
                    // re-added nor removed.
                    if (nextBanner != currentBanner) {
                        addView(nextBanner.view,layoutParams);
                    }

                    if (nextBanner.view instanceof ImageView) {
                        nextBanner.view.setOnClickListener(onClickListener);
                    } else if (nextBanner.view instanceof WebView) {
                        view = new View(getContext());
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.setOnClickListener(onClickListener);
                        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }

                    // The old view is removed only after the new one is attached, so the banner is
                    // never left empty.
                    if (nextBanner != currentBanner) {
                        removeView(currentBanner.view);
                    }
                    currentBanner = nextBanner;
                    sendTracking(currentBanner, AdEventType.START);

                    // Keeps requesting while fewer than 4 ads are queued. For example, 3 queued
                    // triggers a request and 4 do not.
                    if (bannerList.size() < 4) {
                        preloadWithAdid((Activity) getContext());
                    }

                    // Only queued ads are checked; currentBanner has already been polled out of
                    // bannerList.
                    checkExpirationTime();

                    sendEmptyMessageDelayed(1, interval * 1000);
                }
            }
        }
    };

    /**
     * Indices are collected first and then removed from highest to lowest, so each get(i) still
     * points at the right element after the earlier removals. For example, if indices 1 and 3 have
     * expired, index 3 is removed first and then index 1. Expired WebViews are destroyed before
     * removal.
     */
    private void checkExpirationTime() {
        List<Integer> removeIndex = new ArrayList<Integer>();
        for (int i = 0; i < bannerList.size(); i++) {
            if (System.currentTimeMillis() / 1000 > bannerList.get(i).expirationTime) {
                removeIndex.add(i);
                TGADUtil.warning("过期了" + bannerList.get(i).adId);
            }
        }

        if (removeIndex.size() > 0) {
            Collections.reverse(removeIndex);

            for (int i : removeIndex) {
                BannerAd expired = bannerList.get(i);
                if (expired.view instanceof WebView) {
                    ((WebView) expired.view).destroy();
                }
                bannerList.remove(expired);
            }
        }
    }

    /**
     * Shared by image views and WebView overlays. It always acts on currentBanner, not on the
     * tapped view. Tracking and onClicked happen only when some app can handle the URL.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentBanner == null || TextUtils.isEmpty(currentBanner.clickUrl)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBanner.clickUrl));
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                getContext().startActivity(intent);

                sendTracking(currentBanner, AdEventType.WEBCLICK);
                if(bannerListener!=null){
                    bannerListener.onClicked();
                }
            }
        }
    };

    /**
     * Cancels pending rotation. Rotation resumes only through a later loadAd, whose first loaded
     * ad schedules message 1 again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
