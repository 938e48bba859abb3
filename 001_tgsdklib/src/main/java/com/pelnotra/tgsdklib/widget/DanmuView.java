/*
 * Overlays danmu on top of other content: each item becomes a TextView that slides from past the
 * right edge to past the left edge, and the user can send canned phrases from a popup. setData
 * parses a JSON array into danmuList and makes the view visible. show() then posts every entry to
 * the main-thread handler at its time offset, but only after the first pre-draw has set laidOut.
 * hide() clears that handler. Sending a phrase makes a local Danmu, reports its serialized form to
 * the listener and displays it 100 ms later. display() then runs a per-second cooldown on the
 * remembered send button.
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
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

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelnotra.tgsdklib.utils.ScreenHelper;

public class DanmuView extends FrameLayout {

    /**
     * init draws three distinct phrases from this list for the send popup.
     */
    private String[] defaultMsgs = {"前排强势插入！！", "弹幕支援~~~~~~", "23333333333333", "Duang！Duang！Duang！",
            "视频主角没我萌", "没人能在我的BGM里打败我"};

    /**
     * init draws two distinct phrases from this list for the send popup.
     */
    private String[] appPraiseMsgs = {"卧槽这个好想下载", "什么鬼，这么屌！！", "这应用真心给赞",
            "这视频要开挂了", "这应用看起来不错", "赶紧下载一个压压惊"};

    /**
     * Null until setData runs; show() returns early while it is null or empty.
     */
    List<Danmu> danmuList;
    /**
     * Rotated 180 degrees, and RandomDanmuTask rotates each child 180 again, so the text reads
     * upright while the stacking is flipped on screen.
     */
    LinearLayout topLayout;
    Random random;
    /**
     * Display, countdown and random tasks all run on this main-looper handler, and hide() removes
     * everything queued on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    int duration = 4000;    //弹幕动画时长(毫秒)
    private ScreenHelper screen;
    private LinearLayout bottomLayout;
    /**
     * Row pitch in pixels: a row's y is row * lineHeight + 10, so row 2 sits at 102.
     */
    private int lineHeight = 46;
    /**
     * init replaces this with screen height / lineHeight / 3 using integer division, e.g. 1920 /
     * 46 / 3 = 13 rows.
     */
    private int lineCount = 3;
    private boolean laidOut = false;
    /**
     * Stops show() from scheduling the list twice, and stops hide() from clearing when nothing was
     * scheduled.
     */
    private boolean showing = false;
    private int lastRow = 0;    //记录上次出现在哪一行,避免相邻两次在同一行出现

    private List<String> pickedTexts;
    /**
     * Seconds left in the send cooldown; countdownTask counts it down to 0.
     */
    private int countdown = 0;
    private int repeatCount = 0;    //本地发送次数
    private boolean buttonEnabled;  //表示按钮是否可点击
    /**
     * True while countdownTask is still ticking, so hide() can repost it after clearing the
     * handler.
     */
    private boolean countingDown;
    /**
     * Set in show(); addItem stamps a sent item with the milliseconds elapsed since then.
     */
    private long startTime; //开始显示弹幕的时间戳

    private PopupWindow popupWindow;
    private OnDanmuAddListener listener;
    private Button countdownButton;
    /**
     * Cooldown length in seconds, copied into countdown at each of the first two local sends.
     */
    private int sendDelay = 5;

    public DanmuView(Context context) {
        super(context);
        init();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //初始化,初始化两个存放弹幕的layout,摘取一些固定文案
    private void init() {

        topLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topParams.topMargin = 20;
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        topLayout.setRotation(180);
        addView(topLayout, topParams);

        bottomLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomParams.bottomMargin = 20;
        bottomParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(bottomLayout, bottomParams);

        screen = new ScreenHelper(getContext());
        random = new Random();
        // Depends on the default lineHeight of 46, because setLineHeight can only run after
        // construction.
        lineCount = screen.getHeight() / lineHeight / 3;

        //摘取5条
        pickedTexts = new ArrayList<>();
        List<String> defaultMsgList = new ArrayList<>();
        List<String> appPraiseMsgList = new ArrayList<>();
        Collections.addAll(defaultMsgList, defaultMsgs);
        Collections.addAll(appPraiseMsgList, appPraiseMsgs);
        // Takes five distinct phrases by alternating between the lists: three from defaultMsgs (i
        // = 0, 2, 4) and two from appPraiseMsgs. Removing each pick prevents duplicates, and each
        // list must hold at least 3 and 2 entries respectively.
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0) {
                int index = random.nextInt(defaultMsgList.size());
                pickedTexts.add(defaultMsgList.get(index));
                defaultMsgList.remove(index);
            } else {
                int index = random.nextInt(appPraiseMsgList.size());
                pickedTexts.add(appPraiseMsgList.get(index));
                appPraiseMsgList.remove(index);
            }
        }

        //首次绘制前标记已完成布局
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!laidOut) {
                    laidOut = true;
                    // Data set before the first frame is shown now.
                    show();
                }
                return true;
            }
        });
    }


    /**
     * Builds a TextView for the entry, places it in a row and animates translationX over duration
     * ms. A local entry also drives the send button cooldown first.
     */
    private void display(final Danmu danmu) {
        //本地刚发送的弹幕,开始冷却倒计时
        if (danmu.getState() == Danmu.STATE_LOCAL) {
            // The first and second local sends start a cooldown; from the third on, the else
            // branch greys out the button instead.
            if (repeatCount < 2) {
                buttonEnabled = false;
                countdown = sendDelay;
                repeatCount++;
                countingDown = true;
                // With sendDelay 5, the first tick shows "4" at once, "0" appears at 4 s, and the
                // button is re-enabled at 5 s.
                handler.post(countdownTask);
            } else {
                if (countdownButton != null) {
                    countdownButton.setClickable(false);
                    buttonEnabled = false;
                    AssetManager assets = getContext().getAssets();
                    try {
                        // The grey asset replaces the button background and the text is cleared.
                        // If the asset can't be read, the button is hidden instead.
                        InputStream grayStream = assets.open("tg_gray.png");
                        Bitmap bitmap = BitmapFactory.decodeStream(grayStream);
                        grayStream.close();
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        // View.setBackground needs API 16, so older devices keep the old
                        // background.
                        if (Build.VERSION.SDK_INT >= 16) {
                            countdownButton.setBackground(bitmapDrawable);
                        }
                        countdownButton.setText("");
                    } catch (IOException e) {
                        e.printStackTrace();
                        countdownButton.setVisibility(GONE);
                    }
                }
            }
        }

        //创建新的TextView
        TextView tv = new TextView(getContext());
        float textSize = 17.0F;
        // Size "1" gives 19 sp; any other value gives 17 sp.
        if ("1".equals(danmu.getSize())) {
            textSize = 19.0F;
        }
        tv.setTextSize(textSize);
        tv.setTextColor(Color.parseColor("#" + danmu.getColor()));

        final String showText = danmu.getText();
        //给当前用户发送的弹幕添加背景
        tv.setGravity(Gravity.CENTER);
        if ((danmu.getState() == Danmu.STATE_LOCAL || danmu.getState() == Danmu.STATE_SELF) && (Build.VERSION.SDK_INT >= 16)) {
            int color = Color.BLACK;
            GradientDrawable gDrawable = new GradientDrawable();
            gDrawable.setCornerRadius(9);
            gDrawable.setStroke(5, color);
            tv.setPadding(10, 5, 10, 5);
            tv.setBackground(gDrawable);
            //这条弹幕已经显示,将其状态置为STATE_SELF
            danmu.setState(Danmu.STATE_SELF);
        }
        tv.setText(showText);

        //测量TextView宽度
        float width = measureTextWidth(tv, showText, textSize);

        //在多行中选一行显示
        for (int i = 0; i < lineCount; i++) {
            int row = random.nextInt(lineCount);
            if (lastRow != row) {
                lastRow = row;
                break;
            }
        }

        final FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.END;
        // END gravity with a negative right margin equal to the width starts the view just past
        // the right edge, e.g. width 120 gives rightMargin -120.
        lParams.rightMargin = (int) (0 - width);

        tv.setY(lastRow * lineHeight + 10);
        addView(tv, lParams);
        // Moving by screen width plus text width carries the view fully past the left edge before
        // it is removed.
        ObjectAnimator animator = ObjectAnimator.ofFloat(tv, "translationX", 0, 0 - screen.getWidth() - width);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(tv);
            }
        });
        animator.start();
    }


    //发送冷却倒计时,每秒更新按钮文字
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                handler.removeCallbacks(countdownTask);
                //倒计时结束,赋值true,表示弹幕按钮可继续点击
                buttonEnabled = true;
                countingDown = false;
                if (countdownButton != null) {
                    countdownButton.setClickable(true);
                    countdownButton.setText("弹");
                }
            } else {
                countdown--;
                handler.postDelayed(this, 1000);
                if (countdownButton != null) {
                    countdownButton.setText(String.valueOf(countdown));
                    countdownButton.setClickable(false);
                }
            }
        }
    };

    //测量TextView的宽度
    private float measureTextWidth(TextView tv, String text, float textSize) {
        Rect bounds = new Rect();
        TextPaint paint = tv.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Adds one white, tappable TextView per picked phrase. A tap sends the phrase and closes the
     * popup. The popupWindow field is read at tap time, after showAddDanmu has assigned it.
     */
    private void setView(LinearLayout layout) {
        for (final String text : pickedTexts) {
            TextView tv = new TextView(getContext());
            tv.setPadding(10, 10, 10, 10);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem(text);
                    popupWindow.dismiss();
                }
            });

            layout.addView(tv, layoutParams);
        }
    }

    public void setSendDelay(int second) {
        this.sendDelay = second;
    }

    /**
     * Affects only rows placed after the call; lineCount is not recomputed from it.
     */
    public void setLineHeight(int height){
        lineHeight = height;
    }

    /**
     * Overrides the row count init derived from screen height; display() passes it to
     * random.nextInt, so it must be above 0.
     */
    public void setLineCount(int count){
        this.lineCount = count;
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, becomes GONE and cancels pending tasks.
     */
    public void setVis(int vis) {
        if (vis == VISIBLE) {
            setVisibility(VISIBLE);
            show();
        } else {
            setVisibility(GONE);
            hide();
        }
    }

    public void setData(JSONArray array) {
        try {
            // Stops the old data, so the new list is scheduled by show().
            hide();
            danmuList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String text = object.getString("m");
                String pstr = object.getString("p");
                // "p" holds five comma-separated fields in the order time, style, size, color,
                // delay; the time must fit an int.
                String[] ps = pstr.split(",");
                Danmu danmu = new Danmu(text, Integer.parseInt(ps[0]), ps[1], ps[2], ps[3], Long.parseLong(ps[4]));
                // Any non-null "s" value marks the entry as sent by the current user.
                if ((object.has("s")) && !object.isNull("s")) {
                    danmu.setState(Danmu.STATE_SELF);
                }
                danmuList.add(danmu);
            }
            setVis(VISIBLE);
        } catch (JSONException e) {
            // On a parse error, danmuList keeps the entries read so far and the view is not made
            // visible.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void addItem(String text) {
        // nextInt(1) returns 0, so a sent item gets size "0" and is drawn at 17 sp.
        int size = random.nextInt(1);
        Danmu item = new Danmu();
        item.setText(text);
        item.setDefaultColor();
        item.setState(Danmu.STATE_LOCAL);
        // If show() has never run, startTime is 0 and this holds the raw wall-clock milliseconds.
        item.setTime(System.currentTimeMillis() - startTime);
        item.setSize(String.valueOf(size));
        item.resetStyle();
        item.resetDelay();
        // Display runs 100 ms later, so a hide() within that window drops it.
        handler.postDelayed(new DanmuDisplayTask().setItem(item), 100);
        if (listener != null) {
            // The state is still STATE_LOCAL here, so the string ends with "s":"1".
            listener.onDanmuAdded(item.toString());
        }
    }

    public void show() {
        if (danmuList == null) return;
        if (danmuList.size() < 1) return;
        if ((handler != null) && !showing && laidOut) {
            showing = true;
            startTime = System.currentTimeMillis();
            for (final Danmu danmu : danmuList) {
                // Each delay is the entry's own time offset, measured from the startTime set just
                // above.
                handler.postDelayed(new DanmuDisplayTask().setItem(danmu), danmu.getTime());
            }
        }
    }

    public void hide() {
        if ((handler != null) && showing) {
            showing = false;
            // Clears every pending task on this handler; a running countdown goes on, so the
            // button is enabled again.
            handler.removeCallbacksAndMessages(null);
            if (countingDown) {
                // removeCallbacksAndMessages dropped the pending tick, so it is reposted and
                // counting resumes from the current countdown value.
                handler.postDelayed(countdownTask, 1000);
            }
        }
    }

    /**
     * Toggles the phrase popup: a second call while it is open only dismisses it. A Button anchor
     * is remembered as the button the cooldown updates.
     */
    public void showAddDanmu(View view) {
        if ((getVisibility() == GONE) || (getVisibility() == INVISIBLE)) return;
        if (view instanceof Button) {
            countdownButton = (Button) view;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(Color.parseColor("#4d000000"));
        layout.setOrientation(LinearLayout.VERTICAL);
        setView(layout);

        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(colorDrawable);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        int[] rect = new int[2];
        view.getLocationOnScreen(rect);
        // Measured with UNSPECIFIED specs to get the natural height before the popup is shown.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = layout.getMeasuredHeight();
        // Places the popup just above the anchor, e.g. an anchor at y 1500 with a 300-pixel popup
        // opens at y 1200.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, rect[0], rect[1] - height);
    }

    public void setOnDanmuAddListener(OnDanmuAddListener listener) {
        this.listener = listener;
    }

    Runnable randomTask = new RandomDanmuTask(this);

    /**
     * Each run adds a random text from danmuList to topLayout in black at 17 sp. It removes that
     * view after duration ms and reposts randomTask 4000 to 4499 ms later. danmuList must be set
     * and non-empty.
     */
    private static class RandomDanmuTask implements Runnable {
        final DanmuView owner;

        RandomDanmuTask(DanmuView owner) {
            this.owner = owner;
        }

        private void addRandomDanmu() {
            TextView view = new TextView(owner.getContext());
            view.setTextSize(17.0F);
            view.setText(owner.danmuList.get(owner.random.nextInt(owner.danmuList.size())).getText());
            view.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            owner.topLayout.addView(view, layoutParams);
            view.setRotation(180);
            // Posted on the TextView rather than the handler, so hide() does not cancel this
            // removal.
            view.postDelayed(new RemoveViewTask(this, view), owner.duration);
            owner.handler.postDelayed(owner.randomTask, owner.random.nextInt(500) + 4000);
        }

        @Override
        public void run() {
            addRandomDanmu();
        }

        private static class RemoveViewTask implements Runnable {
            final RandomDanmuTask outer;
            final TextView view;
            RemoveViewTask(RandomDanmuTask outer, TextView view) {
                this.outer = outer;
                this.view = view;
            }
            @Override
            public void run() {
                outer.owner.topLayout.removeView(view);
            }
        }
    }

    /**
     * 弹出弹幕并完成动画的任务
     */
    private class DanmuDisplayTask implements Runnable {
        private Danmu danmu;

        public DanmuDisplayTask setItem(Danmu danmu) {
            this.danmu = danmu;
            return this;
        }

        @Override
        public void run() {
            display(danmu);
        }
    }

    /**
     * Receives each sent item in its serialized Danmu.toString form.
     */
    public interface OnDanmuAddListener {
        void onDanmuAdded(String danmu);
    }
}
