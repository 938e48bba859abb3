/*
 * Plays a video ad in a VideoView stretched to the size its parent allows, and reports progress
 * and completion to a VideoPlayerListener. A handler polls the position every progressInterval ms
 * with message 0. It sends completion as message 2, which is also armed as a fallback for the
 * remaining duration in case polling never reaches the end. pausePlayback and resumePlayback
 * cancel and re-arm both messages around pausedPosition. finished decides whether resume continues
 * playback or restarts it.
 */
package com.pelnotra.tgsdklib.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView implements MediaPlayer.OnErrorListener {
	
	/** 视频路径 **/
	private String videoPath;
	/** 播放器回调 **/
	private VideoPlayerListener listener;
	/** 进度每一步的时常 **/
	private int progressInterval = 50; // 0.05 second
	/**
	 * Set once completion has been reported or forced; it stops message 2 from being queued twice
	 * near the end.
	 */
	private boolean finished = false;
	private int pausedPosition = 0;
	private int totalDuration = 0;
	private boolean durationReported = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int loc = 0;
			switch (msg.what) {
				case 0:// 更新进度
					try {
						// Until a listener is set and the duration is known, polling just
						// continues.
						if (listener == null || getDuration() <= 0) {
							sendEmptyMessageDelayed(0, progressInterval);
							return;
						}
						// The first tick with a known duration arms the fallback completion for
						// the remaining time.
						if (!durationReported && getDuration() > 0) {
							durationReported = true;

							if (handler != null) {
								handler.sendEmptyMessageDelayed(2, getDuration() - pausedPosition);
							}
						}
						loc = getCurrentPosition();
						if (getDuration() == 0 || getDuration() < loc || listener == null) {
							break;
						}
						totalDuration = getDuration();
						// Example: duration 15000 and position 14970 leave 30 ms, under the 50 ms
						// step, so progress is forced to full and completion is sent immediately.
						if (getDuration() - loc < progressInterval) {// 接近结尾时,强制进度条走到头
							listener.onProgress(1, 1);
							pausedPosition = getDuration();
							try {
								if (!finished) {
									finished = true;
									removeMessages(0);
									removeMessages(2);
									sendEmptyMessage(2);
								}
							} catch (Exception e) {
							}
							break;
						}
						pausedPosition = loc;

						sendEmptyMessageDelayed(0, progressInterval);
						listener.onProgress(loc, getDuration());
					} catch (Exception e) {
					}

					break;
				case 2:
					// 卡顿时兜底的结束消息来得过早, 等到真正播完
					if (isPlaying() && getDuration() - getCurrentPosition() >= progressInterval) {
						sendEmptyMessageDelayed(2, getDuration() - getCurrentPosition());
						break;
					}
					if (listener != null) {
						// Reports full progress as 10/10 before onComplete.
						listener.onProgress(10, 10);
						listener.onComplete();

						finished = true;
						removeMessages(0);
					}
					break;
				default:
					break;

			}
			super.handleMessage(msg);
		}
	};

	public VideoPlayerView(Context context) {
		super(context, null);
		setOnErrorListener(this);
	}

	/** 设置大小 **/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the size the parent offers, so the view fills it regardless
		// of the video's aspect ratio.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}


	/** 设置播放回调 **/
	public void setVideoPlayerListener(VideoPlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// 出错后不再更新进度或结束
		handler.removeMessages(0);
		handler.removeMessages(2);
		try {
			// Only the extra code is checked. Returning true tells VideoView the error is handled,
			// so it skips its own error dialog.
			if (extra == -1004) { // MediaPlayer.MEDIA_ERROR_IO
				listener.onError("Ad resource is null");
			} else {
				listener.onError("Unknown error");
			}
		} catch (Exception e) {
		}

		return true;
	}



	/**
	 * 播放
	 * 
	 * @param path 视频路径
	 */
	public void play(String path) {
		videoPath = path;
		// An empty path is reported through onError and nothing is started.
		if (TextUtils.isEmpty(videoPath)) {
			if(listener!=null){
				listener.onError("Resource is null");
			}
			return;
		}

		setVideoPath(videoPath);
		start();
		requestFocus();
	}

	/**
	 * A non-zero currentPosition overrides the position saved by pausePlayback. Example:
	 * totalDuration 15000 and pausedPosition 6000 arm the fallback completion after 9000 ms.
	 */
	public void resumePlayback(int currentPosition) {
		try {
			resume();
			if (!finished) {	// 没有播完的视频
				try {
					if (!isPlaying()) {
						start();
					}

					if(currentPosition != 0) {
						pausedPosition = currentPosition;
					}

					if (pausedPosition != 0) {
						seekTo(pausedPosition);
					}

					if(handler != null) {
						handler.removeMessages(0);
						handler.removeMessages(2);
						handler.sendEmptyMessageDelayed(0, progressInterval);

						if (totalDuration != 0 && totalDuration > pausedPosition) {
							handler.sendEmptyMessageDelayed(2, totalDuration - pausedPosition);
						}
					}
				} catch (Exception e) {
				}
			} else {	// 播完的视频,从头开始播放
				try {
					// After completion, start() plays from the beginning. finished is cleared only
					// when the video was not already playing.
					if (!isPlaying()) {
						start();
						finished = false;
					}

					if (handler != null) {
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, progressInterval);
					}
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pausePlayback() {
		try {
			if (handler != null) {
				handler.removeMessages(0);
				handler.removeMessages(2);
			}

			// Saves the position before pausing so resumePlayback can seek back to it.
			pausedPosition = getCurrentPosition();
			pause();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops pending progress and completion messages so no callbacks arrive after detach.
		handler.removeCallbacksAndMessages(null);
	}
}
