/*
 * Downloads a URL into a path resolved from an Activity and an app-relative name, and forwards
 * DownloadUtil's events to a TGADDownloadListener. The Activity is held weakly; if it is gone or
 * the relative path is empty, the listener gets failure code 3. A failed transfer or an exception
 * while resolving the path gives code 2. willDownload, success and failure go through
 * TGADSDK.runAtUIThread. Progress is forwarded directly from DownloadUtil's callback thread.
 */
package com.pelnotra.tgsdklib.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileDownloader {
    /**
     * Weak so a pending download does not keep a finished Activity alive; it is read once at the
     * start of startDownload.
     */
    private final WeakReference<Activity> activityRef;
    public static int counter = 0;
    private static int state = 1;
    private TGADDownloadListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public FileDownloader(Activity activity, TGADDownloadListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public void startDownload(final String url, final String fileRelativePath) {
        try {
            final Activity activity = activityRef.get();
            // This check runs before the Activity lookup matters, and its failure is reported
            // synchronously on the calling thread, not through runAtUIThread.
            if(TextUtils.isEmpty(fileRelativePath)){
                if (listener != null) {
                    listener.onDownloadFailure(3);
                }
                return;
            }
            if (activity != null) {
                try {
                    // Exceptions from path resolution or file deletion land in the catches below
                    // and are reported as code 2.
                    final String absolutePath = TGADUtil.getAbsoluteDownloadPath(activity, fileRelativePath);
                    final File file = new File(absolutePath);
                    if (file.exists()) {
                        file.delete();

                    }
                    // willDownload is queued before the request is enqueued, but the order
                    // relative to the first progress call depends on how runAtUIThread schedules
                    // it.
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.willDownload();
                            }
                        }
                    });
                    DownloadUtil.get().download(url, absolutePath,new DownloadUtil.DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DownloadUtil already delays onSuccess by 1000 ms, so with
                                    // this extra 800 ms the listener hears about success about 1.8
                                    // s after the file is written.
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onDownloadSuccess(absolutePath);
                                            }
                                        }
                                    },(long) (800L));
                                }
                            });
                        }
                        @Override
                        public void onProgress(final float progress) {
                            // Called on the thread DownloadUtil reports progress from, which is
                            // OkHttp's callback thread, so listener code must not assume the main
                            // thread here.
                            if (listener != null) {
                                listener.onDownloading(progress);
                            }
                        }
                        @Override
                        public void onFailure() {
                            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        // Every DownloadUtil failure, including HTTP errors,
                                        // timeouts and write errors, is reported as the same code
                                        // 2.
                                        listener.onDownloadFailure(2);
                                    }
                                }
                            });
                        }
                    });
                } catch (SecurityException e) {
                    e.printStackTrace();
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadFailure(2);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadFailure(2);
                            }
                        }
                    });
                }
            }else{
                // The Activity was collected before the download started, so nothing is fetched.
                TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadFailure(3);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Catches anything escaping the blocks above, such as a failure inside runAtUIThread
            // itself, and reports it as code 3.
            e.printStackTrace();
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadFailure(3);
                    }
                }
            });
        }
    }

}
