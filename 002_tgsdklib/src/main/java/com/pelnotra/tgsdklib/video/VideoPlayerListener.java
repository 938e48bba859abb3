package com.pelnotra.tgsdklib.video;

/**
 * Callbacks from VideoPlayerView, delivered through its Handler.
 */
public interface VideoPlayerListener {
    /**
     * 播放进度更新
     * @param position  已播放的时间 毫秒
     * @param duration  总时长 毫秒
     */
    void onProgress(int position , int duration);

    /**
     * 播放完成
     */
    void onComplete();

    /**
     * 播放发生错误
     * @param msg 错误信息
     */
    void onError(String msg);




}
