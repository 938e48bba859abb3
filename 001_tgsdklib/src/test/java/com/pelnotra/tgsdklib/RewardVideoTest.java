package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.video.VideoPlayerView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RewardVideoTest extends SdkTestCase {

    private static final String LATER = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
    private static final String COMPANION = ",\"companion\":{\"StaticResource\":\"<b>end card</b>\","
            + "\"clickThrough\":\"http://advertiser.example/end\",\"clickTracking\":[\"{base}/track/webclick\"],"
            + "\"trackingEvents\":{\"start\":[\"{base}/track/webstart\"],\"close\":[\"{base}/track/webclose\"]}}";

    private static String inventory(String mediaFile, String expirationTime, String companion) {
        return "{\"0\":{\"creatives\":[{\"expirationTime\":\"" + expirationTime + "\",\"linear\":{"
                + "\"mediaFile\":\"" + mediaFile + "\",\"clickThrough\":\"http://advertiser.example/cta\","
                + "\"clickTracking\":[\"{base}/track/click\"],\"danmakuEnable\":\"1\","
                + "\"danmakuResource\":[{\"m\":\"first\",\"p\":\"0,0,0,ffffff,0\"}],"
                + "\"trackingEvents\":{\"start\":[\"{base}/track/start\"],\"complete\":[\"{base}/track/complete\"],"
                + "\"cancel\":[\"{base}/track/cancel\"]}}" + companion + "}]}}";
    }

    /** Preloads until the video is downloaded and shows it; returns the started video screen. */
    private TGVideoActivity preloadAndShow(String companion) throws Exception {
        startSdk(inventory("{base}/media/ad.mp4", LATER, companion));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        assertTrue(TGADSDK.sharedInstance().couldShowVideoAD(host));
        TGADSDK.sharedInstance().showVideoAD(host);
        return start(TGVideoActivity.class, shadowOf(host).getNextStartedActivity());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void playToEnd(TGVideoActivity video) throws InterruptedException {
        shadowOf((VideoPlayerView) content(video).getChildAt(0)).setDuration(3000);
        await("adVideoCompleted", () -> calls.contains("adVideoCompleted"));
    }

    @Test
    public void rewardVideoPlaysToTheEndCardAndCloses() throws Exception {
        TGVideoActivity video = preloadAndShow(COMPANION);
        assertTrue(calls.indexOf("preloadSuccess") < calls.indexOf("adWillLoad"));
        assertTrue(calls.indexOf("adDidLoad") < calls.indexOf("adWillShow"));
        playToEnd(video);
        assertEquals(video.progressBar.getMax(), video.progressBar.getProgress());
        assertTrue(video.isFinishing());

        Activity endCard = start(TGWebActivity.class, shadowOf(video).getNextStartedActivity());
        ViewGroup frame = content(endCard);
        frame.getChildAt(1).performClick();
        assertTrue(calls.contains("webDidClick"));
        Intent open = shadowOf(endCard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://advertiser.example/end", open.getDataString());

        frame.getChildAt(3).performClick();
        TGVideoActivity replay = start(TGVideoActivity.class, shadowOf(endCard).getNextStartedActivity());
        assertTrue(replay.isReplay);

        frame.getChildAt(2).performClick();
        assertTrue(calls.contains("adDidClosed"));
        assertTrue(endCard.isFinishing());
        for (String ping : new String[]{"start", "complete", "webstart", "webclick", "webclose"}) {
            await("tracking " + ping, () -> requestCount("GET /track/" + ping) == 1);
        }
    }

    @Test
    public void showingBeforeAnAdIsReadyReportsDataError() throws Exception {
        startSdk("{}");
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        TGADSDK.sharedInstance().showVideoAD(host);
        assertEquals("[dataError(Could show return false)]", calls.toString());
    }

    @Test
    public void withoutCompanionTheVideoScreenOffersCloseAndCta() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        assertEquals(View.GONE, video.closeButton.getVisibility());
        playToEnd(video);
        assertEquals(View.VISIBLE, video.closeButton.getVisibility());
        assertEquals(View.VISIBLE, video.ctaButton.getVisibility());

        video.ctaButton.performClick();
        assertTrue(calls.contains("videoDidClick"));
        assertEquals("http://advertiser.example/cta", shadowOf(video).getNextStartedActivity().getDataString());
        video.closeButton.performClick();
        assertTrue(calls.contains("adDidClosed"));
        assertTrue(video.isFinishing());
        await("click and cancel tracking", () -> requestCount("GET /track/click") == 1 && requestCount("GET /track/cancel") == 1);
    }

    @Test
    public void anExpiredCreativeIsNotShownAndIsRequestedAgain() throws Exception {
        startSdk(inventory("{base}/media/ad.mp4", "1", ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        await("a new request", () -> requestCount("POST") == 2);
    }

    @Test
    public void aFailedVideoDownloadIsRetried() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startSdk(inventory("http://127.0.0.1:" + closedPort + "/ad.mp4", LATER, ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("the retry's request", () -> requestCount("POST") == 2);
        assertFalse(calls.contains("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
    }

    @Test
    public void muteAndDanmuControlsWork() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        AudioManager audio = (AudioManager) video.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        video.muteButton.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Object mutedIcon = ((BitmapDrawable) video.muteButton.getDrawable()).getBitmap();
        video.muteButton.performClick();
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertNotSame(mutedIcon, ((BitmapDrawable) video.muteButton.getDrawable()).getBitmap());

        assertEquals(View.VISIBLE, video.danmuToggleButton.getVisibility());
        video.danmuToggleButton.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView phrase = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        phrase.performClick();
        JSONArray danmu = TGADRewardConfig.getInstance().currentLinear.getJSONArray("danmakuResource");
        assertEquals(2, danmu.length());
        assertEquals(phrase.getText().toString(), danmu.getJSONObject(1).getString("m"));
    }
}
