/*
 * Plays a rewarded video ad full screen, with its controls, a progress strip, danmu, mute and
 * click-through built in code over a FrameLayout. startPlay or startReplay launch it with intent
 * extras that onCreate reads. onCreate takes the companion and linear JSON from TGADRewardConfig,
 * builds the views, then calls bindClickListeners, which wires the buttons, picks the ad file,
 * sets the screen orientation and starts VideoPlayerView. After that, player callbacks in
 * videoPlayerListener drive the progress bar, the end state and the error path, and lifecycle
 * methods pause, resume and save the playback position.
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

import com.pelnotra.tgsdklib.request.AdEventType;
import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.DensityUtil;
import com.pelnotra.tgsdklib.utils.ViewUtils;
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

/**
 * desc：视频播放页
 */

public class TGVideoActivity extends Activity {
    private DanmuView danmuView;
    private AudioManager audioManager;
    private VolumeReceiver volumeReceiver;
    private ImageView muteView;
    /**
     * Both mute icons are decoded from assets on first use by updateMuteIcon and kept here, so
     * each volume change after that reuses the cached bitmap.
     */
    private Bitmap muteOffBitmap = null;
    private Bitmap muteOnBitmap = null;
    /**
     * Set in onCreate when the intent carries any non-empty replay extra. In replay mode, close,
     * completion and error only finish the page and skip the reward callbacks.
     */
    private boolean isReplay = false;
    private ProgressBar progressBar;
    private Button closeButton;
    private Button ctaButton;
    private Button danmuToggleButton;
    private WebView webView;
    private Handler handler;
    private boolean isMuted = false;
    private VideoPlayerView videoPlayer;
    /**
     * Holds the position restored from the "seek" entry that onSaveInstanceState writes. It stays
     * 0 on a fresh start, and onResume passes it to resumePlay.
     */
    private int seekPosition = 0;
    /**
     * Set by onComplete and read by onBackPressed to decide whether the back key reports
     * videoClosed.
     */
    private boolean videoCompleted = false;
    private String playType;
    /**
     * Both objects are read from TGADRewardConfig only for the reward play type. A non-null
     * companion makes onComplete leave the overlay unchanged; linear supplies the click-through
     * URLs and the danmu data.
     */
    private JSONObject companion;
    private JSONObject linear;

    /**
     * Launches the player in replay mode. The replay extra only needs to be non-empty, and the
     * reward play type is what keeps onCreate from finishing. Launch failures are printed and
     * dropped.
     */
    public static void startReplay(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("replay", "yes");
            intent.putExtra("playtype", "reward");

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch without the replay extra, so close, completion and errors go through the
     * TGADRewardVideo callbacks instead of just finishing.
     */
    public static void startPlay(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, TGVideoActivity.class);
            intent.putExtra("playtype", "reward");

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Only a recreated activity has saved state. The stored position lets playback resume
            // where it stopped, e.g. after the activity is rebuilt for an orientation switch.
            if (savedInstanceState != null) seekPosition = savedInstanceState.getInt("seek", 0);
        } catch (Exception ignored) {
        }

        AssetManager assetManager = getAssets();
        if (!TextUtils.isEmpty(getIntent().getStringExtra("replay"))) {
            isReplay = true;
        }
        playType = getIntent().getStringExtra("playtype");
        // Play types are compared ignoring case, and anything but reward finishes the page. finish
        // only schedules teardown, so the rest of onCreate still builds the views and runs
        // bindClickListeners.
        if ("reward".equalsIgnoreCase(playType)) {
            companion = TGADRewardConfig.getInstance().currentCompanion;
            linear = TGADRewardConfig.getInstance().currentLinear;
        } else {
            finish();
        }

        webView = new WebView(TGVideoActivity.this);
        // The WebView is set up before loadWebContent loads anything: compatibility-mode mixed
        // content on Lollipop and later, a 20 MB app cache (1024 * 1024 * 20 bytes) under the
        // files directory, file access and DOM storage. A failing call skips the settings after
        // it, and the failure is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //设置是否允许混合
                //MIXED_CONTENT_COMPATIBILITY_MODE：兼容模式，允许图片、视频等被动内容，阻止脚本等主动内容
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            String cacheDirPath = getFilesDir().getAbsolutePath()+"/cache/";
            webView.getSettings().setAppCachePath(cacheDirPath);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);

            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBlockNetworkImage(false);
            //是否让webView支持DOM storage API
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }
        // Children stack in the order they are added, each later one drawn above the earlier ones:
        // video, then the danmu overlay, the 2 dp progress strip along the bottom edge, then the
        // buttons and the mute icon.
        FrameLayout frameLayout = new FrameLayout(this);
        videoPlayer = new VideoPlayerView(this);
        frameLayout.addView(videoPlayer, new FrameLayout.LayoutParams(-1, -1));
        danmuView = new DanmuView(this);
        frameLayout.addView(danmuView, new FrameLayout.LayoutParams(-1, -1));
        progressBar = new ProgressBar(this);
        ViewUtils.initProgressBar(progressBar);
        progressBar.setIndeterminate(false);
        // Black track with a blue fill; setProgressColors builds the layered drawable.
        TGVideoActivity.this.setProgressColors(progressBar, Color.BLACK, Color.parseColor("#0F75BD"));
        progressBar.setIndeterminateDrawable(TGVideoActivity.this.getResources()
                .getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(-1, DensityUtil.dp2px(this, 2),
                Gravity.BOTTOM));

        try {
            // A 31 dp square in the top-left corner, 10 dp from the edges, drawn from
            // tg_close.png. It is visible from the start only in replay mode; otherwise onComplete
            // reveals it. If the asset can't be opened, the throw comes before addView, the field
            // becomes null and no close button or listener exists.
            closeButton = new Button(this);

            InputStream stream = assetManager.open("tg_close.png");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            // Below Jelly Bean the background is not set, so the button keeps the default look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(bitmapDrawable);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtil.dp2px(TGVideoActivity.this, 31), DensityUtil.dp2px(TGVideoActivity.this, 31));
            params.leftMargin = DensityUtil.dp2px(TGVideoActivity.this, 10);
            params.topMargin = DensityUtil.dp2px(TGVideoActivity.this, 10);

            if (!isReplay)
                closeButton.setVisibility(View.GONE);
            frameLayout.addView(closeButton, params);
        } catch (IOException e) {
            closeButton = null;
        } catch (Exception e) {
            closeButton = null;
        }
        try {
            // Mirrors the close button in the top-right corner using tg_cta.png. It starts hidden,
            // and onComplete shows it only when there is no companion and linear has a
            // clickThrough.
            ctaButton = new Button(this);

            InputStream stream = assetManager.open("tg_cta.png");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ctaButton.setBackground(bitmapDrawable);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtil.dp2px(TGVideoActivity.this, 31), DensityUtil.dp2px(TGVideoActivity.this, 31));
            params.gravity = Gravity.END;
            params.rightMargin = DensityUtil.dp2px(TGVideoActivity.this, 10);
            params.topMargin = DensityUtil.dp2px(TGVideoActivity.this, 10);

            ctaButton.setVisibility(View.GONE);
            frameLayout.addView(ctaButton, params);
        } catch (IOException e) {
            ctaButton = null;
        } catch (Exception e) {
            ctaButton = null;
        }

        // A 34 dp rounded grey square at the bottom right, 60 dp from the edge so it sits left of
        // the mute icon. setupDanmu makes it visible only when danmu is enabled.
        danmuToggleButton = new Button(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtil.dp2px(TGVideoActivity.this, 34), DensityUtil.dp2px(TGVideoActivity.this, 34));
        params.gravity = Gravity.END | Gravity.BOTTOM;
        params.rightMargin = DensityUtil.dp2px(TGVideoActivity.this, 60);
        params.bottomMargin = DensityUtil.dp2px(TGVideoActivity.this, 15);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setColor(Color.parseColor("#bfbdbd"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            danmuToggleButton.setBackground(gradientDrawable);
        }
        danmuToggleButton.setText("弹");
        danmuToggleButton.setTextColor(Color.parseColor("#5f5f5f"));
        danmuToggleButton.setTextSize(18);
        danmuToggleButton.setGravity(Gravity.CENTER);
        // The -8 px top padding lifts the single glyph inside the small square.
        danmuToggleButton.setPadding(0, -8, 0, 0);
        danmuToggleButton.setVisibility(View.GONE);
        frameLayout.addView(danmuToggleButton, params);


        // Sits 10 dp from the right edge in the same bottom row. Its image is set only once
        // setupVolumeControl runs updateMuteIcon.
        muteView = new ImageView(this);
        FrameLayout.LayoutParams mutelayoutParams = new FrameLayout.LayoutParams(DensityUtil.dp2px(TGVideoActivity.this, 34), DensityUtil.dp2px(TGVideoActivity.this, 34));
        mutelayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        mutelayoutParams.rightMargin = DensityUtil.dp2px(TGVideoActivity.this, 10);
        mutelayoutParams.bottomMargin = DensityUtil.dp2px(TGVideoActivity.this, 15);
        muteView.setScaleType(ImageView.ScaleType.FIT_XY);
        frameLayout.addView(muteView, mutelayoutParams);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Besides wiring the buttons, this picks the ad file and starts playback. It must run
        // after every view exists and after playType, companion and linear are set.
        bindClickListeners(closeButton, ctaButton);

    }

    /**
     * Picks one creative from companion. A non-empty HTMLResource that is not the literal text
     * "null" wins; it is URL-decoded and loaded as a page address. Otherwise StaticResource is
     * loaded as inline HTML with no base URL. With neither of them, or on any failure, the WebView
     * stays blank.
     */
    private void loadWebContent(WebView webView) {
        if (companion == null) {
            return;
        }

        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        };
        webView.setWebViewClient(webViewClient);
        try {
            if (companion != null) {
                String HTMLResource = companion.optString("HTMLResource");
                String StaticResource = companion.optString("StaticResource");
                if (!TextUtils.isEmpty(HTMLResource) && !"null".equals(HTMLResource)) {
                    String decode = URLDecoder.decode(HTMLResource, "UTF-8");
                    webView.loadUrl(decode);
                } else if (!TextUtils.isEmpty(StaticResource)) {
                    webView.loadDataWithBaseURL(null, StaticResource, "text/html", "utf-8", null);
                }
            }
        } catch (UnsupportedEncodingException e2) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
    }

    /**
     * 设置进度条的颜色
     */
    public void setProgressColors(ProgressBar pb, int backgroundColor, int progressColor) {
        // A ClipDrawable draws a share of its colour in proportion to its level out of 10000.
        // Level 10000 keeps the background fully drawn, and the progress layers are clipped to the
        // level the bar sets. The layer ids tell ProgressBar which layer is the background, the
        // secondary progress and the main progress.
        Drawable bgDrawable = new ClipDrawable(new ColorDrawable(backgroundColor), Gravity.START,
                ClipDrawable.HORIZONTAL);
        bgDrawable.setLevel(10000);
        Drawable secondDrawable = new ClipDrawable(new ColorDrawable(progressColor), Gravity.START,
                ClipDrawable.HORIZONTAL);

        Drawable progress = new LayerDrawable(new Drawable[] { bgDrawable, secondDrawable,
                secondDrawable });
        ((LayerDrawable) progress).setId(0, android.R.id.background);
        ((LayerDrawable) progress).setId(1, android.R.id.secondaryProgress);
        ((LayerDrawable) progress).setId(2, android.R.id.progress);

        pb.setProgressDrawable(progress);
        pb.setMinimumHeight(1);
    }

    private void bindClickListeners(final Button closeButton, Button ctaButton) {

        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // In replay mode close only finishes. For a first play it hands off to
                        // TGADRewardVideo.videoClosed.
                        if (isReplay) {
                            finish();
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

        if (ctaButton != null) {
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is reported before any check, so it counts even when linear is
                    // missing or no URL opens.
                    TGADRewardVideo.getInstance().videoClick();

                    if (linear == null) {
                        if ("reward".equalsIgnoreCase(playType)) {
                            TGADRewardVideo.getInstance().videoError("Data is null");
                        }
                        return;
                    }
                    try {
                        String appStoreClickThrough = linear.optString("appStoreClickThrough");
                        // The app-store link is used only when playedAppInstalled is set, and it
                        // is parsed as-is, without URL decoding. If starting that activity throws,
                        // the catch falls through to the clickThrough attempt below.
                        if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreClickThrough)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreClickThrough));
                            startActivity(intent);

                            if ("reward".equalsIgnoreCase(playType)) {
                                TGADRewardVideo.getInstance().sendTracking(AdEventType.WEBCLICK);
                            }
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        String clickThrough = linear.optString("clickThrough");
                        if (TextUtils.isEmpty(clickThrough)) {
                            return;
                        }

                        // clickThrough is URL-decoded before parsing, so percent escapes such as
                        // %3A turn back into ":". WEBCLICK is sent only after startActivity
                        // returns without throwing.
                        Uri uri = Uri.parse(URLDecoder.decode(clickThrough, "UTF-8"));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));

                        if ("reward".equalsIgnoreCase(playType)) {
                            TGADRewardVideo.getInstance().sendTracking(AdEventType.WEBCLICK);
                        }
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                    }
                }
            });
        }

        try {
            String adPath = null;
            // Without an ad path the page ends at once, and only the reward play type gets the
            // error callback.
            if (TextUtils.isEmpty(TGADRewardConfig.getInstance().playedADPath)) {
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoError("empty resource");
                }
                finish();
                return;
            }

            if ("reward".equalsIgnoreCase(playType)) {
                // playedADPath is a comma-separated list and playedAdTag selects one entry; an
                // index past the last entry throws into the outer catch, which reports the error
                // and finishes.
                adPath = TGADRewardConfig.getInstance().playedADPath.split(",")[TGADRewardConfig.getInstance().playedAdTag];
            }

            // adPath stays null for any play type other than reward, so that case ends in the "Ad
            // resource is empty" branch below.
            if (!TextUtils.isEmpty(adPath)) {
                String width = "0", height = "0";
                try {
                    // Width and height come from the file's metadata. If setDataSource fails on an
                    // unreadable path, the error goes to the listener's onError, which reports and
                    // finishes, and release runs either way in finally.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(this, Uri.parse(adPath));
                        width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    } finally {
                        mmr.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    videoPlayerListener.onError(e.toString());
                    return;
                }
                // 竖版视频竖屏播放，否则横屏
                if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                    // Metadata that is missing, or not an integer, either skips this block or
                    // throws into the outer catch, which reports the error. Equal sides count as
                    // landscape.
                    if (Integer.parseInt(width) < Integer.parseInt(height)) {
                        // The orientation is requested only when it differs, so a later run of
                        // onCreate does not ask again. For example, a 720x1280 clip asks once for
                        // sensor portrait, and a 1920x1080 clip asks once for sensor landscape.
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    } else {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
                }


                // The listener is attached before startPlay so that progress, completion and
                // errors from the very start of playback reach it.
                videoPlayer.setVideoPlayerListener(videoPlayerListener);
                videoPlayer.startPlay(adPath);

                // Danmu, volume control and companion content are set up only on this path, so a
                // page that finishes early never registers the volume receiver.
                setupDanmu(danmuToggleButton);
                setupVolumeControl();
                loadWebContent(webView);

            } else {
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoError("Ad resource is empty");
                }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            videoPlayerListener.onError(e.toString());
        }

    }

    /**
     * Gets AudioManager first, since updateMuteIcon returns early without it. It then draws the
     * current icon, listens for volume broadcasts and turns the icon into a tap toggle.
     */
    private void setupVolumeControl() {
        if (muteView == null) return;
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            updateMuteIcon();
            registerVolumeReceiver();

            muteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleVolume(true);
                    // The icon is redrawn right after the change, so it flips at once instead of
                    // waiting for the broadcast.
                    updateMuteIcon();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The toggle shows only when linear has danmakuEnable equal to "1" and danmakuResource is a
     * JSON array. A return inside the first try leaves the whole method, so the data below is
     * loaded only in that case; a null linear also returns.
     */
    private void setupDanmu(final Button danmuToggleButton) {
        if (danmuToggleButton == null) return;

        try {
            if (linear == null) return;

            if (!"1".equals(linear.optString("danmakuEnable")) || null == linear.optJSONArray("danmakuResource")) {
                danmuToggleButton.setVisibility(View.GONE);
                return;
            } else {
                danmuToggleButton.setVisibility(View.VISIBLE);
                danmuToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding an entry works only while the overlay is shown, so once
                        // onComplete hides it, taps do nothing.
                        if (danmuView != null && danmuView.getVisibility() == View.VISIBLE) {
                            try {
                                danmuView.showAddDanmu(danmuToggleButton);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }

        } catch (Exception ignored) {
        }

        try {
            JSONArray json = linear.getJSONArray("danmakuResource");
            danmuView.setData(json);
            // Each added entry is written back into linear, so later reads of danmakuResource
            // include it.
            danmuView.setOnDanmuAddListener(new DanmuView.OnDanmuAddListener() {
                @Override
                public void onDanmuAdd(String addDanmu) {
                    try {
                        final JSONArray old = linear.optJSONArray("danmakuResource");
                        if (old == null) return;
                        // 去掉末尾的 "]" 后追加新弹幕
                        String danmus = old.toString();
                        // The new entry is spliced into the array's JSON text by dropping the
                        // closing bracket, so addDanmu must already be a valid JSON value. An
                        // empty array "[]" takes it without a comma.
                        danmus = danmus.substring(0, danmus.length() - 1) + (old.length() > 0 ? "," : "") + addDanmu + "]";
                        // For example, old [{"t":"a"}] with addDanmu {"t":"b"} gives
                        // [{"t":"a"},{"t":"b"}]. If addDanmu is not valid JSON, the JSONArray
                        // constructor throws and the stored list stays as it was.
                        linear.put("danmakuResource", new JSONArray(danmus));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // volumeReceiver stays null when playback never started; any failure while unregistering
        // is swallowed so super.onDestroy still runs.
        try {
            unregisterReceiver(volumeReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The 1 ms post runs after the current main-loop message, which includes super.onResume,
        // completes. It shows the danmu and resumes at seekPosition.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    danmuView.show();
                    videoPlayer.resumePlay(seekPosition);
                } catch (Exception e) {
                }
            }
        }, 1);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hiding the danmu and pausing here keeps playback stopped while the page is in the
        // background; onResume restarts both.
        try {
            danmuView.hide();
            videoPlayer.pausePlay();
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    private class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any change to the volume, including hardware key presses, redraws the mute icon.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                updateMuteIcon();
            }
        }
    }

    /**
     * Switches STREAM_MUSIC between silent and the lowest step: 0 becomes 1, and any other level,
     * e.g. 9, becomes 0, so unmuting does not bring back the earlier level. Fixed-volume devices
     * on Lollipop and later are left alone, and flags 0 means no system volume panel.
     */
    private void toggleVolume(boolean bDisplayVolumeToast) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) return;
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (vol == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives player callbacks; bindClickListeners attaches it before playback starts, and the
     * error paths there also call its onError.
     */
    private final VideoPlayerListener videoPlayerListener = new VideoPlayerListener() {
        @Override
        public void onProgress(final int progress, final int max) {
            // The view update is posted through TGADSDK.runAtUIThread because views may only be
            // touched on the UI thread.
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressBar != null) {
                            // Scales progress out of max to the bar's range. For example, a bar
                            // max of 100 with 15000 of 60000 gives 100 * 15000 / 60000 = 25. A max
                            // of 0 throws in the integer division, and that update is skipped.
                            long progressLong = progressBar.getMax() * progress / max;
                            progressBar.setProgress((int) progressLong);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @Override
        public void onComplete() {
            try {
                videoCompleted = true;

                // In replay mode completion only closes the page; otherwise the reward callback is
                // told first.
                if (isReplay) {
                    finish();
                    return;
                }
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoCompleted(TGVideoActivity.this);
                }

                // When there is a companion, the method ends here and the overlay stays as it is.
                // Only without a companion does the page switch to the end state below.
                if (companion != null) return;

                try {
                    // Close is shown first, so it appears even when linear is null and the
                    // clickThrough check below throws.
                    if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
                    if (danmuView != null) danmuView.setVis(View.GONE);
                    if (danmuToggleButton != null) danmuToggleButton.setVisibility(View.GONE);
                    if (muteView != null) muteView.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(linear.optString("clickThrough"))) {
                        if (ctaButton != null) ctaButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

            } catch (Exception e) {
            }
        }

        @Override
        public void onError(String errorMsg) {
            try {
                // A replay failure just closes the page. A first play sends FAIL tracking, then
                // videoError with the message, then finishes.
                if (isReplay) {
                    finish();
                    return;
                }
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().sendTracking(AdEventType.FAIL);
                    TGADRewardVideo.getInstance().videoError(errorMsg);
                }
                finish();
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // onPause has paused the video by now, so the position is saved whether or not it plays.
            if (videoPlayer != null) {
                outState.putInt("seek", videoPlayer.getCurrentPosition());
            }
        } catch (Exception ignored) {
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * A volume of 0 shows tg_mute_off.png, and any other level shows tg_mute_on.png. If an asset
     * can't be opened, muteView is set to null, so every later call returns early and the view
     * stays on screen without a new image.
     */
    private void updateMuteIcon() {
        try {
            if (muteView == null || audioManager == null) return;
            int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AssetManager assetManager = getAssets();

            if (vol == 0) {
                isMuted = true;
                try {
                    if (muteOffBitmap == null) {
                        InputStream stream = assetManager.open("tg_mute_off.png");
                        muteOffBitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    }

                    muteView.setImageBitmap(muteOffBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteView = null;
                }
            } else {
                isMuted = false;
                try {
                    if (muteOnBitmap == null) {
                        InputStream stream = assetManager.open("tg_mute_on.png");
                        muteOnBitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    }

                    muteView.setImageBitmap(muteOnBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    muteView = null;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // While the close button is visible, the back key does nothing. super.onBackPressed is
        // never called, so back on its own never closes the page: it finishes only in replay mode
        // without a close button, and after completion with a companion, where close stays hidden,
        // it reports videoClosed.
        if (closeButton != null && closeButton.getVisibility() != View.GONE) return;
        try {
            if (isReplay) {
                finish();
                return;
            }
            if (videoCompleted) {
                TGADRewardVideo.getInstance().videoClosed(TGVideoActivity.this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only setupVolumeControl calls this, and onDestroy unregisters the same receiver.
     */
    private void registerVolumeReceiver() {
        try {
            volumeReceiver = new VolumeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
