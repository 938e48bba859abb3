/*
 * Holds one danmu entry and writes it back out in the JSON form shown in the class comment. The
 * fields are the text, a show time, style, size, color and delay. The state tells apart entries
 * from other users, entries sent here but not yet shown, and entries sent by the current user.
 * Only the last two states add the "s" key to the output.
 */
package com.pelnotra.tgsdklib.widget;

import org.json.JSONObject;

/**
 * 弹幕数据结构封装类
 * <p/>
 * format:{"m":"text","p":"time,style,size,color,delay"{,"s":"state"}}
 */
public class Danmu {
    static final int STATE_LOCAL = 1;  //本地发送的弹幕，并且还没展示
    static final int STATE_SELF = 2;   //当前用户发送的弹幕，需设置背景
    static final int STATE_OTHER = 0;  //其他用户发送的弹幕
    /**
     * Defaults to STATE_OTHER, so toString leaves out the "s" key until a state is set.
     */
    private int state = STATE_OTHER;
    private String text;
    /**
     * Milliseconds after showing starts; DanmuView posts the entry to display after this delay.
     */
    private long time;
    private String style;
    private String size;
    /**
     * Hex digits without a leading '#'; DanmuView adds it before Color.parseColor, so "00ff00"
     * becomes "#00ff00".
     */
    private String color;
    private long delay;


    public Danmu() {
    }


    public Danmu(String text, long time, String style, String size, String color, long delay) {
        this.text = text;
        this.time = time;
        this.style = style;
        this.size = size;
        this.color = color;
        this.delay = delay;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    public void resetStyle() {
        this.style = "0";
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }


    public String getColor() {
        return color;
    }

    public void setDefaultColor() {
        this.color = "00ff00";
    }

    public void resetDelay() {
        this.delay = 0;
    }

    @Override
    public String toString() {
        // The text is quoted as a JSON string. The "s" key is added only for local or self danmu.
        if (state != STATE_LOCAL && state != STATE_SELF) {
            // For text hi, time 1200, style "0", size "0", color "00ff00" and delay 0, this gives
            // {"m":"hi","p":"1200,0,0,00ff00,0"}.
            return "{" + "\"m\":" + JSONObject.quote(text) + ',' + "\"p\":\"" + time + "," + style + "," + size + "," + color + "," + delay + '\"' + '}';
        } else {
            return "{" + "\"m\":" + JSONObject.quote(text) + ',' + "\"p\":\"" + time + "," + style + "," + size + "," + color + "," + delay + "\"" + ',' + "\"s\":\"" + state + '\"' + '}';
        }
    }
}
