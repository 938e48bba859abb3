/*
 * Robolectric tests of interstitial ads: preloading from the local server; image, HTML and static
 * creatives shown in a dialog; clicks, closing and their tracking; a list of creatives used in
 * turn without a new request; the touch area and fitting to the screen; and retries after failed
 * or empty replies. Replies are served for adtype 1. The view checks read the dialog's content
 * view, whose children the tests treat as the creative, the click area and the close button.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.utils.ScreenHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends SdkTestCase {

    private static String inventory(String resource) {
        // The resource fragment is placed just before clickThrough, so a non-empty fragment must
        // end in a comma; each tracking list points at its own /track path so it can be counted.
        return "{\"1\":{\"creatives\":[{\"companion\":{" + resource
                + "\"clickThrough\":\"http://advertiser.example/inter\",\"clickTracking\":[\"{base}/track/iclick\"],"
                + "\"trackingEvents\":{\"start\":[\"{base}/track/istart\"],\"close\":[\"{base}/track/iclose\"]}}}]}}";
    }

    private void preload(String resource) throws Exception {
        startSdk(inventory(resource));
        TGADSDK.sharedInstance().preloadInterstitial(host, recorder(TGADInterstitialListener.class));
    }

    private void preloadList(String... creatives) throws Exception {
        // These creatives carry only what each test needs, with no click or close tracking.
        startSdk("{\"1\":{\"creatives\":[" + String.join(",", creatives) + "]}}");
        TGADSDK.sharedInstance().preloadInterstitial(host, recorder(TGADInterstitialListener.class));
    }

    /** The InterstitialView of the dialog on screen. */
    private ViewGroup shownView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.content holds the dialog's layout, and its first child is the interstitial
        // view.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imageInterstitialShowsAndIsClickedAndClosed() throws Exception {
        preload("\"ImageResource\":\"{base}/media/ad.png\",");
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        // The download starts only after the request reply, so preloadSuccess comes before
        // adWillLoad.
        assertTrue(calls.indexOf("preloadSuccess") < calls.indexOf("adWillLoad"));
        assertTrue(TGADSDK.sharedInstance().couldShowInterstitialAD(host));

        TGADSDK.sharedInstance().showInterstitialAD(host);
        assertTrue(calls.contains("adWillShow"));
        ViewGroup view = shownView();
        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());

        // Child 1 is the click area: it reports webDidClick and opens the clickThrough URL.
        view.getChildAt(1).performClick();
        assertTrue(calls.contains("webDidClick"));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://advertiser.example/inter", open.getDataString());

        // Child 2 closes the ad: the dialog is hidden at once, while adDidClosed and the close
        // ping arrive later.
        view.getChildAt(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        await("adDidClosed", () -> calls.contains("adDidClosed"));
        await("start, click and close tracking", () -> requestCount("GET /track/istart") == 1
                && requestCount("GET /track/iclick") == 1 && requestCount("GET /track/iclose") == 1);
    }

    @Test
    public void htmlInterstitialIsReadyWithoutDownloadAndShowsInWebView() throws Exception {
        preload("\"HTMLResource\":\"{base}/page.html\",");
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        // An HTML resource is loaded by URL in a WebView, so no download runs and adWillLoad is
        // never reported.
        assertFalse(calls.contains("adWillLoad"));
        TGADSDK.sharedInstance().showInterstitialAD(host);
        WebView page = (WebView) shownView().getChildAt(0);
        assertEquals(server.base() + "/page.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theNextCreativeLoadsAfterAShowAndTracksItsOwnLoad() throws Exception {
        String first = "{\"companion\":{\"HTMLResource\":\"{base}/one.html\",\"trackingEvents\":{\"loadSuccess\":[\"{base}/track/load1\"]}}}";
        String second = "{\"companion\":{\"HTMLResource\":\"{base}/two.html\",\"trackingEvents\":{\"loadSuccess\":[\"{base}/track/load2\"]}}}";
        preloadList(first, second);
        // The first creative's loadSuccess ping shows that it has loaded.
        await("the first load's tracking", () -> requestCount("GET /track/load1") == 1);
        TGADSDK.sharedInstance().showInterstitialAD(host);
        // Showing the first creative starts loading the second from the same reply, and only one
        // POST is sent.
        await("the second load's tracking", () -> requestCount("GET /track/load2") == 1);
        assertEquals(1, requestCount("POST"));
        ShadowDialog.getLatestDialog().dismiss();
        TGADSDK.sharedInstance().showInterstitialAD(host);
        WebView page = (WebView) shownView().getChildAt(0);
        assertEquals(server.base() + "/two.html", shadowOf(page).getLastLoadedUrl());
        // The first creative's load is not tracked a second time.
        assertEquals(1, requestCount("GET /track/load1"));
    }

    @Test
    public void eachCreativeShowsInAViewOfItsOwnKindWhateverComesNext() throws Exception {
        String image = "{\"companion\":{\"ImageResource\":\"{base}/media/ad.png\"}}";
        String page = "{\"companion\":{\"HTMLResource\":\"{base}/page.html\"}}";
        preloadList(image, page);
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        TGADSDK.sharedInstance().showInterstitialAD(host);
        assertNotNull(((ImageView) shownView().getChildAt(0)).getDrawable());
        ShadowDialog.getLatestDialog().dismiss();
        TGADSDK.sharedInstance().showInterstitialAD(host);
        WebView shown = (WebView) shownView().getChildAt(0);
        assertEquals(server.base() + "/page.html", shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void theBottomThirdTouchAreaTakesAThirdOfTheAd() throws Exception {
        preload("\"StaticResource\":\"<b>ad</b>\",\"touchArea\":\"3\",");
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        TGADSDK.sharedInstance().showInterstitialAD(host);
        // Idling lets layout run, so the views get their heights.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup view = shownView();
        assertTrue(view.getHeight() > 0);
        // With touchArea "3", child 1 must be a third of the view's height, using integer
        // division; for example, a 1000-pixel view gives a 333-pixel area.
        assertEquals(view.getHeight() / 3, view.getChildAt(1).getHeight());
    }

    @Test
    public void failedRequestsEndInDataErrorAndALaterPreloadAsksAgain() throws Exception {
        startSdk("{}");
        TGADSDK.sharedInstance().preloadInterstitial(host, recorder(TGADInterstitialListener.class));
        await("dataError", Duration.ofMinutes(1), () -> calls.contains("dataError(no ad for adtype 1)"));
        // One request plus six retries come before dataError.
        assertEquals(7, requestCount("POST"));
        TGADSDK.sharedInstance().preloadInterstitial(host, recorder(TGADInterstitialListener.class));
        await("a new request", () -> requestCount("POST") == 8);
    }

    @Test
    public void showingBeforeAnAdIsReadyReportsDataError() throws Exception {
        preload("\"HTMLResource\":\"{base}/page.html\",");
        // Shown right after preloading, before any reply has been handled, so the only callback is
        // the dataError.
        TGADSDK.sharedInstance().showInterstitialAD(host);
        assertEquals("[dataError(Could show return false)]", calls.toString());
    }

    @Test
    public void anAdLargerThanTheScreenIsFittedKeepingItsRatio() throws Exception {
        ScreenHelper screen = new ScreenHelper(host);
        int w = screen.getWidth();
        int h = screen.getHeight();
        preload("\"StaticResource\":\"<b>ad</b>\",\"width\":\"" + 4 * w + "\",\"height\":\"" + 2 * h + "\",");
        await("adDidLoad", () -> calls.contains("adDidLoad"));
        TGADSDK.sharedInstance().showInterstitialAD(host);
        WindowManager.LayoutParams size = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(w, size.width);
        assertEquals(2 * h / 4, size.height);
    }

    @Test
    public void aCreativeWithoutResourceIsAFailureAndIsRequestedAgain() throws Exception {
        // An empty fragment leaves the companion with no resource, so the request succeeds but
        // nothing can be shown.
        preload("");
        await("preloadSuccess", () -> calls.contains("preloadSuccess"));
        assertFalse(TGADSDK.sharedInstance().couldShowInterstitialAD(host));
        // A minute of looper time, the first retry wait, brings a second POST; no load ever
        // succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await("the retry's request", () -> requestCount("POST") == 2);
        assertFalse(calls.contains("adDidLoad"));
    }
}
