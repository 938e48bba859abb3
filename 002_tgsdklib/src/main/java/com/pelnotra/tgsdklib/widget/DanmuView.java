/*
 * Plays timed scrolling text comments over its content and lets the user send preset ones through
 * a popup. setData parses a JSON array into DanmuItem objects, and show() posts one DanmuShower
 * per item to a main-looper Handler, delayed by the item's time. Each DanmuShower builds a
 * TextView, picks a lane, slides it from the right edge to past the left edge and then removes it.
 * Playback waits for the first pre-draw, and hide() cancels everything pending on the shared
 * Handler. A sent item also drives the optional send button: it counts down, and after two rounds
 * the button is disabled.
 */
package com.pelnotra.tgsdklib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.utils.DeviceMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DanmuView extends FrameLayout {
    private DeviceMetrics screenUtil;
    private Handler handler;
    private Random random;

    /**
     * initViews draws five of these without repeats, alternating pools A, B, A, B, A, so three
     * come from A and two from B.
     */
    private String[] presetMessagesA = new String[]{"前排强势插入！！", "弹幕支援~~~~~~", "23333333333333", "Duang！Duang！Duang！", "视频主角没我萌", "没人能在我的BGM里打败我"};
    private String[] presetMessagesB = new String[]{"卧槽这个好想下载", "什么鬼，这么屌！！", "这应用真心给赞", "这视频要开挂了", "这应用看起来不错", "赶紧下载一个压压惊"};
    /**
     * Set by the first pre-draw callback; show() refuses to schedule until then.
     */
    private boolean laidOut = false;
    /**
     * Lane index used by the previous item, so display() can usually put the next one in a
     * different lane.
     */
    private int lastLane = 0;
    private int lineHeight = 46;
    /**
     * Overwritten in initViews from screen height: 1920 px / 46 / 3 gives 13 lanes with integer
     * division. A later setLineHeight does not recompute it.
     */
    private int lineCount = 3;
    private boolean canSend = true;
    /**
     * True from show() until hide(), so repeated show() calls don't schedule the items twice.
     */
    private boolean running = false;
    private LinearLayout topLane;
    private LinearLayout bottomLayout;
    /**
     * Seconds left on the send button; countdownRounds counts how many countdowns display() has
     * started, and countingDown lets hide() restart a countdown it just cancelled.
     */
    private int countdown = 0;
    private int countdownRounds = 0;
    private boolean countingDown;
    private List<String> selectedMessages;
    private Button sendButton;
    /**
     * Runs once a second, decrementing and showing the count. With sendDelay 5, the button reads
     * 4, 3, 2, 1, 0 over four seconds and is restored to "弹" on the run after 0.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                // Drops any other pending post of this runnable, so a second chain started by
                // another sent item stops at the same time.
                handler.removeCallbacks(countdownRunnable);
                canSend = true;
                countingDown = false;
                if (sendButton != null) {
                    sendButton.setClickable(true);
                    sendButton.setText("弹");
                }
            } else {
                countdown--;
                handler.postDelayed(this, 1000);
                if (sendButton != null) {
                    sendButton.setText(String.valueOf(countdown));
                    sendButton.setClickable(false);
                }
            }
        }
    };
    Runnable danmuRunnable = new Runnable() {
        @Override
        public void run() {
            addRandomText();
        }

        private void addRandomText() {
            final TextView textView = new TextView(getContext());
            textView.setTextSize(17);
            // Throws if items is null or empty, because nextInt needs a positive bound.
            textView.setText(items.get(random.nextInt(items.size())).getText());
            textView.setTextColor(Color.BLACK);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            topLane.addView(textView, layoutParams);
            // The view's rotation cancels the container's 180° rotation, so the text reads
            // upright, while later children stack visually above earlier ones.
            textView.setRotation(180);

            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topLane.removeView(textView);
                }
            }, displayDuration);
            // Reschedules itself every 4000–4499 ms until a removeCallbacksAndMessages in hide()
            // clears it.
            handler.postDelayed(danmuRunnable, 4000 + random.nextInt(500));
        }
    };
    private int displayDuration = 4000;
    private OnDanmuAddListener listener;
    private PopupWindow popupWindow;
    private List<DanmuItem> items;
    private long startTime;

    public void setSendDelay(int sendDelay) {
        this.sendDelay = sendDelay;
    }

    private int sendDelay = 5;

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineCount(int count) {
        this.lineCount = count;
    }

    public DanmuView(Context context) {
        super(context);
        initViews();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the two child containers, the Handler and the random preset list, then registers the
     * pre-draw hook that starts playback.
     */
    private void initViews() {
        this.topLane = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 20;
        topLane.setOrientation(LinearLayout.VERTICAL);
        topLane.setGravity(Gravity.CENTER_HORIZONTAL);
        // topLane is rotated as a whole; children added to it are rotated back individually.
        topLane.setRotation(180);
        addView(topLane, layoutParams);

        this.bottomLayout = new LinearLayout(getContext());
        LayoutParams mylp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mylp.bottomMargin = 20;
        mylp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(bottomLayout, mylp);

        this.screenUtil = new DeviceMetrics(getContext());
        this.handler = new Handler(Looper.getMainLooper());
        this.random = new Random();
        // At least 138 px of screen height is needed for lineCount to be non-zero, which display()
        // relies on.
        lineCount = screenUtil.getScreenHeight() / lineHeight / 3;

        selectedMessages = new ArrayList<String>();
        List<String> messagesA = new ArrayList<String>();
        List<String> messagesB = new ArrayList<String>();
        Collections.addAll(messagesA, presetMessagesA);
        Collections.addAll(messagesB, presetMessagesB);

        int selecteds = 5;
        for (int i = 0; i < selecteds; ++i) {
            if (i % 2 == 0) {
                int index = random.nextInt(messagesA.size());
                selectedMessages.add(messagesA.get(index));
                messagesA.remove(index);
            } else {
                int index = random.nextInt(messagesB.size());
                selectedMessages.add(messagesB.get(index));
                messagesB.remove(index);
            }
        }

        // The listener stays registered and returns true so every frame still draws; laidOut makes
        // only the first call start playback.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!laidOut) {
                    laidOut = true;
                    // 首帧前设置的数据此时开始播放
                    show();
                }
                return true;
            }
        });
    }

    /**
     * 0 equals View.VISIBLE; any other value hides and cancels playback.
     */
    public void setVis(int vis) {
        if (vis == 0) {
            setVisibility(View.VISIBLE);
            show();
        } else {
            setVisibility(View.GONE);
            hide();
        }
    }

    /**
     * Each entry needs "m" (text) and "p", a comma list of at least five fields whose first is
     * parsed as int and fifth as long. A non-null "s" marks the item as type 2, drawn with an
     * outline.
     */
    public void setData(JSONArray data) {
        try {
            // 停止正在播放的旧数据, 使新数据重新排期
            hide();
            // On a JSON or number error the list keeps the entries parsed so far and setVis is
            // skipped, so nothing is scheduled.
            items = new ArrayList<DanmuItem>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject jo = data.getJSONObject(i);
                String text = jo.getString("m");
                String[] parts = jo.getString("p").split(",");
                DanmuItem item = new DanmuItem(text, Integer.parseInt(parts[0]), parts[1], parts[2], parts[3], Long.parseLong(parts[4]));
                if (jo.has("s") && !jo.isNull("s")) {
                    item.setType(2);
                }
                items.add(item);
            }
            setVis(VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void addItem(String text) {
        // nextInt(1) is always 0, so sent items get size "0" and the 17sp text size in display().
        int size = random.nextInt(1);
        DanmuItem item = new DanmuItem();
        item.setText(text);
        item.applyDefaults();
        item.setType(1);
        // Time is relative to the last show(); startTime is still 0 if show() has not run yet.
        item.setTime(System.currentTimeMillis() - startTime);
        item.setSize(String.valueOf(size));
        item.applyDefaultStyle();
        item.finishSetup();

        // Type 1 makes the DanmuShower start the send-button countdown when it runs 100 ms later.
        handler.postDelayed(new DanmuShower().setDanmu(item), 100);

        // The listener gets the item's toString(), whatever DanmuItem makes of it.
        if (listener != null)
            listener.onDanmuAdd(item.toString());
    }

    /**
     * Returns the ink-bounds width from the view's own Paint, which display() uses to push the
     * view just past the right edge.
     */
    private float measureText(TextView textView, String text, float textSize) {
        Rect bounds = new Rect();
        Paint textPaint = textView.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public void show() {
        if (items == null) return;
        if (items.size() < 1) return;
        // Playback starts only after the first pre-draw has set laidOut, and only once until
        // hide(). If show() is called before layout, the first pre-draw calls it again.
        if (handler == null || running || !laidOut)
            return;

        running = true;
        // Recorded so addItem can stamp sent items with an offset on the same timeline.
        startTime = System.currentTimeMillis();
        for (DanmuItem item : items) {
            // Each item's time is its delay in milliseconds from this call.
            handler.postDelayed(new DanmuShower().setDanmu(item), item.getTime());
        }
    }

    public void hide() {
        if (handler != null && running) {
            running = false;
            // This clears every pending callback on the shared handler, including queued items; a
            // running countdown goes on, so the button is enabled again.
            handler.removeCallbacksAndMessages(null);
            if (countingDown) {
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    }

    /**
     * Toggles the preset popup: a second call while it shows just dismisses it. A Button anchor
     * becomes the button whose text and clickability the countdown changes.
     */
    public void showAddDanmu(View anchor) {
        if (getVisibility() == GONE || getVisibility() == INVISIBLE) {
            return;
        }

        if (anchor instanceof Button) {
            sendButton = (Button) anchor;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            LinearLayout layout = new LinearLayout(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(Color.parseColor("#4d000000"));
            layout.setOrientation(LinearLayout.VERTICAL);
            setView(layout);

            popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            ColorDrawable drawable = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(drawable);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            int[] outPos = new int[2];
            anchor.getLocationOnScreen(outPos);

            // Measured before showing so the popup can sit right above the anchor: anchor top at y
            // 1500 and popup height 300 give y 1200.
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = layout.getMeasuredHeight();
            popupWindow.showAtLocation(anchor, 0, outPos[0], outPos[1] - height);
        }
    }

    /**
     * Adds one white TextView per preset message; tapping one sends it through addItem and closes
     * the popup.
     */
    private void setView(LinearLayout layout) {
        for (final String message : selectedMessages) {
            TextView tv = new TextView(getContext());
            tv.setPadding(10, 10, 10, 10);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setText(message);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem(message);
                    popupWindow.dismiss();
                }
            });
            layout.addView(tv, params);
        }
    }

    /**
     * One instance per scheduled item; setDanmu returns this so it can be built inline in a
     * postDelayed call.
     */
    private class DanmuShower implements Runnable {
        private DanmuItem danmu;

        public DanmuShower setDanmu(DanmuItem item) {
            this.danmu = item;
            return this;
        }

        @Override
        public void run() {
            display();
        }

        private void display() {
            // Only sent (type 1) items touch the button. The first two start a countdown. From the
            // third on, the button stays unclickable and shows the tg_gray.png asset, or is hidden
            // if that asset can't be opened.
            if (danmu.getType() == 1) {
                if (countdownRounds < 2) {
                    canSend = false;
                    countdown = sendDelay;
                    countdownRounds++;
                    countingDown = true;
                    handler.post(countdownRunnable);
                } else {
                    if (sendButton != null) {
                        sendButton.setClickable(false);
                        canSend = false;
                        AssetManager am = getContext().getAssets();
                        try {
                            InputStream is = am.open("tg_gray.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            BitmapDrawable drawable = new BitmapDrawable(bitmap);
                            if (android.os.Build.VERSION.SDK_INT >= 16)
                                sendButton.setBackground(drawable);
                            sendButton.setText("");
                        } catch (IOException e) {
                            e.printStackTrace();
                            sendButton.setVisibility(GONE);
                        }
                    }
                }
            }
            final TextView textView = new TextView(getContext());
            float textSize = 17;
            if ("1".equals(danmu.getSize())) {
                textSize = 19;
            }
            textView.setTextSize(textSize);
            // getColor must return hex digits without '#', such as "ffffff"; anything else makes
            // parseColor throw.
            textView.setTextColor(Color.parseColor("#" + danmu.getColor()));
            String text = danmu.getText();
            textView.setGravity(Gravity.CENTER);
            // Types 1 and 2 get a rounded black outline on API 16 and up. Rewriting the type to 2
            // means an item shown again no longer drives the button.
            if ((danmu.getType() == 1 || danmu.getType() == 2) && android.os.Build.VERSION.SDK_INT >= 16) {
                int strokeWidth = 5;
                int roundRadius = 9;
                int strokeColor = Color.BLACK;
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(roundRadius);
                gd.setStroke(strokeWidth, strokeColor);
                textView.setPadding(10, 5, 10, 5);
                textView.setBackground(gd);
                danmu.setType(2);

            }
            textView.setText(text);
            float width = measureText(textView, text, textSize);

            // pick a lane different from the previous one, giving up after lineCount tries
            for (int i = 0; i < lineCount; ++i) {
                final int r = random.nextInt(lineCount);
                if (lastLane != r) {
                    lastLane = r;
                    break;
                }
            }

            // Lane 2 with lineHeight 46 gives y = 102.
            textView.setY(lastLane * lineHeight + 10);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            // With END gravity, a negative right margin equal to the text width starts the view
            // just beyond the right edge.
            layoutParams.rightMargin = (int) (0 - width);
            addView(textView, layoutParams);
            // Moving by screen width plus text width carries it fully past the left edge. For
            // width 200 on a 1080 px screen that is 1280 px over 4000 ms at a constant speed.
            ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationX", 0, 0 - screenUtil.getScreenWidth() - width);
            animator.setDuration(displayDuration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removing the finished view keeps the layout from collecting every item ever
                    // shown.
                    removeView(textView);
                }
            });
            animator.start();
        }
    }

    /**
     * Called once per addItem with the sent item's string form.
     */
    public interface OnDanmuAddListener {
        void onDanmuAdd(String content);
    }

    public void setOnDanmuAddListener(OnDanmuAddListener listener) {
        this.listener = listener;
    }
}
