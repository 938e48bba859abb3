/*
 * Runs HostActivity once under Robolectric against AdServerStub serving example/inventory.json and
 * the example/media folder, acting as the user. The loop advances the main looper and sleeps so
 * server threads can answer. It closes the interstitial when its dialog shows, builds each
 * activity the current screen starts, plays the video to its end and closes the end card. It stops
 * once both are closed or after 600 steps, then prints what was closed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.video.VideoPlayerView;

import adserver.AdServerStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host for the example: Robolectric runs HostActivity against the stand-in ad server, plays
 * the video to its end and closes the end card and the interstitial, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        JSONObject inventory = new JSONObject(new String(Files.readAllBytes(Paths.get("example/inventory.json")), "UTF-8"));
        AdServerStub server = new AdServerStub(inventory, new File("example/media")).start(0);
        // HostActivity reads "bestSite" as the ad server address it passes to TGADSDK.initialize.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("bestSite", server.base() + "/ad");
        Activity screen = Robolectric.buildActivity(HostActivity.class, start).setup().get();
        boolean interstitialClosed = false;
        boolean endCardClosed = false;
        // 600 steps of 100 ms give at most 60 s of looper time. The 10 ms sleep each step gives
        // downloads and pings real time to finish.
        for (int step = 0; step < 600 && !(interstitialClosed && endCardClosed); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!interstitialClosed && dialog != null && dialog.isShowing()) {
                System.out.println("[host] interstitial dialog shown; pressing its close button");
                // Child 2 of the dialog's root is pressed as its close button; a change in that
                // layout's order would press something else.
                ViewGroup view = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                view.getChildAt(2).performClick();
                interstitialClosed = true;
            }
            // Only Intents started by the current screen are checked, and screen moves to each new
            // activity, so the end card is found on the video screen.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            System.out.println("[host] screen started: " + next.getComponent().getShortClassName());
            if (next.getComponent().getClassName().equals(TGVideoActivity.class.getName())) {
                screen = Robolectric.buildActivity(TGVideoActivity.class, next).setup().get();
                ViewGroup frame = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                final VideoPlayerView player = (VideoPlayerView) frame.getChildAt(0);
                shadowOf(player).setDuration(3000);
                // The shadow player does not advance on its own: it reaches its last frame after 3 s.
                player.postDelayed(() -> player.seekTo(3000), 3000);
                System.out.println("[host] the video plays for 3 s");
            } else if (next.getComponent().getClassName().equals(TGWebActivity.class.getName())) {
                screen = Robolectric.buildActivity(TGWebActivity.class, next).setup().get();
                System.out.println("[host] end card shown; pressing its close button");
                ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
                endCardClosed = true;
            }
        }
        // Final looper time and sleep let the close callbacks and their pings reach the server
        // before it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        server.stop();
        System.out.println("[host] done: reward video " + (endCardClosed ? "closed" : "NOT closed")
                + ", interstitial " + (interstitialClosed ? "closed" : "NOT closed"));
    }
}
