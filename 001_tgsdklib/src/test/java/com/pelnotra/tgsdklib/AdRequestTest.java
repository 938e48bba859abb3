/*
 * Robolectric tests of the ad request path, run against the local server from SdkTestCase. They
 * check what a request body carries, the retry schedule after failures, one-time tracking pings,
 * and that XML replies parse into the same creatives as JSON replies. The argument to startSdk
 * maps an adtype to the reply or replies the server gives. calls collects the callback strings
 * that the recorder sees.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnotra.tgsdklib.request.AdPreloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.ResponseParser;
import com.pelnotra.tgsdklib.utils.SignUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class AdRequestTest extends SdkTestCase {

    @Test
    public void initializeAndConsentReachEveryAdRequest() throws Exception {
        startSdk("{}");
        TGADSDK.setDebug(true);
        TGADSDK.sharedInstance().setUserGDPRConsentStatus("1");
        TGADSDK.sharedInstance().setIsAgeRestrictedUser("0");
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        await("an ad request", () -> server.requests().size() == 1);

        JSONObject body = server.requests().get(0);
        JSONObject app = body.getJSONObject("app");
        JSONObject device = body.getJSONObject("device");
        assertEquals("0", body.getString("adtype"));
        assertEquals("json", body.getString("type"));
        assertEquals(APP_ID, app.getString("appid"));
        assertEquals(TGID, body.getJSONObject("user").getString("tgid"));
        assertEquals("1", body.getString("gdpr"));
        assertEquals("0", body.getString("agerestricted"));
        assertEquals(host.getPackageName(), app.getString("bundle"));
        // The token must be the MD5 of these seven fields joined with no separator, in exactly
        // this order; reordering any field changes the token.
        assertEquals(SignUtil.sign(app.getString("appid") + app.getString("channelid") + app.getString("bundle")
                + app.getString("name") + app.getString("appv") + device.getString("starttime")
                + device.getString("time")), body.getString("token"));
    }

    @Test
    public void anErrorReplyIsRetriedThenReportedAsDataError() throws Exception {
        startSdk("{}");
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        // Retries wait 1, 2, 5, 10, 10 and 10 minutes; the seventh failure is reported.
        await("dataError", Duration.ofMinutes(1), () -> !calls.isEmpty());
        // Seven requests in all: the first, plus one after each wait listed above.
        assertEquals(7, server.requests().size());
        assertEquals("[dataError(no ad for adtype 0)]", calls.toString());
        // Thirty more minutes of looper time bring no further request, so no retry is still
        // pending once the error is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(7, server.requests().size());
        // The retries are over, so the host's next preload asks again.
        TGADSDK.sharedInstance().preloadVideoAD(host, recorder(TGADSDKListener.class));
        // The eighth request shows that a new preload after the report starts a fresh request.
        await("a new request", () -> server.requests().size() == 8);
    }

    @Test
    public void trackingUrlsArePingedOnce() throws Exception {
        startSdk("{}");
        AdPreloader.preloadAll(new JSONArray().put(server.base() + "/track/a").put(server.base() + "/track/b"));
        await("both pings", () -> requestCount("GET /track/a") == 1 && requestCount("GET /track/b") == 1);
        // Five more seconds of looper time must not repeat a ping, leaving two GETs in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, requestCount("GET"));
    }

    /**
     * {base} is replaced with the server address before comparing. The markup and ampersand in the
     * companion, and the nested arrays of objects and strings, must come through the XML form
     * unchanged.
     */
    private static String creative(int n) {
        return "{\"expirationTime\":\"99\",\"linear\":{\"mediaFile\":\"{base}/media/" + n + ".mp4\","
                + "\"danmakuResource\":[{\"m\":\"hi\",\"p\":\"0,0,0,ffffff,0\"}],"
                + "\"trackingEvents\":{\"start\":[\"{base}/s/" + n + "\",\"{base}/s2/" + n + "\"]}},"
                + "\"companion\":{\"StaticResource\":\"<b>card & more</b>\"}}";
    }

    @Test
    public void xmlRepliesGiveTheSameCreativesAsJson() throws Exception {
        String one = "{\"creatives\":[" + creative(1) + "]}";
        String several = "{\"creatives\":[" + creative(1) + "," + creative(2) + "," + creative(3) + "]}";
        // adtype 0 serves these two replies in turn. The one-creative reply checks that a list of
        // one stays a list, which TagParser keeps only for an element whose children are all
        // <item>.
        startSdk("{\"0\":[" + one + "," + several + "]}");
        // With json off, requests ask the server for XML; the "type" check after the loop confirms
        // it.
        TGADConfig.sharedInstance().json = false;
        List<JSONObject> replies = new ArrayList<>();
        AdPreloader preloader = new AdPreloader(host, new TGADRequestListener() {
            @Override
            public void onPreloadSuccess(JSONObject reply) {
                replies.add(reply);
            }

            @Override
            public void onPreloadFailure(String msg) {
                calls.add(msg);
            }
        });
        for (String expected : new String[]{one, several}) {
            // Cleared each round so that await waits for this request's reply and not the previous
            // one.
            replies.clear();
            preloader.loadAd("0");
            await("a reply", () -> !replies.isEmpty());
            JSONObject json = new JSONObject(expected.replace("{base}", server.base()));
            // The two are compared through canonical because TagParser groups children in a
            // HashMap, so key order in an XML reply can differ from the JSON text.
            assertEquals(canonical(json.get("creatives")), canonical(replies.get(0).get("creatives")));
        }
        assertEquals("xml", server.requests().get(0).getString("type"));
        // Text that is not XML gives an object with a non-empty "error" field instead of throwing.
        assertFalse(ResponseParser.parseJson("no reply").optString("error").isEmpty());
    }

    /** JSON text with object keys sorted, so that key order does not count. */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            // Keys pass through a TreeMap so they come out sorted, while array items keep their
            // order. Leaves become String.valueOf, so the string "99" and the number 99 compare
            // equal.
            TreeMap<String, String> sorted = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, canonical(((JSONObject) value).get(key)));
            }
            return sorted.toString();
        }
        if (value instanceof JSONArray) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                items.add(canonical(((JSONArray) value).get(i)));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }
}
