/*
 * Builds an ad request body from the held Activity and posts it to the configured site on a shared
 * worker pool. The success or failure reply is passed on to the caller's listener on the UI
 * thread. A separate static path sends tracking URLs as GETs through the shared OkHttp client and
 * ignores the replies. The pool is static, so every AdPreloader shares it, and each instance
 * serves one listener for all of its requests.
 */
package com.pelnotra.tgsdklib.request;

import android.app.Activity;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.AdRequestBuilder;
import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends ad requests to bestSite off the main thread and hands the reply to the listener on the UI
 * thread; also fires tracking URLs.
 */
public class AdPreloader {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so overlapping
     * loads do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Weak reference so a pending request does not keep the Activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final TGADRequestListener listener;
    private final RequestService requestService = new PostRequester();

    public AdPreloader(Activity activity, TGADRequestListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public void loadAd(String posType) {
        // Zero width and height are sent when the caller gives no ad size.
        loadAdWithOptions(posType, 0, 0);
    }

    /**
     * The body is built on the calling thread; the post runs on a worker thread.
     */
    public void loadAdWithOptions(String posType, int w, int h) {
        // The body and the site are both read here, on the caller's thread, so a config change
        // made after this call does not reach a request already handed to the pool.
        final JSONObject params = AdRequestBuilder.buildAdParams(activityRef.get(), posType, w, h);
        final String url = TGADConfig.sharedInstance().bestSite;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // postJson calls this inner listener on the worker thread, and each callback
                // re-posts to the UI thread, so the caller's listener runs on the UI thread in
                // both cases.
                requestService.postJson(url, params, new TGADRequestListener() {
                    @Override
                    public void onPreloadSuccess(final JSONObject response) {
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPreloadSuccess(response);
                            }
                        });
                    }

                    @Override
                    public void onPreloadFailure(final String msg) {
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPreloadFailure(msg);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sends one GET to each URL of the array; replies are ignored.
     */
    public static void preloadAll(JSONArray urls) {
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i);
            // optString gives "" for a missing or non-string entry, so such entries are skipped
            // along with empty ones.
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            try {
                // enqueue runs the call on OkHttp's dispatcher, so this loop returns without
                // waiting for any reply.
                TGADUtil.getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        TGADUtil.warning("tracking failed: " + call.request().url());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The body is not read, but closing it frees the connection.
                        response.close();
                    }
                });
            } catch (IllegalArgumentException e) {
                // Request.Builder.url throws IllegalArgumentException for a malformed URL; it is
                // logged and the rest of the array is still sent.
                TGADUtil.warning("bad tracking url: " + url);
            }
        }
    }
}
