/*
 * Full-screen player for reward video ads. onCreate reads the intent extras and the current
 * companion and linear JSON from TGADRewardConfig, then builds a FrameLayout of video, danmaku
 * overlay, progress bar and buttons. setupButtons then wires the clicks, resolves the ad file,
 * picks the orientation, starts playback, and sets up danmaku, mute and the companion WebView.
 * Playback events come back through ActivityPlayerListener, which changes the package-visible
 * fields here. Lifecycle methods pause and resume the video and danmaku and save the position
 * under "seek"; reward outcomes are reported to TGADRewardVideo.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.DensityUtil;
import com.pelnotra.tgsdklib.utils.ProgressBarStyler;
import com.pelnotra.tgsdklib.video.VideoPlayerListener;
import com.pelnotra.tgsdklib.video.VideoPlayerView;
import com.pelnotra.tgsdklib.widget.DanmuView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGVideoActivity extends Activity {
    /**
     * Decoded lazily from assets by refreshMuteIcon and then reused, so each icon is read from
     * disk at most once while decoding succeeds.
     */
    private Bitmap muteOffBitmap = null;
    private Bitmap muteOnBitmap = null;
    /**
     * True when the intent carries any non-empty "replay" extra. A replay finishes the activity on
     * completion, on close and on back, and sends no reward reports.
     */
    boolean isReplay = false;
    private WebView webView;
    private VideoPlayerView videoView;
    /**
     * Restored from the "seek" key that onSaveInstanceState writes; onResume resumes playback at
     * this position.
     */
    private int seekPosition = 0;
    /**
     * Set by ActivityPlayerListener.onCompleted; onBackPressed reports videoClosed only once it is
     * true.
     */
    boolean videoCompleted = false;
    String playType;
    /**
     * Both JSON objects are taken from TGADRewardConfig in onCreate for reward plays and stay null
     * otherwise. linear also gains danmaku entries as the user adds them.
     */
    JSONObject companion;
    JSONObject linear;
    /**
     * These views are package-visible so that ActivityPlayerListener can toggle them. closeButton
     * and ctaButton become null when their asset fails to load, and muteButton becomes null when
     * an icon fails to load, so every user checks for null.
     */
    ImageView muteButton;
    ProgressBar progressBar;
    Button danmuToggleButton;
    Button closeButton;
    Button ctaButton;
    DanmuView danmuView;
    private VolumeChangeReceiver volumeReceiver;
    private AudioManager audioManager;
    private Handler handler;

    /**
     * Refreshes the mute icon on each system volume change, so the icon also tracks the hardware
     * volume keys and not only taps on muteButton.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {
        final TGVideoActivity activity = TGVideoActivity.this;

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                activity.refreshMuteIcon();
            }

        }
    }

    /**
     * One listener is shared by videoView and the error paths in setupButtons, so every failure
     * ends through the same onError handling.
     */
    private final VideoPlayerListener playerListener = new ActivityPlayerListener(this);

    /**
     * Both starters set playtype "reward", without which onCreate finishes immediately. Replay
     * adds "replay" = "yes", though any non-empty value works. Launch failures are only printed.
     */
    public static void startReplay(Context context) {
        if (context == null)
            return;
        try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("replay", "yes");
            intent.putExtra("playtype", "reward");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startReward(Context context) {
        if (context == null)
            return;
        try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("playtype", "reward");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HTMLResource wins when it is non-empty and not the literal "null" that optString gives for a
     * JSON null. It is URL-decoded and loaded as a URL. Otherwise StaticResource is loaded as
     * inline HTML with no base URL. If both are empty, nothing loads, and every exception is
     * swallowed.
     */
    private void loadCreative(WebView webView) {
        if (null == companion)
            return;
        // Setting any WebViewClient makes clicked links load inside this WebView instead of being
        // handed to a browser; the override itself only delegates.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        try {
            if (null != companion) {
                String htmlResource = companion.optString("HTMLResource");
                String staticResource = companion.optString("StaticResource");
                if (!TextUtils.isEmpty(htmlResource) && !"null".equals(htmlResource)) {
                    webView.loadUrl(URLDecoder.decode(htmlResource, "UTF-8"));
                } else if (!TextUtils.isEmpty(staticResource)) {
                    webView.loadDataWithBaseURL(null, staticResource, "text/html", "utf-8", null);
                }
            }
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Besides wiring the two buttons, this method resolves the ad file, reads its size to choose
     * an orientation, and starts playback with the danmaku, mute and creative setup. Any failure
     * in those steps goes to playerListener.onError or finishes the activity.
     */
    private void setupButtons(Button closeButton, Button ctaButton) {
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // A replay closes silently. A reward play only reports videoClosed and
                        // passes this activity along; the activity is not finished here.
                        if (isReplay) {
                            TGVideoActivity.this.finish();
                            return;
                        }

                        if ("reward".equalsIgnoreCase(playType)) {
                            TGADRewardVideo.getInstance().videoClosed(TGVideoActivity.this);
                        }

                    } catch (Exception e) {
                    }
                }
            });
        }
        if (null != ctaButton) {
            View.OnClickListener clickBtn = new View.OnClickListener() {
                // The click is reported before the data check. The app-store link is used only
                // when playedAppInstalled is set and appStoreClickThrough is non-empty. If opening
                // it throws, control falls through to the URL-decoded clickThrough. WEBCLICK is
                // sent only after a successful startActivity.
                public void onClick(View v) {
                    TGADRewardVideo.getInstance().videoClick();
                    if (linear == null) {
                        if ("reward".equalsIgnoreCase(playType))
                            TGADRewardVideo.getInstance().videoError("Data is null");
                        return;
                    }

                    // 重新拿appstore链接
                    try {
                        String store_url = linear.optString("appStoreClickThrough");
                        if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(store_url)) {

                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(store_url));
                            startActivity(in);
                            if ("reward".equalsIgnoreCase(playType)) {
                                TGADRewardVideo.getInstance().sendTracking(TrackingEvent.WEBCLICK);
                            }
                            return;
                        }
                    } catch (Exception e) {

                    }

                    try {
                        String load_url = linear.optString("clickThrough");
                        if (TextUtils.isEmpty(load_url))
                            return;
                        load_url = URLDecoder.decode(load_url, "UTF-8");
                        Uri loadUrl = Uri.parse(load_url);
                        Intent inl = new Intent(Intent.ACTION_VIEW, loadUrl);
                        startActivity(inl);
                        if ("reward".equalsIgnoreCase(playType)) {
                            TGADRewardVideo.getInstance().sendTracking(TrackingEvent.WEBCLICK);
                        }
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                    }
                }
            };
            ctaButton.setOnClickListener(clickBtn);
        }

        String adResourcePath = null;
        try {
            // playedADPath is a comma-separated list, and playedAdTag picks one entry. For
            // example, "a.mp4,b.mp4" with tag 1 gives "b.mp4". An out-of-range tag throws and ends
            // in onError.
            if (TextUtils.isEmpty(TGADRewardConfig.getInstance().playedADPath)) {
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoError("empty resource");
                }
                TGVideoActivity.this.finish();
                return;
            }
            if ("reward".equalsIgnoreCase(playType)) {
                adResourcePath = TGADRewardConfig.getInstance().playedADPath
                        .split(",")[TGADRewardConfig.getInstance().playedAdTag];
            }

            // Non-reward plays never set adResourcePath, so they also stop here.
            if (TextUtils.isEmpty(adResourcePath)) {
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoError("Ad resource is empty");
                }
                TGVideoActivity.this.finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            playerListener.onError(e.toString());
            return;
        }

        String width;
        String height;
        // The retriever is released in finally on both the success and failure paths. A file that
        // cannot be read stops setup before playback starts.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this, Uri.parse(adResourcePath));
            width = mmr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                playerListener.onError(e.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }

        try {
            // Orientation follows the video shape: 720x1280 has width below height and gives
            // sensor portrait, while 1920x1080 or a square frame gives sensor landscape. Missing
            // metadata leaves the orientation unchanged. The current value is checked first, so an
            // unchanged request is not set again.
            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                int videoWidth = Integer.parseInt(width);
                int videoHeight = Integer.parseInt(height);
                if (videoWidth < videoHeight) {
                    if (TGVideoActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                        TGVideoActivity.this.setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    if (TGVideoActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        TGVideoActivity.this
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            // The listener is attached before playVideo so that early progress or error callbacks
            // are not lost.
            videoView.setVideoPlayerListener(playerListener);
            videoView.playVideo(adResourcePath);

            setupDanmaku(danmuToggleButton);
            setupMute();

            loadCreative(webView);
        } catch (Exception e) {
            e.printStackTrace();
            playerListener.onError(e.toString());
        }
    }

    /**
     * The AudioManager must be set before refreshMuteIcon, which returns early while it is null.
     * The receiver keeps the icon in sync with volume changes made outside this button.
     */
    private void setupMute() {
        if (muteButton == null) {
            return;
        }
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            refreshMuteIcon();
            registerVolumeReceiver();
            muteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleMute(true);
                    refreshMuteIcon();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button is shown only when linear's danmakuEnable is exactly "1" and danmakuResource is
     * an array. Otherwise the button is hidden and the method returns before the overlay gets any
     * data. Taps do nothing while danmuView is not visible.
     */
    private void setupDanmaku(final Button button) {
        if (button == null) {
            return;
        }
        try {
            if (linear == null)
                return;
            String danmuEnable = linear.optString("danmakuEnable");
            JSONArray jsonArray = linear.optJSONArray("danmakuResource");
            if (!"1".equals(danmuEnable) || jsonArray == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (danmuView == null || danmuView.getVisibility() != View.VISIBLE)
                        return;
                    try {
                        danmuView.showAddDanmu(button);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
        // danmuView gets the current array. Each entry the user adds is written back into linear,
        // so later reads of danmakuResource include it.
        try {
            JSONArray jsonArray = linear.getJSONArray("danmakuResource");
            danmuView.setData(jsonArray);
            danmuView.setOnDanmuAddListener(new DanmuView.OnDanmuAddListener() {
                @Override
                public void onDanmuAdded(String danmuAdded) {
                    JSONArray jsonArray = linear.optJSONArray("danmakuResource");
                    if (jsonArray == null) {
                        return;
                    }
                    try {
                        // The text splice drops the closing bracket and appends the new entry,
                        // with a comma only if the array already has items. For example, ["a"]
                        // plus "b" gives ["a","b"], and [] plus "b" gives ["b"]. danmuAdded must
                        // be valid JSON value text, or the JSONException is printed and linear
                        // keeps its old array.
                        String temp = jsonArray.toString()
                                .substring(0, jsonArray.toString().length() - 1);
                        temp = temp + (jsonArray.length() > 0 ? "," : "") + danmuAdded + "]";
                        linear.put("danmakuResource", new JSONArray(temp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void toggleMute(boolean propagate) {

        try {
            // Devices with fixed volume are left alone. Otherwise music volume 0 goes to 1, the
            // lowest audible step, and any other level goes to 0. Flag 0 shows no system volume
            // UI.
            if (Build.VERSION.SDK_INT >= 21 && audioManager.isVolumeFixed()) {
                return;
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The icon reflects the current music volume: tg_mute_off.png at 0 and tg_mute_on.png
     * otherwise. An IOException on either asset sets muteButton to null, so every later call
     * returns at the first check.
     */
    private void refreshMuteIcon() {
        try {
            if (muteButton == null) {
                return;
            }
            if (audioManager == null) {
                return;
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AssetManager assetsManage = this.getAssets();
            if (volume == 0) {
                try {
                    InputStream inputStream;
                    if (null == muteOffBitmap) {
                        inputStream = assetsManage.open("tg_mute_off.png");
                        muteOffBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    }
                    muteButton.setImageBitmap(muteOffBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteButton = null;
                }
            } else {
                try {
                    InputStream inputStream;
                    if (null == muteOnBitmap) {
                        inputStream = assetsManage.open("tg_mute_on.png");
                        muteOnBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    }
                    muteButton.setImageBitmap(muteOnBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteButton = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * onDestroy unregisters this receiver. If registration never happened there, unregister throws
     * and the exception is swallowed.
     */
    private void registerVolumeReceiver() {
        try {
            volumeReceiver = new VolumeChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            this.registerReceiver(volumeReceiver, filter);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated activity restores "seek"; a fresh launch starts at 0.
        if (null != savedInstanceState) {
            try {
                seekPosition = savedInstanceState.getInt("seek", 0);
            } catch (Exception e) {

            }
        }
        AssetManager assetsManage = this.getAssets();
        if (!TextUtils.isEmpty(TGVideoActivity.this.getIntent().getStringExtra("replay"))) {
            isReplay = true;
        }
        playType = TGVideoActivity.this.getIntent().getStringExtra("playtype");
        // finish() only schedules the close, so for non-reward plays the rest of onCreate still
        // builds the layout and runs setupButtons with null companion and linear.
        if ("reward".equalsIgnoreCase(playType)) {
            companion = TGADRewardConfig.getInstance().currentCompanion;
            linear = TGADRewardConfig.getInstance().currentLinear;
        } else {
            TGVideoActivity.this.finish();
        }
        webView = new WebView(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings()
                        .setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // The AppCache lives under files/cache/ and is capped at 20 * 1024 * 1024 = 20,971,520
            // bytes. All WebView setting calls share one try, so a failure skips the settings that
            // follow it.
            String cacheDirPath = TGVideoActivity.this.getFilesDir().getAbsolutePath()
                    + "/cache/";

            webView.getSettings().setAppCachePath(cacheDirPath);
            webView.getSettings().setAppCacheMaxSize(20 * 1024 * 1024);

            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }

        // Children are stacked in the order they are added, so later ones draw on top: video, then
        // the full-size danmaku overlay, then a 2dp bar along the bottom, then the buttons.
        FrameLayout mainFrame = new FrameLayout(this);
        videoView = new VideoPlayerView(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.addView(videoView, videoParams);

        danmuView = new DanmuView(this);
        FrameLayout.LayoutParams danmuViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.addView(danmuView, danmuViewParams);

        progressBar = new ProgressBar(this);
        ProgressBarStyler.applyStyle(progressBar);
        progressBar.setIndeterminate(false);

        // The bar gets a black track and a #0F75BD fill. The framework indeterminate drawable is
        // set as well, though the bar itself is set to determinate.
        setProgressColors(progressBar, Color.BLACK, Color.parseColor("#0F75BD"));
        Drawable ind = getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal);
        progressBar.setIndeterminateDrawable(ind);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , DensityUtil.dip2px(this, 2), Gravity.BOTTOM);
        mainFrame.addView(progressBar, progressBarParams);

        try {
            // The close button is 31dp square at the top left with 10dp margins. It is hidden
            // unless this is a replay, and onCompleted shows it when there is no companion. Any
            // failure leaves closeButton null, which onBackPressed treats as not hidden.
            closeButton = new Button(this);

            InputStream inputStream = assetsManage.open("tg_close.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= 16)
                closeButton.setBackground(bitmapDrawable);
            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31),
                    DensityUtil.dip2px(this, 31));
            btnParams.leftMargin = DensityUtil.dip2px(this, 10);
            btnParams.topMargin = DensityUtil.dip2px(this, 10);
            if (!isReplay) {
                closeButton.setVisibility(View.GONE);
            }

            mainFrame.addView(closeButton, btnParams);
        } catch (IOException e) {
            closeButton = null;
        } catch (Exception e) {
            closeButton = null;
        }

        try {
            // The CTA is 31dp square at the top right. It always starts hidden and is shown at
            // completion only when linear has a clickThrough. A load failure leaves ctaButton
            // null, so setupButtons skips its listener.
            ctaButton = new Button(this);

            InputStream inputStream = assetsManage.open("tg_cta.png");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= 16)
                ctaButton.setBackground(bitmapDrawable);
            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31),
                    DensityUtil.dip2px(this, 31));
            btnParams.gravity = Gravity.END;
            btnParams.rightMargin = DensityUtil.dip2px(this, 10);
            btnParams.topMargin = DensityUtil.dip2px(this, 10);
            ctaButton.setVisibility(View.GONE);

            mainFrame.addView(ctaButton, btnParams);
        } catch (IOException e) {
            ctaButton = null;
        } catch (Exception e) {
            ctaButton = null;
        }
        danmuToggleButton = new Button(this);

        FrameLayout.LayoutParams danmuParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 34),
                DensityUtil.dip2px(this, 34));
        // The 60dp right margin places this 34dp button clear of the mute button, which sits 10dp
        // from the edge and is 34dp wide, leaving a 16dp gap. setupDanmaku decides whether it
        // becomes visible.
        danmuParams.gravity = Gravity.END | Gravity.BOTTOM;
        danmuParams.rightMargin = DensityUtil.dip2px(this, 60);
        danmuParams.bottomMargin = DensityUtil.dip2px(this, 15);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        gd.setColor(Color.parseColor("#bfbdbd"));
        if (Build.VERSION.SDK_INT >= 16) {
            danmuToggleButton.setBackground(gd);
        }
        danmuToggleButton.setText("弹");
        danmuToggleButton.setTextColor(Color.parseColor("#5f5f5f"));
        danmuToggleButton.setTextSize(18);
        danmuToggleButton.setGravity(Gravity.CENTER);
        // The negative top padding nudges the single glyph upward inside the small rounded square.
        danmuToggleButton.setPadding(0, -8, 0, 0);
        danmuToggleButton.setVisibility(View.GONE);

        mainFrame.addView(danmuToggleButton, danmuParams);

        muteButton = new ImageView(this);

        FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 34),
                DensityUtil.dip2px(this, 34));
        muteParams.gravity = Gravity.END | Gravity.BOTTOM;
        muteParams.rightMargin = DensityUtil.dip2px(this, 10);
        muteParams.bottomMargin = DensityUtil.dip2px(this, 15);

        // The mute button gets no image until setupMute calls refreshMuteIcon.
        muteButton.setScaleType(ImageView.ScaleType.FIT_XY);

        mainFrame.addView(muteButton, muteParams);

        // 防止锁屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Buttons are wired only after the layout is set, because setupButtons goes on to start
        // playback and configure the overlay views built above.
        this.setContentView(mainFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setupButtons(closeButton, ctaButton);
    }

    /**
     * 设置进度条的背景颜色和进度颜色
     *
     * @param progressBar   进度条
     * @param background    背景颜色
     * @param progressColor 进度颜色
     */
    public void setProgressColors(ProgressBar progressBar, int background, int progressColor) {
        // A ClipDrawable at level 10000 is fully shown, so the black background always spans the
        // whole bar. The progress and secondaryProgress layers share one clipped drawable, whose
        // level the ProgressBar sets from its progress values.
        ClipDrawable backgroundClipDrawable = new ClipDrawable(new ColorDrawable(background), Gravity.START, ClipDrawable.HORIZONTAL);
        backgroundClipDrawable.setLevel(10000);
        ClipDrawable progressClipDrawable = new ClipDrawable(new ColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] drawArray = new Drawable[]{backgroundClipDrawable, progressClipDrawable, progressClipDrawable};
        LayerDrawable progressLayerDrawable = new LayerDrawable(drawArray);
        progressLayerDrawable.setId(0, android.R.id.background);
        progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        progressLayerDrawable.setId(2, android.R.id.progress);

        progressBar.setProgressDrawable(progressLayerDrawable);
        progressBar.setMinimumHeight(1);
    }

    @Override
    protected void onDestroy() {
        try {
            TGVideoActivity.this.unregisterReceiver(volumeReceiver);
        } catch (Exception ex) {
        }
        // Unregistering first keeps the receiver from calling refreshMuteIcon on a destroyed
        // activity.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // 稍后显示弹幕并从保存的位置继续播放
        if (null == handler) {
            // The handler is created once and kept across resumes. Because it posts to the main
            // looper, the runnable runs only after this onResume and super.onResume have returned.
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    danmuView.show();
                    videoView.resumePlayback(seekPosition);
                } catch (Exception ex) {
                }
            }
        }, 1);
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // Both calls share one try, so if danmuView.hide() throws, the video is not paused.
            danmuView.hide();
            videoView.pausePlayback();
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (null != videoView) {
                // The position is read from the live player, so a recreated activity resumes where
                // playback stood.
                int position = videoView.getCurrentPosition();
                outState.putInt("seek", position);
            }
        } catch (Exception e) {

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while the close button exists but is hidden, which for reward plays
        // lasts until completion. super.onBackPressed is never called, so back ends the activity
        // only on the replay path; otherwise it reports videoClosed after completion.
        if (null != closeButton && closeButton.getVisibility() == View.GONE) {
            return;
        }
        try {
            if (isReplay) {
                TGVideoActivity.this.finish();
                return;
            }
            if (videoCompleted) {
                TGADRewardVideo.getInstance().videoClosed(TGVideoActivity.this);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the default handling runs here; nothing in this activity reacts to the change
        // itself.
        super.onConfigurationChanged(newConfig);
    }
}
