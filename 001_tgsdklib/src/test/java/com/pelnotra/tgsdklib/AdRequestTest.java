package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;

import com.pelnotra.tgsdklib.utils.SignUtil;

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
        assertEquals(SignUtil.sign(app.getString("appid") + app.getString("channelid") + app.getString("bundle")
                + app.getString("name") + app.getString("appv") + device.getString("starttime")
                + device.getString("time")), body.getString("token"));
    }
}
