/*
 * Runs on the UI thread once a download has succeeded. It posts DownloadSuccessRunnable to the
 * task's main-thread handler, which runs it 800 ms later.
 */
package com.pelnotra.tgsdklib.download;

class DownloadDelayRunnable implements Runnable {

    final DownloadListenerAdapter adapter;

    DownloadDelayRunnable(DownloadListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.owner.mainHandler.postDelayed(new DownloadSuccessRunnable(this), 800L);
    }
}
