/*
 * Runnable that moves the activity's progress bar to a player position, scaled to the bar's
 * maximum using long arithmetic so that the product cannot overflow int.
 */
package com.pelnotra.tgsdklib;

class ProgressUpdater implements Runnable {
    final ActivityPlayerListener listener;
    final int progress;
    final int total;

    ProgressUpdater(ActivityPlayerListener listener, int progress, int total) {
        this.listener = listener;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        try {
            if (null != listener.activity.progressBar) {
                // Example: max 100 with progress 15000 of total 30000 gives 100*15000/30000 = 50.
                // A zero total throws ArithmeticException, which is caught below and leaves the
                // bar unchanged.
                listener.activity.progressBar.setProgress((int) ((long) listener.activity.progressBar.getMax() * progress / total));
            }
        } catch (Exception e) {

        }
    }
}
