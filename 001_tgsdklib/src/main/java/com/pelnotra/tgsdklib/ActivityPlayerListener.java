/*
 * Receives video player callbacks for TGVideoActivity and turns them into UI changes and reward
 * reports. It reads and writes the activity's package-visible fields directly. Progress is handed
 * off as a ProgressUpdater through TGADSDK.runAtUIThread, while completion and error are handled
 * in place. Replay runs just finish the activity; only first-time reward runs notify
 * TGADRewardVideo.
 */
package com.pelnotra.tgsdklib;

import android.text.TextUtils;
import android.view.View;

import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.video.VideoPlayerListener;

class ActivityPlayerListener implements VideoPlayerListener {
    final TGVideoActivity activity;

    ActivityPlayerListener(TGVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(int current, int duration) {
        TGADSDK.sharedInstance().runAtUIThread(new ProgressUpdater(this, current, duration));
    }

    @Override
    public void onCompleted() {
        try {
            // Set before any branch so that onBackPressed can report the close even if a later
            // step here throws.
            activity.videoCompleted = true;
            if (!activity.isReplay) {
                if ("reward".equalsIgnoreCase(activity.playType)) {
                    TGADRewardVideo.getInstance().videoCompleted(activity);
                }
                // With no companion, the end screen is the bare video: the close button appears,
                // the overlays go away, and the CTA shows only when linear has a non-empty
                // clickThrough. A null linear throws here and is swallowed, which leaves the CTA
                // hidden.
                if (null == activity.companion) {
                    if (null != activity.closeButton) {
                        activity.closeButton.setVisibility(View.VISIBLE);
                    }
                    if (null != activity.danmuView) {
                        activity.danmuView.setVis(View.GONE);
                    }
                    if (null != activity.danmuToggleButton) {
                        activity.danmuToggleButton.setVisibility(View.GONE);
                    }
                    if (null != activity.muteButton) {
                        activity.muteButton.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(activity.linear
                            .optString("clickThrough"))) {
                        if (null != activity.ctaButton) {
                            activity.ctaButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                activity.finish();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onError(String e) {
        try {
            // Only first-time reward plays send FAIL tracking and then videoError; every path
            // finishes the activity.
            if (!activity.isReplay) {
                if ("reward".equalsIgnoreCase(activity.playType)) {
                    TGADRewardVideo.getInstance().sendTracking(TrackingEvent.FAIL);
                    TGADRewardVideo.getInstance().videoError(e);
                }
                activity.finish();
                return;
            }
            activity.finish();
        } catch (Exception ex) {

        }
    }
}
