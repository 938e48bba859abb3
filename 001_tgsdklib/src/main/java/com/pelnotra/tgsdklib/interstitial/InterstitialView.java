/*
 * Builds the content shown in the interstitial dialog from the companion in InterstitialState. An
 * image creative gets a full-size ImageView of the downloaded file; any other creative gets a
 * WebView that loads the HTML URL or the static markup. A transparent overlay sends taps to the
 * manager and then opens a deep link or the click-through URL, and a close button in the top-right
 * corner dismisses the dialog through the manager. onMeasure keeps the optional bottom touch area
 * at a third of the height, and onLayout resizes the dialog window to fit the screen using the
 * view's first laid-out size.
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
import com.pelnotra.tgsdklib.utils.DensityUtil;
import com.pelnotra.tgsdklib.utils.ScreenHelper;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class InterstitialView extends RelativeLayout {

    /**
     * The right and bottom edges from the first layout pass; onLayout reuses them as the content's
     * width and height.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private final Dialog dialog;
    /**
     * The bottom-third touch area; its height follows the view's in onMeasure.
     */
    private View bottomTouchArea;

    /**
     * Closes through the manager, so the dialog's dismiss listener runs the close tracking.
     */
    private OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InterstitialManager.getInstance().dismiss();
        }
    };

    /**
     * The click tracking and callback run before any target opens, and they run even when
     * companion is null.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InterstitialManager.getInstance().onWebClick();
            InterstitialState state = InterstitialState.getInstance();

            if (state.companion == null) {
                return;
            }

            try {
                // With playedAppInstalled set and a deep link present, the deep link opens.
                // Otherwise the decoded click-through URL opens, but only when it contains "http".
                // If startActivity fails, for example because no app handles the link, the catches
                // swallow it.
                String deepLink = state.companion.optString("appStoreClickThrough");

                if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(deepLink)) {
                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                    getContext().startActivity(deepLinkIntent);
                } else {
                    String clickUrl = state.companion.optString("clickThrough");
                    clickUrl = URLDecoder.decode(clickUrl, "UTF-8");
                    if (TextUtils.isEmpty(clickUrl))
                        return;

                    if (!clickUrl.contains("http")) {
                        return;
                    }
                    final Uri uri = Uri.parse(clickUrl);
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } catch (final UnsupportedEncodingException e) {

            } catch (Exception e) {

            }
        }
    };

    /**
     * Goes no higher than 1; it ensures the layout size is cached on the first pass only.
     */
    int layoutCount = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public InterstitialView(Context context, final Dialog dialog) {
        super(context);
        this.dialog = dialog;

        AssetManager assetManager = getContext().getAssets();
        InterstitialState state = InterstitialState.getInstance();
        JSONObject json = state.companion;

        if (state.isImage) {
            try {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                String imagePath = state.companion.optString("imagePath");
                // imagePath is the downloaded file that show() copied into the companion.
                image.setImageURI(Uri.fromFile(new File(imagePath)));
                addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                e.printStackTrace();

                InterstitialManager.getInstance().handleError("ImageResource is null");
            }
        } else {
            WebView webView = new WebView(getContext());
            try {
                // setMixedContentMode exists only from API 21, so older versions skip it.
                if (Build.VERSION.SDK_INT >= 21) {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setUseWideViewPort(true);
                // 20971520 bytes is a 20 MB app cache; LOAD_CACHE_ELSE_NETWORK serves cached
                // copies before going to the network.
                webView.getSettings().setAppCacheMaxSize(20971520);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setDomStorageEnabled(true);
            } catch (Exception e) {

            }

            WebViewClient webViewClient = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            };

            webView.setWebViewClient(webViewClient);

            try {
                String url = null;
                String content = null;

                url = json.optString("HTMLResource");
                content = json.optString("StaticResource");
                // The extra check rejects a literal "null" string. HTMLResource is preferred and
                // URL-decoded; StaticResource is loaded as inline HTML only when HTMLResource is
                // empty.
                if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
                    webView.loadUrl(URLDecoder.decode(url, "UTF-8"));
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                    }
                }

                addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } catch (Exception e) {
                InterstitialManager.getInstance().handleError("WebView loadurl error");
            }
        }

        try {
            View transparentView = new View(getContext());

            try {
                if (json != null) {
                    String touchArea = json.optString("touchArea");
                    // A touchArea of "3" limits the tap overlay to the bottom third; any other
                    // value covers the whole view. getHeight() is still 0 during construction, so
                    // onMeasure sets the real height.
                    if ("3".equals(touchArea)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, getHeight() / 3);
                        params.addRule(ALIGN_PARENT_BOTTOM);
                        addView(transparentView, params);
                        bottomTouchArea = transparentView;
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        addView(transparentView, params);
                    }
                }
            } catch (Exception e) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addView(transparentView, params);
            }

            transparentView.setOnClickListener(clickListener);
            Button closeButton = new Button(getContext());
            // The close icon comes from the app's assets. If it cannot be opened, the outer catch
            // skips adding the button, and only the overlay stays.
            InputStream closeStream = assetManager.open("tg_close.png");
            Bitmap bg = BitmapFactory.decodeStream(closeStream);
            closeStream.close();

            BitmapDrawable bd = new BitmapDrawable(getResources(), bg);
            // setBackground needs API 16; below that level the button is added without the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(bd);
            }

            // A 31 dp square, placed 10 dp from the top and right edges.
            LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(getContext(), 31),
                    DensityUtil.dip2px(getContext(), 31));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = DensityUtil.dip2px(getContext(), 10);
            lp.topMargin = DensityUtil.dip2px(getContext(), 10);
            addView(closeButton, lp);

            closeButton.setOnClickListener(closeListener);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bottomTouchArea != null) {
            // Sets the bottom overlay to a third of the measured height before the children are
            // measured: 900 px gives 300 px.
            bottomTouchArea.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec) / 3;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        try {
            // Only the first pass's r and b are cached, and they are used as the width and height.
            if (layoutCount == 0) {
                cachedWidth = r;
                cachedHeight = b;
                layoutCount++;
            }

            ScreenHelper screenHelper = new ScreenHelper(dialog.getContext());
            TGADUtil.warning("View width:  " + screenHelper.getWidth() + "\n"
                    + "height:  " + screenHelper.getHeight());

            int realWidth = screenHelper.getWidth();
            int realHeight = screenHelper.getHeight();

            if (cachedHeight != 0 && cachedWidth != 0) {
                // A later pass uses the cached size only when both edges differ from it; a change
                // in just one dimension is kept as laid out.
                if (cachedWidth != r && cachedHeight != b) {
                    r = cachedWidth;
                    b = cachedHeight;
                }
            }

            // fit the view size into the screen, keeping its aspect ratio
            if (r >= realWidth && b >= realHeight) {
                // This is the same fit as in show(). For example, 1200x1000 on a 1080x1920 screen
                // takes the width-only branch: ratio 1200 / 1080 is about 1.11, so the height
                // becomes 900.
                float ratioW = (float) r / realWidth;
                float ratioH = (float) b / realHeight;

                if (ratioW >= ratioH) {
                    realHeight = (int) (b / ratioW);
                } else {
                    realWidth = (int) (r / ratioH);
                }
            } else if (r >= realWidth) {
                float ratio = (float) r / realWidth;
                realHeight = (int) (b / ratio);
            } else if (b >= realHeight) {
                float ratio = (float) b / realHeight;
                realWidth = (int) (r / ratio);
            } else {
                realHeight = b;
                realWidth = r;
            }

            TGADUtil.warning("onLayout: \n"
                    + "r:  " + realWidth + "\n"
                    + "b:  " + realHeight);

            // Applies the fitted size to the dialog window when a window exists.
            Window window = dialog.getWindow();
            if (null != window) {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.width = realWidth;
                windowParams.height = realHeight;
                window.setAttributes(windowParams);
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
