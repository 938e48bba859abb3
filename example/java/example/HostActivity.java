package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.TGADBannerListener;
import com.pelnotra.tgsdklib.TGADInterstitialListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.pelnotra.tgsdklib.banner.TGADBanner;

import java.lang.reflect.Proxy;

/**
 * A host app's screen: it initializes the SDK against the ad server named by the "bestSite" extra,
 * preloads a reward video and an interstitial, shows each once it can, and carries a banner.
 */
public class HostActivity extends Activity {

    private boolean videoShown;
    private boolean interstitialShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra gives null when the intent has no "bestSite" extra.
        TGADSDK.initialize(this, "example-app", getIntent().getStringExtra("bestSite"), "example-tgid");
        TGADSDK.setDebug(true);
        TGADSDK sdk = TGADSDK.sharedInstance();
        // These values reach the ad request; the ad server logs them as gdpr and agerestricted.
        sdk.setUserGDPRConsentStatus("1");
        sdk.setIsAgeRestrictedUser("0");

        sdk.preloadVideoAD(this, printing(TGADSDKListener.class, "reward video", () -> {
            // The flag makes each adDidLoad after the first do nothing, so the video is shown at
            // most once.
            if (!videoShown && sdk.couldShowVideoAD(this)) {
                videoShown = true;
                sdk.showVideoAD(this);
            }
        }));
        sdk.preloadInterstitial(this, printing(TGADInterstitialListener.class, "interstitial", () -> {
            // Shown at most once, for the same reason as the video.
            if (!interstitialShown && sdk.couldShowInterstitialAD(this)) {
                interstitialShown = true;
                sdk.showInterstitialAD(this);
            }
        }));

        FrameLayout layout = new FrameLayout(this);
        TGADBanner banner = TGADBanner.getInstance(this).setAdSize(320, 50).setInterval(30)
                .setBannerListener(printing(TGADBannerListener.class, "banner", null)).loadAd();
        layout.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150));
        setContentView(layout);
    }

    /**
     * A listener that prints every callback. After adDidLoad it runs onLoaded once the callback has
     * returned: the SDK stores the loaded video's path after calling adDidLoad.
     */
    private static <T> T printing(Class<T> type, String ad, Runnable onLoaded) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Calls to Object's methods are not printed. equals compares by identity and hashCode
            // gives the identity hash, so the proxy can be stored in sets and maps.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            // Only the first argument is printed.
            System.out.println("[" + ad + "] " + method.getName() + (args == null ? "" : "(" + args[0] + ")"));
            if (onLoaded != null && method.getName().equals("adDidLoad")) {
                // The task is posted to the main looper, so under Robolectric it runs only when
                // the test next idles that looper.
                new Handler(Looper.getMainLooper()).post(onLoaded);
            }
            // Every listener method, Object's aside, is answered with null.
            return null;
        }));
    }
}
