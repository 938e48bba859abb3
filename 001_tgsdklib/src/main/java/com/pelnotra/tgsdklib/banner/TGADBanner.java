/*
 * A RelativeLayout that shows banner ads in rotation. loadAd creates the queue and requests an ad
 * through AdPreloader, and each successful reply becomes a BannerAd that loads its creative.
 * onAdLoadListener shows the first loaded ad and pushes later ones to the head of bannerList.
 * Every interval seconds, mHandler requeues the shown ad and shows the next one; it also tops up
 * the queue while it holds fewer than four ads and drops expired ones. The view's context must be
 * an Activity, because each request casts getContext() to one.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.TGADBannerListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.AdPreloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.AaidProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADBanner extends RelativeLayout {
    private int adw, adh;
    /**
     * Seconds between rotations; the default of 30 gives a delay of 30,000 ms.
     */
    private int interval = 30;
    private TGADBannerListener bannerListener;
    private AdPreloader requestManager;

    /**
     * Loaded ads waiting to be shown. loadAd creates this list, so it must run before any ad loads
     * or the handler ticks.
     */
    private LinkedList<BannerAd> bannerList;
    private BannerAd currentBanner;
    /**
     * Transparent overlay placed over a WebView ad so that taps reach onClickListener instead of
     * the page. It is null while an image ad is shown.
     */
    private View view;
    private static TGADBanner instance;

    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 1 is the rotation tick. It is only ever posted with a delay of interval
            // seconds: first from onAdLoadListener, then from here.
            if (msg.what == 1) {
                if (TGADBanner.this.view != null) {
                    removeView(TGADBanner.this.view);
                }
                // The shown ad goes back to the tail before polling, so with an empty queue the
                // same ad is polled and stays on screen.
                bannerList.offer(currentBanner);
                BannerAd next = bannerList.poll();
                if (next != null) {
                    if (TGADBanner.this.view != null) {
                        removeView(TGADBanner.this.view);
                    }
                    TGADBanner.this.view = null;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // Example: with bannerList [A, B] and current C, the offer gives [A, B, C] and
                    // the poll returns A. A's view is added, C's is removed, and the queue is left
                    // as [B, C].
                    if (next != currentBanner) {
                        addView(next.adView, layoutParams);
                    }

                    // An image ad takes the click listener itself, while a WebView ad gets a new
                    // overlay above it.
                    if (next.adView instanceof ImageView) {
                        next.adView.setOnClickListener(onClickListener);
                    } else if (next.adView instanceof WebView) {
                        view = new View(getContext());
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.setOnClickListener(onClickListener);
                        addView(view, new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Removed after the new view is added, so the banner never goes empty; when
                    // the polled ad is the current one, its view simply stays.
                    if (next != currentBanner) {
                        removeView(currentBanner.adView);
                    }

                    currentBanner = next;
                    // START reports the impression only on an ad's first showing, so a requeued ad
                    // is not counted again.
                    sendTracking(currentBanner, TrackingEvent.START);

                    // Each tick requests at most one more ad; in the example above the queue holds
                    // 2, so one request goes out.
                    if (bannerList.size() < 4) {
                        preloadWithAdid((Activity) getContext());
                    }
                    checkExpirationTime();

                    // The next tick is scheduled only after a successful poll.
                    // removeCallbacksAndMessages in onDetachedFromWindow ends this chain.
                    sendEmptyMessageDelayed(1, 1000 * interval);
                }
            }
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The intent is started only when some activity can handle the URL, and WEBCLICK and
            // onClicked follow only then. A repeat click calls onClicked again but sends no pings,
            // because sendTracking emptied the click array.
            if (currentBanner != null && !TextUtils.isEmpty(currentBanner.clickUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBanner.clickUrl));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                    sendTracking(currentBanner, TrackingEvent.WEBCLICK);
                    if (bannerListener != null) {
                        bannerListener.onClicked();
                    }
                }
            }
        }
    };

    public TGADBanner(Context context) {
        super(context);
    }

    public TGADBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TGADBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lazily creates the shared banner from the first caller's context; later calls return that
     * instance and ignore their own context. The request manager takes its activity from
     * TGADSDK.sharedInstance().mActivity.
     */
    public static TGADBanner getInstance(Context context) {
        if (instance == null) {
            instance = new TGADBanner(context);
            instance.requestManager = new AdPreloader(TGADSDK.sharedInstance().mActivity.get(),
                    instance.requestListener);
        }
        return instance;
    }

    /**
     * 已有aaid时直接请求banner广告, 否则先在后台获取aaid再请求
     */
    private void preloadWithAdid(final Activity activity) {
        // With a cached aaid the request goes out at once. Otherwise the aaid is fetched on a
        // background thread, and onPostExecute sends the request on the UI thread even when the
        // fetch returned empty.
        if (!TextUtils.isEmpty(TGADSDK.sharedInstance().aaid)) {
            if (requestManager == null) {
                requestManager = new AdPreloader(activity, requestListener);
            }
            requestManager.loadAdWithOptions("3", adw, adh);
            return;
        }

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
                    // An empty aaid is not stored, so the next call tries the fetch again.
                    if (!TextUtils.isEmpty(aaid)) {
                        TGADSDK.sharedInstance().aaid = aaid;
                    }
                    if (requestManager == null) {
                        requestManager = new AdPreloader(activity, requestListener);
                    }
                    requestManager.loadAdWithOptions("3", adw, adh);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by AdPreloader, and by ImageCallback on image download errors. Failures go straight
     * to bannerListener.
     */
    TGADRequestListener requestListener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject adObj) {
            BannerAd bannerAd = new BannerAd(TGADBanner.this);
            bannerAd.setLoadListener(onAdLoadListener);
            bannerAd.parseAd(getContext(), adObj);
        }

        @Override
        public void onPreloadFailure(String failureInfo) {
            if (bannerListener != null) {
                bannerListener.onBannerLoadFailed(failureInfo);
            }
        }
    };

    private BannerAd.LoadListener onAdLoadListener = new BannerAd.LoadListener() {
        @Override
        public void onAdLoaded(BannerAd ad) {
            TGADUtil.warning("Config loaded");
            // Only the first ad after loadAd is shown here. Showing it also sends the first
            // preload and starts the rotation timer.
            if (bannerList.isEmpty() && currentBanner == null) {
                currentBanner = ad;

                if (currentBanner.adView instanceof ImageView) {
                    currentBanner.adView.setOnClickListener(onClickListener);
                    TGADBanner.this.view = null;
                    addView(currentBanner.adView, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else if (currentBanner.adView instanceof WebView) {
                    addView(currentBanner.adView, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    view = new View(getContext());
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setOnClickListener(onClickListener);
                    addView(view, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                sendTracking(currentBanner, TrackingEvent.START);

                preloadWithAdid((Activity) getContext());

                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(1, 1000 * interval);
                }
            } else {
                // Later ads go to the head of the queue, so the newest loaded ad is the one shown
                // at the next tick.
                bannerList.offerFirst(ad);
            }
        }
    };

    /**
     * 删除过期的广告, 从后向前
     */
    private void checkExpirationTime() {
        // Only queued ads are checked; currentBanner is left alone.
        List<Integer> idx = new ArrayList<Integer>();
        for (int i = 0; i < bannerList.size(); i++) {
            if (System.currentTimeMillis() / 1000 > bannerList.get(i).expireTime) {
                idx.add(i);
                TGADUtil.warning("过期了" + bannerList.get(i).adId);
            }
        }
        if (idx.size() > 0) {
            // Indices are handled from the back so that each removal leaves the earlier ones
            // valid. With [A, B, C] and both A and C expired, C goes first, then get(0) still
            // finds A, leaving [B]. Removing A first would shift C to index 1, and get(2) would
            // fail.
            Collections.reverse(idx);
            for (int i : idx) {
                BannerAd expired = bannerList.get(i);
                if (expired.adView instanceof WebView) {
                    ((WebView) expired.adView).destroy();
                }
                bannerList.remove(expired);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            // Pending ticks are cleared. Rotation starts again only when onAdLoadListener next
            // shows a first ad, as it does after loadAd.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 设置广告size
     *
     * @return TGADBanner
     */
    public TGADBanner setAdSize(int adw, int adh) {
        // Passed with every request, so set it before loadAd for the first request to use it.
        this.adw = adw;
        this.adh = adh;
        return this;
    }

    /**
     * 设置广告轮播的间隔秒数
     *
     * @return TGADBanner
     */
    public TGADBanner setInterval(int interval) {
        // Read each time a tick is scheduled, so a change applies from the next scheduling.
        this.interval = interval;
        return this;
    }

    /**
     * @return TGADBanner
     */
    public TGADBanner setBannerListener(TGADBannerListener bannerListener) {
        this.bannerListener = bannerListener;
        return this;
    }

    /**
     * @return TGADBanner
     */
    public TGADBanner loadAd() {
        // Resetting the queue and the shown ad makes onAdLoadListener treat the next loaded ad as
        // the first.
        bannerList = new LinkedList<BannerAd>();
        currentBanner = null;

        preloadWithAdid((Activity) getContext());
        return this;
    }

    /**
     * 释放banner单例,需要与activity生命周期对应
     */
    public void onDestory() {
        instance = null;
    }

    public void sendTracking(BannerAd ad, TrackingEvent event) {
        JSONObject events = ad.trackingEvents;
        // Without tracking_events nothing is sent, and for START bannerListener.onShow is not
        // called either.
        if (events == null) {
            return;
        }

        JSONArray array = null;
        try {
            // Each case swaps the sent array for an empty one, so every URL list fires at most
            // once per ad. A second LOADSUCCESS, for example, finds an empty array.
            switch (event) {
                case LOADBEGIN:
                    TGADUtil.debug("load_start");
                    array = events.optJSONArray("download_start");
                    events.putOpt("download_start", new JSONArray());
                    break;
                case LOADSUCCESS:
                    TGADUtil.debug("load_success");
                    array = events.optJSONArray("download_success");
                    events.putOpt("download_success", new JSONArray());
                    break;
                case WEBCLICK:
                    TGADUtil.debug("click");
                    array = events.optJSONArray("click");
                    events.putOpt("click", new JSONArray());
                    break;
                case START:
                    if (!ad.impressionSent) {
                        if (bannerListener != null) {
                            bannerListener.onShow();
                        }
                        ad.impressionSent = true;

                        TGADUtil.debug("impression");
                        array = events.optJSONArray("impression");
                        events.putOpt("impression", new JSONArray());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A JSON error drops the array, so no URLs are sent for this event.
            array = null;
        }

        if (array != null) {
            AdPreloader.preloadAll(array);
        }
    }
}
