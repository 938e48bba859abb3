/*
 * Builds the content of the interstitial dialog from CreativeCache.creative: an ImageView for a
 * downloaded image, or a WebView for an HTML URL or inline markup. On top go a transparent click
 * overlay, covering either the whole view or its bottom third, and a close button in the top-right
 * corner. Clicks go to InterstitialManager for tracking and then open the app-store or
 * click-through link, while the close button dismisses through the manager. onMeasure keeps the
 * bottom-third overlay in proportion, and onLayout resizes the dialog window to the laid-out size,
 * scaled to fit the screen. The constructor reads the cache, so it must run after
 * InterstitialManager.show has set creative and isImage.
 */
package com.pelnotra.tgsdklib.interstitial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.utils.DeviceMetrics;
import com.pelnotra.tgsdklib.utils.DensityUtil;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class InterstitialView extends RelativeLayout {


    /**
     * The dialog hosting this view; onLayout resizes its window.
     */
    private final Dialog dialog;
    private View bottomTouchArea;// 底部三分之一点击区域, 高度在onMeasure中随视图确定
    /**
     * Right and bottom edges from the first layout pass, used as the size basis for every later
     * pass.
     */
    private int savedWidth = 0;
    private int savedHeight = 0;

    public InterstitialView(Context context, Dialog dialog) {
        super(context);
        this.dialog = dialog;
        initViews();
    }

    private OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InterstitialManager.getInstance().dismissDialog();
        }
    };
    /**
     * Tracking and webDidClick fire before the creative check, so a click counts even when no link
     * opens. The app-store link is used only when the playedAppInstalled flag is set and the link
     * is non-empty; otherwise the URL-decoded clickThrough opens only if it contains "http". Any
     * exception from decoding or startActivity is swallowed.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            InterstitialManager.getInstance().onWebClick();
            CreativeCache cache = CreativeCache.getInstance();
            if (cache.creative == null) {
                return;
            }
            try {
                String appStoreClickThrough = cache.creative.optString("appStoreClickThrough");
                if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreClickThrough)) {
                    Uri uri = Uri.parse(appStoreClickThrough);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                } else {
                    String clickThrough = cache.creative.optString("clickThrough");
                    String clickThrough2 = URLDecoder.decode(clickThrough, "UTF-8");
                    if (!TextUtils.isEmpty(clickThrough2)) {
                        if (clickThrough2.contains("http")) {
                            Uri uri = Uri.parse(clickThrough2);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getContext().startActivity(intent);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
            } catch (Exception e) {
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        AssetManager assetManager = getContext().getAssets();
        CreativeCache cache = CreativeCache.getInstance();
        JSONObject creative = cache.creative;
        if (cache.isImage) {
            ImageView imageView = null;
            try {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // imagePath was written into the creative by InterstitialManager.show from the
                // downloaded file.
                String ImageResource = cache.creative.optString("imagePath");
                Uri uri = Uri.fromFile(new File(ImageResource));
                imageView.setImageURI(uri);
                addView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));
            } catch (Exception e) {
                e.printStackTrace();
                InterstitialManager.getInstance().notifyError("ImageResource is null");
            }
        } else {
            WebView webView = new WebView(getContext());
            try {
                // setMixedContentMode exists only from API 21, hence the version check.
                if (Build.VERSION.SDK_INT >= 21) {
                    webView.getSettings().setMixedContentMode(0);
                }
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setAppCacheMaxSize(20 * 1024 * 1024);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, before going
                // to the network.
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setDomStorageEnabled(true);
            } catch (Exception e) {
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });
            try {
                String htmlResource = creative.optString("HTMLResource");
                String StaticResource = creative.optString("StaticResource");
                String url = null;
                // HTMLResource is a URL-encoded address, and the literal text "null" counts as
                // absent. StaticResource is inline markup loaded with a null base URL. With
                // neither, the WebView is added empty.
                if (!TextUtils.isEmpty(htmlResource) && !"null".equals(htmlResource)) {
                    url = URLDecoder.decode(htmlResource, "UTF-8");
                    webView.loadUrl(url);
                } else if (!TextUtils.isEmpty(StaticResource)) {
                    url = StaticResource;
                    webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
                }
                addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));
            } catch (Exception e) {
                // notifyError also dismisses the dialog, so a load error closes the ad.
                InterstitialManager.getInstance().notifyError("WebView loadurl error");

            }
        }
        try {
            View bottomPanelView = new View(getContext());
            try {
                if (creative != null) {
                    RelativeLayout.LayoutParams lp;
                    // touchArea "3" makes a bottom-third overlay; the 0 height set here is
                    // corrected in onMeasure. Any other value covers the whole ad. With a null
                    // creative the overlay is never added, and only the close button responds.
                    if ("3".equals(creative.optString("touchArea"))) {
                        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getHeight() / 3);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        bottomTouchArea = bottomPanelView;
                    } else {
                        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                    }
                    addView(bottomPanelView, lp);
                }
            } catch (Exception e) {
                // If building the layout params fails, the overlay falls back to covering the
                // whole view.
                addView(bottomPanelView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            bottomPanelView.setOnClickListener(clickListener);
            Button button = new Button(getContext());
            // If the close asset cannot be opened, the outer catch skips the button entirely.
            InputStream closeStream = assetManager.open("tg_close.png");
            Bitmap bitmap = BitmapFactory.decodeStream(closeStream);
            closeStream.close();
            BitmapDrawable selectedDrawable = new BitmapDrawable(getResources(), bitmap);
            // setBackground exists only from API 16; on older versions the button has no image.
            if (Build.VERSION.SDK_INT >= 16) {
                button.setBackground(selectedDrawable);
            }
            // A 31dp square placed 10dp in from the top and right edges.
            RelativeLayout.LayoutParams vParam = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 31.0F), DensityUtil.dpToPx(getContext(), 31.0F));
            vParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vParam.rightMargin = DensityUtil.dpToPx(getContext(), 10.0F);
            vParam.topMargin = DensityUtil.dpToPx(getContext(), 10.0F);
            addView(button, vParam);
            button.setOnClickListener(closeListener);
        } catch (Exception e) {
        }

    }

    /**
     * Counts layout passes only so that the first one is remembered.
     */
    int count = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bottomTouchArea != null) {
            // Recomputed on every measure from the height on offer. For example, a spec height of
            // 1200 gives an overlay 400 pixels tall.
            bottomTouchArea.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec) / 3;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        try {
            // Remember the size of the first layout pass
            if (count == 0) {
                savedWidth = r;
                savedHeight = b;
                count ++;
            }
            DeviceMetrics screenMetrics = new DeviceMetrics(dialog.getContext());
            TGADUtil.warning(("View width:  "+ screenMetrics.getWidth() + "\nheight:  "+ screenMetrics.getHeight()));
            int screenWidth = screenMetrics.getWidth();
            int screenHeight = screenMetrics.getHeight();
            // When a later pass has a different size in both dimensions, typically after this
            // method resized the window, the first pass's size is used instead. For example, a
            // first pass of 1080x1920 followed by 720x1280 goes back to 1080x1920, which scales
            // again to 720x1280 on a 720x1280 screen, so the window size stays stable.
            if (savedHeight != 0 && savedWidth != 0 && savedWidth != r && savedHeight != b) {
                r = savedWidth;
                b = savedHeight;
            }
            // Same aspect-preserving shrink as InterstitialManager.show, applied here to the
            // laid-out size.
            if (r >= screenWidth && b >= screenHeight) {
                float rWidth = (float) r / screenWidth;
                float rHeight = (float) b / screenHeight;
                if (rWidth >= rHeight) {
                    r = screenWidth;
                    b = (int) (b / rWidth);
                } else {
                    b = screenHeight;
                    r = (int) (r / rHeight);
                }
            } else if (r >= screenWidth) {
                float rWidth = (float) r / screenWidth;
                r = screenWidth;
                b = (int) (b / rWidth);
            } else if (b >= screenHeight) {
                float rHeight = (float) b / screenHeight;
                b = screenHeight;
                r = (int) (r / rHeight);
            }
            TGADUtil.warning("onLayout: \nr:  " + r + "\nb:  " + b);
            // Applying the result to the dialog window can trigger another layout pass, which the
            // saved first-pass size above keeps from drifting.
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lps = dialogWindow.getAttributes();
                lps.width = r;
                lps.height = b;
                dialogWindow.setAttributes(lps);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
