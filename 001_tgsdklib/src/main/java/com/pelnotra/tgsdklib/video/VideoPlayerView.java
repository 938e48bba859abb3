/*
 * A VideoView that plays a video and reports progress and completion to a VideoPlayerListener by
 * polling through a Handler. Message 0 reads the position every mProgressInterval ms and posts
 * itself again. Message 2 is an end timer set to the remaining time; it finishes with
 * onProgress(10, 10) and onCompleted unless playback is still going. pausePlayback cancels both
 * messages and saves the position. resumePlayback seeks back to that position and posts the
 * messages again. mHasRunEndedTask records that the end was reached: case 0 will not queue a
 * second end message, and resumePlayback switches to its replay branch.
 */
package com.pelnotra.tgsdklib.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.VideoView;

/**
 * 播放组件
 *
 */
public class VideoPlayerView extends VideoView implements MediaPlayer.OnErrorListener {

    private VideoPlayerListener mVideoPlayerListener;
    /**
     * Set once the end has been queued or reported; only resumePlayback clears it, when it
     * restarts a finished video.
     */
    private boolean mHasRunEndedTask = false;
    /**
     * Position in ms to seek to on resume; set by polls, pausePlayback or the resume argument, and
     * set to the duration at the end.
     */
    private int mLastPlayPosition = 0;
    /**
     * Poll period in ms; it is also the tolerance, since less time than this remaining counts as
     * finished.
     */
    private int mProgressInterval = 50;
    /**
     * Duration cached by the last successful poll; it stays 0 until then, and while it is 0
     * resumePlayback sets no end timer.
     */
    private int mDuration = 0;

    /**
     * Becomes true when the first poll sees a positive duration and arms the end timer; it is
     * never reset, so later end timers come only from resumePlayback.
     */
    private boolean mFindDuration = false;

    public VideoPlayerView(Context context) {
        super(context, null);
        setOnErrorListener(this);
    }

    /**
     * Uses the size the parent's specs offer instead of VideoView's aspect-ratio fitting; an
     * UNSPECIFIED spec gives 0.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.mVideoPlayerListener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Playback is over: no progress or completion may follow the error.
        mProgressHandler.removeMessages(0);
        mProgressHandler.removeMessages(2);
        // With no listener set, the call throws and the empty catch absorbs it, so true is still
        // returned and MediaPlayer treats the error as handled instead of calling its completion
        // listener.
        try {
            // MEDIA_ERROR_IO in extra is reported as a missing ad resource; every other code gets
            // one generic message.
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                this.mVideoPlayerListener.onError("Ad resource is null");
            } else {
                this.mVideoPlayerListener.onError("Unknown error");
            }

        } catch (Exception e) {
        }

        return true;
    }

    @SuppressLint("HandlerLeak")
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {

                        // Keeps polling without reporting until a listener is attached and the
                        // player knows the duration.
                        if (null == mVideoPlayerListener || getDuration() <= 0) {
                            sendEmptyMessageDelayed(0, mProgressInterval);
                            return;
                        }


                        if (!mFindDuration) {
                            // 1.首次进入后，找到视频时长
                            // 2.发送onEnded消息
                            if (getDuration() > 0) {
                                mFindDuration = true;
                                if (null != mProgressHandler) {
                                    // Arms the end timer: a duration of 30000 ms with
                                    // mLastPlayPosition at 0 fires message 2 after 30000 ms, which
                                    // catches the end if the polls miss it.
                                    mProgressHandler.sendEmptyMessageDelayed(2, getDuration() - mLastPlayPosition);
                                }
                            }
                        }

                        int pos = getCurrentPosition();
                        // A position beyond the duration is not reported and 0 is not posted
                        // again, so polling stops there.
                        if (getDuration() != 0 && getDuration() >= pos && null != mVideoPlayerListener) {

                            mDuration = getDuration();
                            // With the 50 ms interval, a duration of 30000 and a position of 29960
                            // leave 40 ms, so the video counts as finished.
                            if (getDuration() - pos < mProgressInterval) {

                                // 剩余进度小于时间精度 , 直接结束
                                mVideoPlayerListener.onProgress(1, 1);
                                mLastPlayPosition = getDuration();
                                if (!mHasRunEndedTask) {
                                    // 防止重复回调onEnded
                                    mHasRunEndedTask = true;
                                    // Both queues are cleared first, so exactly one end message is
                                    // pending, and it runs at once instead of waiting for the
                                    // timer.
                                    removeMessages(0);
                                    removeMessages(2);
                                    sendEmptyMessage(2);
                                }
                            } else {
                                // A later resume with position 0 seeks back here.
                                mLastPlayPosition = pos;
                                // 重设checkProgress定时器
                                sendEmptyMessageDelayed(0, mProgressInterval);
                                // 更新播放进度
                                mVideoPlayerListener.onProgress(pos, getDuration());
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 2:
                    // The fallback timer fires early when playback stalled; it waits out the rest.
                    if (isPlaying() && getDuration() - getCurrentPosition() >= mProgressInterval) {
                        // Sets the timer again for the time left, for example 5000 ms when a stall
                        // left the position at 25000 of 30000.
                        sendEmptyMessageDelayed(2, getDuration() - getCurrentPosition());
                        break;
                    }
                    // Without a listener the end is not marked and message 0 is not removed, so
                    // polling goes on.
                    if (null != mVideoPlayerListener) {
                        // Both arguments are equal to signal a full bar, as onProgress(1, 1) does
                        // above; they are not real positions.
                        mVideoPlayerListener.onProgress(10, 10);
                        mVideoPlayerListener.onCompleted();
                        mHasRunEndedTask = true;
                        removeMessages(0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void playVideo(String videoUrl) {
        // An empty or null path is reported as an error and nothing is played.
        if (TextUtils.isEmpty(videoUrl)) {
            if (null != mVideoPlayerListener) {
                mVideoPlayerListener.onError("Resource is null");
            }
            return;
        }
        // Playback starts here, but polling does not; message 0 is first posted by resumePlayback.
        setVideoPath(videoUrl);
        start();
        requestFocus();
    }

    /**
     * 重新接上播放进度
     */
    public void resumePlayback(int lastPlayPosition) {

        try {
            resume();
        } catch (Exception e) {
            e.printStackTrace();
            // If resume throws, nothing else runs, so no seek and no polling.
            return;
        }

        try {
            if (!mHasRunEndedTask) {
                /**
                 * 未执行ended,continue
                 */
                if (!isPlaying()) {
                    start();
                }

                // An argument of 0 keeps the position saved by pausePlayback or by the last poll.
                if (0 != lastPlayPosition) {
                    mLastPlayPosition = lastPlayPosition;
                }

                if (0 != mLastPlayPosition) {
                    seekTo(mLastPlayPosition);
                }

                if (null == mProgressHandler) {
                    return;
                }
                // A second resume without a pause must not start a second poll or end timer.
                mProgressHandler.removeMessages(0);
                mProgressHandler.removeMessages(2);
                mProgressHandler.sendEmptyMessageDelayed(0, mProgressInterval);

                // No poll has cached a duration yet, so no end delay can be worked out here.
                if (0 == mDuration) {
                    return;
                }

                if (mDuration <= mLastPlayPosition) {
                    // 没有播放, 或者播放完成
                    return;
                }

                // 发送Ended消息
                mProgressHandler.sendEmptyMessageDelayed(2, mDuration - mLastPlayPosition);

            } else {
                /**
                 * 已经执行ended, 再走一边
                 */
                if (!isPlaying()) {
                    // The ended flag is cleared only when start is called here. This branch sets
                    // no end timer, and mFindDuration is already true, so only the polls' near-end
                    // check can report the next end.
                    start();
                    mHasRunEndedTask = false;
                }

                if (null == mProgressHandler) {
                    return;
                }
                mProgressHandler.removeMessages(0);
                mProgressHandler.sendEmptyMessageDelayed(0, mProgressInterval);
            }

        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {
        try {

            if (null != mProgressHandler) {
                // Both messages are cancelled before the position is saved, so a paused video
                // never reports its end.
                mProgressHandler.removeMessages(0);
                mProgressHandler.removeMessages(2);
            }

            mLastPlayPosition = getCurrentPosition();
            pause();

        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The poll re-posts itself until a listener and a duration exist; it stops with the view.
        mProgressHandler.removeCallbacksAndMessages(null);
    }
}
