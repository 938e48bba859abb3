package com.pelnotra.tgsdklib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app's side of the SDK: an activity, the stand-in ad server, listeners that record each
 * callback, and the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /** Not plain ASCII, so that the request body must carry UTF-8. */
    protected static final String APP_ID = "应用-42";
    /**
     * Passed to TGADSDK.initialize together with APP_ID.
     */
    protected static final String TGID = "tg-7";

    /**
     * Written from whichever thread calls a listener and read by the polling in await, hence a
     * copy-on-write list.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected AdServerStub server;
    protected Activity host;
    protected File media;

    @Before
    public void setUpHost() throws Exception {
        // The SDK keeps its state in static singletons: each test starts from a new SDK.
        String[][] singletons = {
                {"com.pelnotra.tgsdklib.TGADSDK", "instance"}, {"com.pelnotra.tgsdklib.TGADSDK", "rewardVideo"},
                {"com.pelnotra.tgsdklib.TGADConfig", "instance"}, {"com.pelnotra.tgsdklib.reward.TGADRewardConfig", "instance"},
                {"com.pelnotra.tgsdklib.reward.TGADRewardVideo", "instance"},
                {"com.pelnotra.tgsdklib.interstitial.InterstitialManager", "instance"}, {"com.pelnotra.tgsdklib.interstitial.InterstitialState", "instance"},
                {"com.pelnotra.tgsdklib.banner.TGADBanner", "instance"}, {"com.pelnotra.tgsdklib.request.DownloadUtil", "downloadUtil"},
                {"com.pelnotra.tgsdklib.utils.AaidProvider", "instance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        media = Files.createTempDirectory("media").toFile();
        // The path is relative to the working directory, so tests must run from the project root.
        Files.copy(Paths.get("001_tgsdklib/src/main/assets/tg_cta.png"), new File(media, "ad.png").toPath());
        Files.write(new File(media, "ad.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The host is built only after the reset, so it never sees the previous test's SDK.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in with this inventory and initializes the SDK against it, as a host app does. */
    protected void startSdk(String inventory) throws Exception {
        // Port 0 takes any free port; URLs are built from server.base().
        server = new AdServerStub(new JSONObject(inventory), media).start(0);
        TGADSDK.initialize(host, APP_ID, server.base() + "/ad", TGID);
    }

    /** A listener of the given type that records each call as name(argument). */
    protected <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString run on the test case and are
            // not recorded.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // Only the first argument is kept: dataError("x") is recorded as "dataError(x)", and a
            // call without arguments as its bare name.
            calls.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
            return null;
        }));
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, Duration.ofMillis(100), condition);
    }

    /** The same, moving the clock on by step each time. */
    protected void await(String what, Duration step, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds: 100 s of looper time at the default step, 1000 minutes at one
        // minute.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            // Real time also passes, so the server and download threads can make progress between
            // checks.
            Thread.sleep(10);
        }
        // The failure message lists the callbacks and server lines seen so far.
        fail("timed out waiting for " + what + "; calls " + calls + "; server " + server.lines());
    }

    protected long requestCount(String line) {
        // A prefix match, so "POST" counts every POST whatever its path.
        return server.lines().stream().filter(l -> l.startsWith(line)).count();
    }
}
