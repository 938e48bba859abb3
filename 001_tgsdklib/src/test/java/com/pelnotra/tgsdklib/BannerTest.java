/*
 * Robolectric tests of the banner view. They cover image and HTML banners shown in turn at each
 * interval, a click opening the advertiser URL, impression and click tracking, failed image and ad
 * requests, a banner built by its constructor, and expired ads leaving the queue. Each test serves
 * adtype 3 replies from the local server, moves time forward by advancing the main looper, and
 * reads the banner's private queue through reflection.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.banner.BannerAd;
import com.pelnotra.tgsdklib.banner.TGADBanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

public class BannerTest extends SdkTestCase {

    /**
     * One hour after the class loads, in seconds, so ads given this expiration stay unexpired
     * while the tests run.
     */
    private static final long LATER = System.currentTimeMillis() / 1000 + 3600;

    /** Keeps the WebViews that get a client, so a test can finish their page load. */
    @Implements(WebView.class)
    public static class CapturingWebView extends ShadowWebView {
        /**
         * Static and shared across tests, so a test that uses it clears it first.
         */
        static final List<WebView> created = new ArrayList<>();

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // realView is the WebView behind this shadow; recording it lets a test reach the
            // banner's page and call its client.
            created.add((WebView) realView);
        }
    }

    /**
     * Builds one banner reply whose tracking URLs end in <id>-imp and <id>-click, so each ad's
     * pings can be counted separately; the click URL ends in the id.
     */
    private static String ad(String id, long expiration, String creative) {
        return "{\"ad\":{\"adid\":\"" + id + "\",\"click_through_url\":\"http://advertiser.example/" + id + "\","
                + "\"expiration_time\":" + expiration + ",\"tracking_events\":{\"impression\":[\"{base}/track/" + id
                + "-imp\"],\"click\":[\"{base}/track/" + id + "-click\"]},\"creatives\":{" + creative + "}}}";
    }

    private static String image(String id, long expiration) {
        return ad(id, expiration, "\"image\":{\"master\":{\"url\":\"{base}/media/ad.png\"}}");
    }

    private TGADBanner loadBanner(String... replies) throws Exception {
        // All replies go to adtype 3 as one list; the banner asks for a 320 by 50 ad with an
        // interval of 30, which rotate matches in seconds.
        startSdk("{\"3\":[" + String.join(",", replies) + "]}");
        TGADBanner banner = TGADBanner.getInstance(host).setAdSize(320, 50).setInterval(30)
                .setBannerListener(recorder(TGADBannerListener.class)).loadAd();
        host.setContentView(banner);
        return banner;
    }

    @SuppressWarnings("unchecked")
    private static List<BannerAd> queue(TGADBanner banner) {
        try {
            Field field = TGADBanner.class.getDeclaredField("bannerList");
            field.setAccessible(true);
            // Copied so the snapshot does not change as the banner adds or drops ads; if the field
            // is renamed, the test fails with an AssertionError.
            return new ArrayList<>((List<BannerAd>) field.get(banner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void rotate() {
        // Thirty seconds of looper time is one banner interval, so one rotation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void imageBannerShowsRotatesAndOpensItsClick() throws Exception {
        // Robolectric's package manager has no activity for an http VIEW intent by default, so a
        // browser activity is registered to receive the click.
        ShadowPackageManager packages = shadowOf(host.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, http);

        TGADBanner banner = loadBanner(image("b1", LATER), image("b2", LATER));
        await("onShow", () -> calls.contains("onShow"));
        JSONObject request = server.requests().get(0);
        // The request carries adtype 3 and the size set in loadBanner.
        assertEquals("3", request.getString("adtype"));
        assertEquals(320, request.getInt("adw"));
        assertEquals(50, request.getInt("adh"));
        ImageView first = (ImageView) banner.getChildAt(0);
        assertNotNull(first.getDrawable());
        // Waits until the second ad sits in the queue, so the rotation has something to show.
        await("the next ad in the queue", () -> !queue(banner).isEmpty());

        rotate();
        // A rotation replaces the shown view rather than adding one beside it.
        assertEquals(1, banner.getChildCount());
        ImageView second = (ImageView) banner.getChildAt(0);
        assertNotSame(first, second);
        second.performClick();
        assertTrue(calls.contains("onClicked"));
        // The click opens b2, the ad now on screen, not the first one.
        assertEquals("http://advertiser.example/b2", shadowOf(host).getNextStartedActivity().getDataString());
        await("impressions and click tracking", () -> requestCount("GET /track/b1-imp") == 1
                && requestCount("GET /track/b2-imp") == 1 && requestCount("GET /track/b2-click") == 1);
    }

    @Test
    public void aRotationWithoutANewAdKeepsTheShownOne() throws Exception {
        String missingImage = ad("gone", LATER, "\"image\":{\"master\":{\"url\":\"{base}/media/gone.png\"}}");
        TGADBanner banner = loadBanner(image("b1", LATER), missingImage);
        await("onShow", () -> calls.contains("onShow"));
        ImageView shown = (ImageView) banner.getChildAt(0);
        // The image request for this ad is expected to fail with a 404, and the failure is
        // reported to the listener.
        await("the next ad's failure", () -> calls.contains("onBannerLoadFailed(Image request failed: 404)"));
        // The failed ad never enters the queue, so the rotation below has no new ad.
        assertTrue(queue(banner).isEmpty());
        rotate();
        assertEquals(1, banner.getChildCount());
        // The same view object stays, so nothing is removed when no ad is ready.
        assertEquals(shown, banner.getChildAt(0));
    }

    @Test
    public void aBannerBuiltByItsConstructorLoadsItsOwnAds() throws Exception {
        // A single reply object, not a list, is given for adtype 3.
        startSdk("{\"3\":" + image("b1", LATER) + "}");
        // As a layout inflates it: no getInstance.
        TGADBanner banner = new TGADBanner(host).setAdSize(320, 50).setInterval(30)
                .setBannerListener(recorder(TGADBannerListener.class)).loadAd();
        host.setContentView(banner);
        await("onShow", () -> calls.contains("onShow"));
        // A banner built by its constructor shows its image without any getInstance call.
        assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
    }

    @Test
    @Config(shadows = CapturingWebView.class)
    public void htmlBannerShowsOncePageHasFinished() throws Exception {
        CapturingWebView.created.clear();
        TGADBanner banner = loadBanner(ad("h1", LATER, "\"html\":{\"source\":\"<b>banner</b>\"}"));
        // Robolectric loads no page, so the test waits for the WebView and then finishes its load
        // by calling the client directly.
        await("the banner's WebView", () -> !CapturingWebView.created.isEmpty());
        WebView page = CapturingWebView.created.get(0);
        // Nothing is attached before the page has finished.
        assertEquals(0, banner.getChildCount());
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertTrue(calls.contains("onShow"));
        assertEquals(page, banner.getChildAt(0));
    }

    @Test
    public void aFailedRequestIsReported() throws Exception {
        loadBanner();
        // With no replies for adtype 3, the listener gets this failure text.
        await("onBannerLoadFailed", () -> calls.contains("onBannerLoadFailed(no ad for adtype 3)"));
    }

    @Test
    public void expiredAdsLeaveTheQueue() throws Exception {
        // An expiration of 1 is one second after the Unix epoch, long in the past.
        TGADBanner banner = loadBanner(image("live", LATER), image("old", 1));
        await("the expired ad in the queue", () -> queue(banner).size() == 1);
        rotate();
        await("a new live ad in the queue", () -> queue(banner).size() == 2);
        // With the server stopped, no new ad can arrive, so the queue after the next rotation
        // holds only what is left once expired ads are dropped.
        server.stop();
        rotate();
        List<BannerAd> left = queue(banner);
        assertEquals(1, left.size());
        // Only the live ad remains; the expired one was dropped rather than kept.
        assertEquals("live", left.get(0).adId);
    }
}
