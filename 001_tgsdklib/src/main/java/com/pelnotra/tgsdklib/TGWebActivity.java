/*
 * Shows a reward ad's companion page full-screen in landscape. A WebView loads the companion's
 * HTMLResource URL or inline StaticResource, and a transparent view laid over it turns any tap
 * into a click that opens the app store link or the clickThrough URL. Close and replay buttons,
 * drawn from asset images, sit above that layer. The close button and a missing companion report
 * back to TGADRewardVideo through webClosed, and data failures through webError and WEBLOADFAIL
 * tracking. The companion data comes from the TGADRewardConfig singleton, not the intent, so it
 * must be set there before launch.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.DensityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * web activity
 */
public class TGWebActivity extends Activity {

    /**
     * Null when its asset could not be loaded; the listener setup skips a null button.
     */
    private Button replayButton = null;
    /**
     * Null when the close image could not be loaded; onBackPressed then lets the back key close
     * the page.
     */
    private Button closeButton = null;
    /**
     * Taken from the "playtype" extra; only "reward" triggers any reporting or closing.
     */
    private String playType;
    /**
     * Companion data read from the singleton; null means there is nothing to show.
     */
    private JSONObject companionJson;

    /**
     * Always launches in reward mode, with no transition animation.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, TGWebActivity.class);
        intent.putExtra("playtype", "reward");
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape is forced whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final AssetManager assetManager = getAssets();
        FrameLayout frameLayout = new FrameLayout(this);
        WebView webView = new WebView(this);
        Intent intent = getIntent();
        playType = intent.getStringExtra("playtype");
        // Any other play type calls finish(), but onCreate keeps running with companionJson null.
        // The later steps report or close only for "reward", so such a page simply ends.
        if ("reward".equalsIgnoreCase(playType)) {
            companionJson = TGADRewardConfig.getInstance().currentCompanion;
        } else {
            finish();
        }
        webView.setWebViewClient(new WebViewClient() {
            // Sends WEBLOADSUCCESS once a page finishes. WebView calls this once per loaded page,
            // so redirects or navigation inside the creative can send it more than once.
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                //加载成功
                if (null != companionJson && "reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().sendTracking(TrackingEvent.WEBLOADSUCCESS);
                }
            }

            // Load and HTTP errors get only default handling and send no tracking; WEBLOADFAIL
            // comes solely from the data checks at the end of onCreate.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);

            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }
        });
        frameLayout.addView(webView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // This transparent view covers the whole WebView and takes every tap, so the page gets no
        // touches and all clicks go through the listener below. It is added before the buttons so
        // they sit above it and still receive their own taps.
        View clickView = new View(this);
        frameLayout.addView(clickView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        try {
            closeButton = new Button(this);
            // A missing or unreadable asset leaves closeButton null, and no close button is shown.
            InputStream inputStream = assetManager.open("tg_close.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),bitmap);
            // Below API 16 setBackground is not called, so the button is added without its image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(bitmapDrawable);
            }

            // A 31 dp square placed 10 dp from the top-left corner, with DensityUtil converting dp
            // to pixels for this screen.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31.0F), DensityUtil.dip2px(this, 31.0F));
            layoutParams.leftMargin = DensityUtil.dip2px(this, 10.0F);
            layoutParams.topMargin = DensityUtil.dip2px(this, 10.0F);
            frameLayout.addView(closeButton, layoutParams);
        } catch (IOException e) {
            closeButton = null;
        } catch (Exception exception){
            closeButton = null;
        }

        try {
            replayButton = new Button(this);
            InputStream inputStream = assetManager.open("tg_play_again.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                replayButton.setBackground(bitmapDrawable);
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31.0F), DensityUtil.dip2px(this, 31.0F));
            // Gravity END puts the replay button at the top-right, across from the close button.
            layoutParams.gravity = Gravity.END;
            layoutParams.rightMargin = DensityUtil.dip2px(this, 10.0F);
            layoutParams.topMargin = DensityUtil.dip2px(this, 10.0F);
            frameLayout.addView(replayButton, layoutParams);
        } catch (IOException e) {
            replayButton = null;
        } catch (Exception exception){
            replayButton = null;
        }

        // Keeps the screen on while the page is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // All settings are applied inside one try, so if any call throws, the remaining settings
        // are skipped silently.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 on, lets HTTP resources load inside an HTTPS page.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setUseWideViewPort(true);

            // The application cache goes under the app's files directory in "cache/", capped at 20
            // MB (1024*1024*20 = 20,971,520 bytes). LOAD_CACHE_ELSE_NETWORK serves cached copies
            // even when expired and fetches only what is not cached.
            String cacheDirPath = getFilesDir().getAbsolutePath() + "/cache/";
            webView.getSettings().setAppCachePath(cacheDirPath);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }
        // Downloads are handed to whichever app handles ACTION_VIEW for the URL. If none does, the
        // error is only logged and the page stays.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentlength) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        if (null != companionJson) {
            companionJson.optJSONArray("clickTracking");
        }

        //点击监听
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is reported before the null check, so it counts even when there is no
                // companion to open.
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().webClick();
                }
                if (null == companionJson) {
                    return;
                }
                // 优先跳转 appStore
                boolean openApp = false;
                // The app store link wins when the advertised app is marked installed and the link
                // is non-empty. openApp is set only after startActivity returns, so a launch that
                // throws falls back to clickThrough.
                try{
                    String appStoreClickThrough = companionJson.optString("appStoreClickThrough");
                    if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreClickThrough)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(appStoreClickThrough));
                        startActivity(intent);
                        openApp = true;
                    }
                } catch (Exception ex) {
                }

                if (openApp) return;

                try {
                    // clickThrough is stored URL-encoded; for example, "%3A%2F%2F" decodes to
                    // "://". It is opened only if it contains "http", and any decoding or launch
                    // failure is ignored.
                    String clickThrough = URLDecoder.decode(companionJson.optString("clickThrough"), "utf-8");
                    if (!TextUtils.isEmpty(clickThrough) && clickThrough.contains("http")) {
                        Uri uri = Uri.parse(clickThrough);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (Exception e) {
                }
            }
        });

        //关闭按钮和重播按钮的监听
        if (null != closeButton) {
            // This listener does not call finish(); in reward mode, closing is left to webClosed,
            // which receives this activity.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
                    }
                }
            });
        }
        if (null != replayButton) {
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replay runs for any play type and passes this activity to
                    // TGVideoActivity.startReplay.
                    TGVideoActivity.startReplay(TGWebActivity.this);
                }
            });
        }

        try {
            // With no companion in reward mode, the page closes at once and nothing is loaded.
            // This path sends no WEBLOADFAIL, unlike the empty-resource path below.
            if (null == companionJson && "reward".equalsIgnoreCase(playType)) {
                //数据为空
                TGADRewardVideo.getInstance().webClosed(this);
                return;
            }
            String html = companionJson.optString("HTMLResource");
            String staticResource = companionJson.optString("StaticResource");

            // optString can return the literal "null" for a JSON null, so that string is treated
            // as empty. Without an HTML URL, StaticResource is loaded as inline HTML with no base
            // URL. With neither, reward mode reports webError, closes and sends WEBLOADFAIL.
            if (TextUtils.isEmpty(html) || "null".equals(html)) {
                if (!TextUtils.isEmpty(staticResource)) {
                    webView.loadDataWithBaseURL(null, staticResource, "text/html", "utf-8", null);
                } else {
                    if ("reward".equalsIgnoreCase(playType)) {
                        //数据为空
                        TGADRewardVideo.getInstance().webError("data error");
                        TGADRewardVideo.getInstance().webClosed(this);
                        TGADRewardVideo.getInstance().sendTracking(TrackingEvent.WEBLOADFAIL);
                    }
                }
                return;
            }
            //正常的url
            String url = URLDecoder.decode(html, "utf-8");
            // HTMLResource holds a URL-encoded address, so it is decoded before loading; for
            // example, "%2F" becomes "/".
            webView.loadUrl(url);
        } catch (Exception e) {
            // Any exception while preparing the load, including a decode failure, is handled like
            // an empty resource in reward mode: error message, close, then WEBLOADFAIL.
            if ("reward".equalsIgnoreCase(playType)) {
                //数据错误
                TGADRewardVideo.getInstance().webError("数据错误" + e.getLocalizedMessage());
                TGADRewardVideo.getInstance().webClosed(this);
                TGADRewardVideo.getInstance().sendTracking(TrackingEvent.WEBLOADFAIL);
            }
        }
    }


    /**
     * Empty body with no call to super, so no view or WebView state is saved; a recreated activity
     * reloads from the singleton in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }


    /**
     * super is not called, so the back key does nothing unless the page is in reward mode with no
     * close button; then it closes through webClosed.
     */
    @Override
    public void onBackPressed() {
        //没有关闭按钮时由返回键关闭
        if (null == closeButton && "reward".equalsIgnoreCase(playType)) {
            TGADRewardVideo.getInstance().webClosed(this);
        }
    }

    /**
     * Only default handling; the orientation stays fixed by the landscape request in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
