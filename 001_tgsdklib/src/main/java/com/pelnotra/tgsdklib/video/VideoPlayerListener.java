/*
 * Callbacks a VideoPlayerView uses to tell its owner about playback progress, completion and
 * errors.
 */
package com.pelnotra.tgsdklib.video;

/**
 * 视频播放器回调
 *
 */
public interface VideoPlayerListener {

    void onProgress(int progress, int duration);

    void onCompleted();

    void onError(String message);
}
