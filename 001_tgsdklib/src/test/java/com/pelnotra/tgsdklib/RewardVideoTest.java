/*
 * Drives the reward video flow end to end under Robolectric. Each test starts AdServerStub with a
 * JSON inventory built by inventory and creative, initializes the SDK against it and preloads. It
 * then builds, by hand, each activity whose Intent the SDK started, since Robolectric only records
 * started Intents. Callbacks land in calls through recorder, and server pings are counted by
 * requestCount over the server's request log. Downloads and pings run on other threads, so checks
 * that depend on them go through await, which idles the main looper and sleeps until the condition
 * holds.
 */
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
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.video.VideoPlayerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class RewardVideoTest extends SdkTestCase {

    /**
     * Epoch seconds plus one hour, so creatives using it are not yet expired: for example, 5,000
     * ms gives 5 s and then "3605".
     */
    private static final String LATER = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
    /**
     * Begins with a comma so it can be appended right after the linear object inside creative;
     * passing "" instead leaves the creative without an end card. The server replaces {base} with
     * its own address, so these pings come back to it.
     */
    private static final String COMPANION = ",\"companion\":{\"StaticResource\":\"<b>end card</b>\","
            + "\"clickThrough\":\"http://advertiser.example/end\",\"clickTracking\":[\"{base}/track/webclick\"],"
            + "\"trackingEvents\":{\"start\":[\"{base}/track/webstart\"],\"close\":[\"{base}/track/webclose\"]}}";

    /**
     * A single reply object under key "0", which AdServerStub returns for every POST whose adtype
     * is "0".
     */
    private static String inventory(String mediaFile, String expirationTime, String companion) {
        return "{\"0\":{\"creatives\":[" + creative(mediaFile, expirationTime, companion) + "]}}";
    }

    /**
     * The linear part starts with exactly one danmaku entry, "first". muteAndDanmuControlsWork
     * counts on this to find added phrases at indexes 1 and 2.
     */
    private static String creative(String mediaFile, String expirationTime, String companion) {
        return "{\"expirationTime\":\"" + expirationTime + "\",\"linear\":{"
                + "\"mediaFile\":\"" + mediaFile + "\",\"clickThrough\":\"http://advertiser.example/cta\","
                + "\"clickTracking\":[\"{base}/track/click\"],\"danmakuEnable\":\"1\","
                + "\"danmakuResource\":[{\"m\":\"first\",\"p\":\"0,0,0,ffffff,0\"}],"
                + "\"trackingEvents\":{\"start\":[\"{base}/track/start\"],\"complete\":[\"{base}/track/complete\"],"
                + "\"cancel\":[\"{base}/track/cancel\"]}}" + companion + "}";
    }

    /** Preloads until the video is downloaded and shows it; returns the started video screen. */
    private TGVideoActivity preloadAndShow(String companion) throws Exception {
        startSdk(inventory("{base}/media/ad.mp4", LATER, companion));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        // couldShowVideoAD is checked only after adDidLoad, because before that the downloaded
        // video is not yet available.
        assertTrue(TGADSDK.sharedInstance().couldShowVideoAD(host));
        TGADSDK.sharedInstance().showVideoAD(host);
        // showVideoAD only records the Intent on host; start builds the video screen from it.
        return start(TGVideoActivity.class, shadowOf(host).getNextStartedActivity());
    }

    /**
     * Fails fast if the Intent targets another activity, then takes the activity through setup so
     * its views exist before the test touches them.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The first child of android.R.id.content is the root view the activity set. The tests pick
     * controls by their child index under it, so reordering that layout breaks them.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The player is expected as child 0 of the root; any other view there fails the cast.
     */
    private static VideoPlayerView player(TGVideoActivity video) {
        return (VideoPlayerView) content(video).getChildAt(0);
    }

    /** The 3 s video plays to its last frame. */
    private void playToEnd(TGVideoActivity video) throws InterruptedException {
        // The shadow player never advances by itself. Giving it a 3000 ms duration and seeking to
        // 3000 puts it on its last frame, and await then runs the looper until the SDK reports
        // completion.
        shadowOf(player(video)).setDuration(3000);
        player(video).seekTo(3000);
        await("adVideoCompleted", () -> calls.contains("adVideoCompleted"));
    }

    @Test
    public void rewardVideoPlaysToTheEndCardAndCloses() throws Exception {
        TGVideoActivity video = preloadAndShow(COMPANION);
        // recorder appends calls in arrival order, so comparing indexes checks the order of the
        // callbacks.
        assertTrue(calls.indexOf("preloadSuccess") < calls.indexOf("adWillLoad"));
        assertTrue(calls.indexOf("adDidLoad") < calls.indexOf("adWillShow"));
        playToEnd(video);
        // At completion the progress bar must be full, not a step short.
        assertEquals(video.progressBar.getMax(), video.progressBar.getProgress());
        assertTrue(video.isFinishing());

        // With a companion, the end of the video starts TGWebActivity as the end card.
        Activity endCard = start(TGWebActivity.class, shadowOf(video).getNextStartedActivity());
        ViewGroup frame = content(endCard);
        // Child 1 of the end card's root is its click area; it must report webDidClick and open
        // the companion's clickThrough with ACTION_VIEW.
        frame.getChildAt(1).performClick();
        assertTrue(calls.contains("webDidClick"));
        Intent open = shadowOf(endCard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://advertiser.example/end", open.getDataString());

        // Child 3 replays: it starts a new video screen flagged isReplay.
        frame.getChildAt(3).performClick();
        TGVideoActivity replay = start(TGVideoActivity.class, shadowOf(endCard).getNextStartedActivity());
        assertTrue(replay.isReplay);

        // Child 2 closes the end card and reports adDidClosed.
        frame.getChildAt(2).performClick();
        assertTrue(calls.contains("adDidClosed"));
        assertTrue(endCard.isFinishing());
        // Each ping must reach the server exactly once. Pings arrive on server threads, so each
        // count is awaited instead of read once. The "GET /track/" prefix keeps "start" from
        // matching "webstart".
        for (String ping : new String[]{"start", "complete", "webstart", "webclick", "webclose"}) {
            await("tracking " + ping, () -> requestCount("GET /track/" + ping) == 1);
        }
    }

    @Test
    public void theVideoCompletesOnlyWhenPlaybackReachesItsEnd() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        shadowOf(player(video)).setDuration(3000);
        player(video).seekTo(1000);
        // Playback stalls a third of the way in, for longer than the whole video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(calls.contains("adVideoCompleted"));
        player(video).seekTo(3000);
        await("adVideoCompleted", () -> calls.contains("adVideoCompleted"));
    }

    @Test
    public void aPlaybackErrorIsReportedAndTheVideoNeverCompletes() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        shadowOf(player(video)).setDuration(3000);
        // Lets pending main-looper work run before the failure is injected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A real VideoView stops playing when its player fails.
        player(video).stopPlayback();
        // Calls the error listener the shadow captured directly, with what MEDIA_ERROR_UNKNOWN and
        // extra MEDIA_ERROR_IO. The test expects it reported as adError with the text "Ad resource
        // is null" and the screen finishing.
        shadowOf(player(video)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(calls.contains("adError(Ad resource is null)"));
        assertTrue(video.isFinishing());
        // Idles well past the video length to show no late completion follows the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(calls.contains("adVideoCompleted"));
    }

    @Test
    public void aVideoWhoseSizeCannotBeReadEndsInAnError() throws Exception {
        startSdk(inventory("{base}/media/ad.mp4", LATER, ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        // Non-numeric width and height are registered for the file that the preload stored in
        // currentADPath. The video screen is then expected to fail with NumberFormatException and
        // report it through adError.
        DataSource file = DataSource.toDataSource(host, Uri.parse(TGADRewardConfig.getInstance().currentADPath));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "wide");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "tall");
        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = start(TGVideoActivity.class, shadowOf(host).getNextStartedActivity());
        // calls is the failure message, so a mismatch shows every callback received.
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.startsWith("adError(java.lang.NumberFormatException")));
        assertTrue(video.isFinishing());
    }

    @Test
    public void aHostWithoutListenerCanShowTheVideo() throws Exception {
        startSdk(inventory("{base}/media/ad.mp4", LATER, ""));
        // With a null listener nothing is recorded, so readiness is polled through
        // couldShowVideoAD.
        TGADSDK.sharedInstance().preloadVideoAD(host, null);
        await("the downloaded video", () -> TGADSDK.sharedInstance().couldShowVideoAD(host));
        TGADSDK.sharedInstance().showVideoAD(host);
        start(TGVideoActivity.class, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void everyCreativeOfAFillIsDownloadedAndShown() throws Exception {
        // AdServerStub serves /media/NAME from the media folder and answers 404 otherwise, so the
        // second creative needs its own file.
        Files.copy(new File(media, "ad.mp4").toPath(), new File(media, "second.mp4").toPath());
        startSdk("{\"0\":{\"creatives\":[" + creative("{base}/media/ad.mp4", LATER, "") + ","
                + creative("{base}/media/second.mp4", LATER, "") + "]}}");
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        TGADSDK.sharedInstance().showVideoAD(host);
        // Clearing calls lets the second adDidLoad be told apart from the first.
        calls.clear();
        // The host asks again while the second creative downloads.
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        await("the second creative", () -> calls.contains("adDidLoad"));
        assertTrue(TGADSDK.sharedInstance().couldShowVideoAD(host));
        // One download of the second file and a single POST show that both creatives came from the
        // first fill, with no new ad request.
        assertEquals(1, requestCount("GET /media/second.mp4"));
        assertEquals(1, requestCount("POST"));
        TGADSDK.sharedInstance().showVideoAD(host);
        assertTrue(calls.contains("adWillShow"));
    }

    @Test
    public void aVideoTheServerDoesNotHaveIsAFailedDownload() throws Exception {
        startSdk(inventory("{base}/media/missing.mp4", LATER, ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        // The server answers 404 for this file; two GETs show one retry after the failed download.
        await("the retried download", () -> requestCount("GET /media/missing.mp4") == 2);
        assertFalse(calls.contains("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
    }

    @Test
    public void showingBeforeAnAdIsReadyReportsDataError() throws Exception {
        // No "0" key means nextReply finds nothing and the server replies with a non-empty error.
        startSdk("{}");
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        // Asked before any reply has arrived, so nothing can be showable yet.
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        TGADSDK.sharedInstance().showVideoAD(host);
        // The whole call log must be this single dataError; no show callbacks may precede it.
        assertEquals("[dataError(Could show return false)]", calls.toString());
    }

    @Test
    public void withoutCompanionTheVideoScreenOffersCloseAndCta() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        // Close stays hidden while the video plays and appears, together with the CTA, only at the
        // end.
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
        // An expirationTime of one second after the epoch is long past. The load still succeeds,
        // but the creative is not showable and a second POST follows.
        startSdk(inventory("{base}/media/ad.mp4", "1", ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        await("a new request", () -> requestCount("POST") == 2);
    }

    @Test
    public void aFailedVideoDownloadIsRetried() throws Exception {
        int closedPort;
        // Binding port 0 yields a free port; closing the socket leaves a port nothing listens on,
        // so the download connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startSdk(inventory("http://127.0.0.1:" + closedPort + "/ad.mp4", LATER, ""));
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        // A second adWillLoad marks the retried download.
        await("the retried download", () -> calls.stream().filter("adWillLoad"::equals).count() == 2);
        assertFalse(calls.contains("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
    }

    @Test
    public void muteAndDanmuControlsWork() throws Exception {
        TGVideoActivity video = preloadAndShow("");
        AudioManager audio = (AudioManager) video.getSystemService(AudioManager.class);
        // Volume 5 is set first so that muting to 0, and restoring to above 0, are both visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        video.muteButton.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Object mutedIcon = ((BitmapDrawable) video.muteButton.getDrawable()).getBitmap();
        video.muteButton.performClick();
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        // assertNotSame compares identity, so the unmuted icon must be a different bitmap object
        // from the muted one.
        assertNotSame(mutedIcon, ((BitmapDrawable) video.muteButton.getDrawable()).getBitmap());

        assertEquals(View.VISIBLE, video.danmuToggleButton.getVisibility());
        video.danmuToggleButton.performClick();
        // The danmu toggle opens a popup whose first child is a preset phrase; clicking it appends
        // the phrase to danmakuResource after "first".
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView phrase = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        phrase.performClick();
        JSONArray danmu = TGADRewardConfig.getInstance().currentLinear.getJSONArray("danmakuResource");
        assertEquals(2, danmu.length());
        assertEquals(phrase.getText().toString(), danmu.getJSONObject(1).getString("m"));
        // Quotes and a backslash must be stored in the creative's JSON and read back unchanged, at
        // index 2 after the phrase.
        video.danmuView.addItem("say \"hi\"\\");
        assertEquals("say \"hi\"\\", TGADRewardConfig.getInstance().currentLinear.getJSONArray("danmakuResource")
                .getJSONObject(2).getString("m"));
    }
}
