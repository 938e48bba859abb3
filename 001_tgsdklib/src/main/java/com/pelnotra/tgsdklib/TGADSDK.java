package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelnotra.tgsdklib.interstitial.InterstitialManager;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.lang.ref.WeakReference;

public class TGADSDK {

	private static volatile TGADSDK instance;
	private boolean initialized = false;
	private TGADSDKListener listener;
	private TGADInterstitialListener interstitialListener;

	public WeakReference<Activity> mActivity;

	private InterstitialManager interstitialAd;

    private String gdprConsentStatus = "";
	private String ageRestrictedUser = "";
    public String aaid = "";

	/**
	 * Initialize reward video AD with the default bestSite.
	 * @param activity Activity that fires the RewardVideo.
	 * @param appID You need to fill in the appID.
	 * @param tgid You need to fill in the TGID.
	 */
	public synchronized static void initialize(Activity activity, String appID, String tgid) {
		initialize(activity, appID, "http://api.example/adx/adsense/video", tgid);
	}

	/**
	 * Initialize reward video AD and set bestSite.
	 * @param activity Activity that fires the RewardVideo.
	 * @param appID You need to fill in the appID.
	 * @param bestSite You need to fill in the bestSite.
	 * @param tgid You need to fill in the TGID.
	 */
	public synchronized static void initialize(Activity activity, String appID, String bestSite, String tgid) {
		// Only the first call takes effect. Later calls with a different appID, bestSite or tgid
		// are ignored.
		if (!sharedInstance().initialized) {
			instance = sharedInstance();
			// Held weakly so the SDK does not keep the activity alive after it finishes.
			instance.mActivity = new WeakReference<>(activity);
			TGADConfig.sharedInstance().appId = appID;
			TGADConfig.sharedInstance().bestSite = bestSite;
			TGADConfig.sharedInstance().tgid = tgid;
			// The user agent is read once here and cached for every later request.
			TGADConfig.sharedInstance().userAgent = TGADUtil.getUserAgent(activity);
			sharedInstance().initialized = true;
		}
	}

	public static TGADSDK sharedInstance() {
		if (instance == null) {
			synchronized (TGADSDK.class) {
				if (instance == null) {
					instance = new TGADSDK();
				}
			}
		}
		return instance;
	}

	/**
	 * Output debug information.
	 * @param isDebug You need to fill in the Boolean.
	 */
	public static void setDebug(boolean isDebug) {
		TGADUtil.setDebug(isDebug);
	}

	/**
	 * Pre-load the reward video AD resources.
	 * @param activity Activity that fires the RewardVideo.
	 * @param listener RewardVideo event callback listener.
	 */
	public void preloadVideoAD(Activity activity, TGADSDKListener listener) {
		// A null listener keeps the previously stored one, but the null is still passed to the
		// reward video below.
		if (null != listener) {
			instance.listener = listener;
		}
		// Each preload replaces the static reward video, so an earlier preload's state is dropped.
		rewardVideo = TGADRewardVideo.init(listener);
		rewardVideo.preload();
	}

	/**
	 * Determine if the reward video AD can be displayed.
	 * @param activity Activity that fires the RewardVideo.
	 */
	public boolean couldShowVideoAD(Activity activity) {
		// Returns false until preloadVideoAD has been called at least once.
		if (rewardVideo != null && rewardVideo.couldShow(activity))
			return true;
		return false;
	}

	/**
	 * Display the reward video AD.
	 * @param activity Activity that fires the reward video.
	 */
	public void showVideoAD(Activity activity) {
		// instance's mActivity maybe finished, set the new activity
		instance.mActivity = new WeakReference<>(activity);
		if (couldShowVideoAD(activity)) {
			rewardVideo.showAd(activity);
		} else {
			// When the ad cannot show, the failure is reported only through dataError, and only if
			// a listener was stored.
			if (null != instance.listener) {
				instance.listener.dataError("Could show return false");
			}
		}
	}

	/**
	 * Pre-load the interstitial AD resources.
	 * @param activity Activity that fires the interstitial AD.
	 * @param listener Interstitial AD event callback listener.
	 */
	public void preloadInterstitial(Activity activity, TGADInterstitialListener listener) {
		// A null listener keeps the previously stored one, but the manager still receives the
		// null.
		if (null != listener) {
			instance.interstitialListener = listener;
		}
		// Each preload replaces the interstitial manager.
		interstitialAd = InterstitialManager.init(listener);
		interstitialAd.preload();
	}

	/**
	 * Determine if the interstitial can be displayed.
	 * @param activity Activity that fires the interstitial AD.
	 */
	public boolean couldShowInterstitialAD(Activity activity) {
		// False before preloadInterstitial has run.
		return interstitialAd != null && interstitialAd.canShow(activity);
	}

	/**
	 * Display the interstitial AD.
	 * @param activity Activity that fires the interstitial AD.
	 */
	public void showInterstitialAD(Activity activity) {
		// instance's mActivity maybe finished, set the new activity
		instance.mActivity = new WeakReference<>(activity);
		if (couldShowInterstitialAD(activity)) {
			interstitialAd.show(activity);
		} else {
			// When the ad cannot show, the failure is reported only through dataError, and only if
			// a listener was stored.
			if (null != instance.interstitialListener) {
				instance.interstitialListener.dataError("Could show return false");
			}
		}
	}

	public void setUserGDPRConsentStatus(String consentStatus) {
		gdprConsentStatus = consentStatus;
	}

	public String getUserGDPRConsentStatus() {
		return gdprConsentStatus;
	}

	public void setIsAgeRestrictedUser(String isAgeRestricted) {
		ageRestrictedUser = isAgeRestricted;
	}

	public String getIsAgeRestrictedUser() {
		return ageRestrictedUser;
	}

	/**
	 * Runs immediately when already on the main thread, otherwise posts to it. A null runnable is
	 * ignored.
	 */
	public void runAtUIThread(Runnable runnable) {
		if (null == runnable) {
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		}
	}

	/**
	 * Static, so one reward video is shared by all callers regardless of which instance preloaded
	 * it.
	 */
	private static TGADRewardVideo rewardVideo;
}
