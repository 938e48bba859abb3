/*
 * Acts as the process-wide entry point: a lazily created singleton holds initialization state,
 * while the reward-video and interstitial managers sit in static fields that are replaced on each
 * preload call. Callers initialize once with an activity and ids, which are copied into TGADConfig
 * along with the device user agent; they then preload, check and show each ad type. The show
 * methods record the activity weakly, and when the manager is missing or not ready they report
 * dataError to the listener last registered for that ad type. GDPR and age-restriction strings are
 * stored as given for other code to read.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelnotra.tgsdklib.interstitial.InterstitialManager;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.lang.ref.WeakReference;

public class TGADSDK {
    private boolean initialized = false;

    private static volatile TGADSDK instance = null;

    private static InterstitialManager interstitialAd;
    private static TGADRewardVideo rewardVideo;

    private TGADSDKListener listener;
    private TGADInterstitialListener interstitialListener;


    private String userGDPRConsentStatus = "";
    private String isAgeRestrictedUser = "";

    public static void setDebug(boolean debug) {
        TGADUtil.setDebug(debug);
    }

    /**
     * Delegates with a fixed default bestSite URL, so publisherId ends up in TGADConfig.tgid.
     */
    public static synchronized void initialize(Activity activity, String appId, String publisherId) {
        String url = "http://adxapi.example/adx/adsense/video";
        TGADSDK.initialize(activity, appId, url, publisherId);
    }
    //初始化 bestSite
    public static synchronized void initialize(Activity activity, String appId, String bestsite, String publisherId) {
        // Only the first call takes effect; later calls with a different activity or ids change
        // nothing.
        if (!TGADSDK.sharedInstance().initialized) {

            TGADSDK.instance = TGADSDK.sharedInstance();
            TGADSDK.instance.mActivity = new WeakReference<>(activity);
            TGADConfig.sharedInstance().appId = appId;
            TGADConfig.sharedInstance().bestSite = bestsite;
            TGADConfig.sharedInstance().tgid = publisherId;
            TGADConfig.sharedInstance().userAgent = TGADUtil.getUserAgent(activity);

            TGADSDK.sharedInstance().initialized = true;
        }
    }

    /**
     * Double-checked locking; because instance is volatile, another thread never sees a partly
     * built object.
     */
    public static TGADSDK sharedInstance() {
        if (TGADSDK.instance == null) {
            synchronized (TGADSDK.class) {
                if (TGADSDK.instance == null) {
                    TGADSDK.instance = new TGADSDK();
                }
            }
        }
        return TGADSDK.instance;
    }

    public void preloadVideoAD(Activity activity, TGADSDKListener vlistener) {
        if (vlistener != null) {
            // A null listener leaves the previously registered one in place for error reporting,
            // yet the null is still passed to the new manager.
            instance.listener = vlistener;
        }
        // Each preload replaces the shared static manager, so an ad preloaded earlier is no longer
        // reachable from here.
        rewardVideo = TGADRewardVideo.init(vlistener);
        rewardVideo.preload();
    }

    public boolean couldShowVideoAD(Activity activity) {
        // Returns false before any preload, since rewardVideo is still null then.
        if (rewardVideo != null && rewardVideo.couldShow(activity)) {
            return true;
        }
        return false;
    }

    public void showVideoAD(Activity activity) {
        instance.mActivity = new WeakReference<>(activity);
        if (couldShowVideoAD(activity)) {
            rewardVideo.showAd(activity);
        } else {
            if (instance.listener != null) {
                instance.listener.dataError("Could show return false");

            }
        }
    }

    public void preloadInterstitial(Activity activity, TGADInterstitialListener vlistener) {
        if (vlistener != null) {
            instance.interstitialListener = vlistener;
        }

        interstitialAd = InterstitialManager.init(vlistener);
        interstitialAd.preload();
    }

    public boolean couldShowInterstitialAD(Activity activity) {

        if (interstitialAd != null && interstitialAd.isReady(activity)) {
            return true;
        }
        return false;
    }

    public void showInterstitialAD(Activity activity) {
        instance.mActivity = new WeakReference<>(activity);
        if (couldShowInterstitialAD(activity)) {
            interstitialAd.show(activity);
        } else {
            if (instance.interstitialListener != null) {
                instance.interstitialListener.dataError("Could show return false");

            }
        }
    }

    /**
     * Held weakly so the SDK does not keep a finished activity from being garbage collected; get()
     * may return null.
     */
    public WeakReference<Activity> mActivity;

    public String aaid = "";

    public void setUserGDPRConsentStatus(String s) {
        this.userGDPRConsentStatus = s;
    }
    public String getUserGDPRConsentStatus() {
        return this.userGDPRConsentStatus;
    }
    public void setIsAgeRestrictedUser(String b) {
        this.isAgeRestrictedUser = b;
    }
    public String getIsAgeRestrictedUser() {
        return this.isAgeRestrictedUser;
    }

    public void runAtUIThread(Runnable runnable) {
        if (null == runnable)
            return;

        // Runs inline on the main thread; from any other thread, a new main-looper Handler queues
        // the runnable, so it runs later and asynchronously.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler handle = new Handler(Looper.getMainLooper());
            handle.post(runnable);
        }
    }
}
