/*
 * Callback contract for file downloads: start, progress, saved path, failure code.
 */
package com.pelnotra.tgsdklib.download;

/**
 * 下载回调接口
 *
 */
public interface TGADDownloadListener {
    void willDownload();

    void onDownloading(double progress);

    void onDownloadSuccess(String path);

    void onDownloadFailure(int reason);
}
